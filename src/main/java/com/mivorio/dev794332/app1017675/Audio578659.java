/*
 * Runs a music player screen. It shows a playlist in a RecyclerView under a control bar, and it
 * hands playback to AudioService and downloads to AudioCacheService, both bound in onStart and
 * unbound in onStop. The list is either built at once from resource arrays or fetched through
 * Audio578659_PlaylistManager, a service that loads, expands and saves it and answers by local
 * broadcast; PlaylistManagerReceiver then swaps in the new list, syncs it with the player's list
 * and rebinds the adapter. Player state reaches the screen through AudioServiceReceiver broadcasts
 * and a once-a-second position runnable. Shuffle and repeat modes live in shared preferences and
 * are copied onto both lists. Long-press entries set ringtones through a write-settings and
 * storage permission chain, or open a track-info dialog filled by background metadata tasks, while
 * CacheSyncTask makes the cache entries agree with the files and the player each time the cache
 * service connects.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio578659 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.AudioContextMenuListener {
    private static boolean enabled = true;

    /**
     * One checker shared by every instance of this screen; isParentReachable() asks it, with the
     * key material, whether the parent screen can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Managed dialog ids for showDialog(). The progress dialog (3) is shown first, its
     * onPrepareDialog step starts the metadata loader, and showTrackInfo() later removes it and
     * shows the info dialog (2).
     */
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_AUDIO_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. Its result comes back through
     * onActivityResult, unlike the storage permission codes 1 to 3, which return through
     * onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Maximum age of the saved playlist file, in milliseconds, passed to the playlist manager:
     * 86,400,000 ms is 24 hours. onCreate passes 0 instead while track info is pending or shown.
     */
    private static final long DEFAULT_PLAYLISTS_EXPIRE_TIME = 86400000L;

    // Context menu groups of the track list.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids 1 to 3 double as the request codes for setSoundWithPermission() and
     * requestWriteSettings(), which map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM in that order.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Opens the progress dialog whose prepare step fetches metadata for the chosen row.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 act on a track's cache entry or on the player; pause and stop (16, 17) act
     * only when the row is the current track of the list the service holds.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ALTERNATE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Keys shared by onSaveInstanceState and onCreate. A value must be read back under the same
     * key it was written with, or it is lost when the activity is recreated.
     */
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds the parcelled AudioItem whose info was still loading, so onCreate can treat track info
     * as pending and skip a playlist refresh.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_LAST_BAD_URI = "LastBad7Html";
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Keys in getPlayerPrefs() holding the enum name of the shuffle and repeat mode;
     * getShuffleMode() and getRepeatMode() parse them back with valueOf().
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Background colour from the last toolbar swatch, applied to the music control bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle(). It is kept even when the title view is missing, so it
     * can be saved, restored and compared with the no_track placeholder.
     */
    private String statusText;
    /**
     * Player service from playerConnection; null until connected and cleared in onDestroy, so
     * callers check it before use.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while its receiver is registered: onStart registers
     * when the field is null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService()'s return in onStart and again on connection; onStop unbinds only when
     * it is true.
     */
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection. CacheSyncTask reads it from a background thread through
     * its owner field.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Dialog contents and scroll offset. showTrackInfo() writes them on the main thread,
     * onPrepareDialog shows them, and the saved instance state carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It must be set before
     * showDialog(DIALOG_AUDIO_TRACK_INFO_PROGRESS), since the prepare step reads it, and it is
     * cleared when loading ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask infoTask;
    /**
     * Stream URI whose remote query failed; isNewUri() rejects it so the same query is not sent
     * again. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadUri;
    /**
     * True when the tracks come through the playlist manager (load, expand, save) rather than
     * being built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the list and the service exist; consumed by whichever of
     * playerConnection and refreshList() gets there first.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu; null before the menu is built and whenever
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh item should be expanded once the menu exists; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo() until the info dialog is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced by the service's own copy when the two are
     * isSameAs, or by the list the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHolder;
    /**
     * Views cached on first lookup; onStop nulls titleView and seekBar so the next lookup fetches
     * them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up; onCreate fills it once, for the default share text.
     */
    int appNameResId = -1;
    /**
     * Pending sound request: code 1 to 3 and the track position, or -1 for none. Every outcome of
     * the permission chain resets both to -1.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast(), so a new message replaces the text instead of opening
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tint for controls and for an active mode icon; set by applyColors().
     */
    private int iconColor = -536870913;
    /**
     * Tint for an inactive shuffle or repeat icon; applyColors() derives it from the toolbar
     * background and iconColor.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound is set once connected; serviceBinding marks a bindService() call still waiting,
     * so onStart does not bind twice and onStop can unbind in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for context and options menu entries; all five start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there; used to move
     * dialog changes out of task callbacks and prepare steps.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. Consumed by
     * playerConnection or refreshList(), whichever has both a list and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService. On connect it syncs this screen's list with the
     * service's: if the service holds a non-empty list that isSameAs ours, the screen adopts the
     * service's object; if it holds none or an empty one, ours is handed over; otherwise each side
     * keeps its own list and the service keeps playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service in serviceRef; if get() yields null, audioService
            // stays null and the null checks below skip the sync.
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Draws the controls before the sync below, from whatever list the service holds now.
            updateControls();
            // A service paused on this same list starts the current-time blink, as
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Check to see if player playlist is the same list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the same list.
                        playlist = servicePlaylist;
                        // Joining the lists also resets the service's error count and resuming
                        // flag, in both branches.
                        audioService.errorCount = 0;
                        audioService.setResuming(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResuming(false);
                }
                // An index from the launch intent takes precedence over playing the first track;
                // both requests are cleared so refreshList() does not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The icons come from the stored preferences, not from either list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connect it points the service at the shared cache
     * file, folds this screen's own cache file into it, then starts a CacheSyncTask to reconcile
     * cache entries with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio578659_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute(), since doInBackground reads every field through
            // it.
            cacheSyncTask.owner = Audio578659.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the flag so the next onStart binds again; the service reference itself stays
            // in audioCacheService.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Each tick flips the current-time view between shown and hidden. It is started while paused
     * and ended by stopBlinking(), which leaves the view visible.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ticks once per second while the service plays: copies the position to the seek bar and time
     * text, then reposts itself. It stops reposting as soon as isPlaying() is false, and
     * updateControls() starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service reports no position; the text then falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Class names of the screens that count as parents, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio578659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share sentence for one item. The title gets an optional parenthesis of album,
     * artist and info text, in that order, joined by commas; a remote item then gets a space and
     * its URI. Without a title the URI alone is used, and with neither the listening_to string is
     * filled with an empty value. Example: title Song, album A, no artist, info C and remote URI u
     * give Song (A, C) u.
     */
    private String buildListeningText(AudioItem audioItem) {
        String out = "";
        String title;
        if (audioItem != null && (title = audioItem.title) != null && title.length() > 0) {
            // Start with track title
            String album = audioItem.album;
            String artist = audioItem.artist;
            String shoutcast = audioItem.info;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
            // The parenthesis appears only if at least one of the three parts is non-empty, so a
            // bare title stays bare.
            if (hasAlbum || hasArtist || hasShoutcast) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasShoutcast) {
                        title += ", " + shoutcast;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasShoutcast) {
                        title += ", " + shoutcast;
                    }
                } else if (hasShoutcast) {
                    title += shoutcast;
                }
                title += ")";
            }
            out = title;
            if (audioItem.isRemote()) {
                // This audio item has a URL, so append that to the basic spiel
                if (out.length() > 0) {
                    out += " ";
                }
                out += audioItem.uri;
            }
        } else if (audioItem != null && (title = audioItem.uri) != null && title.length() > 0) {
            out = audioItem.uri;
        }
        return getString(R.string.listening_to, out);
    }

    /**
     * Runs a ringtone, notification or alarm request (codes 1 to 3) once storage write permission
     * is present. The request is stored first so the rationale dialog and
     * onRequestPermissionsResult can pick it up. If granted, setRingtone() runs at once; if a
     * rationale is due, a confirm dialog asks and OK requests with the stored code; otherwise the
     * permission is requested directly.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        permissionRequest = requestCode;
        permissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener; anything but OK drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code returns in onRequestPermissionsResult, which
                                // maps it to a sound type the same way as the switch below.
                                ActivityCompat.requestPermissions(Audio578659.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Example: code 2 from the notification entry sets the track as TYPE_NOTIFICATION.
                // Codes outside 1 to 3 set nothing but still clear the pending request.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list file no older than maxAge
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.action.LOAD", null,
                this, Audio578659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", "Audio578659_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sets iconColor and accentColor and tints the control bar. A textColor of -1 asks for a
     * colour that contrasts with the toolbar theme background; if the theme attribute is missing,
     * iconColor keeps its previous value. accentColor is derived from the toolbar background and
     * iconColor, or equals iconColor without a theme. Called from onCreate with -1 and from
     * onToolbarSwatchReady with the swatch text colour.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            // Pick the text colour from the toolbar theme.
            int toolbarThemeId = ThemeAttrs.getResourceId(Audio578659.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int toolbarThemeColor = ThemeAttrs.getBackground(Audio578659.this, toolbarThemeId);
                iconColor = ThemeAttrs.getContrastColor(toolbarThemeColor);
            }
        } else {
            // Specific theme-chosen text colour from toolbar
            iconColor = textColor;
        }
        // Fallback when no toolbar theme is set: the accent equals the icon colour.
        accentColor = iconColor;
        int accentThemeId = ThemeAttrs.getResourceId(Audio578659.this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            int toolbarThemeColor = ThemeAttrs.getBackground(Audio578659.this, accentThemeId);
            accentColor = ThemeAttrs.getSecondaryColor(toolbarThemeColor, iconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(iconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators take the accent tint here; updateShuffleIcon() and
        // updateRepeatIcon() retint an active mode with iconColor.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durText = (TextView) findViewById(R.id.time_total);
        if (durText != null) {
            durText.setTextColor(iconColor);
        }
    }

    /**
     * Handles the control bar. Play hands this screen's list to the service and starts it at the
     * list's current index (0 without a list). Prev and next go to the service when it holds this
     * list, otherwise they only move the list's cursor and redraw the rows. Shuffle toggles
     * between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int btnId = v.getId();
        if (btnId == R.id.play) {
            if (audioService != null) {
                // Setting the list before the play intent makes the service play this list even if
                // it held another one.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: a list whose cursor is on row 5 starts playback at row 5.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (btnId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (btnId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (btnId == R.id.prev) {
            // isPlaylistPlaying() has already checked audioService for null, so the service calls
            // here are reached only with a service.
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio578659.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (btnId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio578659.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (btnId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (btnId == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycle: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; each step shows its own
            // toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks the view up on first use and keeps it; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is updated before the view lookup, so it holds the latest text even when the view
     * is absent.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the track position as its item id
     * and a MENU_GROUP value as its group, which onContextItemSelected reads back. An invalid
     * position leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // Compile list of items in context menu
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, as judged by hasPhone().
        if (ringtoneEnabled && hasPhone()) {
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track positions set in onCreateContextMenu. An id of -1 marks an entry added
        // elsewhere, which goes to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            // Not one of mine
            return super.onContextItemSelected(item);
        }

        // A case that breaks out of this switch still reaches the final return true, so the item
        // counts as handled; only unknown groups and id -1 go to the superclass.
        switch (item.getGroupId()) {
            // trackInfoItem is set before showDialog() because the progress dialog's prepare step
            // reads it to choose and start the loader.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        this.trackInfoItem = audioItem;
                        showDialog(DIALOG_AUDIO_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings access comes first. Without it requestWriteSettings() opens
                    // the system screen, and onActivityResult resumes with
                    // setSoundWithPermission() if access was granted there.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String listeningTextMsg = buildListeningText(shareItem);
                            if (listeningTextMsg.length() == 0) {
                                // Use some default share text.
                                listeningTextMsg = getString(
                                        R.string.listening_to, ThemeHelper.getAppName(Audio578659.this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTextMsg);
                        } else {
                            Toast.makeText(Audio578659.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio578659.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Offered for remote items that are not live streams: queues a download with a
            // PendingIntent that tells the player to play this row once the file is cached.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        // Two separate ids from IdGenerator.next() serve as PendingIntent
                        // request codes. With flags 0, an equal intent under an already used code
                        // would return the existing PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;

                        // Set up intent to start audio service to play the track when finished downloading.
                        Intent playerIntent = new Intent("com.mivorio.dev794332.app1017675.audio.action.PLAY", null,
                                this,
                                AudioService.class);
                        // Extras for the player: track index, player type 0, list id, the playlist
                        // manager's action prefix, the title if any, and a PendingIntent built
                        // from the manager's load intent for the playlist file.
                        playerIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", position);
                        playerIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playerIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playerIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio578659_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playerIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TITLE",
                                    trackTitle);
                        }

                        // Set up intent for player to use to reload the playlist.
                        Intent loadIntent = Audio578659_PlaylistManager.createLoadIntent(this,
                                "Audio578659_playlist.json"
                        );
                        PendingIntent loadPIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0);
                        playerIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYLIST_LOAD_INTENT", loadPIntent);

                        PendingIntent pIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                        if (pIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent starts the service with the same URI, autoplay flag
                            // and PendingIntent.
                            if (audioCacheService != null) {
                                // We have a cache service.
                                audioCacheService.download(audioItem.uri, false, true, pIntent);
                            } else {
                                // cache service may not be started yet.
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY_INTENT", pIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Same remote, non-stream test as above, but the file is only queued, not played.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            // We have a cache service.
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        } else {
                            // cache service may not be started yet.
                            Intent downloadIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            // Needs a bound cache service; there is no intent route for cancelling.
            case MENU_GROUP_STOP_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // We have a cache service.
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_ALTERNATE:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the list the service
            // holds; any other row falls through and the item is still consumed.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.errorCount = 0;
                    audioService.setResuming(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.errorCount = 0;
                    audioService.setResuming(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Reset rewinds to 0: when the row is the service's current track the player seeks and
            // the cached progress is zeroed; otherwise only the cached progress is zeroed, which
            // needs a bound cache service.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean didReset = false;
                    boolean trackInPlayer = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (trackInPlayer) {
                        // Reset this track in Player
                        audioService.errorCount = 0;
                        audioService.setResuming(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        didReset = true;
                    } else if (audioCacheService != null) {
                        // Reset this track in service cache
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        didReset = true;
                    }
                    if (didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or, without one, a DELETE intent
            // carrying the URI.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // We have a cache service.
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        } else {
                            // cache service may not be started yet.
                            Intent deleteIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, updates the icon, stores the
     * mode name in the player preferences and shows message if it is non-empty. Menu paths pass
     * null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // Not same original list, so we'll need to reshuffle.
                        // If it's the same list, we've already shuffled it above anyway.
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                // commit() writes synchronously, so the stored mode is on disk before the method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode(): the service gets the mode through setRepeatMode(), the
     * local list through its field, then icon, preference and optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode: OFF uses the plain repeat drawable with the accent tint, ONE_TRACK
     * the repeat-one drawable and ALL_TRACKS the plain drawable, both tinted with iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Drawable repeatDrawable = null;
            Resources res = getResources();
            switch (repeatMode) {
                case OFF:
                    repeatDrawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatDrawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatDrawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatDrawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text.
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

    /**
     * SEQUENTIAL shows the shuffle drawable in the accent tint; SHUFFLE keeps the current drawable
     * and only switches to iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Drawable shuffleDrawable = null;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleDrawable);
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleDrawable);
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OK and Cancel call the same listener, which tells them apart by its which argument; a back
     * press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * cached path. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileValid(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Makes the service use the given list, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. When the service's list is a different
        // object but isSameAs the new one, the new list takes over the service's current track:
        // the service's index is kept if its item matches getCurrentItem(), else the current item
        // is searched in the new list by item, then by URI. Example: service cursor 4 but current
        // item X, found at row 2 of the new list, gives cursor 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The comparison is with the playlist field; both receivers assign newPlaylist to
                // that field before calling, so an identical object skips the index search.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service list that is not isSameAs the new one keeps playing untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When isValidIndex() rejects the index, the new list's cursor is left as it
                    // is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service held a list, before the new list
                // is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Below API 23 (M) there is no runtime grant for writing system settings, so access is
     * assumed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Return from the system write-settings screen. The result code is not used;
     * canWriteSettings() is asked again, and the stored request resumes only if both its code and
     * track are still set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (permissionRequest != -1 && permissionTrack != -1) {
                        setSoundWithPermission(permissionRequest, permissionTrack);
                    }
                } else {
                    permissionRequest = -1;
                    permissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending request, then asks with a confirm dialog whether to open the system
     * screen for granting write-settings access to this package. The result comes back to
     * onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettings(int requestCode, int position) {
        permissionRequest = requestCode;
        permissionTrack = position;
        String permissionRationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionRationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open Android settings to allow user to modify system settings for the app
                        Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev794332.app1017675"));
                        startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clean up
                        permissionRequest = -1;
                        permissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clean up
                permissionRequest = -1;
                permissionTrack = -1;
            }
        });
    }

    /**
     * Hands a track to SetRingtoneService after checks in this order: external storage mounted, a
     * list, a valid index, not a live stream, and telephony for TYPE_RINGTONE. Each failed check
     * shows its own toast. The outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(Audio578659.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio578659.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Launch service to do this operation as it can take some time.
                    final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.AUDIO_ITEM", item);
                    // The list's folder goes along with the item.
                    serviceIntent.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(Audio578659.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio578659.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio578659.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Name used in error toasts. Only the three RingtoneManager types used in this class are
     * accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Sets up the screen in order: controls from the ViewStub, click listeners, the list view,
     * restored state, the launch intent's auto-play index, then the playlist source, volume
     * stream, ad and colours. The list either arrives later by broadcast from the playlist manager
     * or is built here directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio578659_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so adapter updates do not
        // relayout the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ThemeHelper.getAppNameResId(this);
        }

        boolean hasTrackInfo;
        // hasTrackInfo is true if the info dialog was showing or info was still loading; it later
        // stops a playlist refresh.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = hasTrackInfo;
            lastBadUri = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_URI);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // Puts the saved title back into the control bar right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        } else {
            hasTrackInfo = false;
        }

        // See if we have been launched by clicking a notification action button
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file
        // asynchronously, while a fixed list is built at once from the resource arrays and shown.
        // When the manager is busy, only the flags are restored, and the refresh item is marked
        // busy if it is expanding.
        if (!Audio578659_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio578659_track_types,
                    R.array.Audio578659_track_files);
            if (playlistExpandable) {
                // Playlist can be expanded, so show this option in the menu.
                needRefreshAction = true;
                long maxAge = DEFAULT_PLAYLISTS_EXPIRE_TIME;
                if (showingTrackInfo || hasTrackInfo) {
                    // Don't go out to refresh the playlist since we're in the middle of displaying item details.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // The expander builds the list from four parallel resource arrays: files, titles,
                // descriptions and types.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio578659/playlist_1017675_794332_578659";
                Playlist.PlaylistExpander expanderBuilder = expander.fromResources(Audio578659.this,
                        R.array.Audio578659_track_files,
                        R.array.Audio578659_track_titles,
                        R.array.Audio578659_track_descriptions, R.array.Audio578659_track_types);
                expanderBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                // Modes come from the stored preferences so the new list matches the icons.
                expanderBuilder.shuffleMode = getShuffleMode();
                expanderBuilder.repeatMode = getRepeatMode();
                expanderBuilder.ownerClassName = getClass().getName();
                playlist = expanderBuilder.build();
                refreshList();
            }
        } else {
            // A fresh start recomputes the flags; a recreation keeps those restored from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio578659_track_types,
                        R.array.Audio578659_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio578659_PlaylistManager.isExpanding(this)) {
                // Set refresh action to spinning just in case we lost it.
                updateRefreshMenuState();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial tint from the toolbar theme; onToolbarSwatchReady may override it later.
        applyColors(-1);
    }

    /**
     * Builds the two info dialogs; any other id goes to the superclass. The info dialog's view is
     * kept in trackInfoView so onPrepareDialog can fill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a task runs stops it, forgets the item and removes the
                        // dialog, so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_AUDIO_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_AUDIO_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                AlertDialog alertDialog = alertBuilder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end showingTrackInfo, so the scroll offset
                                // stops being saved and onCreate no longer treats info as pending.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = alertDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Saves the list through the playlist manager. The list object goes through the static
     * setCurrentPlaylist() before the SAVE intent, which carries only the file name, is sent. The
     * manager answers with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.action.SAVE", null, this,
                Audio578659_PlaylistManager.class);
        String playlistFile = "Audio578659_playlist.json";
        intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", playlistFile);
        Audio578659_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. A new list with the current path, fill mode and modes is set as the manager's
     * current list first, and the intent carries the four array ids and the file name. The refresh
     * item stays busy until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio578659_PlaylistManager.class
        );
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.path = "Audio578659/playlist_1017675_794332_578659";
        expanderBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = getRepeatMode();
        expanderBuilder.ownerClassName = getClass().getName();
        Playlist newPlaylist = expanderBuilder.build();
        Audio578659_PlaylistManager.setCurrentPlaylist(newPlaylist);
        // Resources describing the tracks to expand.
        intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578659_track_files);
        intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578659_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578659_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578659_track_types);
        String playlistFile = "Audio578659_playlist.json";
        intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenuState();
    }

    /**
     * Binds the list to the adapter, creating it on first use, scrolls to the row saved by
     * savePosition(), and runs any pending auto-play. Auto-play needs a list and a service and
     * starts only when the service is stopped, or paused on another list, so it does not interrupt
     * playback. Example: autoPlayTrack 3 with the service paused on this same list plays nothing
     * and drops the request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // Not yet created
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio578659);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The key matches the one savePosition() writes; the default 0 scrolls to the top.
        final String LIST_INDEX = "listIndex";
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // If a track index is pending, play it now that the list is loaded.
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
                boolean doPlay = false;
                if (audioService.isStopped()) {
                    doPlay = true;
                } else if (audioService.isPaused()) {
                    doPlay = !servicePlaylistMatches;
                }
                if (doPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean doPlay = false;
                boolean servicePlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    doPlay = true;
                } else if (audioService.isPaused()) {
                    doPlay = !servicePlaylistMatches;
                }
                if (doPlay) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the reset below is skipped.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's preferences, with
     * NO_POSITION stored as 0, plus the list's player state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            final String LIST_INDEX = "listIndex";
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstPos);
                    if (playlist != null) {
                        final String PLAYER_STATE = "playerState";
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        final String CURRENT_TRACK = "currentTrack";
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared preference file for the shuffle and repeat modes; separate from getPreferences(),
     * which holds the scroll position.
     */
    private SharedPreferences getPlayerPrefs() {
        final String PLAYER_PREFS = "com.mivorio.dev794332.app1017675.AudioActivity";
        return getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default when nothing is stored; the fallbacks
     * to the list, the service and SEQUENTIAL apply only if no value was read. valueOf() throws
     * for a stored name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode(), for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type but
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshMenuState() {
        // Set refresh menu item to updating state, or remember to do so once the menu exists.
        boolean needsProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needsProgress = false;
        }
        startProgressWhenReady = needsProgress;
    }

    /**
     * Collapses the refresh item and drops a pending busy request; used when expanding ends and in
     * onStop.
     */
    private void clearRefreshState() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True whenever the service holds a list that isSameAs this one, whether or not it is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this list.
     */
    private void updatePlayControls(final boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null is never new; any other value is new unless it equals lastBadUri.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Does nothing until the current-time view has been looked up; otherwise it stops the ticks
     * and leaves the view visible, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this list, the seek bar is
     * enabled, sized to the duration once prepared, the times and a missing title are filled,
     * ticking starts if playing, and a seek listener is installed. Otherwise everything returns to
     * the idle state with the no_track title. The seek bar is fetched again on each call, since
     * onStop clears it.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Before preparation no duration is known, so only the progress is reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // If there is no track title, set one now.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int curPos = audioService.getCurrentPosition();
                    String curPosText;
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        curPosText = TimeFormatter.format(curPos);
                    } else {
                        seekBar.setProgress(0);
                        curPosText = "0:00";
                    }
                    setCurrentTime(curPosText);
                    int duration = audioService.getDuration();
                    // Example: a duration of -1 shows 0:00 as the total.
                    curPosText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(curPosText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reinstalled on each call, replacing the earlier listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress() from the ticker reports fromUser
                        // false, so it does not seek the player back.
                        if (fromUser) {
                            if (audioService != null) {
                                // While the service holds another list, a drag only updates the
                                // text.
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String curPosText = TimeFormatter.format(progress);
                                setCurrentTime(curPosText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayControls(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown, or starts the loader
     * for the progress dialog. Each optional section shows its heading, rule and text only when
     * its field is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO:
                View trackInfoView = this.trackInfoView;
                // Only while showingTrackInfo is set; otherwise the dialog keeps the contents from
                // its last fill.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // If there's an artist, show that as well.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    // If there's an album, show that as well.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    // If there's a year, show that as well.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    // If there's shoutcast info, show that as well.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    // If there's a description, show that.
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            // Posting defers the scroll until the view has been laid out, when the
                            // restored offset can take effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Set scroll position to previous value, if any.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descView != null)
                            descView.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses the loader by source. Live streams query their URI remotely, assets are read
            // from the APK, and everything else is read by its URI. Every completion calls
            // showTrackInfo().
            case DIALOG_AUDIO_TRACK_INFO_PROGRESS:
                // Captured as final so the callbacks still have the item after showTrackInfo()
                // clears trackInfoItem.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    // Spawn background task to get the info for this track based on source type.
                    if (item.type.isStream()) {
                        // A URI equal to lastBadUri skips the remote query and opens the dialog
                        // without loaded details.
                        if (isNewUri(item.uri)) {
                            this.trackInfoItem = item;
                            RemoteInfoTask.AudioListener innerCompletion = new RemoteInfoTask.AudioListener() {
                                @Override
                                public void onMetadataLoaded(MetadataInfo loadResult) {
                                    showTrackInfo(item, loadResult);
                                }

                                @Override
                                public void onError(String streamUri, int errorCode) {
                                    // Only codes -3 and -1 keep the URI in lastBadUri, so it is
                                    // not queried again.
                                    if (errorCode == RemoteInfoTask.ERROR_NO_STATUS_PAGE || errorCode == RemoteInfoTask.ERROR_BAD_RESPONSE) {
                                        lastBadUri = streamUri;
                                    }
                                }
                            };
                            // A status page that fails opens the dialog without loaded details.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(innerCompletion, new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, MetadataInfo.empty());
                                }
                            });
                            // Kept so a cancel of the progress dialog can stop the query.
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, MetadataInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = item;
                        // showTrackInfo() shows no tags here: artist, album and year are cleared.
                        TrackInfoCallback innerCompletion = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                showTrackInfo(item, MetadataInfo.empty());
                            }
                        };
                        // An unreadable track opens the dialog without loaded details too.
                        Runnable unreadable = new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(item, MetadataInfo.empty());
                            }
                        };
                        // Assets are opened as file descriptors; openFd() throws IOException for a
                        // missing or compressed asset, which the catch below turns into an info
                        // dialog without loaded details.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(innerCompletion, unreadable);
                            infoTask = assetTask;
                            try {
                                // Example: folder music and URI a.mp3 open music/a.mp3; without a
                                // folder, a.mp3.
                                String subpath = item.uri;
                                // Before the list is loaded again (after a rotation), no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    subpath = folder + "/" + item.uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(subpath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                // Posting lets this prepare step finish before the progress dialog
                                // is removed and the info dialog shown.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, MetadataInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are handed to the same task type as a URI string.
                            AssetMetadataTask streamTask = new AssetMetadataTask(innerCompletion, unreadable);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{
                                    item.uri
                            });
                        }
                    }
                } else {
                    // No item to load: the progress dialog is removed once this step returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_AUDIO_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends a load. It clears the task state at once on the calling thread, then on the main thread
     * removes the progress dialog, fills the trackInfo fields and shows the info dialog. Artist,
     * album and year are always cleared, and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final MetadataInfo loadResult) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_AUDIO_TRACK_INFO_PROGRESS);
                    // Compared by reference with MetadataInfo.empty(); any other non-null result
                    // is treated as loaded status data.
                    if (loadResult != null && loadResult != MetadataInfo.empty()) {
                        // Got valid info back.
                        String lf = System.getProperty("line.separator");
                        // Example: item title Radio and song title Tune give Radio, a blank line,
                        // then Tune.
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lf + lf + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero streamStatus shows as online. The five status lines are
                        // joined by the platform line separator.
                        sb.append(getString(loadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lf);
                        sb.append(getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners));
                        sb.append(lf);
                        sb.append(getString(R.string.metadata_peak_listeners, loadResult.peakListeners));
                        sb.append(lf);
                        sb.append(getString(R.string.metadata_max_listeners, loadResult.maxListeners));
                        sb.append(lf);
                        sb.append(getString(R.string.metadata_bitrate, loadResult.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        // Couldn't get anything.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly filled dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_AUDIO_TRACK_INFO);

                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Continues a storage permission request started by setSoundWithPermission(): codes 1, 2 and 3
     * set the stored track as ringtone, notification or alarm when the first result is granted.
     * The pending request is cleared afterwards in every case, denial included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar when enabled, else removed;
     * refresh is kept only when needRefreshAction is set, and a busy state requested before the
     * menu existed is applied now through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenuState();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Coming back from stopped, an expandable list follows the manager's saved status: EXPANDED
     * rebuilds it, SAVED reloads it with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio578659_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLISTS_EXPIRE_TIME);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog state, the failed URI, refresh flags and status text. The scroll offset is read
     * from the live view only while the info dialog is showing; otherwise the key is not written
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(BUNDLE_KEY_LAST_BAD_URI, lastBadUri);

        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);

        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);

        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles options menu items. The shuffle items leave done false, so the superclass also sees
     * them after the mode is set; the repeat items act only with a list and otherwise go to the
     * superclass too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean done = false;
        switch (id) {
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                done = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio578659.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;
            case R.id.share:
                String listeningTextMsg = "";
                // Prefers the service's now-playing text when it is prepared, ignoring the
                // no_track placeholder, and appends the URI of a remote current item. Without a
                // prepared service the list's current item is described by buildListeningText().
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningTextMsg = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        // This audio item has a URL, so append that to the basic spiel
                        if (listeningTextMsg.length() > 0) {
                            listeningTextMsg += " ";
                        }
                        listeningTextMsg += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTextMsg = buildListeningText(playlist.getCurrentItem());
                }
                // Example: no prepared service and no current index leave the text empty, so the
                // app name is shared instead.
                if (listeningTextMsg.length() == 0) {
                    // Use some default share text.
                    listeningTextMsg = getString(
                            R.string.listening_to, ThemeHelper.getAppName(Audio578659.this, appNameResId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTextMsg);
                startActivity(shareIntent);

                done = true;
                break;
            default:
                break;
        }
        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
     * mode but SEQUENTIAL checks the on entry, and any repeat mode but the two named checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeMenuItem
                = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int which = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleModeMenu.findItem(which);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeMenuItem
                = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int which = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        which = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        which = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = repeatModeMenu.findItem(which);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stops a running metadata task and drops references before the superclass tears the activity
     * down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // A blink left running would keep ticking on this activity.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Binds both services, registers the three local receivers and redraws the controls. Each step
     * is guarded, so a repeated start neither binds nor registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev794332.app1017675.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
            // serviceBinding stays true until onStop; playerConnection then sets serviceBound.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService() returns true when the binding is under way, before the connection
            // arrives.
            cacheBound = bindService(new Intent("com.mivorio.dev794332.app1017675.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the service receiver
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this app process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1017675.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1017675.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1017675.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1017675.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app1017675.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls with whatever service is known now; playerConnection redraws once
        // connected.
        updateControls();
    }

    /**
     * Saves the list unless the manager is already saving or expanding, cancels the sync task,
     * unbinds, unregisters the receivers, releases views and ends the refresh busy state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio578659_PlaylistManager.isSavingOrExpanding(this)) {
            // Only save the playlist if it hasn't already been saved out from under our feet.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player service remains running. A bind still waiting for its connection is undone
        // too.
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release references to views so they don't leak.
        titleView = null;
        seekBar = null;

        clearRefreshState();
    }

    /**
     * A swatch colour of -1 leaves the control bar background as it is; the text colour goes to
     * applyColors(), where -1 means a contrast colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchTextRgb);
    }

    /**
     * Plays one row: moves this list's cursor, looks the item up through the adapter, hands the
     * list to the service and sends a play intent with the index. Nothing is sent without an item
     * or a service. Before the connection completes, the play intent is also used to bind; once
     * bound, the controls are redrawn at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setResuming(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Forces setTrackTitle() to look the view up again.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions; both actions are matched
     * and change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app1017675.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set; nothing to update.
            } else if ("com.mivorio.dev794332.app1017675.SetRingtoneService.ERROR".equals(action)) {
                // Error setting ringtone; nothing to update.
            }
        }
    }

    // Receive messages from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // servicePlaylistMatches is computed before playlist is replaced, so it compares
                // the service's list with the old list; a service without a list also counts as
                // matching.
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // After loading, get playlist back from proper place.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio578659_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list and screen as they are.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIcons();

                    // Saves the list again with the modes just applied.
                    savePlaylist();

                    // The service takes the new list only if it matched the old list or had none.
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateControls();
                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list to load, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case minus the save, since the expand request asked the
                // manager to save after expanding.
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // After expanding, get playlist back from proper place.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio578659_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIcons();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Ends the busy state even when no expanded list is available.
                clearRefreshState();
            } else if ("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved.
            } else if ("com.mivorio.dev794332.app1017675.Audio578659.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name; valueOf() throws for any other
                // string. Only an expansion error changes the screen, by ending the busy state.
                String statusValue = intent.getStringExtra("com.mivorio.dev794332.app1017675.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            clearRefreshState();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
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

    /**
     * Updates the control bar from AudioService broadcasts, all of which are ignored while the
     * service holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev794332.app1017675.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an AudioService.PlaybackState name; valueOf() throws for any other
                // string.
                String stateValue = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows pause, stops blinking and resets the position to 0:00, with
                    // the service's now-playing text as title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and clears a leftover title; the no_track placeholder
                    // is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear status text.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls() also restarts the once-a-second position ticker.
                        updateControls();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app1017675.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev794332.app1017675.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }
            } else if ("com.mivorio.dev794332.app1017675.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String data = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.NOW_PLAYING_TEXT");
                if (data != null && data.length() != 0) {
                    // A stopped player must not overwrite a status message set by this activity.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        data = statusText;
                    }
                } else {
                    // An empty or missing text shows the no_track placeholder.
                    data = getString(R.string.no_track);
                }
                setTrackTitle(data);
            } else if ("com.mivorio.dev794332.app1017675.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change.
            } else if ("com.mivorio.dev794332.app1017675.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that makes the cache entries agree with the files and the player. For each
     * list item with a downloaded entry: a cached flag without a valid file, or with storage
     * unavailable, is cleared; a DOWNLOADED entry is flagged if its file is valid, else reset to
     * NONE; a QUEUED remote non-stream item is queued again when downloads are allowed; a PLAYING
     * or STREAMING entry that is not the current item becomes STOPPED. The result tells
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields are read; set before execute().
         */
        Audio578659 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Storage must be available for any file to count as valid, and downloads must be
                // allowed for a queued item to be requested again.
                final boolean uiCacheIndicatorsEnabled = NetworkUtils.isStorageAvailable();
                final boolean autoSyncEnabled = NetworkUtils.isDownloadAllowed();
                if (owner.audioService != null) {
                    // We have an audio service, so we have a live playlist.
                    boolean servicePlaylistMatches = owner.playlist.isSameAs(
                            owner.audioService.getPlaylist());
                    // Without a matching list, the comparison item is AudioItem.empty().
                    AudioItem servicePlaylistItem = servicePlaylistMatches ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int plSize = owner.playlist.size();
                    // The loop checks isCancelled() on each row, so onStop's cancel ends it
                    // between rows.
                    for (int i = 0; i < plSize && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isServiceItem = item.isSameAs(servicePlaylistItem);
                            if (owner.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!(uiCacheIndicatorsEnabled && owner.isCachedFileValid(cacheItem.fileName))) {
                                        owner.audioCacheService.setFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (uiCacheIndicatorsEnabled && owner.isCachedFileValid(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the CacheItem fetched at the start of this
                                // row.
                                CacheItem.CacheState fromUriState = cacheItem.state;
                                if (autoSyncEnabled && fromUriState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isStream()) {
                                        // Downloadable rather than a live stream, so request the download.
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((fromUriState == CacheItem.CacheState.PLAYING || fromUriState == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistMatches || !isServiceItem)) {
                                    // This item is no longer the one being played.
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is stamped STREAMING, PLAYING or PAUSED
                            // from the live player; when it is neither playing nor paused, the row
                            // is skipped without a change.
                            if (servicePlaylistMatches && isServiceItem) {
                                CacheItem.CacheState newStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setStatus(fromUri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same checks, without a service playlist to compare against.
                    int plSize = owner.playlist.size();
                    for (int i = 0; i < plSize && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (uiCacheIndicatorsEnabled && owner.isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (uiCacheIndicatorsEnabled && owner.isCachedFileValid(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a flag or status was changed; unchanged rows
                                // leave through continue.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged pass leaves the list as drawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
