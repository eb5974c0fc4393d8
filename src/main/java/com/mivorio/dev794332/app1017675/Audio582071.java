/*
 * Shows one fixed audio playlist as a scrolling list under a player bar. From it the user can
 * play, pause, seek, shuffle, repeat, share, look up track details, cache tracks, or turn a track
 * into a ringtone, notification or alarm sound. Playback runs in AudioService and caching in
 * AudioCacheService; the activity binds to both in onStart, unbinds in onStop, and in between
 * mirrors their state through local broadcasts. The playlist comes either straight from resource
 * arrays or from Audio582071_PlaylistManager, which loads, expands and saves it on request and
 * answers by broadcast. Track details use two managed dialogs: id 3 is a spinner while a task
 * fetches metadata, id 2 shows the result.
 */
package com.mivorio.dev794332.app1017675;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio582071 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.AudioContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * for "material" can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int activeColor;
    /**
     * Set from the binder when the audio connection comes up and cleared in onDestroy. Nearly
     * every use checks it for null, because clicks and broadcasts can arrive before binding
     * finishes or after teardown.
     */
    private AudioService audioService;
    private Audio582071.AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the cache connection is held. onStart stores the result of bindService here, so a
     * failed bind leaves it false and the next onStart tries again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Audio582071.SetRingtoneReceiver setRingtoneReceiver;
    private Audio582071.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass started each time the cache service connects; onStop cancels it so it stops
     * walking the playlist once the screen is hidden.
     */
    private Audio582071.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated when dialog 2 is first created and null
     * before that.
     */
    private View trackInfoView;
    /**
     * Resolved once in onCreate and used as the app name in share text when no track text is
     * available.
     */
    int appNameResId;
    /**
     * Last text put in the track title, kept even when the title view is missing. It is saved
     * across recreation and decides whether text from the service may overwrite the title.
     */
    private String statusText;
    /**
     * Texts shown by dialog 2. showTrackInfo or the asset failure path fills them, onPrepareDialog
     * reads them, and onSaveInstanceState and onCreate carry them across recreation; an empty or
     * null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 is up. It is saved as a parcelable, so a
     * recreated screen starts the fetch again when the dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem, kept so that cancelling dialog 3 or onDestroy can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Vertical scroll of the description in dialog 2, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Stream uri for which isNewUri returns false, so dialog 3 skips the network fetch for it;
     * restored from saved state.
     */
    volatile String lastBadUri;
    /**
     * Whether the track resources must be expanded through the playlist manager. It decides how
     * onCreate and onRestart obtain the list and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready; consumed by
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null while the menu is not built or when the action
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean progressRefreshing;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show track info; the OK and cancel handlers of the dialog reset
     * it.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * Playlist shown by this screen. It may be the very object the service plays, since
     * onServiceConnected adopts the service's list when isSameAs matches.
     */
    private Playlist playlist;
    /**
     * A ringtone request waiting on a permission: the menu type (1, 2 or 3) and the list position.
     * Both go back to -1 whenever the request is carried out, refused or cancelled.
     */
    private int pendingRequestCode;
    private int pendingPosition;
    private AudioCacheApi cacheServiceConnectionState;
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for controls in their off state. applyThemeColors derives both colors from the toolbar
     * and replaces the initial value set in the constructor.
     */
    private int inactiveColor;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing another.
     */
    private Toast toast;
    /**
     * audioBound is set by the connection callback; audioBinding marks a bindService call still
     * waiting for it. onStart and playTrack check them to avoid binding twice, and onStop unbinds
     * when either is set.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Each starts true in the constructor. They gate the matching context-menu entries and their
     * handlers, and shareMenuEnabled gates the share action in the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Drives the blinking elapsed-time label while playback of this playlist is paused.
     */
    private BlinkController blinkController;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; it moves
     * dialog work out of task and dialog callbacks.
     */
    private final Handler handler;
    /**
     * Refreshes the seek bar and elapsed time, then posts itself again one second later while the
     * service plays.
     */
    private Runnable progressUpdater;
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent. It is played once the
     * playlist and service are ready, then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * -1 marks as unset: the app name id, the pending ringtone request, the display rotation
     * and the autoplay track.
     */
    public Audio582071() {
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.audioBound = false;
        this.audioBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            // On connect, take the service out of its binder and bring the player bar up to date.
            // Playlists are reconciled before any autoplay runs, so playTrack hands the service
            // the right list.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // serviceRef is dereferenced here and may yield null, which the checks below allow
                // for.
                Audio582071.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Audio582071.this.audioBound = true;
                Audio582071.this.updatePlayerUi();
                // A paused track on this screen's list restarts the blinking time label, for
                // example after a rotation.
                if(Audio582071.this.audioService != null && Audio582071.this.isPlayingCurrentPlaylist() && Audio582071.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio582071.this.startBlinking();
                }

                // When the service holds a non-empty list that isSameAs ours, this screen switches
                // to the service's object, so both share position and order. When the service
                // holds no list or an empty one, it gets ours. A different non-empty list keeps
                // playing untouched.
                if(Audio582071.this.playlist != null && Audio582071.this.audioService != null) {
                    Playlist newPlaylist = Audio582071.this.audioService.getPlaylist();
                    if(newPlaylist != null && newPlaylist.size() != 0) {
                        if(Audio582071.this.playlist.isSameAs(newPlaylist)) {
                            Audio582071.this.playlist = newPlaylist;
                            Audio582071.this.audioService.startPosition = 0;
                            Audio582071.this.audioService.setResuming(false);
                            AudioListAdapter adapter = (AudioListAdapter)Audio582071.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    } else {
                        Audio582071.this.audioService.setPlaylist(Audio582071.this.playlist);
                        Audio582071.this.audioService.startPosition = 0;
                        Audio582071.this.audioService.setResuming(false);
                    }

                    // autoPlayTrack takes precedence over autoPlayPending. Both are cleared after
                    // use, so a later reconnect does not restart playback.
                    if(Audio582071.this.autoPlayTrack >= 0) {
                        Audio582071.this.playTrack(Audio582071.this.autoPlayTrack);
                        Audio582071.this.autoPlayTrack = -1;
                        Audio582071.this.autoPlayPending = false;
                    } else if(Audio582071.this.autoPlayPending) {
                        Audio582071.this.playTrack(0);
                        Audio582071.this.autoPlayPending = false;
                    }
                }

                // The indicators read the saved modes, so they are set after any playlist swap.
                Audio582071.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio582071.this.audioBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // The cache service is told which cache file to use before the per-screen file named
            // here goes to mergeAndDelete. Only after both calls is the sync pass started.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio582071.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Audio582071.this.cacheBound = true;
                Audio582071.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio582071.this.audioCacheService.mergeAndDelete("Audio582071_cache.dat");
                Audio582071.this.cacheSyncTask = new Audio582071.CacheSyncTask();
                Audio582071.this.cacheSyncTask.activity = Audio582071.this;
                Audio582071.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio582071.this.cacheBound = false;
                Audio582071.this.cacheServiceConnectionState = null;
            }
        };
        this.blinkController = new BlinkController(new Runnable() {
            // Each tick flips the elapsed-time label: a tick that finds blinkVisible false hides
            // it, and the next shows it. Ticks before the label has been looked up do nothing.
            @Override
            public final void run() {
                if(Audio582071.this.currentTimeView != null) {
                    if(Audio582071.this.blinkVisible) {
                        Audio582071.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio582071.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio582071.this.blinkVisible = !Audio582071.this.blinkVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if(Audio582071.this.audioService != null && Audio582071.this.seekBar != null) {
                    int pos = Audio582071.this.audioService.getCurrentPosition();
                    // A position of -1 is shown as "0:00"; the bar is given -1, which ProgressBar
                    // clamps to its lower bound.
                    if(pos != -1) {
                        Audio582071.this.seekBar.setProgress(pos);
                        Audio582071.this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        Audio582071.this.seekBar.setProgress(pos);
                        Audio582071.this.setCurrentTime("0:00");
                    }

                    // The chain ends by itself once playback stops; updatePlayerUi starts a new
                    // one.
                    if(Audio582071.this.audioService.isPlaying()) {
                        Audio582071.this.seekBar.postDelayed(Audio582071.this.progressUpdater, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Builds the share line: the title, then in parentheses whichever of artist, album and year
     * are non-empty, joined by commas, then the uri for remote items. E.g. title "Song", artist
     * "Band", no album and year "1999" give "Song (Band, 1999)". Without a title, the uri alone is
     * used. A null item, or one with neither title nor uri, gives an empty name. The result always
     * passes through the listening_to format.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningTo = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    listeningTo = title + " (";
                    if(hasArtist) {
                        listeningTo = listeningTo + audioItem.artist;
                        if(hasAlbum) {
                            listeningTo = listeningTo + ", " + audioItem.album;
                        }
                        if(hasYear) {
                            listeningTo = listeningTo + ", " + audioItem.year;
                        }
                    } else if(hasAlbum) {
                        listeningTo = listeningTo + audioItem.album;
                        if(hasYear) {
                            listeningTo = listeningTo + ", " + audioItem.year;
                        }
                    } else if(hasYear) {
                        listeningTo = listeningTo + audioItem.year;
                    }

                    listeningTo = listeningTo + ")";
                } else {
                    listeningTo = title;
                }

                if(audioItem.isRemote()) {
                    if(listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }

                    listeningTo = listeningTo + audioItem.uri;
                }
            } else if(audioItem.uri != null && audioItem.uri.length() > 0) {
                listeningTo = audioItem.uri;
            }
        }

        listeningTo = this.getString(R.string.listening_to, new Object[]{listeningTo});
        return listeningTo;
    }

    /**
     * Entry point for the ringtone menu types 1, 2 and 3. It stores the request first so the
     * permission paths can finish it later. With storage write permission granted, the item is set
     * at once. Otherwise the permission is requested with the menu type as request code, after a
     * rationale dialog if the system asks for one, and onRequestPermissionsResult completes the
     * request.
     */
    private void setRingtoneWithPermission(int ringtoneType, int pos) {
        this.pendingRequestCode = ringtoneType;
        this.pendingPosition = pos;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED.
        if(permissionCheck != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive (OK) button and -2 the negative one. Only OK goes on
                        // to request the permission; anything else drops the pending request.
                        switch(which) {
                            case -2:
                                Audio582071.this.pendingRequestCode = -1;
                                Audio582071.this.pendingPosition = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio582071.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio582071.this.pendingRequestCode);
                                break;
                            default:
                                Audio582071.this.pendingRequestCode = -1;
                                Audio582071.this.pendingPosition = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio582071.this.pendingRequestCode = -1;
                        Audio582071.this.pendingPosition = -1;
                    }
                };
                this.showConfirmDialog(message, yesNoListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu type 3 maps to ringtone type 4. getRingtoneTypeLabel labels 1 as ringtone, 2 as
            // notification sound and 4 as alarm sound.
            switch(ringtoneType) {
                case 1:
                    this.setRingtoneFromItem(pos, 1);
                    break;
                case 2:
                    this.setRingtoneFromItem(pos, 2);
                    break;
                case 3:
                    this.setRingtoneFromItem(pos, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing how old it may be.
     * onCreate sends 0 while track info is being restored, and one day (86,400,000 ms) otherwise.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        Intent launchIntent = new Intent("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.action.LOAD", (Uri)null, this, Audio582071_PlaylistManager.class);
        launchIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", "Audio582071_playlist.json");
        launchIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(launchIntent);
    }

    /**
     * Ends the fetch part of the track-info flow: the finished task and its item are forgotten, so
     * a saved state does not start the fetch again.
     */
    void clearPendingTrackInfo() {
        this.metadataTask = null;
        this.pendingItem = null;
    }

    /**
     * The next info dialog starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog, so that showDialog(2) builds its views afresh and onPrepareDialog
     * fills them from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        this.removeDialog(2);
    }

    /**
     * Finishes a metadata fetch. The pending fields are dropped at once, and the UI work is posted
     * to the handler so it runs on that thread after the current callback returns.
     */
    void showTrackInfo(final AudioItem item, final MetadataInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner dialog is removed before dialog 2 opens, so it does not stay up
                    // behind the result.
                    Audio582071.this.removeDialog(3);
                    String sc;
                    // info is compared by reference with the shared empty instance, so only real
                    // stream data adds the song line. E.g. item title "Radio" and song title
                    // "Tune" give "Radio", a blank line, then "Tune".
                    if(info != null && info != MetadataInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            Audio582071.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Audio582071.this.trackInfoTitle = item.title;
                        }

                        // Five lines: metadata_status_online when streamStatus is non-zero and
                        // offline otherwise, then current and unique listeners, peak, maximum and
                        // bitrate.
                        sc = Audio582071.this.getString(info.streamStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newLine + Audio582071.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newLine + Audio582071.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newLine + Audio582071.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newLine + Audio582071.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Audio582071.this.trackInfoTitle = item.title;
                        sc = "";
                    }

                    // The stream path fills no artist, album or year, so those sections are
                    // blanked and onPrepareDialog hides them.
                    Audio582071.this.trackInfoShoutcast = sc;
                    Audio582071.this.trackInfoArtist = "";
                    Audio582071.this.trackInfoAlbum = "";
                    Audio582071.this.trackInfoYear = "";
                    Audio582071.this.trackInfoDescription = item.description;
                    // A new result opens scrolled to the top, and showingTrackInfo lets
                    // onPrepareDialog fill the views.
                    Audio582071.this.trackInfoScrollY = 0;
                    Audio582071.this.showingTrackInfo = true;
                    Audio582071.this.showDialog(2);
                    Audio582071.this.isNewUri(item.uri);
                }
            });
        }

    }

    /**
     * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other mode reset it
     * to the shuffle icon in the inactive tint. A missing view does nothing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, then updates the
     * indicator. The mode is stored under PLAYLIST_MODE for getShuffleMode, and the message is
     * shown as a toast when there is one; menu calls pass null to get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When this screen and the service share one Playlist object (see
                // onServiceConnected), the shuffle above has already reordered it. The service
                // list is reshuffled only when there is no local playlist or when hasSameOrder
                // returns false.
                boolean changed = this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist);
                if(changed) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Picks icon and tint per mode: OFF uses the plain icon in the inactive tint, ONE_TRACK the
     * repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the active tint.
     * ALL_TRACKS first applies colorPrimary, but the filter set after the switch replaces it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeAttrs.getColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the local list and the indicator, then stores the mode under
     * REPEAT_MODE, where getRepeatMode reads it back. The message is shown as a toast when there
     * is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service's list is this screen's, so playback of another list leaves the play button up. The
     * views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if(playing && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise checks the file at
     * the path the service reports.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for null; true for any uri other than lastBadUri.
     */
    private boolean isNewUri(String uri) {
        boolean newUri = false;
        if(uri != null && !uri.equals(this.lastBadUri)) {
            newUri = true;
        }

        return newUri;
    }

    /**
     * Used when permission to write system settings is missing. OK opens the system screen for
     * this package with request code 50, and onActivityResult then goes back into
     * setRingtoneWithPermission with the stored type and position. Cancel or dismiss drops the
     * request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int pos) {
        this.pendingRequestCode = ringtoneType;
        this.pendingPosition = pos;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio582071.this.pendingRequestCode = -1;
                        Audio582071.this.pendingPosition = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app1017675"));
                        Audio582071.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio582071.this.pendingRequestCode = -1;
                        Audio582071.this.pendingPosition = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio582071.this.pendingRequestCode = -1;
                Audio582071.this.pendingPosition = -1;
            }
        };
        this.showConfirmDialog(message, yesNoListener, cancelListener);
    }

    /**
     * Hands a freshly loaded list to the service. With no service list, the new one is given
     * directly. When the service's list is a different object but isSameAs the new one, the new
     * list takes over the current index and player state, so playback keeps its place. When it is
     * not the same list, nothing is handed over.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureInitialized();
                if(!servicePlaylist.isSameObject(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when its item at that index is the item
                    // actually playing. Otherwise the playing item is searched for in the new
                    // list, first with indexOf and then by uri. E.g. the service at index 2,
                    // playing an item that sits at index 5 of the new list, gives 5. The index is
                    // applied only if isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A color of -1 means no swatch: the active color becomes a contrast color for the toolbar
     * theme background. The inactive color is a secondary color derived from that background and
     * the active color, or equals the active one when the theme has no toolbar resource. Play,
     * pause, previous, next, the times and the title take the active color. Both indicators start
     * inactive until updateModeIndicators recolors them.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                this.activeColor = ThemeAttrs.getContrastColor(ThemeAttrs.getBackground(this, resId));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            this.inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getBackground(this, resId), this.activeColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the position holds
     * an item, the item is not a stream, and a ringtone (type 1) needs telephony. Each failure
     * shows a long toast. On success the item, the playlist folder and the type go to
     * SetRingtoneService, which answers with a broadcast.
     */
    private void setRingtoneFromItem(int pos, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(pos)) {
                    item = this.playlist.getItem(pos);
                }

                if(item != null) {
                    if(item.type.isStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent sendIntent = new Intent(this, SetRingtoneService.class);
                        sendIntent.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.AUDIO_ITEM", item);
                        sendIntent.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        sendIntent.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(sendIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Marks the index current, hands the service this playlist from its start, then sends the play
     * action with that index. The adapter is the only check that an item exists; with no item
     * nothing plays, although setCurrentIndex has already been called. The cached title view is
     * dropped so the next setTrackTitle looks it up again. If the service is not bound yet, the
     * play intent is also used to bind, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assigned in onCreate, so this must not run before it.
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResuming(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            this.trackTitleView = null;
            if(!this.audioBound) {
                this.audioBinding = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }

    }

    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    /**
     * Only 1, 2 and 4 reach this from this class; any other value throws.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label = "";
        switch(ringtoneType) {
            case 1:
                label = this.getString(R.string.ringtone);
                break;
            case 2:
                label = this.getString(R.string.notification_sound);
                break;
            case 4:
                label = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * statusText records the text even when the view is missing. It is saved across recreation
     * and compared with no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Registers with the manager a new playlist built from the path, the saved modes and this
     * class as owner, then asks it to expand the track resource arrays and save the result to the
     * JSON file. The refresh animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio582071_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio582071/playlist_1017675_794332_582071";
        expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio582071_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILES_RES_ID", R.array.Audio582071_track_files);
        expandIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio582071_track_titles);
        expandIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio582071_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio582071_track_types);
        expandIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", "Audio582071_playlist.json");
        expandIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call; later calls give the existing adapter the current
     * playlist. It then scrolls to the row saved by savePlaybackState. Autoplay needs both the
     * playlist and the service.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio582071));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            // Autoplay fires only when the service is stopped, or is paused on some other list,
            // because && binds before ||. E.g. a service paused on this same list starts nothing
            // and keeps its pause. The requested index is discarded either way.
            if(this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a pending request nothing more happens, and the flag is left as it is.
                if(!this.autoPlayPending) {
                    return;
                }

                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Shared file for the shuffle and repeat modes. The scroll row and track state go through
     * getPreferences, which is a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev794332.app1017675.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode and never
     * returns null. So the fallbacks (the playlist, then the service, then OFF) run only when
     * prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if(this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the player state and current index
     * when there is a playlist. It runs in onPause and before a refresh, and does nothing until
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The common gate for showing live playback: true only when the bound service's list isSameAs
     * this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); older versions count as allowed.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request in
     * progressRefreshing for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.progressRefreshing = pending;
    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressRefreshing = false;
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops it. While this screen's list
     * is playing, the bar is enabled. Once the track is prepared, the bar's maximum becomes the
     * duration, and the title is taken from the service only when no real text is shown yet.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position or duration yet and is shown as
                    // "0:00". The updater is scheduled only while playing, one second out.
                    int position = this.audioService.getCurrentPosition();
                    String time;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh, and only drags by the user act. The
                // seek is sent only while the service still plays this list, but the time label
                // follows the thumb in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio582071.this.audioService != null) {
                            if(Audio582071.this.isPlayingCurrentPlaylist()) {
                                Audio582071.this.audioService.seekTo(progress);
                            }

                            Audio582071.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // Every other case, including no service, resets the bar, buttons, times and title,
            // stops blinking and redraws the rows.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current one and asks it to write the JSON file; the
     * result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.action.SAVE", (Uri)null, this, Audio582071_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", "Audio582071_playlist.json");
        Audio582071_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void startBlinking() {
        if(this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * The label is made visible again, so stopping during the hidden half of a blink does not
     * leave it hidden. Nothing is done until the label has been looked up.
     */
    private void stopBlinking() {
        if(this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        String eventName = getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose group id is the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and whose item id is the row position; onContextItemSelected decodes both. An invalid
     * position gets no entries. An empty slot gets a generic header and no info entry. Ringtone is
     * offered only on devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                String infoText = this.getString(R.string.audio_context_menu_track_info);
                menu.add(6, position, 0, infoText);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            String menuText;
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menuText = this.getString(R.string.audio_context_menu_ringtone);
                menu.add(1, position, 0, menuText);
            }

            if(this.notificationEnabled) {
                menuText = this.getString(R.string.audio_context_menu_notification_sound);
                menu.add(2, position, 0, menuText);
            }

            if(this.alarmEnabled) {
                menuText = this.getString(R.string.audio_context_menu_alarm_sound);
                menu.add(3, position, 0, menuText);
            }

            if(this.shareEnabled) {
                menuText = this.getString(R.string.audio_context_menu_share);
                menu.add(4, position, 0, menuText);
            }
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNamesArray = this.getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio582071_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handle = false;
        return handle;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    /**
     * Request 50 comes back from the write-settings screen. If the permission is now held and a
     * request is pending, the request continues to the storage check; if not, it is dropped. With
     * no break, the case then runs the default as well, so the superclass also receives the
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                        this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingPosition);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingPosition = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            switch(v.getId()) {
                // Play hands the service this list and starts it at the list's current index (0
                // with no list), with player type 0.
                case R.id.play:
                    if(this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Class targetClass = this.audioService.getClass();
                        Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, targetClass);
                        int trackIndex = 0;
                        if(this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        String eventName = getEventName();
                        String title = this.getActivityTitleForAnalytics();
                    }
                    break;
                // Next and previous go through the service only when it plays this list. Otherwise
                // only the local current index moves and the rows redraw, so the choice takes
                // effect when play is pressed.
                case R.id.next:
                    if(this.isPlayingCurrentPlaylist()) {
                        Class targetClass = this.audioService.getClass();
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, targetClass);
                        this.startService(nextIntent);
                    } else if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if(this.audioService != null) {
                        Class targetClass = this.audioService.getClass();
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, targetClass);
                        this.startService(pauseIntent);
                    }
                    break;
                case R.id.prev:
                    if(this.isPlayingCurrentPlaylist()) {
                        Class targetClass = this.audioService.getClass();
                        Intent prevIntent = new Intent(this.audioService.getPrevAction(), (Uri)null, this, targetClass);
                        this.startService(prevIntent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        Class targetClass = this.audioService.getClass();
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, targetClass);
                        this.startService(stopIntent);
                    }
                    break;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode currentShuffle = this.getShuffleMode();
                    if(currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
            }
        }

    }

    /**
     * The group id selects the action and the item id carries the row position. Item id -1 and
     * unknown groups go to the superclass. Each group handled here returns true; groups 11, 14 and
     * 15 break out to the common end, which also returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            // The ringtone-type groups first need permission to write system settings. Without it,
            // the request waits on the system screen; with it, the storage permission is checked
            // next.
            case 1:
                if(this.ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Shares the getListeningText line as plain text; a missing item or playlist gives a
            // toast instead.
            case 4: {
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    int stringId;
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            String listeningTo = this.getListeningText(audioItem);
                            // getListeningText always wraps its text in listening_to, so this
                            // fallback applies only if that format yields an empty string.
                            if(listeningTo.length() == 0) {
                                listeningTo = this.getString(R.string.listening_to, new Object[]{ThemeHelper.getAppName(this, this.appNameResId)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                        } else {
                            stringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        stringId = R.string.error_no_playlist;
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Only records the item and shows dialog 3; the fetch starts in onPrepareDialog for
            // that dialog.
            case 6: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        boolean isStream = audioItem.type.isStream();
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Downloads a cacheable non-stream track and plays it when the download is done. The
            // play intent carries the track index, the playlist id, the manager prefix, the title
            // and a PendingIntent that loads the saved playlist. Each PendingIntent gets its own
            // request code from IdGenerator, so it does not match an earlier one built from an
            // equal intent.
            case 11: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev794332.app1017675.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_MANAGER_PREFIX", Audio582071_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio582071_PlaylistManager.createLoadIntent(this, "Audio582071_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay intent attached.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Queues a download without autoplay, by a direct call or by an intent.
            case 12: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15:
                this.playTrack(itemId);
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16: {
                if(this.audioService != null && this.playlist != null) {
                    boolean canPause = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        canPause = true;
                    }

                    if(canPause) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResuming(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                return true;
            }
            case 17: {
                if(this.audioService != null && this.playlist != null) {
                    boolean canStop = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        canStop = true;
                    }

                    if(canStop) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResuming(false);
                        Intent stop = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(stop);
                    }
                }
                return true;
            }
            // Rewinds a track. For the current track the service seeks to 0 and the cached
            // progress is reset; for other rows only the cached progress is reset, which needs the
            // cache service. The rows redraw when either happened.
            case 18: {
                if(this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    boolean canStop = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        canStop = true;
                    }

                    if(canStop) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResuming(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }

                        handled = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        handled = true;
                    }

                    if(handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy, by a direct call or by a DELETE intent.
            case 19: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        String eventName = getEventName();
        String title = this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons and the list, and restores saved state. It then
     * obtains the playlist in one of three ways, depending on whether the manager is busy and
     * whether the list is expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio582071_activity_title);
        // The control bar is inflated from a stub; with NO_ID, the inflated view keeps whatever id
        // its layout gives it.
        ViewStub audioControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(audioControls != null) {
            audioControls.setLayoutResource(R.layout.music_controls);
            audioControls.setInflatedId(View.NO_ID);
            View inflated = audioControls.inflate();
            if(inflated == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // The list has a fixed size and a vertical linear layout; refreshPlaylistAdapter attaches
        // the adapter later.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = ThemeHelper.getAppNameResId(this);
        }

        boolean haveTrackInfo = false;
        // Restores the dialog and title state saved by onSaveInstanceState. A saved pendingItem
        // counts as track info in progress, which changes the load below.
        if(savedInstanceState != null) {
            haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = haveTrackInfo;
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                haveTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // AutoPlayTrack is -1 when absent, which means no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded and the refresh action is kept;
        // otherwise the playlist is built straight from the four resource arrays with the saved
        // modes and shown at once. When the manager is already busy, its broadcast delivers the
        // list: a fresh start only works out whether the list is expandable, and a running
        // expansion shows the animation.
        if(!Audio582071_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio582071_track_types, R.array.Audio582071_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMs = 0L;
                // One day is allowed unless track info is being shown or fetched; in that case 0
                // is passed.
                if(!this.showingTrackInfo && !haveTrackInfo) {
                    maxAgeMs = 86400000L;
                }

                this.startPlaylistLoad(maxAgeMs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio582071/playlist_1017675_794332_582071";
                Playlist.PlaylistExpander expanderBuilder = expander.fromResources(this, R.array.Audio582071_track_files, R.array.Audio582071_track_titles, R.array.Audio582071_track_descriptions, R.array.Audio582071_track_types);
                expanderBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                expanderBuilder.shuffleMode = this.getShuffleMode();
                expanderBuilder.repeatMode = this.getRepeatMode();
                expanderBuilder.ownerClassName = this.getClass().getName();
                this.playlist = expanderBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio582071_track_types, R.array.Audio582071_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio582071_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady may apply swatch colors later.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details; dialog 3 is a cancellable spinner shown while they are
     * fetched. Both are managed dialogs, so onPrepareDialog runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch(dialogId) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio582071.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio582071.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = this.getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and drops the pending item.
                // removeDialog makes the next showDialog(3) build a fresh dialog.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio582071.this.metadataTask != null) {
                            Audio582071.this.metadataTask.cancel(true);
                            Audio582071.this.metadataTask = null;
                            Audio582071.this.pendingItem = null;
                            Audio582071.this.removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * The share action is always shown when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a refresh asked for before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressRefreshing) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        // A blink left running would keep ticking on this activity.
        this.stopBlinking();
        super.onDestroy();
    }

    /**
     * handled=false passes the item on to the superclass. The shuffle items do so even after
     * applying the mode; the repeat items do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Intent shareIntent;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll row is saved before the expansion rebuilds the list.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                String eventName = getEventName();
                String title = this.getActivityTitleForAnalytics();
                break;
            // The share text prefers what a prepared service reports, adding the uri for remote
            // items. Otherwise it uses the list's current item through getListeningText, and with
            // nothing at all the app name.
            case R.id.share: {
                String textToShare = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        textToShare = this.getString(R.string.listening_to, new Object[]{currentTitle});
                    }

                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if(playingItem != null && playingItem.isRemote()) {
                        if(textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }

                        textToShare = textToShare + playingItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    textToShare = this.getListeningText(currentItem);
                }

                if(textToShare.length() == 0) {
                    textToShare = this.getString(R.string.listening_to, new Object[]{ThemeHelper.getAppName(this, this.appNameResId)});
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", textToShare);
                this.startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, (String)null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, (String)null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, (String)null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, (String)null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, (String)null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }

            handled = false;
        }

        return handled;
    }

    /**
     * Saving here keeps the scroll row and track for refreshPlaylistAdapter when the screen comes
     * back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if(id == 2) {
            // Fields are filled only while showingTrackInfo is set; trackInfoView exists only after
            // onCreateDialog(2) has run.
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            // An empty title shows track_has_no_title.
            textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
                textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            // Each section (artist, album, year, stream status, description) has a heading, a line
            // and a text. All three are shown for non-empty text and gone otherwise, so a reused
            // dialog hides sections left from an earlier track.
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the text has its height.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio582071.this.trackInfoScrollY);
                            }
                        };
                        scrollView.post(r);
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if(descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            // Dialog 3 drives the fetch. Each time it is shown, a task is started for pendingItem,
            // and its listener or callback removes this dialog and opens dialog 2 (or, for an
            // unreadable track, a toast).
            if(this.pendingItem != null) {
                final AudioItem item = this.pendingItem;
                if(item.type.isStream()) {
                    // For streams, metadata is fetched only when isNewUri allows it. Otherwise
                    // dialog 2 opens at once with empty metadata.
                    if(this.isNewUri(item.uri)) {
                        // A status page that fails opens dialog 2 with the item's own details.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new TrackInfoFetchListener(this, item), new ShowTrackInfoRunnable(this, item));
                        this.metadataTask = remoteInfoTask;
                        String[] urls = new String[]{item.uri};
                        remoteInfoTask.execute(urls);
                    } else {
                        this.showTrackInfo(item, MetadataInfo.empty());
                    }
                } else {
                    // The tags read fill artist, album and year; an unreadable track gets a toast.
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                    if(item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener, new TrackInfoErrorRunnable(this));
                        this.metadataTask = assetTask;

                        try {
                            String fileName = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set;
                            // e.g. folder "a" and uri "b.mp3" open "a/b.mp3".
                            // Before the list is loaded again (after a rotation), no folder.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = fileName;
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + fileName;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the catch then shows the title alone.
                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            AssetFileDescriptor[] descriptors = new AssetFileDescriptor[]{afd};
                            assetTask.execute(descriptors);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                final AudioItem failedItem = item;
                                Runnable showBasicInfo = new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio582071.this.removeDialog(3);
                                        Audio582071.this.trackInfoTitle = failedItem.title;
                                        Audio582071.this.trackInfoAlbum = "";
                                        Audio582071.this.trackInfoArtist = "";
                                        Audio582071.this.trackInfoYear = "";
                                        Audio582071.this.trackInfoShoutcast = "";
                                        Audio582071.this.trackInfoDescription = "";
                                        Audio582071.this.trackInfoScrollY = 0;
                                        Audio582071.this.showingTrackInfo = true;
                                        Audio582071.this.showDialog(2);
                                        Audio582071.this.isNewUri(failedItem.uri);
                                    }

                                };
                                this.handler.post(showBasicInfo);
                            }
                        }
                    } else {
                        // Items outside the assets use the same task class, given the uri as a
                        // string.
                        AssetMetadataTask fileTask = new AssetMetadataTask(listener, new TrackInfoErrorRunnable(this));
                        this.metadataTask = fileTask;
                        String[] urls = new String[]{item.uri};
                        fileTask.execute(urls);
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio582071.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode = null;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        int checkedId;
        Playlist.ShuffleMode shuffleMode;
        if(menuItem != null) {
            SubMenu itemToCheck = menuItem.getSubMenu();
            if(itemToCheck != null) {
                shuffleMode = this.getShuffleMode();
                checkedId = R.id.shuffle_mode_on;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }

                MenuItem checkedItem = itemToCheck.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu itemToCheck = menuItem.getSubMenu();
            if(itemToCheck != null) {
                repeatMode = this.getRepeatMode();
                checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                }

                menuItem = itemToCheck.findItem(checkedId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes are the menu types from setRingtoneWithPermission, and 3 maps to ringtone type
     * 4. An empty grantResults, as when the request is interrupted, sets nothing. The pending
     * request is cleared on every path, including other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingPosition, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingPosition, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * For expandable lists, an EXPANDED status runs the expansion again and a SAVED status reloads
     * with a one-day limit; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio582071_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAgeMs = 86400000L;
                this.startPlaylistLoad(maxAgeMs);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    /**
     * The keys here match those read in onCreate. The scroll position is read from the live view
     * only while dialog 2 is showing; otherwise no scroll value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        if(this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRefreshing);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio service unless it is bound or binding, binds the
     * cache service and registers the three local receivers once each; onStop undoes all of this.
     * The UI refresh at the end covers a service that was already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev794332.app1017675.audio.action.START", (Uri)null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheBound) {
            // The return value of bindService becomes the bound flag; onServiceConnected sets it
            // true again when the connection arrives.
            this.cacheBound = this.bindService(new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.START", (Uri)null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1017675.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1017675.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1017675.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1017675.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio582071.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                LocalBroadcastManager localBroadcastManager = this.broadcastManager;
                Audio582071.AudioServiceReceiver serviceReceiver = this.audioServiceReceiver;
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app1017675.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio582071.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                LocalBroadcastManager localBroadcastManager = this.broadcastManager;
                Audio582071.SetRingtoneReceiver ringtoneReceiver = this.setRingtoneReceiver;
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio582071.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                LocalBroadcastManager localBroadcastManager = this.broadcastManager;
                Audio582071.PlaylistManagerReceiver playlistReceiver = this.playlistManagerReceiver;
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        this.updatePlayerUi();
    }

    /**
     * The playlist is saved only when it is expandable and the manager is not already saving or
     * expanding. The sync task is cancelled before unbinding, since it reads the cache service.
     * Views found by lookup are dropped so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio582071_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.audioBound || this.audioBinding) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            LocalBroadcastManager localBroadcastManager = this.broadcastManager;
            Audio582071.AudioServiceReceiver serviceReceiver = this.audioServiceReceiver;
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            LocalBroadcastManager localBroadcastManager = this.broadcastManager;
            Audio582071.SetRingtoneReceiver ringtoneReceiver = this.setRingtoneReceiver;
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            LocalBroadcastManager localBroadcastManager = this.broadcastManager;
            Audio582071.PlaylistManagerReceiver playlistReceiver = this.playlistManagerReceiver;
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 means no toolbar color was found: the controls keep their background but still get text
     * colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_SET".equals(action) && "com.mivorio.dev794332.app1017675.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Reconciles cache records with the files on disk and with playback. For each playlist item it
     * checks storage and file presence, queues QUEUED downloads again when allowed, marks stale
     * PLAYING or STREAMING records STOPPED, and writes the playing item's state. It reports
     * whether any record changed, runs on a background thread, and stops between items once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio582071 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // For another list the comparison item is AudioItem.empty(); isPlayingItem
                    // only matters below together with isCurrentPlaylist.
                    AudioItem playingItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();

                    for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if(this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached keeps the flag only while storage is
                                // available and the file exists. A DOWNLOADED record without the
                                // flag gains it when the file is there and drops to NONE when not.
                                // E.g. a downloaded file that was deleted becomes NONE.
                                if(cacheItem.cached) {
                                    if(!(storageAvailable && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // QUEUED downloads are queued again when downloading is allowed. A
                                // PLAYING or STREAMING record for anything other than the
                                // service's current item becomes STOPPED.
                                if(downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other state it is left
                            // alone.
                            if(isCurrentPlaylist && isPlayingItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the storage check runs, and playback states are not
                    // touched.
                    int itemCount = this.activity.playlist.size();

                    for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.cached) {
                                    if(storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and a record changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Handles answers from the playlist manager. LOADED and EXPANDED replace this screen's list
     * with the manager's, apply the saved modes and sync the service. LOADED also saves the list
     * again and restores the player UI and blinking; EXPANDED stops the refresh animation.
     * NOT_LOADED starts an expansion, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service follows the new list when it
                // has no list, or one that isSameAs the old local list.
                boolean serviceUsesPlaylist = false;
                Playlist loadedPlaylist = null;
                if(Audio582071.this.audioService != null) {
                    serviceUsesPlaylist = true;
                    if(Audio582071.this.audioService.getPlaylist() != null && !Audio582071.this.audioService.getPlaylist().isSameAs(Audio582071.this.playlist)) {
                        serviceUsesPlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio582071.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio582071.this.getShuffleMode();
                loadedPlaylist = Audio582071_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio582071.this.playlist = loadedPlaylist;
                    Audio582071.this.playlist.repeatMode = repeatMode;
                    Audio582071.this.playlist.shuffleMode = shuffleMode;
                    Audio582071.this.syncPlaylistToService(Audio582071.this.playlist);
                    Audio582071.this.refreshPlaylistAdapter();
                    Audio582071.this.updateModeIndicators();
                    Audio582071.this.savePlaylist();
                    if(serviceUsesPlaylist) {
                        Audio582071.this.audioService.setPlaylist(Audio582071.this.playlist);
                        Audio582071.this.audioService.startPosition = 0;
                    }

                    Audio582071.this.updatePlayerUi();
                    if(Audio582071.this.audioService != null && Audio582071.this.isPlayingCurrentPlaylist() && Audio582071.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio582071.this.startBlinking();
                    }
                }
            } else {
                if("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio582071.this.expandPlaylist();
                    return;
                }

                if("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean serviceUsesPlaylist = false;
                    Playlist loadedPlaylist = null;
                    if(Audio582071.this.audioService != null) {
                        serviceUsesPlaylist = true;
                        if(Audio582071.this.audioService.getPlaylist() != null && !Audio582071.this.audioService.getPlaylist().isSameAs(Audio582071.this.playlist)) {
                            serviceUsesPlaylist = false;
                        }
                    }

                    Playlist.RepeatMode repeatMode = Audio582071.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio582071.this.getShuffleMode();
                    loadedPlaylist = Audio582071_PlaylistManager.getCurrentPlaylist();
                    if(loadedPlaylist != null) {
                        Audio582071.this.playlist = loadedPlaylist;
                        Audio582071.this.playlist.repeatMode = repeatMode;
                        Audio582071.this.playlist.shuffleMode = shuffleMode;
                        Audio582071.this.syncPlaylistToService(Audio582071.this.playlist);
                        Audio582071.this.refreshPlaylistAdapter();
                        Audio582071.this.updateModeIndicators();
                        if(serviceUsesPlaylist) {
                            Audio582071.this.audioService.setPlaylist(Audio582071.this.playlist);
                            Audio582071.this.audioService.startPosition = 0;
                        }
                    }

                    Audio582071.this.stopRefreshAnimation();
                } else {
                    if("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        return;
                    }

                    if("com.mivorio.dev794332.app1017675.Audio582071.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusExtra = intent.getStringExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.STATUS");
                        if(statusExtra != null) {
                            // valueOf throws for an unknown status name. Only ERROR_EXPANDING
                            // needs action, which stops the refresh animation.
                            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
                            switch(playlistStatus) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;
                                case ERROR_EXPANDING:
                                    Audio582071.this.stopRefreshAnimation();
                                    return;
                                default:
                                    return;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Mirrors service broadcasts onto the player bar, ignoring all of them unless the service
     * plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio582071.this.isPlayingCurrentPlaylist()) {
                if("com.mivorio.dev794332.app1017675.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // Stopped clears the position and buttons and blanks a real title; Playing
                    // refreshes the whole bar; Paused starts blinking; Preparing shows the
                    // service's title and resets the position. The rows redraw after any state.
                    switch(playbackState) {
                        case Stopped:
                            if(Audio582071.this.seekBar == null) {
                                Audio582071.this.seekBar = (SeekBar)Audio582071.this.findViewById(R.id.seekbar);
                            }

                            if(Audio582071.this.seekBar != null) {
                                Audio582071.this.seekBar.setProgress(0);
                            }

                            Audio582071.this.setCurrentTime("0:00");
                            Audio582071.this.updatePlayPauseButtons(false);
                            Audio582071.this.stopBlinking();
                            if(Audio582071.this.statusText != null && !Audio582071.this.statusText.equals(Audio582071.this.getString(R.string.no_track))) {
                                Audio582071.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio582071.this.updatePlayerUi();
                            Audio582071.this.updatePlayPauseButtons(true);
                            Audio582071.this.stopBlinking();
                            break;
                        case Paused:
                            Audio582071.this.updatePlayPauseButtons(false);
                            Audio582071.this.startBlinking();
                            break;
                        case Preparing:
                            if(Audio582071.this.audioService != null) {
                                Audio582071.this.setTrackTitle(Audio582071.this.audioService.getNowPlayingText());
                            }

                            Audio582071.this.updatePlayPauseButtons(true);
                            Audio582071.this.stopBlinking();
                            if(Audio582071.this.seekBar != null) {
                                Audio582071.this.seekBar.setProgress(0);
                            }

                            Audio582071.this.setCurrentTime("0:00");
                    }

                    RecyclerView.Adapter adapter = Audio582071.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev794332.app1017675.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio582071.this.seekBar != null) {
                        int elapsed = intent.getIntExtra("com.mivorio.dev794332.app1017675.extra.SEEK_POSITION", 0);
                        Audio582071.this.seekBar.setProgress(elapsed);
                        String time = TimeFormatter.format(elapsed);
                        Audio582071.this.setCurrentTime(time);
                    }
                } else if("com.mivorio.dev794332.app1017675.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped, a title that
                    // already shows real text is kept rather than replaced.
                    if(text == null || text.length() == 0) {
                        text = Audio582071.this.getString(R.string.no_track);
                    } else if(Audio582071.this.audioService != null && Audio582071.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio582071.this.statusText != null && !Audio582071.this.statusText.equals(Audio582071.this.getString(R.string.no_track))) {
                        text = Audio582071.this.statusText;
                    }

                    Audio582071.this.setTrackTitle(text);
                } else {
                    if("com.mivorio.dev794332.app1017675.broadcast.TRACK_CHANGED".equals(action)) {
                        ;
                    } else if("com.mivorio.dev794332.app1017675.broadcast.ERROR".equals(action)) {
                        // An error message replaces the track title; a missing message changes
                        // nothing.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE");
                        if(errorMessage != null) {
                            Audio582071.this.setTrackTitle(errorMessage);
                        }
                    }

                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
