/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static query helpers can read progress from any
 * context without binding to the service. A successful load or expand replaces the static
 * currentPlaylist, which expand and save then read, so those actions need currentPlaylist set
 * earlier by a load, an expand or setCurrentPlaylist. Cancel requests skip the queue in
 * onStartCommand and flag the running loader or expander.
 */
package com.mivorio.dev794332.app1017675;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio582071_PlaylistManager extends IntentService {

    /**
     * Shared stem of the action and broadcast names; without its trailing dot it is also the
     * SharedPreferences file name used by setStatus and getStatus.
     */
    private static final String PREFIX = "com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.";

    // Extras use a prefix without the "Audio582071" part
    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app1017675.PlaylistManager.";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * ACTION_CANCEL is acted on in onStartCommand on the main thread, so it can reach a load or
     * expand already running on the worker thread.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Age limit for a loaded file; 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; the loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    // Holds a static reference to the current playlist
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel request and never cleared for this service instance; load and expand
     * both check it.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value last persisted by setStatus; broadcasts report this field rather than
     * reading the preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio582071_PlaylistManager() {
        super("Audio582071_PlaylistManager");

    }

    /**
     * Passes a max age of 0, so loads started from this intent never come back STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio582071_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or throws. If the loader reports
     * a cancel without throwing, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel this load while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before loading, so the age below counts from when the request started, not
            // from when reading finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasError()) {
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // With maxAgeMillis 86400000 and a file stamped 90000000 ms before now, age 90000000
            // exceeds the limit, so the result is STALE with a null playlist; a negative age, from
            // a timestamp later than now, counts as stale too.
            long age = now - loader.timestamp;

            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears about the playlist here, before onHandleIntent replaces
                // currentPlaylist and sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as a load error, and the null
            // result leads to a NOT_LOADED broadcast.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same preferences file that setStatus writes with name(), so valueOf maps the
        // stored string back to the enum; with no entry yet the result is UNKNOWN.
        SharedPreferences prefs = (context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE));
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other components seed the playlist that expand and save read; no broadcast or status
     * change follows.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // A null or empty filename, or a null playlist, fails before any I/O and still sends an
        // error broadcast, so listeners hear back.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Status goes to SAVING before the write; onDestroy checks it so that it leaves a save in
        // progress alone.
        setStatus(PlaylistStatus.SAVING);

        // save the playlist...
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            // On success the SAVED broadcast carries the filename, so listeners can tell which
            // file was written.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Tell anyone who cares that the playlist is saved...
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(localIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Updates the field and commits synchronously, so getStatus called from another component
     * right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = (getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE));
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends the current status name, so setStatus must run first for the broadcast to carry the
     * cause; a null filename or id is left out of the extras.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Tell anyone who cares that an error occurred...
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null){
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Gets the current playlist
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every outcome is reported through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're still loading, we need to stop the loader
        if (status != PlaylistStatus.SAVING && loader != null) {
            // A save reuses the loader field, so while status is SAVING the loader is left to
            // finish the write; otherwise only a pending or running load is marked cancelled.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            // Only a pending or running expand is cancelled; a finished expander is left as it is.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before validation, so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms, one day; createLoadIntent passes 0 to
            // turn the check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loadPlaylist returns, so a cancel that arrived mid-load replaces any
            // result with CANCELLED_LOADING and an error broadcast instead of LOADED.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // Tell anyone who cares that it's loaded...
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Store the current playlist globally...
                    currentPlaylist = playlist;

                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(localIntent);

                }
                return;
            } else {
                // Tell anyone who cares that it wasn't loaded...
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers read the cause here, for example STALE, NOT_FOUND or ERROR_LOADING, as
                // set inside loadPlaylist.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(localIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist;
            setStatus(PlaylistStatus.EXPANDING);

            // Expand works on the shared currentPlaylist, so a playlist must have been loaded or
            // set before this request.
            playlist = getCurrentPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            Playlist newPlaylist = null;

            // We need the resources...
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // All four array ids must be supplied; the default 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the flag is set and the filename is not empty; a null
            // filename passes this check, and savePlaylist then ends in ERROR_SAVING.
            boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {

                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The current index, shuffle mode, player state and repeat mode are
                        // copied, so the expanded playlist resumes where the old one was.
                        expander.currentIndex = playlist.currentIndex;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.playerState = playlist.playerState;
                        expander.repeatMode = playlist.repeatMode;

                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrived during the expand discards newPlaylist, so currentPlaylist
            // keeps the unexpanded playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before currentPlaylist is replaced and before the
                // EXPANDED broadcast.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    // Tell anyone who cares that it's successfully expanded...
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Store the current playlist globally...
                    currentPlaylist = newPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcastManager.sendBroadcast(localIntent);
                }

                if (saveAfterExpand) {
                    // Runs in the same request after the EXPANDED broadcast, so listeners see
                    // EXPANDED and then SAVED or an error.
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; a null current playlist or filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread instead of waiting behind the running request; the
            // flags are set before stopSelf so the worker sees them at its next check.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, where ACTION_CANCEL starts no further work.
        return super.onStartCommand(intent, flags, startId);
    }
}
