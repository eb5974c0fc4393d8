package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio578659Test {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
        Host.startAudioService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void opensWithTitleAndOneRowPerTrack() throws Exception {
        Audio578659 screen = Robolectric.buildActivity(Audio578659.class).setup().get();
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(screen.getString(R.string.Audio578659_activity_title), screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio578659_track_titles);
        // The feed entry expands to its one episode.
        assertEquals(titles.length, list.getAdapter().getItemCount());
    }
}
