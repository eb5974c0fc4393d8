/*
 * Drives AudioService's end-of-track, shuffle and error rules through ACTION_PLAY intents under
 * Robolectric. The playlist is built from the app's resource arrays, and the shadow player knows
 * the media of its first four tracks. Time only passes when a test idles the main looper, so each
 * idle(DURATION) plays a track to its end and lets the service choose the next one. Player errors
 * are collected from the service's local error broadcasts.
 */
package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** The player's rules, driven through AudioService's actions: end of track by repeat mode, shuffle, player errors. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String FOLDER = "Audio578661/playlist_1017675_794332_578661";
    /**
     * Length in ms of each registered track; idling this long completes the current one.
     */
    private static final int DURATION = 2000;

    private AudioService service;
    private Playlist playlist;
    private final MediaInfo[] media = new MediaInfo[4];
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = FOLDER;
        // The expander's path is FOLDER, so the asset tracks resolve under that folder.
        playlist = expander.fromResources(app, R.array.Audio578661_track_files, R.array.Audio578661_track_titles,
                R.array.Audio578661_track_descriptions, R.array.Audio578661_track_types).build();
        for (int i = 0; i < media.length; i++) {
            AudioItem item = playlist.getItem(i);
            media[i] = new MediaInfo(DURATION, 0);
            // Asset tracks are keyed by their path under FOLDER and URLs as they stand, matching
            // how the service opens each one.
            ShadowMediaPlayer.addMediaInfo(Host.mediaSource(item.isAsset() ? FOLDER + "/" + item.uri : item.uri),
                    media[i]);
        }
        service = Host.startAudioService();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
    }

    private void play(int index) {
        Intent intent = new Intent(AudioService.ACTION_PLAY);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        // Calls onStartCommand directly; idle(0) then runs what it posted without moving the
        // clock.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Track 0 completes, and OFF moves on to track 1.
        idle(DURATION);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        play(3);
        idle(DURATION);
        assertEquals("OFF stops after the last track", AudioService.PlaybackState.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        // ONE_TRACK keeps index 2 after it completes.
        idle(DURATION);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3);
        idle(DURATION);
        assertEquals("ALL_TRACKS wraps to the first", 0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void shuffledListPlaysEachTrackOnceThenStops() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Starts play without naming a track; the loop then expects four distinct indexes in turn.
        play(-1);
        HashSet<Integer> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            // add returns false on a repeat, so each of the four tracks must play exactly once.
            assertTrue(played.add(playlist.getCurrentIndex()));
            idle(DURATION);
        }
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void playerErrorIsBroadcastAndSkipped() throws IOException {
        // Track 1 fails 500 ms into play, and track 2's source throws when it is set, so idling
        // 500 ms passes both and lands on track 3.
        media[1].scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addException(Host.mediaSource(FOLDER + "/" + playlist.getItem(2).uri), new IOException("bad"));
        play(1);
        idle(500);
        // The error during play and the source that cannot be opened are both reported, and both tracks skipped.
        assertEquals(2, errors.size());
        assertNotNull(errors.get(0));
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void stopsWhenEveryTrackFails() throws IOException {
        for (int i = 0; i < media.length; i++) {
            AudioItem item = playlist.getItem(i);
            ShadowMediaPlayer.addException(Host.mediaSource(item.isAsset() ? FOLDER + "/" + item.uri : item.uri),
                    new IOException("unreadable"));
        }
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(0);
        idle(100);
        // ALL_TRACKS could wrap forever; exactly four errors show that each track is tried once
        // before the service stops.
        assertEquals(4, errors.size());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.isPrepared());
    }
}
