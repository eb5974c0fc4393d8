/*
 * Drives the Audio578659 screen through its rows, buttons, seek bar and menu, against the
 * AudioService that Host starts, and checks the service's state along with the views that show it.
 * setUp registers both bundled tones and both remote sources with ShadowMediaPlayer as 3000 ms
 * long, so Robolectric's player can prepare them and end them after that time. idle moves the main
 * looper's clock, which advances playback and brings on track ends and timed view updates. Each
 * action is followed by Host.runStartedServices, so the checks see what the service did with the
 * intents the screen sent.
 */
package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** Audio578659's music controls, driven through the screen against the real AudioService (Next and Previous: ScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio578659PlaybackTest {
    /**
     * Asset path prefix of the playlist's bundled tones, as the player sees them.
     */
    private static final String FOLDER = "Audio578659/playlist_1017675_794332_578659/";
    /**
     * One track length for every registered source, so 3000 ms of idling ends exactly one track
     * and the total time label reads "0:03".
     */
    private static final int DURATION = 3000;

    private HttpServer server;
    private AudioService service;
    private ActivityController<Audio578659> controller;
    private Audio578659 screen;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
        for (String source : new String[] {FOLDER + "low_tone.ogg", FOLDER + "high_tone.ogg",
                "http://127.0.0.1:8790/stream/audio578659", "http://127.0.0.1:8790/episode/1.ogg"}) {
            ShadowMediaPlayer.addMediaInfo(Host.mediaSource(source), new MediaInfo(DURATION, 0));
        }
        service = Host.startAudioService();
        open();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * setup() takes the screen through create, start and resume before the started services run.
     */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio578659.class).setup();
        screen = controller.get();
        Host.runStartedServices();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.runStartedServices();
    }

    /**
     * The list has no view holders until it is measured and laid out, so without this
     * findViewHolderForAdapterPosition returns null; 480 by 2000 px is tall enough for the rows
     * used here.
     */
    private void tapRow(int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.runStartedServices();
    }

    /**
     * Advances the main looper clock by millis and runs the tasks that come due, which is how
     * playback time passes here.
     */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Checks the service and the screen agree: the service plays the titled track, and the screen
     * shows Pause, hides Play and shows the same title.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void rowTapPlaysThatTrack() throws Exception {
        tapRow(1);
        assertPlaying("High Tone");
        // The total comes from the 3000 ms registered in setUp, formatted as m:ss.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pausePlayAndStopActOnTheService() throws Exception {
        tapRow(0);
        // One second of play before pausing, so resuming can be checked against that position.
        idle(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertPlaying("Low Tone");
        // It goes on from where it paused.
        assertEquals(1000, service.getCurrentPosition(), 100);
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void trackEndMovesOnByRepeatMode() throws Exception {
        tapRow(0);
        // The first track ends after 3000 ms and the service moves on to row 1.
        idle(DURATION);
        assertPlaying("High Tone");
        // After one tap on the repeat indicator, the end of High Tone leaves High Tone playing, so
        // the mode that one tap gives replays the same track.
        click(R.id.indicator_repeat);
        idle(DURATION);
        assertPlaying("High Tone");
    }

    @Test
    public void seekBarSeeks() throws Exception {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would; idle(0) then runs
        // the posted work without moving the clock.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle(0);
        assertEquals(2000, service.getCurrentPosition(), 100);
        assertEquals(2000, seekBar.getProgress(), 100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void elapsedTimeBlinksWhilePaused() throws Exception {
        tapRow(0);
        click(R.id.pause);
        // While paused the elapsed time toggles its visibility every 500 ms: changed after the
        // first 500 ms, back after the second.
        int first = visibility(R.id.time_current);
        idle(500);
        assertNotEquals(first, visibility(R.id.time_current));
        idle(500);
        assertEquals(first, visibility(R.id.time_current));
        click(R.id.play);
        // Resuming leaves the elapsed time visible whatever phase the blink was in.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void indicatorTapsAreStoredAndApplied() throws Exception {
        tapRow(0);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // The modes are stored as enum names in the same preferences file that PodcastPreferences
        // reads.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev794332.app1017675.AudioActivity",
                Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void menuChoicesPersistAcrossRestart() throws Exception {
        // The choices are made before any track plays, and the repeat choice still reaches the
        // running service.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The whole screen lifecycle ends and a new service is started, so the modes checked below
        // can only come from the stored preferences.
        controller.pause().stop().destroy();
        Host.runStartedServices();
        service = Host.startAudioService();
        open();
        tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }
}
