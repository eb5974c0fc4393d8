package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class Audio578661Test {
    private HttpServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
        service = Host.startAudioService();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static <T extends android.app.Activity> T open(ActivityController<T> controller) throws Exception {
        T screen = controller.setup().get();
        Host.runStartedServices();
        return screen;
    }

    private static void act(Audio578661 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.runStartedServices();
    }

    @Test
    public void opensAndPlaysThroughTheControls() throws Exception {
        Audio578661 screen = open(Robolectric.buildActivity(Audio578661.class));
        assertEquals(screen.getString(R.string.Audio578661_activity_title), screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio578661_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles.length, list.getChildCount());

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
    public void modeChoicesPersistAcrossRestart() throws Exception {
        ActivityController<Audio578661> controller = Robolectric.buildActivity(Audio578661.class);
        Audio578661 screen = open(controller);
        act(screen, R.id.indicator_shuffle);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        service = Host.startAudioService();
        open(Robolectric.buildActivity(Audio578661.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }
}
