/*
 * Runs each playlist manager's jobs straight through onHandleIntent on the test thread, then idles
 * the main looper so the local broadcasts those jobs queued reach the one receiver set up in
 * setUp. Each test walks all six managers in turn, building intents as the screens do, and after
 * each run checks three things: the recorded broadcast strings, the manager's STATUS preference
 * and its static playlist. The list of broadcasts is shared by every run and is cleared at the
 * start of each run. Setup also clears the static playlists and starts the feed server and player
 * before any job runs.
 */
package com.mivorio.dev794332.app1017675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The six playlist managers' jobs (LOAD, EXPAND with save, SAVE, CANCEL) and LOAD's age check, each run on every
 * manager with the intents its screen builds (action and extra strings as the screens write them), against the
 * local feed server. Statuses are read from each manager's preferences, broadcasts caught with LocalBroadcastManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Actions are prefixed per manager through prefix(), while every manager reads its extras
     * under the one EXTRA prefix.
     */
    private static final String PKG = "com.mivorio.dev794332.app1017675.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String EPISODE = "http://127.0.0.1:8790/episode/1.ogg";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the LOAD max age.
     */
    private static final long DAY = 86400000L;

    /** A manager, with its static playlist hand-over as the screens call it. */
    private static final class Manager {
        final String id;
        final Class<? extends IntentService> cls;
        /**
         * Most managers use setCurrentPlaylist and getCurrentPlaylist, but Audio579103 uses
         * setLoadedPlaylist and getLoadedPlaylist.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;

        Manager(String id, Class<? extends IntentService> cls, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.id = id;
            this.cls = cls;
            this.setPlaylist = set;
            this.getPlaylist = get;
        }

        /**
         * For "Audio578659" this gives
         * "com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.", to which "action.LOAD"
         * or "broadcast.ERROR" is appended.
         */
        String prefix() {
            return PKG + id + ".PlaylistManager.";
        }

        /**
         * The name of the saved playlist file in the app's files dir, for example
         * "Audio578659_playlist.json".
         */
        String file() {
            return id + "_playlist.json";
        }

        /**
         * Looks up an array resource such as "Audio578659_track_files"; getIdentifier returns 0
         * when the resource does not exist.
         */
        int array(String name) {
            Application app = RuntimeEnvironment.getApplication();
            return app.getResources().getIdentifier(id + "_track_" + name, "array", app.getPackageName());
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager("Audio578659", Audio578659_PlaylistManager.class,
                Audio578659_PlaylistManager::setCurrentPlaylist, Audio578659_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio578661", Audio578661_PlaylistManager.class,
                Audio578661_PlaylistManager::setCurrentPlaylist, Audio578661_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio579103", Audio579103_PlaylistManager.class,
                Audio579103_PlaylistManager::setLoadedPlaylist, Audio579103_PlaylistManager::getLoadedPlaylist),
        new Manager("Audio582054", Audio582054_PlaylistManager.class,
                Audio582054_PlaylistManager::setCurrentPlaylist, Audio582054_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio582071", Audio582071_PlaylistManager.class,
                Audio582071_PlaylistManager::setCurrentPlaylist, Audio582071_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio582082", Audio582082_PlaylistManager.class,
                Audio582082_PlaylistManager::setCurrentPlaylist, Audio582082_PlaylistManager::getCurrentPlaylist),
    };

    /**
     * Holds one string per broadcast received, in the order of delivery.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        server = Host.serve();
        // The player that the managers' hooks reach (a new process: no screen of an earlier test hears these broadcasts).
        player = Host.startAudioService();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Eleven is the length of ".broadcast.", so an ERROR action with STATUS
                // "ERROR_SAVING" is recorded as "ERROR ERROR_SAVING", and PLAYLIST_LOADED with no
                // status as "PLAYLIST_LOADED".
                broadcasts.add(action.substring(action.indexOf(".broadcast.") + 11) + (status != null ? " " + status : ""));
            }
        };
        IntentFilter filter = new IntentFilter();
        // A filter must hold every category an intent carries, so this lets broadcasts sent with
        // CATEGORY_DEFAULT match too; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : MANAGERS) {
            // Stops a playlist kept in a static field by an earlier test from reaching this one.
            m.setPlaylist.accept(null);
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix() + "broadcast." + b);
            }
        }
        // The receiver is registered after Host.startAudioService, which may have replaced the
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The max age is in milliseconds, and 0 accepts a file of any age.
     */
    private Intent load(Manager m, long maxAge) {
        Intent intent = new Intent(m.prefix() + "action.LOAD", null, app, m.cls);
        intent.putExtra(EXTRA + "FILENAME", m.file());
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** As the screens' expandPlaylist: an empty list with the path and modes, then the four arrays. */
    private Intent expand(Manager m) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // substring(5) drops "Audio", so "Audio578659" gets the path
        // "Audio578659/playlist_1017675_794332_578659", which expandFetchesTheFeedThenSaves
        // expects back as the list's id.
        builder.path = m.id + "/playlist_1017675_794332_" + m.id.substring(5);
        builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        m.setPlaylist.accept(builder.build());
        Intent intent = new Intent(m.prefix() + "action.EXPAND", null, app, m.cls);
        intent.putExtra(EXTRA + "FILES_RES_ID", m.array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", m.array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.array("types"));
        intent.putExtra(EXTRA + "FILENAME", m.file());
        // With this set, the job sends PLAYLIST_SAVED after PLAYLIST_EXPANDED and writes the file.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent save(Manager m, Playlist playlist) {
        m.setPlaylist.accept(playlist);
        return new Intent(m.prefix() + "action.SAVE", null, app, m.cls).putExtra(EXTRA + "FILENAME", m.file());
    }

    private IntentService create(Manager m) {
        // Each run gets a new service instance, so a cancel made earlier does not reach it.
        return Robolectric.buildService(m.cls).create().get();
    }

    /** Runs one intent on the service as its worker thread would, and delivers the broadcasts it sent. */
    private void handle(IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod looks only on the manager class itself, so each manager must declare
        // onHandleIntent; the method is protected, hence setAccessible.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager delivers through the main looper, so without this idle the
        // broadcasts list would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void run(Manager m, Intent intent) throws Exception {
        broadcasts.clear();
        handle(create(m), intent);
    }

    private String status(Manager m) {
        return app.getSharedPreferences(PKG + m.id + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private boolean expandable(Manager m) {
        return Playlist.isExpandable(app, m.array("types"), m.array("files"));
    }

    @Test
    public void expandFetchesTheFeedThenSaves() throws Exception {
        for (Manager m : MANAGERS) {
            Intent intent = expand(m);
            // The player gets the unexpanded list first, so the check after the expand shows that
            // the manager's hook replaced it.
            player.setPlaylist(m.getPlaylist.get());
            run(m, intent);

            assertEquals(m.id, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(m.id, "SAVED", status(m));
            Playlist expanded = m.getPlaylist.get();
            String[] files = app.getResources().getStringArray(m.array("files"));
            // Expanding keeps one item per file entry, because the podcast feed holds exactly one
            // episode.
            assertEquals(m.id, files.length, expanded.size());
            // A podcast entry becomes its feed's one episode; the other entries stay as they are.
            assertEquals(m.id, expandable(m) ? EPISODE : files[files.length - 1], expanded.getItemUri(files.length - 1));
            assertEquals(m.id, m.id + "/playlist_1017675_794332_" + m.id.substring(5), expanded.id);
            assertTrue(m.id, new File(app.getFilesDir(), m.file()).exists());
            // The manager's hook hands the expanded list to the player that played it unexpanded.
            assertTrue(m.id, player.getPlaylist().isSameObject(expanded));
        }
    }

    @Test
    public void loadReadsTheSavedFileOrReportsNotLoaded() throws Exception {
        for (Manager m : MANAGERS) {
            run(m, load(m, DAY));
            // No file has been saved for this manager yet, so LOAD must report NOT_FOUND.
            assertEquals(m.id, List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
            assertEquals(m.id, "NOT_FOUND", status(m));

            run(m, expand(m));
            Playlist expanded = m.getPlaylist.get();
            // The static playlist is cleared so that only the file can supply the list LOAD
            // returns.
            m.setPlaylist.accept(null);
            player.setPlaylist(expanded);
            run(m, load(m, DAY));
            assertEquals(m.id, List.of("PLAYLIST_LOADED"), broadcasts);
            assertEquals(m.id, "FRESH", status(m));
            assertTrue(m.id, expanded.isSameAs(m.getPlaylist.get()));
            // The manager's hook hands the loaded copy to the player that plays the same list.
            assertTrue(m.id, player.getPlaylist().isSameObject(m.getPlaylist.get()));
        }
    }

    @Test
    public void saveWritesTheScreensList() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist playlist = new Playlist.PlaylistExpander(m.id + "/list", "Title").expand(
                    new String[] {"a.ogg", "b.ogg"}, new String[] {"A", "B"}, null, new String[] {"asset", "asset"}).build();
            run(m, save(m, playlist));
            assertEquals(m.id, List.of("PLAYLIST_SAVED"), broadcasts);
            assertEquals(m.id, "SAVED", status(m));

            // Reads the saved file back through PlaylistLoader, without going through the manager,
            // to compare contents.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, m.file());
            assertTrue(m.id, playlist.isSameAs(loader.readPlaylist(app)));

            // With no playlist to write, SAVE must fail with ERROR_SAVING.
            run(m, save(m, null));
            assertEquals(m.id, List.of("ERROR ERROR_SAVING"), broadcasts);
        }
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        for (Manager m : MANAGERS) {
            // One instance runs both jobs, so the CANCEL delivered to it applies to the EXPAND and
            // the LOAD that follow.
            IntentService service = create(m);
            service.onStartCommand(new Intent(m.prefix() + "action.CANCEL", null, app, m.cls), 0, 1);
            // Cleared after the cancel, so that only the broadcasts from the jobs are checked.
            broadcasts.clear();
            handle(service, expand(m));
            assertEquals(m.id, List.of("ERROR CANCELLED_EXPANDING"), broadcasts);
            assertEquals(m.id, "CANCELLED_EXPANDING", status(m));
            handle(service, load(m, 0));
            // LOAD may send more than one broadcast; only the last is checked for
            // CANCELLED_LOADING, and all of them must be errors.
            assertEquals(m.id, "ERROR CANCELLED_LOADING", broadcasts.get(broadcasts.size() - 1));
            assertTrue(m.id, broadcasts.stream().allMatch(b -> b.startsWith("ERROR")));
            assertEquals(m.id, "CANCELLED_LOADING", status(m));
            // The cancelled EXPAND must not have saved a file, even though SAVE_AFTER_EXPANDING
            // was set.
            assertTrue(m.id, !new File(app.getFilesDir(), m.file()).exists());
        }
    }

    /** Restamps the saved file: a stamp older than the max age, or in the future, is STALE; max age 0 takes any. */
    @Test
    public void loadChecksTheMaxAge() throws Exception {
        for (Manager m : MANAGERS) {
            run(m, expand(m));
            File file = new File(app.getFilesDir(), m.file());
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // A file stamped 25 h ago is older than DAY, and one stamped an hour in the future is
            // also rejected; both must come back STALE under DAY, but load under max age 0.
            for (long age : new long[] {DAY + 3600000L, -3600000L}) {
                json.put("timestamp", System.currentTimeMillis() - age);
                Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
                m.setPlaylist.accept(null);
                run(m, load(m, DAY));
                assertEquals(m.id + " " + age, List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts);
                // A STALE load must leave the static playlist empty.
                assertNull(m.id, m.getPlaylist.get());
                run(m, load(m, 0));
                assertEquals(m.id + " " + age, List.of("PLAYLIST_LOADED"), broadcasts);
                assertEquals(m.id, "FRESH", status(m));
            }

            try (FileOutputStream out = new FileOutputStream(file)) {
                // A truncated JSON body makes LOAD fail with ERROR_LOADING even at max age 0,
                // where age is no bar.
                out.write("{\"timestamp\": 1, \"tracks\": [".getBytes(StandardCharsets.UTF_8));
            }
            run(m, load(m, 0));
            assertEquals(m.id, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
        }
    }

    @Test
    public void feedThatFailsEndsInErrorExpanding() throws Exception {
        // Without the /feed/ context the server no longer serves the feed, so every podcast fetch
        // fails.
        server.removeContext("/feed/");
        int expandable = 0;
        for (Manager m : MANAGERS) {
            // Only managers whose lists hold a podcast entry reach the feed; the others would
            // expand without error.
            if (expandable(m)) {
                expandable++;
                run(m, expand(m));
                assertEquals(m.id, List.of("ERROR ERROR_EXPANDING"), broadcasts);
                assertEquals(m.id, "ERROR_EXPANDING", status(m));
            }
        }
        // Three of the six managers are expandable, so the loop cannot pass while checking
        // nothing.
        assertEquals(3, expandable);
    }
}
