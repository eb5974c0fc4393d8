/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread so they can flag work that
 * is already running. Each step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so the static is* helpers can query progress without a service instance.
 * Results go out as local broadcasts carrying the filename, playlist id or status. A loaded or
 * expanded playlist becomes the static currentPlaylist and is passed to AudioService. An expand
 * works on whatever currentPlaylist holds, so it needs a prior load or setCurrentPlaylist.
 */
package com.mivorio.dev794332.app1017675;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev794332.app1017675.Playlist.PlaylistExpander;
import com.mivorio.dev794332.app1017675.Playlist.PlaylistLoader;
import com.mivorio.dev794332.app1017675.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio578661_PlaylistManager extends IntentService {
	/*******************
	 *  CLASS MEMBERS  *
	 *******************/
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load, save or expand so onStartCommand and onDestroy can cancel the one in
	 * progress.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	/**
	 * Mirrors the value updateStatus last wrote to preferences; broadcastError and the not-loaded
	 * broadcast read it, so it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; EXPAND and SAVE both read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/********************
	 *  CONSTRUCTOR(S)  *
	 ********************/
	public Audio578661_PlaylistManager() {
		// The name labels the worker thread IntentService creates.
		super("Audio578661_PlaylistManager");
	}
	
	/*******************
	 *  CLASS METHODS  *
	 *******************/
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the default used
		// when the extra is absent.
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio578661_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when loading is cancelled or fails, or the playlist is stale, not found or
	 * unreadable. Every outcome but a cancel sets a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading counts toward the age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				// A cancel without an error sets no status here; onHandleIntent detects it through
				// loader.isCancelled().
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				long ageMilliSecs = now - loader.timestamp;
				// Only a positive max age enables this check, and a timestamp in the future also
				// counts as stale. Example: a max age of 1000 and a timestamp 1500 ms before now
				// give an age of 1500, which is over the limit, so the status is STALE.
				if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.readPlaylist(this);
				
				updateStatus(PlaylistStatus.FRESH);
				// AudioService is notified here even if a cancel arrives afterwards and
				// onHandleIntent then reports CANCELLED_LOADING.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager", Context.MODE_PRIVATE);
		if ((statusPrefs != null) && (statusPrefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name; a missing key yields UNKNOWN.
			readStatus = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return readStatus;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Fails before SAVING is recorded, for example on a SAVE request with no current playlist.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				
				updateStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Every status change goes through here so the field and the persisted copy agree.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null) {
		    Editor editor = statusPrefs.edit();
		    if (editor != null) {
		    	editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so every caller sets the failure status first.
		errorIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The static checks read the persisted status rather than the field, so they work from any
	 * Context without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		
		return ((readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		
		return ((readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING));
	}
	
	/************************
	 *  INTERFACE METHODS   *
	 ************************/
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}// end onCreate
	
	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy. The expander is cancelled whether it is
		// pending or running.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}// end onDestroy
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			
			
			
			// Recorded before the filename check so isLoadingOrExpanding reports true for the
			// whole request.
			updateStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME");
			// Without the extra, the default limit applies; createLoadIntent passes 0 to disable
			// it.
			final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
			
			if ((filename != null) && (!"".equals(filename))) {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// A cancel takes precedence over a result: a playlist that loaded before the
				// cancel was seen is still reported as CANCELLED_LOADING and is not made current.
				if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Reached when loadPlaylist returned null without a cancel; status holds
					// whatever loadPlaylist last set, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			
			
			
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			
			
			
			updateStatus(PlaylistStatus.EXPANDING);
			
			// The static playlist is read once, so a setCurrentPlaylist call during the expand
			// does not change the base.
			final Playlist basePlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String basePlaylistId = null;
			
			if (basePlaylist != null) {
				basePlaylistId = basePlaylist.id;
				
				// Each of the four resource ids defaults to 0, and getStringArray then throws
				// Resources.NotFoundException, so callers must supply all four.
				final int filesResId = intent.getIntExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME");
				// "".equals(null) is false, so a null filename with the flag set still requests a
				// save, which savePlaylist rejects with ERROR_SAVING.
				final boolean saveAfterExpanding = (( !("".equals(filename)) ) && (intent.getBooleanExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
				
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// The base playlist's metadata is copied onto the expander before
							// expand, so the built playlist keeps it.
							expander.author = basePlaylist.author;
							expander.link = basePlaylist.link;
							expander.description = basePlaylist.description;
							expander.title = basePlaylist.title;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if ((expander != null) && (expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else if (expandedPlaylist != null) {
					// The order is status, then AudioService, then currentPlaylist, then the
					// broadcast, so receivers already see the expanded playlist through
					// getCurrentPlaylist.
					updateStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// A save moves the status on from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			
			
			
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			
			
			
			// Set before savePlaylist checks its arguments, so a failed check overwrites it with
			// ERROR_SAVING.
			updateStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME"));
			
			
			
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			
			
			
			// Do nothing.  We only use the action in the Intent
			// passed to onStartCommand() to halt the service
			
			
			
		}
	}// end onHandleIntent
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here rather than in onHandleIntent because this runs on the main thread at
			// once, while queued intents wait for the worker thread.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				// We can't actually stop execution instantly.  Set a flag, check it in different places,
				// then clean-up and stop
				cancelled = true;
				
				if (loader != null) {
					// Ask the loader to stop
					loader.state = LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					// Ask the expander to stop
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which asks the loader to stop again unless a save
				// is running, and cancels the expander again.
				stopSelf();
			}
		}
		
		// super still queues the CANCEL intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}// end onStartCommand
}// end Audio578661_PlaylistManager class declaration
