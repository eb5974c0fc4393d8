/*
 * Runs an Android screen that lists a set of audio tracks, plays them through a bound AudioService
 * and follows their download state through a bound AudioCacheService. The track list is built
 * straight from resource arrays, or, when Playlist.isExpandable says so, it comes from
 * Audio578661_PlaylistManager, which loads, expands and saves a JSON copy and answers by local
 * broadcast. onStart binds both services and registers receivers for service, playlist-manager and
 * ringtone broadcasts, and onStop saves, cancels the cache task, unbinds and unregisters, so the
 * screen reacts to the services only between those calls. Whenever either side changes, the code
 * reconciles the local playlist, the service's playlist and the shuffle and repeat settings kept
 * in shared preferences. A per-row context menu sets ringtone, notification or alarm sounds after
 * the needed permissions, shares a track, or opens a track-info dialog whose data is fetched by a
 * background task.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio578661 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.AudioContextMenuListener {
	/**
	 * -1 means the app-name resource has not been looked up yet. onCreate fills it from
	 * ThemeHelper, and the share actions use it for their fallback text.
	 */
	private int appNameResId = -1;
	/**
	 * Set only by onToolbarSwatchReady when it gets a vibrant color other than -1. It is then
	 * painted as the background of the music controls.
	 */
	private int toolbarColor;
	
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState saves it and onCreate
     * restores it. onPrepareDialog applies it in a posted runnable, and showTrackInfoDialog and
     * resetTrackInfoScroll set it back to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the five sections of the info dialog. onPrepareDialog
     * hides any section whose string is null or empty. Each string is saved and restored under its
     * own bundle key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. While it is non-null, preparing
     * DIALOG_GETTING_TRACK_INFO starts a fetch for it. It is saved as a parcelable, so a recreated
     * activity can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. Both RemoteInfoTask and AssetMetadataTask are stored here. The
     * progress dialog's cancel cancels it, and so does onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * isNewUri compares stream uris against this value; a stream whose uri equals it skips the
     * remote fetch. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadUri;
    /**
     * True while the info dialog is on screen. showTrackInfoDialog sets it; the OK button and
     * cancel clear it. It gates the view filling in onPrepareDialog and the scroll save, and in
     * onCreate it forces a playlist load with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * Filled from the binder in playerConnection. It is null until the service connects and again
     * after onDestroy, so every playback action checks it first.
     */
    private AudioService audioService;
    /**
     * Filled from the binder in cacheConnection. Actions that need it while it is null send an
     * intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Looked up lazily. updatePlayPauseButtons keeps exactly one of the play and pause buttons
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    /**
     * True from the moment bindService is called until onStop. Together with serviceBound it stops
     * onStart and playTrackAt from binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * onStart takes this from the return value of bindService. It is set again on connect and
     * cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Each of these four flags gates both the context-menu entry for its action and the action
     * itself in onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    /**
     * Keeps the share item as an always-shown action icon in onCreateOptionsMenu. When false, the
     * item is removed.
     */
    private final boolean showShareAction = true;
    /**
     * The three receivers are created and registered in onStart, then unregistered and set to null
     * in onStop. Null means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The last text passed to setTrackTitle. Several checks compare it with the no_track string to
     * tell whether a real title is showing. It is saved under "StatusText".
     */
    private String statusText;
    /**
     * The view caches are filled on first use. trackTitleView and seekBar are set to null in
     * onStop, so the next use looks them up again in the current layout.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private View trackInfoView;
    private TextView totalTimeView;
    /**
     * A new task is started on every cache-service connection. onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Visibility phase of the blinking current-time label, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    
    /**
     * True when showRefreshAction ran before the refresh menu item existed. onCreateOptionsMenu
     * then expands the item. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Chooses between a playlist built directly from resources and one that
     * Audio578661_PlaylistManager loads, expands and saves. It also controls the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. When false, the item is removed.
     */
    private boolean needsRefresh;
    /**
     * When true, the first track starts as soon as the playlist and the bound service are both
     * available. The flag is cleared after it is used.
     */
    private boolean refreshPendingPlay;
    /**
     * Set when a configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * The list of tracks. Its adapter is created on the first refreshPlaylistView call and later
     * only gets new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It can be replaced by the service's equal playlist or by the
     * manager's loaded or expanded one.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheApi cacheHolder;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity, so the runnables it posts run on the thread that created it,
     * where the dialog calls below are made.
     */
    private final Handler handler = new Handler();
    
    /**
     * Polls the service once a second. It posts itself again only while the service reports
     * playing, so pausing or stopping ends the chain. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            // Call again in 1000ms if playing
            if (audioService != null) {
                if (seekBar != null) {
                    // Position and seekbar progress use the same units, because
                    // updatePlayerControls sets the seekbar maximum from getDuration.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Shared by all instances. isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * The display rotation recorded when the activity is created.
     */
    private int lastRotationIndex = -1;
    /**
     * Index of a track to start automatically, taken from the "AutoPlayTrack" launch extra; -1
     * means none. The first of playerConnection or refreshPlaylistView that can use it plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

	/**
	 * Builds the controls and list, restores saved dialog and refresh state, reads the auto-play
	 * request, then either asks the playlist manager for the list or builds it from resources.
	 * Services are not bound here; that happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must exist before onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio578661_activity_title);
		// Inflates the player controls into the stub. NO_ID makes the inflated root keep the id
		// from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
            	stub.setVisibility(View.GONE);
            }
        }
        
        // The buttons may already be cached, so they are looked up only when null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
        	b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
        	b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
        	b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
        	b.setOnClickListener(this);
        }
        // A fixed size lets RecyclerView skip remeasuring itself when the adapter's contents
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept for the share fallback text.
        if (appNameResId == -1){
        	appNameResId = ThemeHelper.getAppNameResId(this);
        }
        // True when the info dialog was open or a fetch was in progress when the state was saved.
        // It makes the playlist load below ask for max age 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title back on screen before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // autoPlayTrack stays -1 unless the launch intent carries "AutoPlayTrack".
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        refreshPendingPlay = false;
        // If the manager is idle, this either starts a load (for an expandable list) or builds the
        // list from resources right away. If the manager is busy, its broadcast delivers the list
        // later.
        if (!Audio578661_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio578661_track_types, R.array.Audio578661_track_files);
            if (this.playlistExpandable) {
                needsRefresh = true;
                long ttl = 0;
                // Max age is 0 while track info is open or pending. Otherwise it is one day.
                if (!showingTrackInfo && !trackInfoPending) {
                    // One day is 86,400,000 milliseconds.
                    ttl = DateUtils.DAY_IN_MILLIS;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist.
                loadPlaylist(ttl);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, using the stored shuffle and repeat settings, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio578661/playlist_1017675_794332_578661";
                expander = expander.fromResources(this, R.array.Audio578661_track_files, R.array.Audio578661_track_titles, R.array.Audio578661_track_descriptions, R.array.Audio578661_track_types);
                expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
        	// Without saved state the flags are worked out afresh; with saved state they were
        	// restored above.
        	if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio578661_track_types, R.array.Audio578661_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            // The manager is already expanding, so the spinner is shown until PLAYLIST_EXPANDED or
            // an expansion error arrives.
            if (Audio578661_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			this.lastRotationIndex = disp.getRotation();
		}
        // -1 takes the first tints from the toolbar theme. onToolbarSwatchReady calls this again
        // when the palette colors arrive.
        applyThemeColors(-1);
	}

	/**
	 * Reloads the content ad into the same layout once the delayed load is ready.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Dispatches the control buttons. Play, pause and stop do nothing until the service is bound.
	 * Previous and next drive the service only when it plays this list; otherwise they just move
	 * the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Start AudioService playing service, setting playlist and activity to connect to
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Starts at the list's current index, or at 0 when there is no list.
				i.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
				startService(i);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				// The service plays this list, so it moves to the previous track itself and
				// broadcasts the change.
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					// Only the local cursor moves. The list is redrawn so the highlighted row
					// follows.
					playlist.previous();			
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);			
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);			
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle is based on the stored setting: SEQUENTIAL turns shuffle on, and any
			// other mode turns it off.
			if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is stored and shown
			// in a toast.
			Playlist.RepeatMode mode = getRepeatModeSetting();
			switch (mode) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
				
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
								
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Connects the bound player. It refreshes the controls, resumes the paused blink, reconciles
	 * the local list with the service's list, and then plays any pending auto-play or refresh
	 * track.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	            ServiceBinder b = (ServiceBinder)binder;
				// serviceRef.get() may return null, so the uses below check audioService again.
				audioService = (AudioService)b.serviceRef.get();
				serviceBound = true;
				updatePlayerControls();
				// A service paused on this list makes the time label blink, as it does after a
				// Paused broadcast.
				if (audioService != null && isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
        		// Both sides must exist for the lists to be reconciled.
        		if (playlist != null && audioService != null) {
    				Playlist servicePlaylist = audioService.getPlaylist();
    				if (servicePlaylist != null && servicePlaylist.size() != 0) {
    					// An equal list is already in the service, so the activity and the adapter
    					// switch to the service's instance and both work on one cursor and state.
    					if (playlist.isSameAs(servicePlaylist)) {
    						// Service already holds this playlist, so use service's playlist
    						playlist = servicePlaylist;
    						// Starting position 0 with resuming off clears any resume request the
    						// service may hold.
    						audioService.startPosition = 0;
    						audioService.setResuming(false);
    						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    						if (adapter != null) {
    							adapter.setPlaylist(servicePlaylist);
    						}
    					}
    				} else {
    					// Service has no playlist, so push ours to it
    					audioService.setPlaylist(playlist);
    					// The service then plays from this list when it is told to.
    					audioService.startPosition = 0;
    					audioService.setResuming(false);
    				}
    				// A launch request wins over a pending refresh play. Each request is consumed
    				// so it fires only once.
    				if (autoPlayTrack >= 0) {
    					playTrackAt(autoPlayTrack);
    					autoPlayTrack = -1;
    					refreshPendingPlay = false;
    				} else if (refreshPendingPlay) {
    					// Start playing
    					playTrackAt(0);
    					// The pending refresh play started track 0, so it is cleared.
    					refreshPendingPlay = false;
    				}
        		}
    			// The indicators follow the stored settings, not the service's list.
    			updateShuffleIndicator(getShuffleModeSetting());
    			updateRepeatIndicator(getRepeatModeSetting());
            }

	    // Clears only the bound flag; audioService keeps its last reference.
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        serviceBound = false;
	    }
	};

	/**
	 * Connects the cache service. It names the shared cache file, folds in the file named for this
	 * activity, and then runs CacheSyncTask to bring the stored cache states in line with the
	 * list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
			String currentFile = "audio_cache.dat";
			audioCacheService.setCurrentFile(currentFile);
			audioCacheService.mergeAndDelete("Audio578661_cache.dat");
			// Every connection starts a fresh task. onStop cancels it, and the task stops between
			// items once cancelled.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio578661.this;
			cacheTask.execute();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	// Clearing the flag lets the next onStart bind again.
	    	cacheBound = false;
	    	cacheHolder = null;
	    }
	};
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	/**
    	 * Respond to one of the following system events:
    	 *  com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_SET
    	 *  com.mivorio.dev794332.app1017675.SetRingtoneService.ERROR
    	*/
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev794332.app1017675.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }
    
    /**
     * Updates the controls from playback broadcasts. Every broadcast is ignored unless the service
     * plays the same list as this activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev794332.app1017675.broadcast.STATE_CHANGED".equals(action)) {
				// Received event when player changes states
				String state = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlaybackState. If it is missing or
				// unknown, valueOf throws.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							// A new track is being prepared, so its title is shown and the time
							// resets to 0:00.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopNowPlayingBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// updatePlayerControls reads the duration and position again and restarts
						// the one-second progress updates.
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopNowPlayingBlink();
						break;
					case Paused:
						// Paused shows the play button and starts the blinking time label.
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							// seekBar is null after onStop, so it is looked up again.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopNowPlayingBlink();
						// Reset text if no track is now playing
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// A real title is cleared to empty. The no_track text is left as it
							// is.
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws the list so the rows show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app1017675.broadcast.POSITION_CHANGED".equals(action)) {
				// AudioService broadcasts an intent every time playback position changes.
				if (seekBar != null) {
					// A missing extra counts as position 0.
					int position = intent.getIntExtra("com.mivorio.dev794332.app1017675.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev794332.app1017675.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// AudioService broadcasts an intent with the text that should be displayed.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, a real title that is already shown is
				// kept instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// For example, an empty text while stopped shows no_track, and a new title
					// arriving while stopped with "Song A" shown keeps "Song A".
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Ignore setting text while we're stopped if real track is playing.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = statusText;
					}
				}
				// Every case of this broadcast ends in setTrackTitle, so statusText always follows
				// the label.
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev794332.app1017675.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev794332.app1017675.broadcast.ERROR".equals(action)) {
				// AudioService broadcasts an intent with a low-level error message.
				String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title in place.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}			
		}
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	/**
		* Respond to one of the following system events:
		* com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_LOADED
		* com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
		* com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_EXPANDED
		* com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_SAVED
		* com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.ERROR
		*/
		@Override
		public void onReceive(Context context, Intent intent) {
			// The playlist cases adopt the manager's list, apply the stored settings, reconcile it
			// with the service and redraw. A failed load turns into an expansion.
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: true when the service has no list or
				// holds one equal to the old local list, that is, when the service is following
				// this activity.
				boolean connected = ((audioService != null) && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))));
				// The stored settings override whatever modes the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				// The manager hands over its result through a static holder. If it is null, there
				// is nothing to adopt.
				Playlist managerPlaylist = Audio578661_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
					// Carries the service's current track and state into the new list before the
					// view shows it.
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());
					// Writes the adopted list back through the manager, which also makes it the
					// manager's current list.
					savePlaylist();
					if (connected) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Refreshes the controls and the pause blink as the service connection does,
					// since the list identity may have changed.
					updatePlayerControls();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded list, except there is no save here because
				// expandPlaylist already asked the manager to save after expanding. The spinner is
				// hidden even when no list came back.
				boolean connected = ((audioService != null) && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist managerPlaylist = Audio578661_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());
					if (connected) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus, or valueOf throws. Only a failed
				// expansion stops the refresh spinner.
				String status = intent.getStringExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
							
						case ERROR_LOADING:
							break;
							
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}			
		}
    }
    
	/**
	 * Shows the current list and restores the saved scroll position. Once the service is bound, it
	 * may also start a track: the auto-play index first, otherwise track 0 when a refresh play is
	 * pending.
	 */
	private void refreshPlaylistView() {
    	if (recyclerView == null) return;
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
    	// The first call creates the adapter, with this activity as both click and context-menu
    	// listener. Later calls only swap in the new list.
    	if (adapter == null) {
    		AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio578661);
           	recyclerView.setAdapter(listAdapter);
    	} else {
    		AudioListAdapter listAdapter = (AudioListAdapter) adapter;
    		if (listAdapter != null) {
    			listAdapter.setPlaylist(playlist);
    		}
    	}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	// The row index that savePlaybackState stored in this activity's own preferences, 0 if
        	// nothing was stored.
        	int index = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
	        	layoutManager.scrollToPosition(index);
	        }
    	}
        if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean connected = playlist.isSameAs(audioService.getPlaylist());
				boolean start = false;
				// && binds before ||, so the track starts when the service is stopped, or when it
				// is paused on another list. For example, a service paused on this list does not
				// restart.
				if (audioService.isStopped() || audioService.isPaused() && !connected) {
					start = true;
				}

				if (start) {
					playTrackAt(autoPlayTrack);
				}
				// The request is consumed even when the service was busy and nothing started.
				autoPlayTrack = -1;
			} else {
				if (!refreshPendingPlay) {
					return;
				}
				boolean connected = playlist.isSameAs(audioService.getPlaylist());
				boolean start = false;
				if (audioService.isStopped() || audioService.isPaused() && !connected) {
					start = true;
				}
				
				if (start) {
					playTrackAt(0);
				}
			}
			refreshPendingPlay = false;
		}
	}

	/**
	 * Moves the list cursor, hands the list to the service and sends a play intent for the
	 * position. It binds on the way if needed. Nothing plays when the adapter has no item at that
	 * position.
	 */
	private void playTrackAt(int itemPosition) {
		if (playlist != null) {
			// The cursor moves even when no item is found below.
			playlist.setCurrentIndex(itemPosition);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item comes from the adapter, so there is nothing to play before
			// refreshPlaylistView has set an adapter.
			item = ((AudioListAdapter)adapter).getItem(itemPosition);
		}
		if (item != null) {
			if (audioService != null) {
				// Start AudioService playing service, setting playlist and activity to connect to
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				// Position 0 and resuming off make the chosen track start from its beginning.
				audioService.setResuming(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", itemPosition);
				startService(i);
				// Forces setTrackTitle to look the title view up again.
				trackTitleView = null;
				if (!serviceBound) {
			        serviceBinding = true;
					// Binds with the same play intent. playerConnection then refreshes the
					// controls when it connects.
					bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}
	
	/**
	 * Makes an empty list with the stored modes the manager's current list, then asks the manager
	 * to fill it from the four resource arrays and save it to the JSON file. The spinner runs
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio578661_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio578661/playlist_1017675_794332_578661";
        expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.ownerClassName = getClass().getName();
        Audio578661_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578661_track_files);
        i.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578661_track_titles);
        i.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578661_track_descriptions);
        i.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578661_track_types);
        i.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", "Audio578661_playlist.json");
        i.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
    	showRefreshAction();
	}
    
    /**
     * Named preferences that hold REPEAT_MODE and PLAYLIST_MODE. They are separate from
     * getPreferences, which holds the list scroll index and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app1017675.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The stored name is parsed with valueOf, so an unknown stored name throws. When preferences
     * exist, the OFF default always gives a mode, and the fallback to the list, then the service,
     * then OFF applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getPrefs();
    	Playlist.RepeatMode mode = null;
    	if (prefs != null) {
    		mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	}
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.repeatMode;
        	} else if (audioService != null) {
        		mode = audioService.getRepeatMode();
        	} else {
        		mode = Playlist.RepeatMode.OFF;
        	}
        }
        return mode;
    }
    
    /**
     * Works like the repeat lookup: a stored name parsed by valueOf with SEQUENTIAL as the
     * default, and the list, the service, then SEQUENTIAL as the fallback chain.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences prefs = getPrefs();
    	Playlist.ShuffleMode mode = null;
    	if (prefs != null) {
    		mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.shuffleMode;
        	} else if (audioService != null) {
        		mode = audioService.getShuffleMode();
        	} else {
        		mode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
        return mode;
    }

	/**
	 * Lowercases "Audio" and appends "_event", which gives "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}
 	
	/**
	 * Builds the share text for an item. For example, title "Song" with album "LP" and year "1999"
	 * gives "Song (LP, 1999)", and a remote item also gets " " plus its uri. Without a title the
	 * uri alone is used. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
    	String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlayingText = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Only the parts that are present are joined with ", ", so artist and year alone
				// give " (Artist, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					String metadata = " (";
					if (hasAlbum) {
						metadata += album;
						if (hasArtist) {
							metadata += ", " + artist;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasArtist){
						metadata += artist;
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasYear){
						metadata += year;
					}
					metadata += ")";
					nowPlayingText += metadata;
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resId);
    }

    // Set the status text shown as the track title
    private void setTrackTitle(String newTitle) {
        // statusText is updated even when the view cannot be found, so later checks still see the
        // intended text.
        statusText = newTitle;
        if (trackTitleView == null) {
        	trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(newTitle);
        }
    }
    
    /**
     * Looked up on first use and cached. The blinker and stopNowPlayingBlink act only after this
     * lookup has happened.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
        	totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
        	totalTimeView.setText(text);
        }
    }

	/**
	 * True for a non-null uri that differs from lastBadUri; null is never new.
	 */
	private boolean isNewUri(String uri) {
		return uri != null && !uri.equals(lastBadUri);
	}

	// Whether the cache service has a file for the given name on disk
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

    /**
     * Runs in the background after the cache service connects. For each item it brings the stored
     * cache flag and state in line with Wi-Fi, the files on disk and the service's playback, and
     * it returns whether anything changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio578661 activity = null;

		@Override
        protected Object doInBackground(Object... params) {
            		// Set when any cache record is changed. onPostExecute redraws only then.
            		boolean save = false;
            		if (playlist != null && audioCacheService != null) {
                        // Both network checks are taken once per run, not once per item.
                        boolean wifiAvailable = NetworkUtils.isWifiAvailable();
                        boolean mayDownload = NetworkUtils.isDownloadAllowed();
                        if (audioService != null) {
                        	// When the service plays another list, an empty item is used in place
                        	// of its current item.
                        	boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        	AudioItem serviceItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                        	int count = playlist.size();
                        	for (int i = 0; i < count; i++) {
                                // Checked on each item, so onStop's cancel ends the loop early.
                                if (isCancelled()) break;
                        		AudioItem item = playlist.getItem(i);
                        		if (item != null) {
                            		String audioUri = item.uri;
                        			boolean isServiceItem = item.isSameAs(serviceItem);
                            		// Only items the cache knows as downloaded have their flags
                            		// checked.
                            		if (audioCacheService.isDownloaded(audioUri)) {
                                		CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                                		if (cacheItem.cached) {
                                			// A cached item stays flagged only with Wi-Fi and its
                                			// file on disk. A deleted file, for example, clears
                                			// the flag and marks the run as changed.
                                			boolean allowShowing = wifiAvailable && isCachedFileAvailable(cacheItem.fileName);

                                			if (!allowShowing) {
                                    			audioCacheService.setFlag(audioUri, false);
                                    			save = true;
                                    		}
                                    	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                			// A downloaded item that is not yet flagged becomes
                                			// flagged when Wi-Fi and the file are there. Otherwise
                                			// its state falls back to NONE.
                                			boolean allowShowing = wifiAvailable && isCachedFileAvailable(cacheItem.fileName);

                                			if (allowShowing) {
                                    			audioCacheService.setFlag(audioUri, true);
                                    		} else {
                                    			audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    		}
                            				save = true;
                                    	}
                                		CacheItem.CacheState status = cacheItem.state;
                                		// A queued item is sent to the download queue again only
                                		// when downloads are allowed and the item is cacheable and
                                		// not a stream.
                                		if (mayDownload && status == CacheItem.CacheState.QUEUED) {
                                			if (item.isCacheable() && !item.type.isStream()) {
                                				audioCacheService.queueDownload(item.uri);
                                			}
                                		} else {
                                			// A PLAYING or STREAMING record on any item that is
                                			// not the service's current track is set back to
                                			// STOPPED.
                                			if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    			if (!samePlaylist || !isServiceItem) {
                                        			audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        			save = true;
                                    			}
                                    		}
                                    	}
                                	}

                            		// The service's current track gets its live state: STREAMING
                            		// or PLAYING while playing, PAUSED while paused.
                            		if (samePlaylist && isServiceItem) {
                                		if (audioService.isPlaying()) {
                                			if (audioService.isStreaming()) {
                                    			audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                			} else {
                                    			audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                			}
                                			save = true;
                            			} else if (audioService.isPaused()) {
                                			audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                			save = true;
                        				}
                        			}
                        		}
                        	}
                        } else {
                        	// Without a bound player only the cached flags are checked. Playback
                        	// states are left as they are.
                        	int count = playlist.size();
                        	for (int i = 0; i < count; i++) {
                                if (isCancelled()) break;
                        		AudioItem item = playlist.getItem(i);
                        		if (item != null) {
                            		String audioUri = item.uri;
                            		if (audioCacheService.isDownloaded(audioUri)) {
                                		CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                                		if (cacheItem.cached) {
                                			boolean allowShowing = wifiAvailable && isCachedFileAvailable(cacheItem.fileName);

                                			if (!allowShowing) {
                                    			audioCacheService.setFlag(audioUri, false);
                                				save = true;
                                			}
                                    	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                			boolean allowShowing = wifiAvailable && isCachedFileAvailable(cacheItem.fileName);

                                			if (allowShowing) {
                                    			audioCacheService.setFlag(audioUri, true);
                                    		} else {
                                    			audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    		}
                            				save = true;
                                    	}
                                	}
                                }
                        	}
                        }
                    }
            // The result is read back as a Boolean in onPostExecute.
            return new Boolean(save);
        }

        @Override
        protected void onPostExecute(Object result) {
        	boolean changed = ((Boolean) result).booleanValue();
        	if (!isCancelled() && changed) {
            if (recyclerView != null) {
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            	
        	}
        }
        
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Ends the fetch part of the track-info flow: the finished task and its item are forgotten, so
     * a saved state does not start the fetch again.
     */
    void clearPendingTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Drops the info dialog, so that showDialog(DIALOG_TRACK_INFO) builds its views afresh and
     * onPrepareDialog fills them from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The next info dialog starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch right away, then on the handler's thread removes the progress
     * dialog, fills the info fields and shows the info dialog. Only a non-null info that is not
     * the very instance MetadataInfo.empty() adds the stream details.
     */
    void showTrackInfoDialog(final AudioItem item, final MetadataInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() { public void run() {
                Audio578661.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                if (info != null && info != MetadataInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    // For example, item title "Radio" with song title "Tune" gives "Radio", a
                    // blank line, then "Tune".
                    if (info.getSongTitle().length() > 0){
                    	trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    } else {
                    	trackInfoTitle = item.title;
                    }
                    // A non-zero streamStatus is shown as online; zero is shown as offline.
                    String statusStr = getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    listeners += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                    listeners += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                    listeners += newline + getString(R.string.metadata_bitrate, info.bitrate);
                    // The status line and the four listener and bitrate lines go into the
                    // trackInfoShoutcast section, one per line.
                    trackInfoShoutcast = statusStr + newline + listeners;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                } else {
                    // Without stream details only the title and the description are shown.
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                }
                // Each new info dialog starts at the top. showingTrackInfo must be true before
                // showDialog, because onPrepareDialog fills the views only then.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                Audio578661.this.showDialog(DIALOG_TRACK_INFO);
                isNewUri(item.uri);
            }});
        }
    }

    /**
     * The shuffle icon gets controlTint in SEQUENTIAL and playingTint in SHUFFLE. SHUFFLE keeps
     * the drawable that is already on the button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int iconRes = R.drawable.ic_shuffle_black_24dp;
        int iconColorComputed = controlTint;
        int iconColorCurrent = playingTint;
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
        	switch (mode) {
        	case SEQUENTIAL:
                b.setImageDrawable(this.getResources().getDrawable(iconRes));
        		b.setColorFilter(iconColorComputed, PorterDuff.Mode.SRC_IN);
        		break;
        		
        	case SHUFFLE:
        		b.setColorFilter(iconColorCurrent, PorterDuff.Mode.SRC_IN);
        		break;
        		
        	default:
                b.setImageDrawable(this.getResources().getDrawable(iconRes));
        		b.setColorFilter(iconColorComputed, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        } 
    }
    
    /**
     * Applies the mode to the local list and the service's list, updates the icon, stores the mode
     * and shows the message. Turning shuffle on shuffles each list that needs it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		} 
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from the local list's.
			// When both are the same object, the shuffle above already covered it.
			if (mode == Playlist.ShuffleMode.SHUFFLE && 
					(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		} 
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference synchronously, so the next read sees the new mode.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
	        showToast(message);
        }
    }

    /**
     * OFF uses the plain icon with controlTint. ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the plain icon, both with playingTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
        	int iconRes;
        	int iconColorComputed = controlTint;
        	int iconColorCurrent = playingTint;
        	switch (mode) {
        	case OFF:
        		iconRes = R.drawable.ic_repeat_black_24dp;
                iv.setImageDrawable(this.getResources().getDrawable(iconRes));
                iv.setColorFilter(iconColorComputed, PorterDuff.Mode.SRC_IN);
        		break;
        		
        	case ONE_TRACK:
        		iconRes = R.drawable.ic_repeat_one_black_24dp;
                iv.setImageDrawable(this.getResources().getDrawable(iconRes));
                iv.setColorFilter(iconColorCurrent, PorterDuff.Mode.SRC_IN);
        		break;
        		
        	case ALL_TRACKS:
        		iconRes = R.drawable.ic_repeat_black_24dp;
                iv.setImageDrawable(this.getResources().getDrawable(iconRes));
                iv.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
        		iv.setColorFilter(iconColorCurrent, PorterDuff.Mode.SRC_IN);
                break;
        		
        	default:
        		iconRes = R.drawable.ic_repeat_black_24dp;
                iv.setImageDrawable(this.getResources().getDrawable(iconRes));
                iv.setColorFilter(iconColorComputed, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        } 
    }

    /**
     * Sends the mode to the service and the local list, updates the icon, then stores the mode and
     * shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		} 
    	updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
	        showToast(message);
		}
	}

	/**
	 * Both the OK and the cancel button report to the one listener, which tells them apart by its
	 * which argument. Dismissing the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
        .setPositiveButton(android.R.string.ok, positiveListener)
        .setNegativeButton(android.R.string.cancel, positiveListener)
        .setOnCancelListener(cancelListener);
        alertDialogBuilder.create().show();
	}

    /**
     * -1 means no pending action. These two fields carry the chosen ringtone action and track
     * across the permission dialogs and the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
	
    /**
     * With storage permission already granted, sets the sound at once. Otherwise it asks for
     * permission, after an explanation dialog if the system suggests one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStorageAndSetAudio(int requestCode, final int trackIndex){
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check for the external storage permission
        if (ContextCompat.checkSelfPermission(Audio578661.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If we should give explanation of requested permissions
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio578661.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
	                new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
		                    case Dialog.BUTTON_POSITIVE:
		               		 // The pending action is used as the request code, so
		               		 // onRequestPermissionsResult can tell which sound type to set.
		               		 ActivityCompat.requestPermissions(Audio578661.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
		               		 break;
	               		 
		                    case Dialog.BUTTON_NEGATIVE:
		                        pendingRequestCode = -1;
		                        pendingTrackIndex = -1;
		               		 	break;
	               		 
		                    default:
		                        pendingRequestCode = -1;
		                        pendingTrackIndex = -1;
		               		 	break;
	                    }
	                } },
	                new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
	                    pendingRequestCode = -1;
	                    pendingTrackIndex = -1;
	                  }
	                }
                );
            }else{
                // Request a permission that doesn't need to be explained
                ActivityCompat.requestPermissions(Audio578661.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }else{
            // Permission already granted, so no need to ask again for it
            switch (requestCode) {
            // Each request code maps to one RingtoneManager type.
            case SETRING_AUDIO:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
                
            case SETSOUND_AUDIO:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
            case SETALARM_AUDIO:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // The action is done, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
	
    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * ringtones are refused when hasPhone() is false.
     */
    private void setRingtoneFromItem(int listIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(listIndex)) {
					item = playlist.getItem(listIndex);
				}
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
	                // SetRingtoneService gets the item, the list folder and the sound type. Its
	                // result comes back as a RINGTONE_SET or ERROR broadcast.
	                Intent si = new Intent(this, SetRingtoneService.class);
	                si.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.AUDIO_ITEM", item);
	                si.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                si.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	                startService(si);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Reuses one Toast, so a new message replaces the one showing instead of queueing behind it.
     */
    private void showToast(String text) {
    	if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
    	}
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
		
	/**
	 * Cancels any running info fetch and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		// A blink left running would keep ticking on this activity.
		stopNowPlayingBlink();
		super.onDestroy();
	}

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items, and expands the
	 * refresh item if a refresh started before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
        // The refresh item is kept only for lists the manager can expand.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat sub-items that match the stored settings each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
	        SubMenu subMenu = item.getSubMenu();
	        if (subMenu != null) {
	        	Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
	        	int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	        	item = subMenu.findItem(id);
	        	if (item != null) {
	        		item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
	        SubMenu subMenu = item.getSubMenu();
	        if (subMenu != null) {
	        	Playlist.RepeatMode repMode = getRepeatModeSetting();
	        	int id = R.id.repeat_mode_off;
	        	switch (repMode) {
	        	case OFF:
	        		break;
	        		
	        	case ONE_TRACK:
	        		id = R.id.repeat_mode_single;
	        		break;
	        		
	        	case ALL_TRACKS:
	        		id = R.id.repeat_mode_all;
	        		break;
	        	}
	        	item = subMenu.findItem(id);
	        	if (item != null) {
	        		item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Items not marked handled, including the two shuffle items and the
	 * repeat items when there is no list, are also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
		            setRepeatMode(Playlist.RepeatMode.OFF, null);
		            handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
		            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		            handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
		            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		            handled = true;
				}
				break;
				
			case R.id.share:{
				String text = "";
				// A prepared service supplies the shared text: "listening to" plus its now-playing
				// title, with the uri added for a remote item. Otherwise the local current item is
				// used, and the app name is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeHelper.getAppName(this, appNameResId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
			}
				handled = true;
				break;
				
			case R.id.refresh:
				// Stores the scroll position and current track before the list is rebuilt.
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			default:
				break;
		}

		if (!handled) {
	        if (super.onOptionsItemSelected(item)) {
	            handled = true;
	        }
		}
		
		return handled;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio578661_activity_title);
	}

	/**
	 * Paints the controls bar with the vibrant color when there is one, then tints the controls
	 * with the dark vibrant color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(darkVibrantColor);
	}

	// Tints the player controls; -1 takes the colors from the toolbar theme
	private void applyThemeColors(int color) {
		// With -1 and no toolbar theme, playingTint keeps its earlier value.
		if (color == -1) {
			int styleId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				color = ThemeAttrs.getContrastColor(ThemeAttrs.getBackground(this, styleId));
				playingTint = color;
			}
		} else {
			playingTint = color;
		}
		// The shuffle and repeat icons use a secondary color worked out from the toolbar
		// background. When there is no theme they fall back to playingTint.
		controlTint = playingTint;
		int styleId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			controlTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.getBackground(this, styleId), playingTint);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(playingTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(playingTint, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(playingTint);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(playingTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(playingTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(playingTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(playingTint);
		}
	}

	/**
	 * Dialog ids and request codes are separate number spaces, so DIALOG_TRACK_INFO and
	 * SETSOUND_AUDIO can both be 2. The three SET codes are used both as permission request codes
	 * and in the switch on pending actions.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int SETRING_AUDIO = 1;
	private static final int SETSOUND_AUDIO = 2;
	private static final int SETALARM_AUDIO = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTING = 50;
	private Toast toast = null;
	private int playingTint = 0xdfffffff;
	private int controlTint = 0xdfffffff;
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The string "material" is passed to the shared checker as is.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * After the write-settings screen returns, the pending action goes ahead to the storage step
	 * if permission was given, and is dropped otherwise.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result from the system permissions page for setting ringtone
        if (requestCode == WRITE_SETTING){
            // The result code is not used; the permission itself is checked again.
            if (canWriteSettings()){
                // Ringtone permission is granted.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageAndSetAudio(pendingRequestCode, pendingTrackIndex);
            }else{
                // Ringtone permission is denied.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
 
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    /* Implement AudioItemClickListener interface to handle a click on a list item
     * 
     */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		// Start AudioService playing service, setting playlist and activity to connect to
		playTrackAt(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Stores the first fully visible row, with 0 when there is none, and the list's player state
	 * and current index, in this activity's own preferences.
	 */
	private void savePlaybackState() {		
        if (layoutManager != null) {
        	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
        		index = 0;
			}
        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
            	SharedPreferences.Editor editor = prefs.edit();
            	if (editor != null) {
            		editor.putInt("listIndex", index);
            		if(playlist != null) {
            			editor.putString("playerState", playlist.playerState.name());
            			editor.putInt("currentTrack", playlist.getCurrentIndex());
            		}
            		editor.commit();
            	}
        	}
        }
	}
	
    /**
     * Uses isSameAs, so an equal list held by the service counts as this list even when it is a
     * different object.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

	/**
	 * The group id of each entry names the action and the item id carries the row, which
	 * onContextItemSelected decodes. The track-info entry is added only when the row has an item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only when hasPhone() is true.
			if (canSetRingtone && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
 
	/**
	 * Each action group checks its own flags, and most need a list. Every matched group returns
	 * true; other groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids carry the list position and group ids carry the action, as set in
		// onCreateContextMenu.
		int listIndex = item.getItemId();
		// RecyclerView.NO_POSITION is -1, so an entry without a row goes to super.
		if (listIndex == RecyclerView.NO_POSITION) {
			 return super.onContextItemSelected(item);
        }
		Intent intent = null;
		switch (item.getGroupId()) {
		case 1: // Set as Ringtone
			// Write-settings permission is checked first. When it is missing, the settings screen
			// is opened, and its result leads back into the storage step.
			if (canSetRingtone) {
				if (canWriteSettings()) {
		            this.requestStorageAndSetAudio(SETRING_AUDIO, listIndex);
				} else {
					requestWriteSettingsAndSet(SETRING_AUDIO, listIndex);
				}
			}
			break;
			
		case 2: // Set as Notification Sound
			if (canSetNotificationSound) {
				if (canWriteSettings()) {
		            this.requestStorageAndSetAudio(SETSOUND_AUDIO, listIndex);
				} else {
		            this.requestWriteSettingsAndSet(SETSOUND_AUDIO, listIndex);
				}
			}
			break;
			
		case 3: // Set as Alarm Sound
			if (canSetAlarmSound) {
				if (canWriteSettings()) {
		            this.requestStorageAndSetAudio(SETALARM_AUDIO, listIndex);
				} else {
		            this.requestWriteSettingsAndSet(SETALARM_AUDIO, listIndex);
				}
			}
			break;
			
		case 4: // Share
			if (canShare) {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(listIndex);
				}

				if (audioItem != null) {
					// buildNowPlayingText wraps its text in listening_to, and the app name takes
					// over only when the result is empty.
					String nowPlayingText = buildNowPlayingText(audioItem);
					if (nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.listening_to, ThemeHelper.getAppName(this, appNameResId));
					}
					intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				} else {
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
		
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 14:
		case 15: {
			// Groups 14 and 15 both play the row.
			playTrackAt(listIndex);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case 16: // Pause original if we're playing it
			if (audioService != null && playlist != null 
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
				audioService.startPosition = 0;
				audioService.setResuming(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17: // Stop playback if we are playing it
			if (audioService != null && playlist != null 
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
				audioService.startPosition = 0;
				audioService.setResuming(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
			
		// Resets a track to its beginning. The current track of this list is also seeked to 0 in
		// the service. For any other row only the stored progress is cleared, which needs the
		// cache service.
		case 18: {
			boolean changed = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.startPosition = 0;
					audioService.setResuming(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
					}
					changed = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
						changed = true;
					}
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }					
				}
			}
			}
			break;
			
		case 11: // Stream
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listIndex);
				// Only cacheable, non-stream items can be downloaded and then played.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
					PendingIntent pendingAction = null;
					// Separate request codes from IdGenerator keep the play and load
					// PendingIntents from being merged with earlier ones that have equal intents.
					int pendingId = IdGenerator.next();
					Playlist p = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev794332.app1017675.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", listIndex);
					playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
					if (p != null) {
						playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_ID", p.id);
					}
					playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_MANAGER_PREFIX", Audio578661_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TITLE", title);
					}
					
					// The load intent lets whoever fires the play intent have the manager load the
					// saved list first.
					Intent loadPlaylistIntent = Audio578661_PlaylistManager.createLoadIntent(this, "Audio578661_playlist.json");
					PendingIntent loadPlaylistPending = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
					playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);
					pendingAction = PendingIntent.getService(this, pendingId, playIntent, 0);
					if (pendingAction != null) {
						if (audioCacheService != null) {
							// When the cache service is bound, the download is started directly.
							// Otherwise a DOWNLOAD intent with AUTOPLAY carries the same pending
							// play action.
							audioCacheService.download(audioItem.uri, false, true, pendingAction);
						} else {
				            Intent downloadIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				            downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
				            downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", true);
				            downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY_INTENT", pendingAction);
				            startService(downloadIntent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		case 12: // Queue
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if (audioItem != null) {
					// Only cacheable, non-stream items are queued. The intent path starts the
					// download without autoplay.
					if (audioItem.isCacheable() && !audioItem.type.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							// Start the download
							Intent downloadIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			break;
			
		case 13: // Cancel
			// Cancelling needs a bound cache service; otherwise nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		
		case 19: // Delete
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if (audioItem != null) {
					// A bound cache service deletes the file directly. Otherwise a DELETE intent
					// goes to AudioCacheService.
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
			
        case 6: // Get track info
        	if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if (audioItem != null) {
					audioItem.type.isStream();
					// Showing the progress dialog runs onPrepareDialog, which starts the fetch for
					// pendingItem.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * When coming back from stopped, an expandable list is expanded again if the manager's status
	 * is EXPANDED, or reloaded with a one-day max age if it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio578661_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Stores the scroll position and current track every time the screen leaves the front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Asks the manager for the saved JSON copy, accepting one no older than ttl milliseconds. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ttl) {
        Intent i = new Intent("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.action.LOAD", null, this, Audio578661_PlaylistManager.class);
        i.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", "Audio578661_playlist.json");
        i.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(i);
	}

	// Carries the service's current track and state over to the given playlist, then hands it to the service
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// If the service already holds the current local list object, the new list keeps
				// its own index.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playing a different list is left alone and is not given the
						// new list.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service list's cursor is trusted only when it points at the service's
					// current item. Otherwise the new list is searched by item and then by uri.
					// For example, a current item found by neither search gives -1, and the index
					// is left unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list records whether the service is playing, paused or stopped.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service has no list or an equal one; the service then plays from
			// the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the info-dialog and refresh state under the keys onCreate reads. The scroll offset is
	 * read from the live dialog only while it is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if(trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	/**
	 * If the refresh item exists, its action view is expanded. Otherwise refreshPending records
	 * the request so onCreateOptionsMenu can expand the item later.
	 */
	private void showRefreshAction() {
        refreshPending = (refreshItem == null);
        if (refreshItem != null) {
        	MenuItemCompat.expandActionView(refreshItem);
        }
	}

	/**
	 * Collapses the refresh spinner and clears any request that is still waiting.
	 */
	private void hideRefreshAction() {
        if (refreshItem != null) {
        	MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
	}
    
    /**
     * Brings the seekbar, times, title and buttons in line with the service. When the service
     * plays another list or is not bound, everything is reset to the no-track state.
     */
    private void updatePlayerControls() {
    	/* 
    	 * To set the value of the seekbar during the music play
    	 */
		seekBar=(SeekBar)findViewById(R.id.seekbar); // make seekbar object
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the duration, so positions from the service map straight onto
                    // the bar.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is forced in when no real title is showing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Force setting text if no track playing
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String timeStr = null;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeStr = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    int duration = audioService.getDuration();
                    String totalTimeStr = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTimeStr);
                    // Make sure the progress is updating
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Restarts the one-second progress updates while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                
                // Make seekBar to Seek the position of song
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
                    @Override              
                    public void onStopTrackingTouch(SeekBar seekBar) {  
                    }  
                    @Override  
                    public void onStartTrackingTouch(SeekBar seekBar) {  
                    }  
                    @Override  
                    public void onProgressChanged(SeekBar seekBar, int progress,  
                             boolean fromUser) {  
                         // Change position only if the user dragged the seekbar
                         if(fromUser && audioService != null) { 
                             // If currently showing the playing track, then seek the audio stream
                             if (isPlayingCurrentPlaylist()) {
                                 audioService.seekTo(progress);
                             }
                             setCurrentTimeText(TimeFormatter.format(progress));
                         }
                    }  
                 });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this list, so the bar is disabled and everything is reset to the
                // no-track state.
                seekBar.setEnabled(false);               
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopNowPlayingBlink();
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }				
            }
        }
    }
    
    /**
     * Acts only after currentTimeView has been looked up. It leaves the label visible so a blink
     * does not end with it hidden.
     */
    private void stopNowPlayingBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Each tick of the blinker flips the current-time label between visible and invisible.
     */
    private BlinkController progressBlinker = new BlinkController( 
    	new Runnable() { public void run() {
    		if (currentTimeView != null) {
        		int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
        		currentTimeView.setVisibility(visibility);
        		blinkVisible = !blinkVisible;
    		}
    	}}
    );

    /**
     * The pause button shows only while the service is playing this list; in every other case the
     * play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
        
	/**
	 * Binds the player and cache services if needed and registers the three broadcast receivers,
	 * once each. It then shows the controls, which stay in the no-track state until the player
	 * connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the player service if we're not already bound to it
		if (!serviceBound && !serviceBinding) {
	        // Set before bindService, so a second onStart or playTrackAt does not bind again while
	        // the connection is pending.
	        serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev794332.app1017675.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns whether binding started, so a failure leaves cacheBound false
			// and the next onStart tries again.
			cacheBound = bindService(new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create filters for the receivers
		if (audioServiceReceiver == null) {
			IntentFilter audioServicefilter = new IntentFilter("com.mivorio.dev794332.app1017675.broadcast.STATE_CHANGED");
			audioServicefilter.addAction("com.mivorio.dev794332.app1017675.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServicefilter.addAction("com.mivorio.dev794332.app1017675.broadcast.POSITION_CHANGED");
			audioServicefilter.addAction("com.mivorio.dev794332.app1017675.broadcast.TRACK_CHANGED");
			audioServicefilter.addAction("com.mivorio.dev794332.app1017675.broadcast.ERROR");
			audioServicefilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Register service receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServicefilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev794332.app1017675.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
 
		updatePlayerControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the cache task, unbinds both services, unregisters the receivers and drops the cached views,
	 * so nothing reaches this screen while it is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio578661_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        // An unfinished bind is undone as well, so the connection cannot arrive after the activity
        // has stopped.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
    	}
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
    	}
        
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshAction();
	}

	/**
	 * The manager saves whatever list is its current one, so this list is handed over before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app1017675.Audio578661.PlaylistManager.action.SAVE", null, this, Audio578661_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", "Audio578661_playlist.json");
        Audio578661_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
    
    /**
     * A missing TelephonyManager counts as a phone. A device that reports PHONE_TYPE_NONE, such as
     * a Wi-Fi-only tablet, returns false.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        	return true;
        } else {
        	return false;
        }
    }

    /**
     * Below API 23 there is no separate permission to write system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean permission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Checks if the app has permission to write to device settings
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    /**
     * Stores the pending action, then asks the user and opens the system write-settings page for
     * this package. The answer comes back through onActivityResult with WRITE_SETTING.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex){
            this.pendingRequestCode = requestCode;
            this.pendingTrackIndex = trackIndex;
            showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
	                    case Dialog.BUTTON_POSITIVE:
	                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app1017675"));
	                        startActivityForResult(intent, WRITE_SETTING);
	               		 	break;
                   		 
	                    case Dialog.BUTTON_NEGATIVE:
	                        pendingRequestCode = -1;
	                        pendingTrackIndex = -1;
	               		 	break;
                   		 
	                    default:
	                        pendingRequestCode = -1;
	                        pendingTrackIndex = -1;
	               		 	break;
                    }
                } },
                new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                }
            );
    }
    
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the two dialogs this activity shows itself. The info dialog's inflated view is kept
	 * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        ProgressDialog progress = null;
        LayoutInflater inflater = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
        	inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        	
            d = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Closing the dialog either way stops onSaveInstanceState from saving it as
                	// open.
                	showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
            	showingTrackInfo = false;
            }
            }).create();
            break;
            
        case DIALOG_GETTING_TRACK_INFO:
            // An indeterminate spinner shown while the info fetch runs.
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // The progress dialog removes itself only when a task was running.
                    if(pendingTask != null) {
                    	// Cancelling the task and clearing pendingItem stops the fetch from
                    	// restarting when the state is saved.
                    	pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        Audio578661.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            d = progress;
            break;

        default:
            d = super.onCreateDialog(id);
            break;
        }
        return d;
    }

	/**
	 * Runs on every showDialog. The info dialog fills its five sections from the trackInfo fields
	 * and hides empty ones. The progress dialog starts the right fetch for pendingItem, or closes
	 * itself when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	switch(id) {
        case DIALOG_TRACK_INFO:
        	// Views are filled only while the dialog is meant to be showing and its view exists.
        	if (showingTrackInfo && trackInfoView != null) {
    		// Title
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Artist
				View vArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View vArtistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (vArtistHeading != null) {
						vArtistHeading.setVisibility(View.VISIBLE);
					}
					if (vArtistLine != null) {
						vArtistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vArtistHeading != null) {
						vArtistHeading.setVisibility(View.GONE);
					}
					if (vArtistLine != null) {
						vArtistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Album
				View vAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View vAlbumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (vAlbumHeading != null) {
						vAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (vAlbumLine != null) {
						vAlbumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vAlbumHeading != null) {
						vAlbumHeading.setVisibility(View.GONE);
					}
					if (vAlbumLine != null) {
						vAlbumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Year
				View vYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View vYearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (vYearHeading != null) {
						vYearHeading.setVisibility(View.VISIBLE);
					}
					if (vYearLine != null) {
						vYearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vYearHeading != null) {
						vYearHeading.setVisibility(View.GONE);
					}
					if (vYearLine != null) {
						vYearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast
				View vShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View vShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (vShoutcastHeading != null) {
						vShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (vShoutcastLine != null) {
						vShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vShoutcastHeading != null) {
						vShoutcastHeading.setVisibility(View.GONE);
					}
					if (vShoutcastLine != null) {
						vShoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Description
				View vDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View vDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (vDescriptionHeading != null) {
						vDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (vDescriptionLine != null) {
						vDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted so the scroll runs after the new text has been laid out. It
							// is applied only when a description is shown.
							sv.post(new Runnable() {
							    @Override
							    public void run() {
							        sv.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				} else {
					if (vDescriptionHeading != null) {
						vDescriptionHeading.setVisibility(View.GONE);
					}
					if (vDescriptionLine != null) {
						vDescriptionLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
			
        // A stream is fetched remotely from its uri. Other tracks have their tags read by
        // AssetMetadataTask, either from a file descriptor for an asset or from the uri.
        case DIALOG_GETTING_TRACK_INFO:
        	if (pendingItem != null) {
        		if (pendingItem.type.isStream()) {
        			// A live stream is fetched only when its uri differs from lastBadUri.
        			// Otherwise the dialog shows at once with empty metadata.
        			if (isNewUri(pendingItem.uri)) {
		                // item is final so the callbacks keep the item this fetch was started for.
		                final AudioItem item = pendingItem;
		                RemoteInfoTask.AudioListener listener = new Audio578661MetadataListener(this, item);
		                // A status page that fails opens the dialog with the item's own details.
		                RemoteInfoTask task = new RemoteInfoTask(listener, new Audio578661TrackInfoFallback(this, item));
			            // Stored so the progress dialog's cancel and onDestroy can stop the task.
			            pendingTask = task;
		                task.execute(item.uri);
        			} else {
    					// Skips the network and shows the dialog at once with the title and
    					// description only.
    					showTrackInfoDialog(pendingItem, MetadataInfo.empty());
        			}
        		} else {
	                final AudioItem item = pendingItem;
	                // Create a listener
	                // The tags read fill artist, album and year; an unreadable track gets a toast.
	                TrackInfoCallback listener = new Audio578661TrackInfoCallback(this, item);
	                // Assets are opened through the asset manager, so the path must be relative to
	                // the assets folder.
	                if (item.isAsset()) {
	    	            AssetMetadataTask task = new AssetMetadataTask(listener, new Audio578661TrackInfoError(this));
		                pendingTask = task;
		                try {
		    	            String path = item.uri;
		                	// Before the list is loaded again (after a rotation), no folder.
		                	String folder = playlist != null ? playlist.folder : null;
		                	// For example, folder "music" and uri "a.mp3" give "music/a.mp3".
		                	if (folder != null && !"".equals(folder)) {
		                		path = folder + "/" + path;
		                	}
		    	            task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
				     		pendingTask = null;
				    		pendingItem = null;
				    		// An asset that cannot be opened still produces an info dialog,
				    		// showing the item's own title and description.
				    		if (handler != null) {
				        		handler.post(new Runnable() { public void run(){
				    					Audio578661.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
				    					showTrackInfoDialog(item, null);
				        		}});
				    		}
						}
	                } else {
	                	// Files that are not assets go through AssetMetadataTask by their uri with the
	                	// same listener.
	                	AssetMetadataTask task = new AssetMetadataTask(listener, new Audio578661TrackInfoError(this));
			            pendingTask = task;
		                // The uri itself is passed to the task.
		                task.execute(item.uri);
	                }
        		}
        	} else {
				// Without a pending item there is nothing to fetch, so the spinner closes itself
				// on the handler's thread.
				if (handler != null) {
    	    		handler.post(new Runnable() { public void run() {
						Audio578661.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
					});
    			}
	     	}
			break;
    	}
    }

	/**
	 * On a granted storage permission, sets the chosen sound for the pending track. Whatever the
	 * outcome, the pending action is cleared afterwards.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case SETRING_AUDIO:
            // An empty result array, which a cancelled request can produce, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case SETSOUND_AUDIO:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
        case SETALARM_AUDIO:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
	
}
