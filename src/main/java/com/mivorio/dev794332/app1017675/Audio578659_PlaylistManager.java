/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, choosing the job from the start intent's action. Each job records its progress as a
 * PlaylistStatus in a field and in private shared preferences, so other components can query it
 * through the static readStatus helpers without binding. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. A successful load stores the playlist in the
 * static currentPlaylist, which later expand and save intents read, so those need a prior load or
 * setCurrentPlaylist. Cancel intents are intercepted in onStartCommand on the main thread, where
 * they flag the running loader or expander.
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

public class Audio578659_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share this prefix, while extras use the separate EXTRA_PREFIX, so
	 * match keys by constant rather than by prefix.
	 */
	public final static String ACTION_PREFIX = "com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.";

	public final static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public final static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	public final static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
 
	/**
	 * Broadcasts are sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	public final static String BROADCAST_PREFIX    = ACTION_PREFIX+"broadcast.";
	public final static String PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public final static String PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public final static String PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public final static String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public final static String ERROR = BROADCAST_PREFIX+"ERROR";

	public final static String EXTRA_PREFIX = "com.mivorio.dev794332.app1017675.PlaylistManager.extra.";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key holding the status as the enum constant's name().
	 */
	public static final String STATUS_PREFS_NAME = "com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager";
	public static final String STATUS_PREFS_STATUS_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent and stays true for this service instance, so later load or expand
	 * intents handled by it report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last updateStatus value; error and not-loaded broadcasts copy it into
	 * EXTRA_STATUS, so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance within the process.
	 */
	private static Playlist currentPlaylist;


    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

	/**
	 * Reads the persisted status rather than the field, so it works from any context and still
	 * reports the last written state after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
	 * applied when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio578659_PlaylistManager.class);
		intent.putExtra(Audio578659_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio578659_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio578659_PlaylistManager() {
		super("Audio578659_PlaylistManager");
	}

	/**
	 * Returns null on cancel, loader error, stale data or a missing or unreadable file, recording
	 * the matching status in each case except cancel, which the caller detects from the loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader!=null) {
			PlaylistStatus loadedStatus = null;
			try {
				// Taken before load, so age is measured from the start of this job.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					return null;
				}
				if (playlistLoader.hasError()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: with maxAgeMillis 86400000 and a timestamp two days old, age is
				// 172800000, which exceeds the limit and gives STALE; a timestamp in the future
				// gives a negative age and is also stale.
				long age = now - playlistLoader.timestamp;
				if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				loadedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadedStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (loadedStatus!=null) {
				updateStatus(loadedStatus);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and ends at ERROR_SAVING with an
	 * error broadcast; an IOException reaches the same tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			this.updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader and leaves it alone
			// while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader==null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				this.updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio578659_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returns so a successful save never reaches the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus from another component sees
	 * the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusPrefs = Audio578659_PlaylistManager.this.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs!=null) {
			SharedPreferences.Editor prefsEditor = statusPrefs.edit();
			if (prefsEditor!=null) {
				prefsEditor.putString(STATUS_PREFS_STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent reaches onHandleIntent, which relies on it for every
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is not marked cancelled; any pending or running load or expand is.
		if (status!=PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio578659_PlaylistManager.EXTRA_FILENAME);
				// Falls back to 24 hours when the extra is missing.
				final long maxAge = intent.getLongExtra(Audio578659_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L); // 86400000ms in 24hrs
				Playlist playlist = null;
				if (filename==null || "".equals(filename)) {
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Checked even when a playlist came back, so a cancel arriving during the load
					// overrides the result.
					if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist!=null) {
							if (playlist!=null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers calling
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Audio578659_PlaylistManager.EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(Audio578659_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why
							// nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio578659_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.updateStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String failurePlaylistId = null;
				if (unexpandedPlaylist!=null) {
					failurePlaylistId = unexpandedPlaylist.id;
					// All four ids are needed: getStringArray throws Resources.NotFoundException
					// for an id with no array, and nothing here catches it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio578659_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty check, so saving is still attempted and
					// savePlaylist then records ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist!=null) {
						final Resources resources = getResources();
						if (resources!=null) {
							// The expander takes the id, title and metadata of the loaded
							// playlist, then builds a new playlist from the four parallel resource
							// arrays.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (playlistExpander!=null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
								playlistExpander.link = unexpandedPlaylist.link;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expansion is reported
					// as CANCELLED_EXPANDING even if a playlist was built.
					if (playlistExpander!=null && playlistExpander.isCancelled()) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, failurePlaylistId);
					} else if (expandedPlaylist!=null) {
						this.updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save, which writes this expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread, so status moves EXPANDED, SAVING, then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, failurePlaylistId);
					}
				} else {
					// No loaded playlist to expand, so the error broadcast has neither filename
					// nor id.
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(Audio578659_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader!=null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander!=null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns UNKNOWN when no status has been written; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus =  PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs!=null && statusPrefs.contains(STATUS_PREFS_STATUS_KEY)) {
			String statusStr = statusPrefs.getString(STATUS_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusStr);
		}
		return playlistStatus;
	}

}
