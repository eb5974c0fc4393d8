package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info: the context menu's entry on each screen shows the progress dialog (3), then the info
 * dialog (2) filled from a bundled track's tags or a live stream's status page; the fallback, the skip of a
 * known-bad status page, the unreadable track, cancel and recreation; and the status page rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int GROUP_TRACK_INFO = 6;
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
        Host.startAudioService();
        // The tasks run where they are started; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void audio578659ShowsTrackInfo() throws Exception {
        // This screen's showTrackInfo shows no tags (artist, album and year always cleared).
        showsTrackInfo(Audio578659.class, false);
    }

    @Test
    public void audio578661ShowsTrackInfo() throws Exception {
        showsTrackInfo(Audio578661.class, true);
    }

    @Test
    public void audio582071ShowsTrackInfo() throws Exception {
        showsTrackInfo(Audio582071.class, true);
    }

    @Test
    public void audio582082ShowsTrackInfo() throws Exception {
        showsTrackInfo(Audio582082.class, true);
    }

    @Test
    public void audio579103ShowsTrackInfo() throws Exception {
        // Unlike Audio578659, its TrackInfoLoadedCallback shows the tags read.
        showsTrackInfo(Audio579103.class, true);
    }

    @Test
    public void audio582054ShowsTrackInfo() throws Exception {
        showsTrackInfo(Audio582054.class, true);
    }

    @Test
    public void audio578659TrackInfoFailures() throws Exception {
        // An unreadable track opens the dialog without details on this screen, not a toast.
        failures(Audio578659.class, false);
    }

    @Test
    public void audio578661TrackInfoFailures() throws Exception {
        failures(Audio578661.class, true);
    }

    @Test
    public void audio582071TrackInfoFailures() throws Exception {
        failures(Audio582071.class, true);
    }

    @Test
    public void audio582082TrackInfoFailures() throws Exception {
        failures(Audio582082.class, true);
    }

    @Test
    public void audio579103TrackInfoFailures() throws Exception {
        // Unlike Audio578659, its TrackInfoFailedRunnable toasts an unreadable track.
        failures(Audio579103.class, true);
    }

    @Test
    public void audio582054TrackInfoFailures() throws Exception {
        failures(Audio582054.class, true);
    }

    @Test
    public void progressShownAgainBeforeAFeedScreensListIsLoaded() throws Exception {
        ActivityController<Audio579103> controller = Robolectric.buildActivity(Audio579103.class).setup();
        Host.runStartedServices();
        trackInfo(controller.get(), 0);
        controller.recreate();
        // As after a rotation, the system shows the progress dialog again before the list is loaded.
        controller.get().showDialog(3);
        idle();
        assertTrue(shadowOf(controller.get()).getDialogById(2).isShowing());
    }

    /** Bundled track: title and tags, kept across recreation; live stream: the status page's figures. */
    private void showsTrackInfo(Class<? extends Activity> cls, boolean tags) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
        Activity screen = controller.get();
        Host.runStartedServices();
        // The tags that the bundled track carries.
        DataSource first = assetSource(screen, array(screen, "files")[0]);
        String album = "Audio " + cls.getSimpleName().substring(5) + " Tones";
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        String title = array(screen, "titles")[0];

        trackInfo(screen, 0);
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertInfo(screen, title, tags ? "Test Tones" : null, tags ? album : null, tags ? "2020" : null);
        assertEquals(array(screen, "descriptions")[0], text(screen, R.id.description_text));

        // Recreation: the system shows the managed dialog again, filled from the restored state.
        controller.recreate();
        screen = controller.get();
        Host.runStartedServices();
        screen.showDialog(2);
        assertInfo(screen, title, tags ? "Test Tones" : null, tags ? album : null, tags ? "2020" : null);
        screen.removeDialog(2);

        int stream = streamPosition(screen);
        trackInfo(screen, stream);
        idle();
        String name = array(screen, "titles")[stream];
        assertInfo(screen, name + NL + NL + "Local Song", null, null, null);
        assertEquals(screen.getString(R.string.metadata_status_online) + NL + "Listeners: 3 (5 unique)" + NL
                + "Peak listeners: 10" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
                text(screen, R.id.shoutcast_text));
    }

    /** A failing status page, then the same stream skipped (also after recreation); an unreadable track; cancel. */
    private void failures(Class<? extends Activity> cls, boolean toast) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
        Activity screen = controller.get();
        Host.runStartedServices();
        AtomicInteger asked = new AtomicInteger();
        server.removeContext("/stream/");
        server.createContext("/stream/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        int stream = streamPosition(screen);
        String name = array(screen, "titles")[stream];
        for (int attempt = 1; attempt <= 2; attempt++) {
            trackInfo(screen, stream);
            idle();
            assertInfo(screen, name, null, null, null);
            assertNull(text(screen, R.id.shoutcast_text));
            assertEquals(1, asked.get());
            screen.removeDialog(2);
            if (attempt == 1) {
                // The known-bad URI is kept across recreation: the second try skips the page.
                controller.recreate();
                screen = controller.get();
                Host.runStartedServices();
            }
        }

        ShadowMediaMetadataRetriever.addException(assetSource(screen, array(screen, "files")[1]),
                new IllegalArgumentException("unreadable"));
        trackInfo(screen, 1);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        if (toast) {
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getDialogById(2));
        } else {
            assertNull(ShadowToast.getLatestToast());
            assertInfo(screen, array(screen, "titles")[1], null, null, null);
            screen.removeDialog(2);
        }

        // Cancel: the task is held until the progress dialog is cancelled; then it shows nothing.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackInfo(screen, 0);
        Dialog progress = shadowOf(screen).getDialogById(3);
        progress.cancel();
        idle();
        for (Runnable task : held) {
            task.run();
        }
        idle();
        assertFalse(progress.isShowing());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void statusPageGivesFiguresOrErrorCodes() throws Exception {
        server.createContext("/plain/", exchange -> {
            byte[] body = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        MetadataInfo info = fetch("http://127.0.0.1:8790/stream/audio1");
        assertEquals(0, info.errorCode);
        assertEquals("Local Song", info.getSongTitle());
        assertEquals(1, info.streamStatus);
        assertEquals(3, info.currentListeners);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // A comma in the song title stays in the title.
        assertEquals("A, B", RemoteInfoTask.parse("<b>1,0,2,3,4,64,A, B</b>").getSongTitle());

        info = fetch("http://127.0.0.1:8790/plain/live");
        assertEquals(RemoteInfoTask.ERROR_NO_STATUS_PAGE, info.errorCode);
        assertEquals("http://127.0.0.1:8790/plain/live", info.streamUri);
        assertEquals(RemoteInfoTask.ERROR_BAD_RESPONSE, fetch("http://127.0.0.1:8790/none/live").errorCode);
        server.stop(0);
        assertEquals(RemoteInfoTask.ERROR_NETWORK, fetch("http://127.0.0.1:8790/stream/audio1").errorCode);
        server = Host.serve();
    }

    private static MetadataInfo fetch(String uri) {
        return new RemoteInfoTask(null, null).doInBackground(uri);
    }

    private static void trackInfo(Activity screen, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(GROUP_TRACK_INFO);
        assertTrue(screen.onContextItemSelected(item));
    }

    private static int streamPosition(Activity screen) {
        return java.util.Arrays.asList(array(screen, "types")).indexOf("stream");
    }

    /** The retriever's key for the screen's bundled track file. */
    private static DataSource assetSource(Activity screen, String file) throws Exception {
        String id = screen.getClass().getSimpleName();
        return Host.mediaSource(id + "/playlist_1017675_794332_" + id.substring(5) + "/" + file);
    }

    /** The info dialog shows the title and exactly the given tags (null: section hidden). */
    private static void assertInfo(Activity screen, String title, String artist, String album, String year) {
        assertTrue(shadowOf(screen).getDialogById(2).isShowing());
        assertEquals(title, text(screen, R.id.title_text));
        assertEquals(artist, text(screen, R.id.artist_text));
        assertEquals(album, text(screen, R.id.album_text));
        assertEquals(year, text(screen, R.id.year_text));
    }

    private static String text(Activity screen, int id) {
        TextView view = shadowOf(screen).getDialogById(2).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The screen's resource array AudioNNNNNN_track_{kind}. */
    private static String[] array(Activity screen, String kind) {
        String name = screen.getClass().getSimpleName() + "_track_" + kind;
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name, "array", screen.getPackageName()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
