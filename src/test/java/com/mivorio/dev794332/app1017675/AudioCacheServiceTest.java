package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache service's action, broadcast and extra names; heard(String) matches
     * actions by their endings, so the prefix only matters when building intents and reading
     * extras.
     */
    private static final String P = "com.mivorio.dev794332.app1017675.";
    private static final String TRACK = "http://127.0.0.1:8790/episode/1.ogg";
    private static final String BIG = "http://127.0.0.1:8790/episode/big.ogg";
    private static final String SLOW = "http://127.0.0.1:8790/slow/2.ogg";
    private static final String FAILING = "http://127.0.0.1:8790/fail/3.ogg";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Body size of ordinary episodes; the slow path declares twice this and sends it in two
     * halves.
     */
    private static final int SIZE = 5000;
    /**
     * 5 * 1024 * 1024 + 100 = 5,242,980 bytes, served for any episode path containing big, so
     * reports at least 2 MiB apart come to at least three: two partial ones and the whole file.
     */
    private static final int BIG_SIZE = 5 * 1024 * 1024 + 100;

    private Application app;
    private HttpServer server;
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Every broadcast the receiver from setUp hears, in arrival order; download() clears it so
     * that counts cover only the download under test.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Counted down by the slow handler once its first half is flushed, telling the cancel test
     * that the download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds back the slow handler's second half until the test has cancelled; tearDown also counts
     * it down, so a handler still waiting ends at once instead of after its 10 s timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.serve();
        // Paths containing big get BIG_SIZE bytes and every other path gets SIZE bytes, so any
        // episode URL such as episode/2.ogg also downloads.
        server.createContext("/episode/", ex -> send(ex, body(ex.getRequestURI().getPath().contains("big") ? BIG_SIZE : SIZE)));
        server.createContext("/fail/", ex -> {
            // A 500 with length -1 sends no body; the error test expects the 500 to show up in the
            // error message.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        // Sends half the file, then the rest once the test has cancelled.
        server.createContext("/slow/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Declares the full 2 * SIZE = 10,000 bytes, so the client keeps reading after the
            // first 5,000 instead of seeing the end of the body.
            ex.sendResponseHeaders(200, 2 * SIZE);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body(SIZE));
                // The flush pushes the first half to the client before the wait, so the downloader
                // is partway through the file when the test cancels.
                out.flush();
                requested.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(body(SIZE));
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupted wait is rethrown as
                // one.
                throw new IOException(e);
            }
        });
        // Host starts the cache service beside the player; cache is the same instance that the
        // screens reach by binding.
        player = Host.startAudioService();
        cache = Host.startCacheService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.PROGRESS_ACTION);
        filter.addAction(FileDownloader.CANCELLED_ACTION);
        // With the default category in the filter, broadcasts sent with that category still match,
        // because a filter must hold every category an intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static byte[] body(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // The cast wraps every 256 bytes (0..127, then -128..-1, and so on), giving a known
            // body that assertArrayEquals can compare byte by byte with the downloaded file.
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    private static void send(HttpExchange ex, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/ogg");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private List<Intent> heard(String action) {
        // Suffix match, so DOWNLOADED finds P + AudioCache.broadcast.DOWNLOADED, and the
        // downloader's own actions are found the same way by their endings.
        return heard.stream().filter(i -> i.getAction().endsWith(action)).collect(Collectors.toList());
    }

    /** The cache file the screens select on binding, then a DOWNLOAD as their fallback builds it. */
    private void download(String uri) throws Exception {
        cache.setCurrentFile(CACHE_FILE);
        // Runs whatever the service started while taking the file, so that those broadcasts are
        // cleared next and not counted as the download's.
        Host.runStartedServices();
        heard.clear();
        // AUTOPLAY false keeps the player out. The next runStartedServices runs this DOWNLOAD and
        // then the downloader it starts, which Host drives synchronously through onHandleIntent,
        // so the file exists on return.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", false));
        Host.runStartedServices();
    }

    @Test
    public void downloadLandsInTheCacheFolderAndTheMapIsSaved() throws Exception {
        download(TRACK);

        assertEquals(1, heard("DOWNLOADED").size());
        Intent done = heard("DOWNLOADED").get(0);
        assertEquals(TRACK, done.getStringExtra(P + "extra.FROM_URI"));
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertArrayEquals(body(SIZE), Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), cache.getCachedPath(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(TRACK).state);
        assertTrue(cache.getCacheItem(TRACK).cached);
        // Read back from disk rather than from the service, which proves that the map was written
        // out and not only kept in memory.
        AudioCacheMap saved = AudioCacheMap.readFile(app.getFileStreamPath(CACHE_FILE));
        assertEquals(file.getPath(), saved.getPath(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(TRACK));
    }

    @Test
    public void aRequestForAFileAlreadyCachedLeavesLaterDownloadsSaved() throws Exception {
        download(TRACK);
        String second = "http://127.0.0.1:8790/episode/2.ogg";

        assertTrue(cache.queueDownload(TRACK));
        // TRACK is already cached, so queueDownload reports success without starting any service.
        assertNull(shadowOf(app).getNextStartedService());
        // This request does start a download, and its DOWNLOADED state must still reach the saved
        // file after the request before it started nothing.
        assertTrue(cache.queueDownload(second));
        Host.runStartedServices();

        AudioCacheMap saved = AudioCacheMap.readFile(app.getFileStreamPath(CACHE_FILE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(second));
    }

    @Test
    public void anOfflineRequestLeavesLaterDownloadsSavedAndTheForegroundLeft() throws Exception {
        cache.setCurrentFile(CACHE_FILE);
        Host.runStartedServices();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, queueDownload must refuse and return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertFalse(cache.queueDownload("http://127.0.0.1:8790/episode/2.ogg"));
        // The saved network is restored so that the next request goes through.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(cache.queueDownload(TRACK));
        Host.runStartedServices();

        AudioCacheMap saved = AudioCacheMap.readFile(app.getFileStreamPath(CACHE_FILE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(TRACK));
        // After the refused request and the finished download, the service must have left the
        // foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        cache.setCurrentFile("other_cache.dat");
        Host.runStartedServices();
        assertTrue(cache.queueDownload(TRACK));
        // The download was only queued under other_cache.dat and runs after this switch, so the
        // result must follow the file that was selected when it was queued.
        cache.setCurrentFile(CACHE_FILE);
        Host.runStartedServices();

        assertEquals(1, heard("DOWNLOADED").size());
        String path = heard("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        AudioCacheMap other = AudioCacheMap.readFile(app.getFileStreamPath("other_cache.dat"));
        assertEquals(path, other.getPath(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(TRACK));
        // The current map, now CACHE_FILE, never learns of this download.
        assertFalse(cache.isDownloaded(TRACK));
    }

    @Test
    public void progressIsReportedUpToTheWholeFile() throws Exception {
        download(BIG);

        List<Intent> progress = heard("PROGRESS");
        assertTrue(progress.size() >= 3);
        long last = 0;
        for (Intent report : progress) {
            assertEquals(BIG, report.getStringExtra(P + "extra.FROM_URI"));
            assertEquals(BIG_SIZE, report.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
            long bytes = report.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
            // Each report is at least 2,097,152 bytes past the one before, unless it is the whole
            // file; for example 2,097,152, then 4,194,304, then 5,242,980.
            assertTrue(bytes - last >= 2 * 1024 * 1024 || bytes == BIG_SIZE);
            last = bytes;
        }
        // The last report must cover the full size.
        assertEquals(BIG_SIZE, last);
        assertEquals(1, heard("DOWNLOADED").size());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        cache.setCurrentFile(CACHE_FILE);
        Host.runStartedServices();
        assertTrue(cache.queueDownload(SLOW));
        // Taking the started intents off the queue keeps runStartedServices from running them; the
        // test hands them to the downloader itself.
        Intent job = shadowOf(app).getNextStartedService();
        assertTrue(cache.queueDownload(TRACK));
        Intent queued = shadowOf(app).getNextStartedService();
        // One downloader gets both jobs (on its worker) and the cancel, as on a device.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, job).create().get();
        // onHandleIntent blocks while the slow server holds back its second half, so it runs on
        // its own thread while this thread cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Idles the main looper until the service has marked SLOW as downloading, so the cancel
        // reaches a running job rather than a queued one.
        assertTrue(Host.idleUntil(() -> cache.getCacheItem(SLOW).state == CacheItem.CacheState.DOWNLOADING));

        cache.cancelDownload(SLOW);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // The cancel arrives through onStartCommand while the worker is busy, as the system would
        // deliver it; only afterwards is the server released, so the remaining bytes come after
        // the cancel.
        downloader.onStartCommand(cancel, 0, 2);
        release.countDown();
        // Joined with a 5 s limit so that a stuck worker cannot hang the test.
        worker.join(5000);
        // The job queued behind the cancelled one still runs, with its own result.
        downloader.onHandleIntent(queued);
        // Runs whatever the service started in reply to the downloader's broadcasts before the
        // state is checked.
        Host.runStartedServices();

        assertEquals(SLOW, heard("CANCELLED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(SLOW).state);
        assertEquals(1, heard("DOWNLOADED").size());
        assertEquals(TRACK, heard("DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
        String path = cache.getCachedPath(SLOW);
        assertFalse(new File(path).exists());
        // Neither the finished file nor its .part file may remain after the cancel.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void serverErrorGivesErrorAndNoFile() throws Exception {
        download(FAILING);

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(FAILING).state);
        assertEquals(1, heard("ERROR").size());
        assertTrue(heard("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
        assertTrue(heard("DOWNLOADED").isEmpty());
        // getCachedPath still gives a path for the failed URL, and no file may exist there.
        assertFalse(new File(cache.getCachedPath(FAILING)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download(TRACK);
        String path = cache.getCachedPath(TRACK);
        assertTrue(new File(path).exists());

        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", TRACK));
        Host.runStartedServices();

        // The DELETED broadcast only comes after later turns of the main looper, so the test polls
        // for up to 5 s.
        assertTrue(Host.idleUntil(() -> !heard("DELETED").isEmpty()));
        assertEquals(path, heard("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.getCacheItem(TRACK).cached);
    }

    @Test
    public void theMapSurvivesARestartThroughItsSavedFile() throws Exception {
        download(TRACK);
        String path = cache.getCachedPath(TRACK);
        // Destroying the service leaves the map in CACHE_FILE; runStartedServices handles anything
        // that the service starts on the way down.
        cache.onDestroy();
        Host.runStartedServices();

        // A new process: nothing of the old map is left in memory.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService restarted = Host.bindReal(AudioCacheService.class, P + "AudioCache.action.START");
        // Before a file is selected, the fresh service knows nothing of TRACK, so the later true
        // can only come from reading the saved file.
        assertFalse(restarted.isDownloaded(TRACK));
        restarted.setCurrentFile(CACHE_FILE);
        Host.runStartedServices();

        assertTrue(restarted.isDownloaded(TRACK));
        assertEquals(path, restarted.getCachedPath(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(TRACK).state);
    }

    @Test
    public void downloadAndPlayStartsThePlayerOnThatTrack() throws Exception {
        // Lets the shadow player prepare the TRACK URL with a 5000 ms duration, so that playback
        // can start.
        ShadowMediaPlayer.addMediaInfo(Host.mediaSource(TRACK), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audio578659 screen = Robolectric.buildActivity(Audio578659.class).setup().get();
        Host.runStartedServices();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        int position = 0;
        // Scans for the row whose item is TRACK; the menu item's id carries that position to the
        // screen.
        while (!TRACK.equals(adapter.getItem(position).uri)) {
            position++;
        }
        RoboMenuItem entry = new RoboMenuItem(position);
        entry.setGroupId(11); // MENU_GROUP_DOWNLOAD_AND_PLAY
        assertTrue(screen.onContextItemSelected(entry));
        // Runs the download and the player commands that the menu choice started.
        Host.runStartedServices();

        assertTrue(new File(cache.getCachedPath(TRACK)).exists());
        assertEquals(position, player.getPlaylist().getCurrentIndex());
        assertEquals(TRACK, player.getCurrentItem().uri);
        assertNotEquals(AudioService.PlaybackState.Stopped, player.getState());
        // The screen bound the cache service, which took its cache file and saved the download there.
        assertTrue(AudioCacheMap.readFile(app.getFileStreamPath(CACHE_FILE)).isCached(TRACK));
    }

    @Test
    public void aScreensOwnCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        String other = "http://127.0.0.1:8790/episode/other.ogg";
        // Two maps are written straight to disk: the current file with TRACK's path, and the
        // screen's own file with another URL marked downloaded.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setPath(TRACK, "/cached/1.ogg");
        current.writeFile(app.getFileStreamPath(CACHE_FILE));
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPath(other, "/cached/other.ogg");
        own.setState(other, CacheItem.CacheState.DOWNLOADED);
        File ownFile = app.getFileStreamPath("Audio578661_cache.dat");
        own.writeFile(ownFile);

        Robolectric.buildActivity(Audio578661.class).setup();
        Host.runStartedServices();

        // Starting the screen binds the cache service, which merges the screen's file into the
        // current map and deletes it; the test waits for the file to vanish.
        assertTrue(Host.idleUntil(() -> !ownFile.exists()));
        assertEquals("/cached/1.ogg", cache.getCachedPath(TRACK));
        assertEquals("/cached/other.ogg", cache.getCachedPath(other));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(other).state);
        // A merged file is not looked for again.
        cache.mergeAndDelete("Audio578661_cache.dat");
        // No service is started for a file that has already been merged.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aScreenConnectingStopsAPlayingMarkOnATrackThePlayerIsNotOn() throws Exception {
        String stream = "http://127.0.0.1:8790/stream/audio578661";
        cache.setCurrentFile(CACHE_FILE);
        Host.runStartedServices();
        // Marks a stream the player is not on as playing, so that the screen's connection has a
        // mark to stop.
        cache.setStatus(stream, CacheItem.CacheState.PLAYING);

        // The screen gives the idle player its list, whose current track is not the stream.
        Robolectric.buildActivity(Audio578661.class).setup();
        Host.runStartedServices();

        assertTrue(Host.idleUntil(() -> cache.getCacheItem(stream).state == CacheItem.CacheState.STOPPED));
    }
}
