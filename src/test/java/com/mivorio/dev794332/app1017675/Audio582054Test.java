package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Audio582054: opening with its list, playing a row, and track info on a bundled track through the screen's own
 * helpers (TrackInfoReadyCallback fills the tags).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class Audio582054Test {
    private static final String LOW_TONE = "Audio582054/playlist_1017675_794332_582054/low_tone.ogg";

    private HttpServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
        service = Host.startAudioService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audio582054 open() throws Exception {
        Audio582054 screen = Robolectric.buildActivity(Audio582054.class).setup().get();
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void opensWithTitleAndOneRowPerTrack() throws Exception {
        Audio582054 screen = open();
        assertEquals(screen.getString(R.string.Audio582054_activity_title), screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(screen.getResources().getStringArray(R.array.Audio582054_track_titles).length,
                list.getAdapter().getItemCount());
    }

    @Test
    public void rowTapPlaysTheTrack() throws Exception {
        ShadowMediaPlayer.addMediaInfo(Host.mediaSource(LOW_TONE), new ShadowMediaPlayer.MediaInfo(1500, 0));
        Audio582054 screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void trackInfoOnABundledTrackShowsTitleAndTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(Host.mediaSource(LOW_TONE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        Audio582054 screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        // Group 6 is the "track info" entry.
        assertEquals(6, menu.getItem(0).getGroupId());
        assertTrue(screen.onContextItemSelected(menu.getItem(0)));
        assertTrue(Host.idleUntil(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing()));
        assertEquals("Low Tone", screen.trackInfoTitle);
        assertEquals("Sox", screen.trackInfoArtist);
    }
}
