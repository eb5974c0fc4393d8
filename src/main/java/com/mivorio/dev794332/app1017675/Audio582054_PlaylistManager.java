/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each stage in a private shared-preferences file so other components can query
 * progress through the static status helpers, and it reports each outcome as a local broadcast
 * whose action and extra names are built from the prefix constants. The last loaded or expanded
 * playlist is kept in a static field that outlives service instances. Expand and save requests
 * read that field, so a load or expand must have succeeded first. Cancel requests are handled in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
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

public class Audio582054_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built as PREFIX + postfix + name, for example PREFIX +
	 * "action." + "LOAD" for a load request, while extra keys use the separate EXTRA_PREFIX.
	 */
	private static final String PREFIX = "com.mivorio.dev794332.app1017675.Audio582054.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.mivorio.dev794332.app1017675.Audio582054.PlaylistManager";

	private static final String ACTION_POSTFIX = "action.";
	private static final String ACTION_LOAD = "LOAD";
	private static final String ACTION_EXPAND = "EXPAND";
	private static final String ACTION_SAVE = "SAVE";
	private static final String ACTION_CANCEL = "CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app1017675.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "STATUS";
	private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
	/**
	 * Key under which setStatus stores the status name in the preferences file; unlike
	 * EXTRA_STATUS it is used without EXTRA_PREFIX.
	 */
	private static final String STATUS = "STATUS";

	private static final String BROADCAST_POSTFIX = "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "ERROR";

	// default maximum age of a loaded playlist: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so a playlist made current by one service instance is still seen by later instances;
	 * only successful load and expand branches set it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written by the worker thread through setStatus and read from onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio582054_PlaylistManager() {
		super("Audio582054_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the one-day default applies only to
	 * load intents that lack this extra.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getPrefix() + ACTION_POSTFIX + ACTION_LOAD, null, context, Audio582054_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns UNKNOWN when the key is absent; otherwise the stored text is an enum name written by
	 * setStatus, which valueOf maps back.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
			Context.MODE_PRIVATE
		);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * EXPANDING counts here and also in isSavingOrExpanding, so both helpers report true during an
	 * expand.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);

		return (
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);

		return (
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any intent is handled, because every result path sends through
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, playlistLoader is not marked cancelled, so a save in progress is
		// left alone.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					// The loader is cancelled by writing its state field directly, while the
					// expander goes through cancel().
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Unknown or null actions match no branch and are ignored.
			if ((getPrefix() + ACTION_POSTFIX + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS
				);
				// A null or empty filename fails with ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel flag wins over the result, so even a successfully read playlist
					// is then not made current.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Null covers stale, not-found and loader-error cases; the status that
						// loadPlaylist set is what the broadcast carries.
						if (playlist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + BROADCAST_POSTFIX + BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + BROADCAST_POSTFIX + BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers that call getCurrentPlaylist see
							// the new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getPrefix() + ACTION_POSTFIX + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist sourcePlaylist = getCurrentPlaylist();
				// Stays empty on the null-source path; it is filled once a source exists so error
				// broadcasts can name it.
				String sourcePlaylistId = "";
				Playlist expandedPlaylist = null;

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					sourcePlaylistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
					// An empty filename disables saving, but a null filename passes this test and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion started returns without building an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist takes the source's id and title, and the
							// metadata copied below keeps its description, category, author and
							// image.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								expandedPlaylist = playlistExpander.
									expand(files, titles, descriptions, trackTypes).
								build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + BROADCAST_POSTFIX + BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// Saving runs on the same worker thread after the expanded broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			} else if ((getPrefix() + ACTION_POSTFIX + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is current; if nothing is, savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if ((getPrefix() + ACTION_POSTFIX + ACTION_CANCEL).equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only if the load was not cancelled, had no error and passed the age
	 * check, and sets the status to FRESH, STALE, ERROR_LOADING or NOT_FOUND. A cancelled load
	 * without error leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long loadStartTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// Age is measured from when this load started. For example, a timestamp two
					// hours earlier gives 7200000, which is within the 86400000 default and so
					// counts as fresh.
					final long ageMillisecs = loadStartTimeMillisecs - playlistLoader.timestamp;
					// Because && binds tighter than ||, a max age of 0 or less accepts any age.
					// Otherwise the age must fall between 0 and the maximum, so a timestamp later
					// than the start time counts as stale.
					if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (result);
	}

	/**
	 * Every path sets a status and sends a broadcast. The saving loader replaces the
	 * playlistLoader field, so onStartCommand and onDestroy act on this loader during a save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + BROADCAST_POSTFIX + BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and commits synchronously, so getStatus in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
			Context.MODE_PRIVATE
		);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getPrefix() + BROADCAST_POSTFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + ACTION_POSTFIX + ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
