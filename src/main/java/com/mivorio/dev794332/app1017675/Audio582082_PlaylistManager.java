/*
 * Runs playlist work on a background IntentService: it loads a playlist from a named file, expands
 * it with track data from string-array resources, saves it, and cancels the work in progress.
 * Callers send LOAD, EXPAND, SAVE or CANCEL intents, and results come back as local broadcasts on
 * the action constants below. The static currentPlaylist carries the playlist from one step to the
 * next in a load-expand-save sequence. Each step writes its PlaylistStatus to SharedPreferences
 * through updateStatus(), so the static readers can report progress while no service instance is
 * running. CANCEL is handled on the main thread in onStartCommand(), which marks the active loader
 * or expander as cancelled while onHandleIntent() is still working on the worker thread.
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

public class Audio582082_PlaylistManager extends IntentService {
    /**
     * The status is kept in its own private preferences file under this single key, as the name of
     * a PlaylistStatus constant.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Request actions accepted by onHandleIntent() and onStartCommand(); each starts with the
     * prefix returned by getActionPrefix().
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this app process get
     * them; all are sent with CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_LOADED =
            "com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_NOT_LOADED =
            "com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED =
            "com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED =
            "com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for both requests and result broadcasts; unlike the actions, these use a prefix
     * without the Audio582082 segment.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev794332.app1017675.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev794332.app1017675.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev794332.app1017675.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev794332.app1017675.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev794332.app1017675.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev794332.app1017675.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev794332.app1017675.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds; used only when a LOAD intent has no max-age extra at all.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;
    // Kept so that onStartCommand() and onDestroy() can react to work started by
    // onHandleIntent()
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read in onStartCommand() and onDestroy() on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    // Set when a CANCEL intent arrives, to halt the current load/expand before stopSelf()
    // stops the Service.
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared by every intent handled in
     * this process.
     */
    private static Playlist currentPlaylist;

    public Audio582082_PlaylistManager() {
        super("Audio582082_PlaylistManager");
    }

    /**
     * Matches the prefix of the ACTION_ and broadcast constants, so a receiver can build or filter
     * action names from it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the status field, so it works from any component with
     * a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The intent asks for a load with no age limit, because the max-age extra is set to zero
     * rather than left to the one-day default.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audio582082_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
                filename);
        // A max age of zero means the age of the loaded playlist is not checked
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);

        return intent;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf() throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(
                        prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Returns null on a stale, missing, failed or cancelled load and records the matching status,
     * except after a cancel, where the status stays for onHandleIntent() to set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {
            try {
                // The time is taken before the load starts, so a slow load does not make the
                // playlist look older.
                long now = System.currentTimeMillis();

                this.playlistLoader.load(this, filename);

                // A cancelled load leaves the status and broadcasting to the caller
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError()) {
                    // For example, with the one-day default of 86400000 and a timestamp 25 hours
                    // old, age is 90000000, which is more than maxAge, so the result is STALE; an
                    // age below zero means a timestamp in the future, which is also treated as
                    // stale.
                    long age = now - this.playlistLoader.timestamp;

                    // A max age of zero or less accepts a playlist of any age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The playlist is only read out of the loader after the age check has passed.
                    result = this.playlistLoader.readPlaylist(this);

                    updateStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the new playlist before the LOADED broadcast goes out
                    // in onHandleIntent().
                    AudioService.onPlaylistLoaded(result);
                } else if (this.playlistLoader.hasError()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * On success this sends PLAYLIST_SAVED with the filename; a null playlist, a null or empty
     * filename, or an IOException leads instead to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);

            // The loader is stored in the field so that onDestroy() can see it; it skips
            // cancelling it because the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);

                    updateStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(
                            ACTION_BROADCAST_SAVED);
                    intent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();

                    updateStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field feeds broadcastError() and onDestroy(), and the stored copy feeds readStatus().
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(KEY_STATUS, newStatus.name());
                // commit() writes synchronously, so the new status is on disk before the next step
                // of this handler runs or a broadcast is sent.
                ed.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so updateStatus() must be called before this to
     * report the right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
                ACTION_BROADCAST_ERROR);
        intent.addCategory(
                Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
                status.name());
        if (filename != null) {
            intent.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Make sure loaders are cancelled...
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader
                    .isRunning())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander
                .isPending() || playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on a single worker thread, one intent at a time, in the order
        // they were started.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readStatus() reports the
                // load from the moment it is taken.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; createLoadIntent() always sets zero,
                // which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // An empty or missing filename is reported as ERROR_LOADING and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel from onStartCommand() wins over any result, even a playlist already
                    // read, and is reported as CANCELLED_LOADING through an ERROR broadcast.
                    if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        // Only a loaded playlist replaces currentPlaylist; a failed or stale load
                        // leaves the earlier one in place.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        ACTION_BROADCAST_LOADED);
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);

                                // Keep the current playlist up to date. Will be needed
                                // while expand and save intents of the load-expand-save
                                // sequence are being travelled.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(
                                        EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager
                                        .sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // NOT_LOADED carries the status set in loadPlaylist(), such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    ACTION_BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND takes its input from currentPlaylist, so a successful LOAD must come
                // first in the sequence.
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four resource IDs must name a string-array resource; an ID left
                    // at zero does not name one, and getStringArray() throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expansion needs both the flag and a filename that is not
                    // empty.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // stops the expansion without doing any work.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new expander takes the id and title of the loaded playlist, and
                            // the lines below copy over its other metadata, so the expanded
                            // playlist keeps them.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);

                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.imageUrl = playlist.imageUrl;
                                this.playlistExpander.category = playlist.category;
                                this.playlistExpander.defaultTrackType = playlist.defaultTrackType;

                                // The four arrays are passed in the same order: files, titles,
                                // descriptions and track types.
                                expandedPlaylist = this.playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrived during expand() throws away any result and is reported
                    // as CANCELLED_EXPANDING.
                    if (this.playlistExpander != null &&
                            this.playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the EXPANDED broadcast, as with a load.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        ACTION_BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);

                                // Update the current playlist for a save intent that may
                                // follow
                                currentPlaylist = expandedPlaylist;

                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager
                                        .sendBroadcast(broadcastIntent);
                            }

                            // Save the expanded playlist if the caller asked for it
                            if (saveAfterExpanding) {
                                // The save runs on this same worker call, so the SAVED or ERROR
                                // broadcast follows straight after EXPANDED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // Reached when getResources() returned null or the expander built no
                            // playlist.
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No loaded playlist to expand; the error broadcast has neither a filename nor
                    // a playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes out whatever currentPlaylist holds, which is the expanded playlist
                // if an EXPAND ran after the last load.
                updateStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL intents are handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellations are handled here rather than in onHandleIntent() so that they
        // take effect on the load or expansion in progress straight away
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag is read by onHandleIntent() on the worker thread after loadPlaylist()
                // returns, and at the start of an expansion.
                this.cancelled = true;

                if (this.playlistLoader != null) {
                    // The loader is marked cancelled even when it is saving, unlike in
                    // onDestroy().
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf() lets the service be destroyed once the worker is done, and
                // onDestroy() then cancels any loader or expander still pending or running.
                stopSelf();
            }
        }

        // The superclass call queues the intent for onHandleIntent(), CANCEL included, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
