package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio582071: its list is expandable (a podcast feed), so it opens through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class Audio582071Test {
    private HttpServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        service = Host.startAudioService();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static Audio582071 open(ActivityController<Audio582071> controller) throws Exception {
        Audio582071 screen = controller.setup().get();
        Host.runStartedServices();
        return screen;
    }

    private static void act(Audio582071 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.runStartedServices();
    }

    @Test
    public void opensExpandedAndPlaysThroughTheControls() throws Exception {
        server = Host.serve();
        Audio582071 screen = open(Robolectric.buildActivity(Audio582071.class));
        assertEquals(screen.getString(R.string.Audio582071_activity_title), screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio582071_track_titles);
        // The podcast entry is expanded to the feed's one episode.
        assertEquals(titles.length, list.getChildCount());
        assertEquals("Episode One", ((android.widget.TextView) list.getChildAt(3).findViewById(R.id.row_title)).getText().toString());

        list.getChildAt(1).performClick();
        Host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        act(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        act(screen, R.id.next);
        assertEquals(titles[2], service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        act(screen, R.id.prev);
        assertEquals(titles[1], service.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void refreshExpandsTheListAfterAFailedFeed() throws Exception {
        // No server yet: the first expansion cannot fetch the feed, and no list shows.
        Audio582071 screen = open(Robolectric.buildActivity(Audio582071.class));
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertNull(list.getAdapter());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio582071_PlaylistManager.getStatus(screen));

        server = Host.serve();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.runStartedServices();
        assertEquals(screen.getResources().getStringArray(R.array.Audio582071_track_titles).length,
                list.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio582071_PlaylistManager.getStatus(screen));
    }

    @Test
    public void modeChoicesPersistAcrossRestart() throws Exception {
        server = Host.serve();
        ActivityController<Audio582071> controller = Robolectric.buildActivity(Audio582071.class);
        Audio582071 screen = open(controller);
        act(screen, R.id.indicator_shuffle);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        Host.runStartedServices();

        service = Host.startAudioService();
        open(Robolectric.buildActivity(Audio582071.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }
}
