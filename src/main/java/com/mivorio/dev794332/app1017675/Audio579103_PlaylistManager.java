/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-app LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so readStatus and the
 * isLoading/isSaving/isExpanding helpers can answer from other components. A successful load or
 * expand stores its result in the static loadedPlaylist, which later expand and save requests
 * read, so a load must come before either. Cancellation arrives through onStartCommand on the main
 * thread, which raises a flag and cancels the current loader or expander while the worker is still
 * busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio579103_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile. Its
     * name is also copied into every error and not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the current load or save. onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL request. onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any one service instance. getLoadedPlaylist and setLoadedPlaylist
     * give other classes access to it.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    static final String ACTION_LOAD = "com.mivorio.dev794332.app1017675.Audio579103.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev794332.app1017675.Audio579103.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev794332.app1017675.Audio579103.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev794332.app1017675.Audio579103.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app1017675.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev794332.app1017675.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app1017675.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app1017675.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app1017675.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app1017675.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app1017675.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String PLAYLIST_LOADED = "com.mivorio.dev794332.app1017675.Audio579103.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev794332.app1017675.Audio579103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = "com.mivorio.dev794332.app1017675.Audio579103.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = "com.mivorio.dev794332.app1017675.Audio579103.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR = "com.mivorio.dev794332.app1017675.Audio579103.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file that holds the last status under PREFS_STATUS_KEY, stored as the enum
     * constant's name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev794332.app1017675.Audio579103.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    public Audio579103_PlaylistManager() {
        super("Audio579103_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        final Intent intent = new Intent(Audio579103_PlaylistManager.ACTION_LOAD, null, context, Audio579103_PlaylistManager.class);
        intent.putExtra(Audio579103_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        intent.putExtra(Audio579103_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the saved playlist, or null when the file is missing, unreadable, cancelled or too
     * old, and leaves the reason in status. A cancelled load returns null without changing status,
     * so the caller is left to report it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.hasError() || loader.isCancelled()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Age of the saved file in milliseconds, measured from when loading began. With a
                // max age of 5000, a file stamped at 1000 and a start of 7000 gives an age of
                // 6000, so the file is STALE. A negative age, meaning a stamp later than the
                // start, also counts as stale.
                final long age = start - loader.timestamp;
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers get the last state written by any service instance.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            final String statusStr = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev794332.app1017675.Audio579103.PlaylistManager.";
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        Audio579103_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with the name. A null
     * playlist, or a null or empty name, goes straight to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist currentPlaylist, final String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(Audio579103_PlaylistManager.EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        }
        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so readStatus called from elsewhere sees the new
     * value as soon as this returns. Callers set the status before calling broadcastError because
     * the broadcast carries the current status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name and only those identifiers that are not null.
     * Receivers tell which operation failed from the status.
     */
    private void broadcastError(final String fileName, final String expandingPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio579103_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(Audio579103_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (expandingPlaylistId != null) {
            broadcast.putExtra(Audio579103_PlaylistManager.EXTRA_PLAYLIST_ID, expandingPlaylistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read preferences rather than the field, so they work without a reference to a
     * running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast sent from onHandleIntent depends on it, and
        // onHandleIntent runs only after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load, and a running or
        // pending expand, are cancelled when the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (Audio579103_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(Audio579103_PlaylistManager.EXTRA_FILENAME);
            // The default of 86,400,000 ms (24 × 60 × 60 × 1000, one day) applies only when the
            // intent has no max age extra. createLoadIntent always supplies 0.
            long maxAge = 24L * 60L * 60L * 1000L;
            maxAge = intent.getLongExtra(Audio579103_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);

            // An empty or missing name fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancelled expander left over from an earlier expand is also reported as
            // CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                // Playlist not loaded or file is older than maxAge
                final Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Here status is STALE, NOT_FOUND or ERROR_LOADING, as left by loadPlaylist.
                broadcast.putExtra(Audio579103_PlaylistManager.EXTRA_STATUS, status.name());
                broadcast.putExtra(Audio579103_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
            else {
                // Playlist successfully loaded and stored as singleton
                final Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending, so a receiver that calls getLoadedPlaylist gets this
                // playlist.
                Audio579103_PlaylistManager.loadedPlaylist = playlist;
                broadcast.putExtra(Audio579103_PlaylistManager.EXTRA_FILENAME, filename);
                broadcast.putExtra(Audio579103_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcast);
            }
        }
        else if (Audio579103_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist that a previous load or expand left in
            // loadedPlaylist. Without one, it fails with ERROR_EXPANDING and no identifiers.
            final Playlist currentPlaylist = getLoadedPlaylist();
            Playlist newPlaylist = null;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // Each resource id names a string array. The four arrays are read together and
                // handed to the expander.
                final int filesResId = intent.getIntExtra(Audio579103_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio579103_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audio579103_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audio579103_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio579103_PlaylistManager.EXTRA_FILENAME);
                // Saving afterwards is off for an empty filename. A missing filename still reaches
                // savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(Audio579103_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                        if (expander != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeKeys = resources.getStringArray(trackTypesResId);
                            // The new expander copies folder, title, default track type and
                            // category from the current playlist, so the built playlist keeps
                            // them.
                            expander.folder = currentPlaylist.folder;
                            expander.title = currentPlaylist.title;
                            expander.defaultTrackType = currentPlaylist.defaultTrackType;
                            expander.category = currentPlaylist.category;
                            newPlaylist = expander.expand(filenames, titles, descriptions, trackTypeKeys).build();
                        }
                    }
                }

                // A CANCEL that arrived while the expand was running shows up here, and it takes
                // priority over any playlist the expander built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the stored playlist before broadcasting, so receivers that read
                    // getLoadedPlaylist see the expanded one.
                    Audio579103_PlaylistManager.loadedPlaylist = newPlaylist;
                    broadcast.putExtra(Audio579103_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);

                    // The save runs on the same worker thread, moving status from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (Audio579103_PlaylistManager.ACTION_SAVE.equals(action)) {
            // Status is set to SAVING here and again in savePlaylist once the inputs pass its
            // checks.
            setStatus(PlaylistStatus.SAVING);

            final Playlist currentPlaylist = getLoadedPlaylist();
            final String filename = intent.getStringExtra(Audio579103_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (Audio579103_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }

        return;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService queues intents and handles them one at a time, so a CANCEL is acted on
        // here, on the main thread, instead of waiting behind the work it should stop. It is still
        // passed to super and reaches onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
