/*
 * Exercises Audio578659_PlaylistManager through the screen. The first test follows a load at
 * start, the expansion that follows when no file exists, the save at stop, and a reopened screen
 * that loads the saved file. The second follows the refresh entry, whose spinner stops whether
 * expansion fails or succeeds. The feed is served by the local HttpServer from Host, and removing
 * or replacing its "/feed/" context decides whether expansion can succeed.
 */
package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio578659's expandable list through the screen's own code: LOAD at start, PLAYLIST_NOT_LOADED leading to
 * EXPAND, SAVE at stop, a reopened screen taking the saved file, and the refresh entry with its spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio578659PlaylistTest {
    /**
     * Action prefix of the manager's intents; LOAD is sent as PREFIX + "action.LOAD".
     */
    private static final String PREFIX = "com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.";
    private HttpServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
        service = Host.startAudioService();
        // The current playlist is held statically, so it is cleared to keep one test's list from
        // reaching the next.
        Audio578659_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rows(Audio578659 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private static MenuItem refreshItem(Audio578659 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void startLoadsThenExpandsAndStopSaves() throws Exception {
        ActivityController<Audio578659> controller = Robolectric.buildActivity(Audio578659.class).setup();
        Audio578659 screen = controller.get();
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(PREFIX + "action.LOAD", load.getAction());
        // The load accepts a saved file up to 86400000 ms old, which is one day.
        assertEquals(86400000L, load.getLongExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));

        // No file yet: NOT_FOUND, so the screen asks for EXPAND, which fetches the feed and saves.
        Host.runStartedServices();
        idle();
        String[] files = screen.getResources().getStringArray(R.array.Audio578659_track_files);
        assertEquals(files.length, rows(screen));
        // The last row holds the episode URI from the served feed, so the list was expanded from
        // the feed.
        assertEquals("http://127.0.0.1:8790/episode/1.ogg", Audio578659_PlaylistManager.getCurrentPlaylist().getItemUri(files.length - 1));
        assertEquals(PlaylistStatus.SAVED, Audio578659_PlaylistManager.readStatus(screen));
        // The expanded list is also handed to the service, which holds the same number of tracks.
        assertEquals(files.length, service.getPlaylist().size());

        File saved = new File(screen.getFilesDir(), "Audio578659_playlist.json");
        // The file written by the expansion is deleted, so its presence after stop can only come
        // from the save the stop triggers.
        assertTrue(saved.delete());
        controller.pause().stop();
        Host.runStartedServices();
        assertTrue(saved.exists());
        controller.destroy();

        // Reopened with the feed gone: the saved file is loaded and nothing is expanded.
        server.removeContext("/feed/");
        Audio578659 reopened = Robolectric.buildActivity(Audio578659.class).setup().get();
        Host.runStartedServices();
        idle();
        assertEquals(files.length, rows(reopened));
        assertEquals(PlaylistStatus.SAVED, Audio578659_PlaylistManager.readStatus(reopened));
    }

    @Test
    public void refreshSpinsUntilTheListIsExpanded() throws Exception {
        Audio578659 screen = Robolectric.buildActivity(Audio578659.class).setup().get();
        Host.runStartedServices();
        idle();
        MenuItem refresh = refreshItem(screen);
        // The spinner is the refresh item's expanded action view, collapsed while nothing is
        // expanding.
        assertFalse(refresh.isActionViewExpanded());

        // A feed that fails stops the spinner through the ERROR broadcast.
        server.removeContext("/feed/");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.runStartedServices();
        idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio578659_PlaylistManager.readStatus(screen));

        // A feed that differs in its episode URI proves the second refresh really replaced the
        // list.
        Host.serveFeed(server, Host.FEED.replace("episode/1.ogg", "episode/2.ogg"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.runStartedServices();
        idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio578659_PlaylistManager.readStatus(screen));
        int last = rows(screen) - 1;
        assertEquals("http://127.0.0.1:8790/episode/2.ogg", Audio578659_PlaylistManager.getCurrentPlaylist().getItemUri(last));
        // The refreshed list reaches the service too, with as many tracks as the screen shows.
        assertEquals(rows(screen), service.getPlaylist().size());
    }
}
