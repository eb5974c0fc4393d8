/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService, with a
 * control bar, a seek bar and a long-press menu for each track. The track list is either built
 * straight from string-array resources or, when it can be expanded, obtained from
 * Audio582082_PlaylistManager, which is started with intents and answers through local broadcasts
 * that PlaylistManagerReceiver turns into the playlist field. onStart binds the audio and cache
 * services and registers the receivers, and onStop saves, unbinds and unregisters them. Track
 * info, ringtone and download actions pass through managed dialogs, permission requests and
 * started services.
 */
package com.mivorio.dev794332.app1017675;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides the activity lifecycle, the class has three roles: click listener for the control-bar
 * buttons (onClick), row-click listener for the adapter (onItemClick) and context-menu builder for
 * the adapter (onCreateContextMenu). Inner receivers and two ServiceConnection fields bring in the
 * results from services.
 */
public class Audio582082 extends MivorioActivity
	implements    View.OnClickListener,
	               AudioListAdapter.AudioItemClickListener, AudioListAdapter.AudioContextMenuListener
{
	/**
	 * Resource id of the app name, looked up once in onCreate while it is still -1; the share
	 * actions use it for their fallback text.
	 */
	int appNameResId = -1;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and track position, kept across the
	 * settings screen and the permission dialog. -1 in either means nothing is pending, and each
	 * path that finishes or abandons the request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it
	 * this activity and the name "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**********************************************************************************************
	*  Toolbar functions
	**********************************************************************************************/

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio582082_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**********************************************************************************************
	*  Subclass-specific functions
	**********************************************************************************************/

	private String statusText;
	/**
	 * Whether the options menu keeps its refresh entry. onCreate sets it from playlistExpandable,
	 * and it survives recreation through the saved bundle.
	 */
	private boolean needRefresh;
	/**
	 * True when the track resources can be expanded by the playlist manager. It decides whether
	 * onCreate loads through the manager or builds the list in place, and whether onRestart
	 * reloads and onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * Root of the inflated info-dialog layout; onPrepareDialog fills its views and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 (track info) is meant to be open; the dialog's OK button and its cancel
	 * both clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri that isNewUri rejects; it is written to and read back from the saved bundle.
	 */
	volatile String lastBadUri;
	/**
	 * Text shown by dialog 2. These fields are stored in the bundle so the dialog can be filled
	 * again after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind dialog 3; when the saved bundle holds one, onCreate
	 * knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	MetadataTask pendingTask;
	/**
	 * Vertical scroll of the info dialog, restored after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * Local broadcast receivers. onStart creates and registers each one only while it is null, and
	 * onStop unregisters and nulls it, so each is registered at most once per started period.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background pass started once the cache service connects; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private Playlist playlist;
	
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding marks a bindService call whose
	 * connection has not arrived yet, so onStart does not bind a second time meanwhile. onStop
	 * unbinds when either is set.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * Views looked up lazily. onStop nulls trackTitleView and seekBar so the next start finds them
	 * again, and playTrack nulls trackTitleView so that refreshPlaybackUi rewrites the title.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Bound cache service, set by cacheConnection. cacheBound also records the result of
	 * bindService in onStart.
	 */
	private AudioCacheService cacheService;
	private AudioCacheApi pendingCache;
	private boolean cacheBound;
	/**
	 * When true and a service is bound, refreshList and onServiceConnected start track 0, unless
	 * autoPlayTrack is set; onCreate starts it at false.
	 */
	private boolean refreshPending;
	/**
	 * Remembers a refresh-animation request made before the options menu set refreshItem;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Track to start, taken from the launching intent's "AutoPlayTrack" extra. -1 means none, and
	 * it goes back to -1 after its one use.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing a second toast.
	 */
	private Toast toast = null;

	/**
	 * Colors for the control bar. defaultColor tints the buttons and time texts, and also the
	 * shuffle and repeat indicators in their active states; accentColor tints those indicators in
	 * their inactive states. applyTheme replaces both starting values.
	 */
	private int toolbarColor;
	private int defaultColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * Builds the share text for a track: the title, then a parenthesised list of the non-empty
	 * artist, album and year, then the uri for remote items, all passed through the listening_to
	 * format string.
	 */
	private String describeTrack(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Worked example: title "Song", no artist, album "LP", year "1999" gives "Song
				// (LP, 1999)". With only a title, the parentheses are left out.
				if (hasArtist || hasAlbum || hasYear)
				{
					result = title + " (";
					if (hasArtist)
					{
						result += artist;
						if (hasAlbum)
						{
							result += ", " + album;
						}
						if (hasYear)
						{
							result += ", " + year;
						}
					} else
					if (hasAlbum)
					{
						result += album;
						if (hasYear)
						{
							result += ", " + year;
						}
					} else
					if (hasYear)
					{
						result += year;
					}
					result += ")";
				} else
				{
					result = title;
				}
				// Remote items also carry their uri, separated from the rest by one space.
				if (item.isRemote())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.uri;
				}
			} else
			{
				// Without a title, the uri alone names the track. With neither a title nor a uri,
				// an empty string goes into the format.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Runs a ringtone-type request once write-external-storage access is granted. If access is
	 * missing, it asks for it, and onRequestPermissionsResult carries on. If access is already
	 * there, saveAsSound runs at once and the pending pair is cleared.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says an explanation should come first, the request waits for the OK
			// of a confirm dialog; any other button, or a cancel, clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Reads the field, which still holds the code stored at the
									// top of this method.
									ActivityCompat.requestPermissions(Audio582082.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			}
			// Without a rationale the system prompt appears directly, and
			// onRequestPermissionsResult receives the same request code.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}
		// Request codes 1-3 map to ringtone, notification and alarm sounds
		switch (requestCode)
		{
			case 1:
				saveAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				saveAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				saveAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Reached only when the permission was already granted, so the request is complete.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks Audio582082_PlaylistManager to load the saved JSON playlist, passing the greatest age
	 * in milliseconds it should accept. The manager answers with a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.action.LOAD", null, this, Audio582082_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", "Audio582082_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Ends the fetch part of the track-info flow: the finished task and its item are forgotten, so
	 * a saved state does not start the fetch again.
	 */
	void clearPendingTrackInfo()
	{
		pendingTask = null;
		pendingItem = null;
	}
	
	/**
	 * Drops the info dialog, so that showDialog(2) inflates its layout afresh and onPrepareDialog
	 * fills it from the trackInfo fields.
	 */
	void updateTrackInfoViews()
	{
		removeDialog(2);
	}
	
	/**
	 * The next info dialog starts scrolled to the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}
	
	/**
	 * Turns a finished metadata fetch into dialog 2. The work is posted to handler, which was
	 * created with the activity on its main thread, so the dialog calls run there whichever thread
	 * calls this. The fetch fields are cleared at once, before the post runs.
	 */
	void showTrackInfo(final AudioItem item, final MetadataInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						// The progress dialog (3) is removed first so that it does not stay behind
						// the info dialog.
						removeDialog(3);
						String shoutcast;
						// Null, or the empty MetadataInfo, keeps the item's own title and leaves
						// the shoutcast text empty, and onPrepareDialog then hides that section.
						if (info == null || info == MetadataInfo.empty())
						{
							trackInfoTitle = item.title;
							shoutcast = "";
						} else
						{
							String nl = System.getProperty("line.separator");
							if (info.getSongTitle().length() > 0)
							{
								// The song title follows the item title after a blank line; an
								// empty song title leaves the item title alone.
								trackInfoTitle = item.title + nl + nl + info.getSongTitle();
							} else
							{
								trackInfoTitle = item.title;
							}
							// Five lines: online or offline according to streamStatus, current and
							// unique listeners, peak, maximum and bitrate, each taken from a
							// format string.
							shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
									+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
									+ getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
									+ getString(R.string.metadata_max_listeners, info.maxListeners) + nl
									+ getString(R.string.metadata_bitrate, info.bitrate);
						}
						trackInfoShoutcast = shoutcast;
						// Stream info has no artist, album or year, so those sections are blanked
						// and onPrepareDialog hides them.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// showingTrackInfo must be true before showDialog, because onPrepareDialog
						// fills the views only while it is set.
						showDialog(2);
						isNewUri(item.uri);
					}
				}
			);
		}
	}
	
	/**
	 * SHUFFLE tints the button with defaultColor to mark it active; every other mode restores the
	 * shuffle icon and tints it with accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to both the activity's list and the service's list. It then repaints
	 * the indicator, stores the mode under PLAYLIST_MODE for getShuffleMode, and shows the message
	 * when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist pl = null;
		if (audioService != null)
		{
			pl = audioService.getPlaylist();
		}
		if (pl != null)
		{
			pl.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// A service list that isSameAs the activity's list is not shuffled a second time
				// here. Any other list is shuffled, as is any service list when the activity has
				// none.
				boolean reshuffle = false;
				if (playlist != null)
				{
					if (!pl.isSameAs(playlist))
					{
						reshuffle = true;
					}
				} else
				{
					reshuffle = true;
				}
				if (reshuffle)
				{
					pl.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat icon in accentColor, ALL_TRACKS the same icon in defaultColor, and
	 * ONE_TRACK the repeat-one icon in defaultColor. Any other value falls back to the look of
	 * OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the service and on the activity's list, repaints the indicator and
	 * stores the mode under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener, so it must tell them apart by its which argument. Back, or
	 * a touch outside, goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Exactly one of play and pause is visible after this runs: pause only when showPause is true
	 * and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		boolean playing = false;
		if (showPause)
		{
			// Only show pause when the service holds this playlist
			playing = isPlayingThisPlaylist();
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * False when the cache service is not bound or the name is empty. Otherwise the cached name is
	 * mapped to a path through the service and the file's existence is checked.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}
	
	/**
	 * True only for a non-null uri that differs from lastBadUri. A null uri gives false.
	 */
	private boolean isNewUri(String uri)
	{
		if (uri != null && !uri.equals(lastBadUri))
		{
			return true;
		} else
		{
			return false;
		}
	}
	
	/**
	 * Stores the pending pair and, once the user confirms, opens the system screen that grants
	 * write-settings access to this package. onActivityResult picks up from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev794332.app1017675"));
							// 50 is the request code that onActivityResult checks.
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	// Hands the loaded playlist to the service, keeping the playing track selected
	private void syncServicePlaylist(Playlist newList)
	{
		// If the service has no list, newList is handed over as it is. Otherwise the service's
		// list decides whether the swap may happen at all.
		if (audioService != null && newList != null)
		{
			Playlist prevList = audioService.getPlaylist();
			if (prevList != null)
			{
				Playlist.ensureInitialized();
				// When the service's list is a different object from the activity's list and its
				// content does not match newList, the service is left alone, because it holds
				// another playlist.
				if (!prevList.isSameObject(playlist))
				{
					if (!prevList.isSameAs(newList))
					{
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item. Otherwise the current item is searched for in newList, first
					// as an item and then by uri. Example: a current item that moved from index 2
					// to 5 gives 5; an item that is not found gives -1, and the index is left
					// unset.
					int index = prevList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(prevList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newList.indexOf(current);
							if (index == -1)
							{
								index = newList.indexOfUri(current.uri);
							}
						} else
						{
							index = -1;
						}
					}
					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the new list.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * -1 means no text color was supplied. defaultColor then becomes the contrast color of the
	 * toolbar theme's background, and stays unchanged when the theme has none. The accent is
	 * derived from that background and defaultColor, and is defaultColor itself when there is no
	 * toolbar theme.
	 */
	private void applyTheme(int toolbarTextColor)
	{
		if (toolbarTextColor == -1)
		{
			int tbRid = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (tbRid != 0)
			{
				defaultColor = ThemeAttrs.getContrastColor(ThemeAttrs.getBackground(this, tbRid));
			}
		} else
		{
			defaultColor = toolbarTextColor;
		}
		accentColor = defaultColor;
		int tbRid = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (tbRid != 0)
		{
			accentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getBackground(this, tbRid), defaultColor);
		}

		// Transport buttons and time texts take defaultColor. The two indicators take accentColor
		// here, until their update methods retint them for the current mode.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(defaultColor);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(defaultColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(defaultColor);
		}
	}
	
	/**
	 * Checks, in this order, that external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream and, for ringtones, that the device has a phone. Any
	 * failure ends with a long toast. On success SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void saveAsSound(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isStream())
					{
						Toast.makeText(Audio582082.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones are refused on devices without a phone, while notification and
					// alarm sounds still go ahead.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio582082.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio582082.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else
				{
					Toast.makeText(Audio582082.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(Audio582082.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(Audio582082.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}
	
	/**
	 * Marks the track as current in the activity's list, hands that list to the service and starts
	 * playback with the track index as an extra. Nothing happens when the adapter has no item at
	 * that position or the service reference is null.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// The adapter's item is used only to confirm that the position exists.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResuming(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Nulling the cached view makes refreshPlaybackUi write the new now-playing text
				// instead of keeping the old title.
				trackTitleView = null;
				// After a disconnect the service is no longer bound, so this binds again and
				// onServiceConnected refreshes the controls. A bound service gets the refresh at
				// once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else
				{
					refreshPlaybackUi();
				}
			}
		}
	}
	
	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}
	
	/**
	 * Only the three RingtoneManager types have names; the callers pass only these, and any other
	 * value throws.
	 */
	private String getSoundTypeName(int type)
	{
	    int resId;
	    switch (type)
	    {
	        case RingtoneManager.TYPE_RINGTONE:
	            resId = R.string.ringtone;
	            break;
	        case RingtoneManager.TYPE_NOTIFICATION:
	            resId = R.string.notification_sound;
	            break;
	        case RingtoneManager.TYPE_ALARM:
	            resId = R.string.alarm_sound;
	            break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
	    }
	    return getString(resId);
	}
	
	/**
	 * statusText keeps the text even while the view is missing. It is saved in the bundle and
	 * compared against the "no track" string elsewhere.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. The description
	 * built here, with path, fill mode, stored modes and owner class, becomes the manager's
	 * current playlist before the EXPAND intent goes out. The manager saves the result and answers
	 * with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio582082_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio582082/playlist_1017675_794332_582082";
		builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio582082_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILES_RES_ID", R.array.Audio582082_track_files);
		intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio582082_track_titles);
		intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio582082_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio582082_track_types);
		intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", "Audio582082_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh spinner now, or as soon as the options menu exists.
		updateRefreshItem();
	}

	/**
	 * Shows the current playlist. It creates the adapter on first use or swaps the adapter's
	 * playlist, scrolls to the row that savePosition stored as "listIndex", then starts a
	 * requested track when the service allows it.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio582082));
		} else 
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is this activity's own file, separate from getPrefs; a missing value
		// scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null)
		{
			// Without a service, autoPlayTrack and refreshPending stay as they are, and
			// onServiceConnected uses them.
			if (audioService != null)
			{
				// Auto-play starts only if the service is stopped, or is paused on a
				// different list, so a track the service already holds from this list is not
				// restarted. autoPlayTrack is cleared either way, so it is used at most once.
				if (autoPlayTrack >= 0)
				{
					// Example: with autoPlayTrack 3 and the service paused on another list, track
					// 3 plays; with the service playing anything, nothing starts.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else
				if (refreshPending)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrack(0);
					}
				} else
				{
					// With no request pending there is nothing to start or clear.
					return;
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Shared file for the repeat and shuffle modes, apart from the activity's own preferences,
	 * which hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev794332.app1017675.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Reads REPEAT_MODE, with OFF as default. valueOf never returns null, so the fallback to the
	 * list, the service or OFF runs only when no preferences object comes back. A stored name that
	 * is not a RepeatMode constant throws IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			} else
			if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			} else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row (0 when no row is fully visible) in the activity's own
	 * preferences, and with a playlist also its player state and current index. Nothing is written
	 * without a layout manager.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when a service is known and its list isSameAs the activity's list. The service's
	 * broadcasts are ignored unless this holds.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Below API level M no user grant is needed to write system settings, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		} else
		{
			return true;
		}
	}
	
	/**
	 * Assumes a phone when no TelephonyManager is returned. PHONE_TYPE_NONE marks a device without
	 * a voice radio.
	 */
	private boolean hasPhoneService()
	{
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}
	
	/**
	 * Expanding the refresh item's action view shows the progress spinner. Until
	 * onCreateOptionsMenu has set refreshItem, the request is kept in progressPending instead.
	 */
	private void updateRefreshItem()
	{
		if (refreshItem == null)
		{
			progressPending = true;
		} else
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
	}
	
	/**
	 * Collapses the spinner if it is shown, and drops any deferred request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}
	
	/**
	 * Brings the control bar in line with the service. The seek bar is looked up again on each
	 * call, and without one nothing changes. When no service is known or the service holds another
	 * list, everything resets to zero and "no track".
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		// Only a prepared player reports a duration and a position; until then the bar stays at 0.
		if (audioService.isPrepared())
		{
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when the view had been dropped, no title was set, or the
			// title reads "no track"; any other title is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			int time = audioService.getCurrentPosition();
			// -1 from the service means there is no position, shown as 0:00.
			if (time != -1)
			{
				seekBar.setProgress(time);
				setCurrentTime(TimeFormatter.format(time));
			} else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			time = audioService.getDuration();
			String timeString = "0:00";
			if (time != -1)
			{
				timeString = TimeFormatter.format(time);
			}
			setTotalTime(timeString);
			// progressTicker posts itself again every 1000 ms while the player plays, so one post
			// here keeps the bar moving.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressTicker, 1000);
			}
		} else
		{
			seekBar.setProgress(0);
		}
		// A new listener replaces the previous one on each refresh.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// setProgress calls from the ticker and from broadcasts arrive with fromUser
					// false and are ignored here. Only a drag seeks, and only when the service
					// plays this list, though the time label follows the drag either way.
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			}
		);
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The manager saves whatever is its current playlist, so the activity's list is set there
	 * before the SAVE intent goes out.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.action.SAVE", null, this, Audio582082_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", "Audio582082_playlist.json");
		Audio582082_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Connection to AudioService. On connect, the service object comes from the binder, the
	 * controls are refreshed and a paused service starts the blinking time. The activity then
	 * adopts the service's list when its content matches, or gives the service its own list when
	 * the service's list is empty. Only after that does it play a pending autoPlayTrack, or track
	 * 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				serviceBound = true;
				refreshPlaybackUi();
				if (audioService != null && isPlayingThisPlaylist())
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
				if (playlist != null)
				{
					if (audioService != null)
					{
						Playlist pl = audioService.getPlaylist();
						if (pl != null && pl.size() != 0)
						{
							// Adopting the service's object makes both sides share one current
							// index and one shuffle order, and the adapter is switched to that
							// object.
							if (playlist.isSameAs(pl))
							{
								playlist = pl;
								audioService.startPosition = 0;
								audioService.setResuming(false);
								AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.setPlaylist(pl);
								}
							}
						} else
						{
							// Runs when the service has no list or an empty one.
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setResuming(false);
						}
						// autoPlayTrack wins over refreshPending, and both are cleared after use.
						if (autoPlayTrack >= 0)
						{
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							refreshPending = false;
						} else
						if (refreshPending)
						{
							playTrack(0);
							refreshPending = false;
						}
					}
				}
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared. audioService keeps its last reference, and playTrack
				// binds again because serviceBound is false.
				serviceBound = false;
			}
		};

	/**
	 * Handles local broadcasts from AudioService while this activity is started. Every broadcast
	 * is ignored unless the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev794332.app1017675.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
				// The state name must be a PlaybackState constant; valueOf throws for any other
				// string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Playing refreshes the whole bar, which also starts the ticker, and shows
					// pause.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;
					// Stopped rewinds the bar and clears the title, unless the title already reads
					// "no track".
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Preparing shows the upcoming title and the pause button at once, before any
					// time is known.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
				}
				// After each state change every row is drawn again, so the list reflects the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			if ("com.mivorio.dev794332.app1017675.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates apply only while the seek bar is cached. After onStop it stays
				// null until refreshPlaybackUi finds it.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app1017675.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else
			if ("com.mivorio.dev794332.app1017675.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows "no track".
				String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				} else
				{
					// While the service is stopped, a new now-playing text leaves the title as it is
					// unless the title reads "no track".
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = statusText;
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else
			if ("com.mivorio.dev794332.app1017675.broadcast.TRACK_CHANGED".equals(action))
			{
			} else
			if ("com.mivorio.dev794332.app1017675.broadcast.ERROR".equals(action))
			{
				// An error message takes the place of the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Connection to AudioCacheService. On connect it selects audio_cache.dat as the current file,
	 * calls mergeAndDelete with this screen's own cache file name, and starts a CacheSyncTask to
	 * bring the cache records in line with the playlist. On disconnect the flag and pendingCache
	 * are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				cacheBound = true;
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDelete("Audio582082_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				pendingCache = null;
			}
		};

	/**
	 * Reconciles the cache service's records with the playlist on a worker thread. Back on the
	 * main thread, it redraws the list when any record changed and the task was not cancelled. The
	 * loops check isCancelled on every step, so onStop's cancel ends the pass early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] arguments)
		{
			Playlist pl = playlist;
			boolean changed = false;
			if (pl != null && cacheService != null)
			{
				// Both network checks are taken once for the whole pass.
				boolean networkAvailable = NetworkUtils.isOnline();
				boolean allowAutomatic = NetworkUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Only a service that holds this list supplies a current item; otherwise
					// AudioItem.empty() is used for the comparison.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;
						boolean sameItem = item.isSameAs(currentItem);
						// Only items that the cache service knows as downloaded have their records
						// reconciled.
						if (cacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							// A cached flag stays set only while the network is up and the file
							// exists. Offline, or with the file gone, the flag is cleared.
							if (cacheItem.cached)
							{
								if (!(networkAvailable && isCachedFileAvailable(cacheItem.fileName)))
								{
									cacheService.setFlag(uri, false);
									changed = true;
								}
							} else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download without the flag gets it when the network is
								// up and the file exists, and is reset to NONE otherwise. Either
								// way it counts as a change.
								if (networkAvailable && isCachedFileAvailable(cacheItem.fileName))
								{
									cacheService.setFlag(uri, true);
								} else
								{
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// The state comes from the CacheItem fetched above, so it is the value
							// from before any update made in this pass.
							CacheItem.CacheState state = cacheItem.state;
							// A queued item is queued again when automatic downloads are allowed,
							// and only if it is cacheable and not a stream.
							if (allowAutomatic && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isStream())
								{
									cacheService.queueDownload(item.uri);
								}
							} else
							if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING record left over from another track, or
								// from another list, becomes STOPPED.
								if (!samePlaylist || !sameItem)
								{
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current item gets its live state: STREAMING or PLAYING
						// while the player plays, PAUSED while it is paused. Any other player
						// state leaves the record alone.
						if (samePlaylist && sameItem)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else
								{
									cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else
							if (audioService.isPaused())
							{
								cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else
				{
					// Without a service there is no current item, so only the cached flags are
					// reconciled, by the same rules as above.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;
						if (cacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.cached)
							{
								if (networkAvailable && isCachedFileAvailable(cacheItem.fileName))
								{
									continue;
								}
								cacheService.setFlag(uri, false);
							} else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (networkAvailable && isCachedFileAvailable(cacheItem.fileName))
								{
									cacheService.setFlag(uri, true);
								} else
								{
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else
			if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// onPostExecute runs on the main thread, where the adapter may be touched.
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Handles local broadcasts from Audio582082_PlaylistManager. LOADED and EXPANDED install the
	 * manager's current playlist with the stored modes, sync it to the service and redraw.
	 * NOT_LOADED falls back to expandPlaylist, and an expanding ERROR stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean activeList = true;
			if ("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old list, before playlist is replaced. The list counts as
				// active only when a service exists and it holds either no list or one that
				// isSameAs the old list.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					activeList = false;
				}
				// The modes are read before the swap, since the getters can fall back to the
				// current list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio582082_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving hands the list, with its applied modes, back to the manager.
					savePlaylist();
					// activeList being true implies a non-null audioService, so this call always
					// has a service.
					if (activeList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist())
					{
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused)
						{
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
						}
					}
				}
			} else
			if ("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			} else
			if ("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					activeList = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio582082_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (activeList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion ends the spinner whether or not a list came back. No save follows,
				// because expandPlaylist asked the manager to save after expanding.
				stopRefreshAnimation();
			} else
			if ("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else
			if ("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name must be a PlaylistStatus constant; only ERROR_EXPANDING changes
				// the screen.
				String statusStr = intent.getStringExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Stops the blink only while the time view is cached, and leaves the label visible.
	 */
	private void stopBlinking()
	{
		if (progressBlinker != null && timeCurrentView != null)
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each run flips the current-time label between visible and invisible. The blinker is started
	 * while the player is paused and stopped on Playing, Stopped and Preparing and in onDestroy.
	 */
	private BlinkController progressBlinker = new BlinkController(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	
	private boolean blinkVisible = false;
	
	/**
	 * Polls the service once a second while it plays, moving the bar and the time label; a -1
	 * position shows 0:00. It stops posting itself as soon as the service is not playing or the
	 * seek bar is gone.
	 */
	private Runnable progressTicker = new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null)
				{
					if (seekBar == null)
					{
						return;
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		};

	/**
	 * Created with the activity, so its posts run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static boolean firstLaunch = true;
	
	/**
	 * Sets up the controls and the list and restores the track-info state from the bundle. It then
	 * picks how the playlist arrives: already loading in the manager, loaded or expanded by the
	 * manager, or built in place from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio582082_activity_title);

		// Inflates the control bar into its stub. NO_ID leaves the inflated root with its own id
		// from the layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Each control that exists is routed to onClick, which tells them apart by view id.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1)
		{
			appNameResId = ThemeHelper.getAppNameResId(this);
		}

		boolean gettingTrackInfo;
		// Restores the info dialog's state. A saved pendingItem means a fetch was running; a
		// restored dialog 3 runs onPrepareDialog, which starts the fetch again for that item.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		// While the manager is still loading or expanding, nothing new is started, and its
		// broadcast delivers the list.
		boolean isLoading = Audio582082_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio582082_track_types, R.array.Audio582082_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Example: a fresh start with no dialog state accepts a saved list up to 86400000
				// ms (24 hours) old. With track info shown or being fetched, the age limit is 0.
				long age = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				loadPlaylist(age);
			} else
			{
				// A list that cannot be expanded is built straight from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio582082/playlist_1017675_794332_582082";
				Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio582082_track_files, R.array.Audio582082_track_titles, R.array.Audio582082_track_descriptions, R.array.Audio582082_track_types);
				tracks.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else
		{
			// The bundle has already restored playlistExpandable and needRefresh, so they are
			// computed here only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio582082_track_types, R.array.Audio582082_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion already under way shows the spinner.
			if (Audio582082_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}
		
		// The volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		// -1 derives the colors from the theme; onToolbarSwatchReady calls applyTheme again with
		// the swatch's text color.
		applyTheme(-1);
	}
	
	/**
	 * Builds the managed dialogs. Id 2 is the track-info dialog, whose OK button and cancel clear
	 * showingTrackInfo; id 3 is the indeterminate progress dialog shown while metadata is fetched.
	 * Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog resultDialog = null;
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				resultDialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
				return resultDialog;
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog stops the fetch and removes the
							// dialog, so the next showDialog(3) creates it anew.
							if (pendingTask != null)
							{
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					}
				);
				resultDialog = dialog;
				break;
		}
		if (resultDialog == null)
		{
			return super.onCreateDialog(id);
		} else
		{
			return resultDialog;
		}
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Stored only while a fetch runs, so onCreate can tell a running fetch from none.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog is shown. Otherwise no
		// offset is stored, and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) 
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onDestroy()
	{
		// On a configuration change onSaveInstanceState has already stored pendingItem, so
		// clearing it here does not stop the recreated activity from fetching again.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		// A blink left running would keep ticking on this activity.
		stopBlinking();
		super.onDestroy();
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * -1 means there is no swatch color; otherwise the control bar takes the toolbar's background
	 * color. The text color goes to applyTheme either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int mainBgColor, int compatibleTextColor)
	{
		if (mainBgColor != -1)
		{
			toolbarColor = mainBgColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(compatibleTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * When enabled, the share entry is shown as an icon action; otherwise it is removed. The
	 * refresh entry exists only while needRefresh holds, and a spinner requested earlier starts
	 * now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareItem)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				updateRefreshItem();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list scroll row, the player state and the current track as the activity leaves
		// the foreground.
		savePosition();
		
		configChanging = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Fills dialog 2 from the trackInfo fields. The title falls back to track_has_no_title, and
	 * each of artist, album, year, shoutcast and description shows its heading, divider and text
	 * only when non-empty. For dialog 3 it starts the metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2) 
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						} else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so that it runs after the dialog lays out its
							// content. It is restored only when a description is shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) 
							{
								scrollView.post(
									new Runnable() 
									{
										@Override
										public void run() 
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else
		if (id == 3)
		{
			// Dialog 3 starts the metadata fetch. Live items use RemoteInfoTask only when
			// isNewUri allows it, assets and anything else use AssetMetadataTask. Each path
			// ends in dialog 2, or in a toast for an unreadable track.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isStream())
				{
					if (isNewUri(item.uri))
					{
						pendingItem = item;
						RemoteInfoTask.AudioListener listener = new TrackInfoAudioListener(this, item);
						// A status page that fails opens dialog 2 with the item's own details.
						RemoteInfoTask task = new RemoteInfoTask(listener, new TrackInfoFallbackTask(this, item));
						pendingTask = task;
						task.execute(new String[] { item.uri });
					} else
					{
						// A uri that isNewUri rejects opens dialog 2 at once, with no metadata.
						showTrackInfo(item, MetadataInfo.empty());
					}
				} else
				{
					pendingItem = item;
					// The tags read fill artist, album and year; an unreadable track gets a toast.
					TrackInfoCallback listener = new TrackInfoCallbackHandler(this, item);
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener, new TrackInfoFailedTask(this));
						pendingTask = task;
						try
						{
							String assetPath = item.uri;
							// Asset paths are relative to the playlist folder: folder "tracks" and
							// uri "a.mp3" give "tracks/a.mp3".
							// Before the list is loaded again (after a rotation), no folder.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								assetPath = playlist.folder + "/" + assetPath;
							}
							// openFd throws an IOException for assets it cannot open as a
							// descriptor, such as compressed ones; the catch then opens dialog 2
							// with the item's own details.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException exception)
						{
							exception.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, MetadataInfo.empty());
										}
									}
								);
							}
						}
					} else
					{
						// Items that are not assets pass their uri as a string.
						AssetMetadataTask task = new AssetMetadataTask(listener, new TrackInfoFailedTask(this));
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else
			{
				// With no item there is nothing to fetch. The removal is posted so that it happens
				// after the dialog has finished showing.
				if (handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						}
					);
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes: off for SEQUENTIAL and on otherwise;
	 * single for ONE_TRACK, all for ALL_TRACKS and off for anything else.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffle = shuffleMenu.findItem(resId);
				if (shuffle != null)
				{
					shuffle.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null)
			{
				int resId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeat = repeatMenu.findItem(resId);
				if (repeat != null)
				{
					repeat.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returning from the stopped state, an expandable list is refreshed according to what the
	 * manager last did. EXPANDED expands again, SAVED loads the saved file up to one day old, and
	 * other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio582082_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettingsPermission. If access is now granted, the
		// saved code and track move on to the storage permission; a refusal drops the request.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are those from requestStoragePermission. The track comes from
		// pendingTrackIndex, since the permission result carries only the code.
		switch (requestCode)
		{
			case 1:
			case 2:
			case 3:
				// An empty result array counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					switch (requestCode)
					{
						case 1:
							saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						case 2:
							saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case 3:
							saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Any result clears the pending pair, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Each context-menu entry carries the track position as its item id and the action as its
	 * group id, as added in onCreateContextMenu. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		AudioItem audioItem = null;
		Intent intent = null;
		boolean handled = false;
		switch (groupId)
		{
			// Groups 1 to 3 are the ringtone, notification and alarm entries added in
			// onCreateContextMenu. The write-settings grant is obtained before the storage
			// permission.
			case 1:
				if (allowRingtone)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, position);
					} else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			case 2:
				if (allowNotification)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, position);
					} else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			case 3:
				if (allowAlarm)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, position);
					} else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			// Group 4 shares a plain-text line built by describeTrack, with the app name as the
			// fallback for an empty description.
			case 4:
				if (allowShare)
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String message = describeTrack(audioItem);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, ThemeHelper.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else
						{
							Toast.makeText(Audio582082.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(Audio582082.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
			// Group 6 keeps the item in pendingItem and shows dialog 3, whose onPrepareDialog
			// starts the fetch.
			case 6:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			// Group 11 downloads a cacheable, non-stream track and plays it afterwards. A PLAY
			// intent with the track, the playlist id and the manager prefix, plus a PendingIntent
			// that reloads the playlist file, travels with the download inside a PendingIntent.
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
					{
						// Fresh request codes from IdGenerator keep each PendingIntent apart from
						// earlier ones with an equal Intent, which would otherwise be reused.
						int id = IdGenerator.next();
						Playlist list = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev794332.app1017675.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
						if (list != null)
						{
							playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_MANAGER_PREFIX", Audio582082_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TITLE", title);
						}
						Intent loadIntent = Audio582082_PlaylistManager.createLoadIntent(this, "Audio582082_playlist.json");
						playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPending = PendingIntent.getService(this, id, playIntent, 0);
						if (playPending == null)
						{
							Toast.makeText(Audio582082.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the call goes to it directly; otherwise a
						// DOWNLOAD intent carries the same uri and autoplay data and starts the
						// service.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true, playPending);
						} else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY_INTENT", playPending);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Group 12 queues a download without playback, under the same cacheable, non-stream
			// rule.
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
					{
						if (cacheService != null)
						{
							cacheService.queueDownload(audioItem.uri);
						} else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			// Group 13 cancels a download, and only while the cache service is bound.
			case 13:
				if (playlist != null && cacheService != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			// Groups 14 and 15 both play the track.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Groups 16 and 17 pause or stop, but only when the service plays this list and the
			// row is its current track.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setResuming(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setResuming(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			// Group 18 rewinds. The playing track seeks to 0 and its stored progress is reset; any
			// other track only has its stored progress reset, which needs the cache service. The
			// list is redrawn when either happened.
			case 18:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setResuming(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						handled = true;
					} else
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(position), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Group 19 deletes the cached file, either directly or, when the cache service is not
			// bound, through a DELETE intent.
			case 19:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCached(audioItem.uri);
						} else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Dispatches control-bar clicks by view id.
	 */
	@Override
	public void onClick(View v) 
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands the activity's list to the service and plays its current
					// index, or 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else 
			if (id ==  R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else
			if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else
			if (id == R.id.prev)
			{
				// When the service plays this list, prev and next go to the service. Otherwise
				// only the list's current index moves and the rows are redrawn, without any
				// playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(Audio582082.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else
			if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(Audio582082.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else
			if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else
			if (id == R.id.indicator_repeat)
			{
				// Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF, and
				// each step shows a toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	/**
	 * Items not marked handled, the two shuffle entries among them, also go to the superclass, and
	 * its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(Audio582082.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// The repeat entries act only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Share text comes from a prepared player when there is one: the now-playing text,
			// unless it reads "no track", plus the uri of a remote item. Otherwise it is
			// describeTrack of the list's current item, and the app name when both give nothing.
			case R.id.share:
				String description = "";
				if (audioService != null && audioService.isPrepared())
				{
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, name);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += currentItem.uri;
					}
				} else
				if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						description = describeTrack(currentItem);
					}
				}
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, ThemeHelper.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it is registered in
	 * onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else
			if ("com.mivorio.dev794332.app1017675.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * In-process broadcast manager, set in onCreate; all three receivers register with it.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while a connection is pending or established; here the START intent
		// is used only to bind.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev794332.app1017675.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound records whether bindService succeeded, so a failed bind is tried again on the
		// next start.
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1017675.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1017675.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1017675.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1017675.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev794332.app1017675.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev794332.app1017675.Audio582082.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes with whatever service is known now; until the connection arrives this may show
		// the reset state.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable list is saved on stop, unless the manager is already saving or expanding.
		if (playlistExpandable)
		{
			if (!Audio582082_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A pending bind is unbound too, so a connection that had not arrived yet is dropped.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Builds the long-press menu for a row: the track-info entry when an item exists, then
	 * ringtone, notification, alarm and share entries as the allow flags permit, with ringtone
	 * only on a device with a phone. The position is the item id of every entry, and an invalid
	 * position leaves the menu empty.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * These flags gate both the menu entries and their handling in onContextItemSelected;
	 * showShareItem controls the share item in the options menu.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareItem = true;
	
}
