/*
 * Runs the same two checks against each of six player screens, with each screen's class, title,
 * track titles and feed flag passed in as constructor parameters. Every test starts a local HTTP
 * server and an AudioService before launching the screen and stops the server afterwards. Screens
 * are opened through their launcher entry by launch, which the refresh test also uses, along with
 * list and rowTitle. After every click or menu action Host.runStartedServices is called before the
 * service state is checked. The order of actions matters, since each assertion builds on the track
 * the previous step left current.
 */
package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each of the six screens, opened from its launcher entry: title and one row per track (a feed
 * entry expanded to the host's one episode), row tap and the controls acting on AudioService, the mode choices
 * kept across a restart. The refresh entry is in ScreenRefreshTest; Audio578659's load, save and spinner are in
 * Audio578659PlaylistTest, its finer controls in Audio578659PlaybackTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class ScreensTest {
    /** What differs between the screens: class, title and track titles, and whether its list holds a feed. */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Three screens expand a feed entry into an episode row; the other three list their
        // bundled tracks only.
        return Arrays.asList(new Object[][] {
            {Audio578659.class, R.string.Audio578659_activity_title, R.array.Audio578659_track_titles, true},
            {Audio578661.class, R.string.Audio578661_activity_title, R.array.Audio578661_track_titles, false},
            {Audio579103.class, R.string.Audio579103_activity_title, R.array.Audio579103_track_titles, true},
            {Audio582054.class, R.string.Audio582054_activity_title, R.array.Audio582054_track_titles, false},
            {Audio582071.class, R.string.Audio582071_activity_title, R.array.Audio582071_track_titles, true},
            {Audio582082.class, R.string.Audio582082_activity_title, R.array.Audio582082_track_titles, false},
        });
    }

    private final Class<? extends AppCompatActivity> cls;
    private final int title;
    private final int titles;
    private final boolean expandable;
    private HttpServer server;
    private AudioService service;

    public ScreensTest(Class<? extends AppCompatActivity> cls, int title, int titles, boolean expandable) {
        this.cls = cls;
        this.title = title;
        this.titles = titles;
        this.expandable = expandable;
    }

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
        service = Host.startAudioService();
        // Every data source reports a 1500 ms duration and prepares with no delay, so a tap's
        // playback is not left waiting on preparation.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void opensAndPlaysThroughTheControls() throws Exception {
        AppCompatActivity screen = launch(cls).get();
        assertEquals(screen.getString(title), screen.getSupportActionBar().getTitle());
        String[] names = screen.getResources().getStringArray(titles);
        assertEquals(names.length, list(screen).getAdapter().getItemCount());
        // Only the feed screens end with the expanded episode; for them the last position is
        // names.length - 1, e.g. 3 for four titles.
        if (expandable) {
            assertEquals("Episode One", rowTitle(screen, names.length - 1));
        }

        // Row 1 is picked so that next moves to names[2] and prev comes back to names[1], so the
        // screen needs at least three tracks.
        tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(names[1], service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(names[2], service.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals(names[1], service.getCurrentItem().title);
        // Stop is a menu entry rather than a button, so it goes through the shadow's menu click.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void modeChoicesPersistAcrossRestart() throws Exception {
        ActivityController<? extends AppCompatActivity> controller = launch(cls);
        click(controller.get(), R.id.indicator_shuffle);
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
        // The first screen is taken through pause, stop and destroy before a new service and
        // screen are started. The modes read afterwards therefore come from what was kept, not
        // from the live objects.
        controller.pause().stop().destroy();
        Host.runStartedServices();

        service = Host.startAudioService();
        // A row tap starts playback in the new service, after which its shuffle and repeat modes
        // must match the earlier choices.
        tapRow(launch(cls).get(), 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    /** Starts the screen from its launcher entry, as the launcher would, with the services it asks for. */
    static ActivityController<? extends AppCompatActivity> launch(Class<? extends AppCompatActivity> cls)
            throws Exception {
        // Limited to the app's own package, so only this app's launcher activities are listed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent intent = null;
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matched on the full class name; if two entries match, the later one is used.
            if (entry.activityInfo.name.equals(cls.getName())) {
                intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        // A screen without a launcher entry fails here instead of being built from a bare intent.
        assertNotNull(intent);
        // setup takes the activity through create, start, resume and becoming visible, so its
        // views and list are laid out.
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(cls, intent).setup();
        Host.runStartedServices();
        return controller;
    }

    static RecyclerView list(AppCompatActivity screen) {
        return screen.findViewById(R.id.recycler);
    }

    static String rowTitle(AppCompatActivity screen, int position) {
        // The row must be laid out, or findViewHolderForAdapterPosition returns null and this
        // throws; the class's tall w480dp-h1200dp configuration gives the list room for its rows.
        View row = list(screen).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    private static void tapRow(AppCompatActivity screen, int position) throws Exception {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.runStartedServices();
    }

    private static void click(AppCompatActivity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.runStartedServices();
    }
}
