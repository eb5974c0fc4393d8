package com.mivorio.dev794332.app1017675;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player. The screens bind to it, hand it their Playlist (setPlaylist) and send it the
 * actions START, PLAY (with TRACK_INDEX), PAUSE, STOP, PREV and NEXT; it plays the list's tracks
 * with android.media.MediaPlayer (bundled assets in the playlist's folder, files, remote URLs and
 * live streams), moves on at the end of a track by the list's repeat and shuffle modes, and tells
 * the screens what it does through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR). While a track is loaded it runs in the foreground with
 * a notification.
 * <p>
 * A PLAY for a list it does not hold (PLAYLIST_ID, as the download cache sends it when a download
 * finishes) makes it send the list's PLAYLIST_LOAD_INTENT and wait: the playlist manager then
 * calls {@link #onPlaylistLoaded(Playlist)}, and the waiting track starts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The player's state; STATE_CHANGED carries its name in the STATE extra.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public static final String ACTION_START = "com.mivorio.dev794332.app1017675.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev794332.app1017675.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev794332.app1017675.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev794332.app1017675.audio.action.STOP";
    public static final String ACTION_PREV = "com.mivorio.dev794332.app1017675.audio.action.PREV";
    public static final String ACTION_NEXT = "com.mivorio.dev794332.app1017675.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev794332.app1017675.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev794332.app1017675.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev794332.app1017675.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev794332.app1017675.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev794332.app1017675.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev794332.app1017675.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev794332.app1017675.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app1017675.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev794332.app1017675.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.mivorio.dev794332.app1017675.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev794332.app1017675.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.mivorio.dev794332.app1017675.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev794332.app1017675.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev794332.app1017675.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

    /**
     * The running service, for the playlist managers' static hooks; null when none runs.
     */
    private static volatile AudioService instance;

    /**
     * Player errors since the last track that played; after as many errors in a row as the list
     * has tracks the service stops instead of trying the next one. The screens reset it to 0
     * when they hand over a list or act on a track.
     */
    public int errorCount;

    /**
     * Where (ms) PLAY continues the paused current track when it is not resuming; PAUSE keeps the
     * paused position here, and the screens set 0 to have the track start over.
     */
    public int startPosition;

    /**
     * True after PAUSE: the next PLAY of the paused current track continues where it stopped,
     * whatever startPosition says.
     */
    private boolean resuming;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    private Playlist playlist;
    /** The track loaded into the player; it may differ from the list's current one after setPlaylist. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;
    private boolean foreground;

    /** Id of the list a PLAY waits for, with its track index; null when nothing waits. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver playlistManagerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before startForeground() posts on it (Android O on).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else {
                clearPendingPlaylist();
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPendingPlaylist();
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START needs nothing more: it only starts the service, which then waits for a list.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        clearPendingPlaylist();
        releasePlayer();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes playlist the list the service plays from. A track already loaded keeps playing;
     * PLAY, PREV, NEXT and the end of a track then work on this list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a prepared track is loaded (playing or paused), so its position and duration
     * are known.
     */
    public boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * True when the loaded track comes over the network (a remote file or a live stream) rather
     * than from the app or a file.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * The track loaded into the player, or null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Position of the loaded track in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration of the loaded track in ms, or -1 when no track is prepared (a live stream has
     * none either).
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Moves the prepared track to position (ms); POSITION_CHANGED follows once the player has
     * moved. A paused track continues from there.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            startPosition = position;
            player.seekTo(position);
        }
    }

    public void setResuming(boolean resuming) {
        this.resuming = resuming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service's list, which decides what follows the end of a track.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist managers (on their worker thread) when a list has been loaded from
     * its file. A PLAY waiting for this list starts; a running service that plays the same list
     * ({@link Playlist#isSameAs}) takes the loaded one.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        postPlaylist(playlist, true);
    }

    /**
     * Called by the playlist managers (on their worker thread) when a list has been expanded, with
     * the expanded list; a running service that plays that list (the same id) takes this one.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        postPlaylist(playlist, false);
    }

    private static void postPlaylist(final Playlist playlist, final boolean loaded) {
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(playlist, loaded);
            }
        });
    }

    private void takePlaylist(Playlist newPlaylist, boolean loaded) {
        if (loaded && newPlaylist.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            clearPendingPlaylist();
            playlist = newPlaylist;
            play(index);
        } else if (playlist != null && playlist != newPlaylist
                && (loaded ? newPlaylist.isSameAs(playlist) : newPlaylist.id.equals(playlist.id))) {
            // The loaded track stays current in the new list where it is found there.
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1 && currentItem != null) {
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.shuffleMode = playlist.shuffleMode;
            playlist = newPlaylist;
        }
    }

    /**
     * PLAY for a list the service does not hold: the list's load intent is sent, and the track
     * starts when its playlist manager reports the list loaded. The manager's PLAYLIST_NOT_LOADED
     * or ERROR ends the wait with an error.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        clearPendingPlaylist();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlaylist();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void clearPendingPlaylist() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Plays the track at index of the service's list (its current track for -1). The paused
     * current track continues; the playing one goes on as it is; any other track is loaded.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (!resuming) {
                    player.seekTo(startPosition);
                }
                resuming = false;
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Loads the track at index into a new player and prepares it; it starts once prepared.
     */
    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        startPosition = 0;
        resuming = false;
        String title = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        setNowPlayingText(title);
        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // Bundled tracks sit in the playlist's folder under assets/.
                String path = currentItem.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // A file path, a remote file's URL or a live stream's URL.
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException e) {
            onPlayerError();
            return;
        }
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            startPosition = player.getCurrentPosition();
            resuming = true;
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Unloads the track and leaves the foreground; the list and its current track stay.
     */
    private void stop() {
        releasePlayer();
        startPosition = 0;
        resuming = false;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player || state != PlaybackState.Preparing) {
            return;
        }
        errorCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The end of a track: the list moves on by its repeat and shuffle modes (ONE_TRACK plays the
     * same track again); after the last track without ALL_TRACKS the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            onPlayerError();
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp != player || !isPrepared()) {
            return;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A track that cannot be played is reported with ERROR and skipped; once as many tracks in a
     * row have failed as the list holds, or the list has no next track, the service stops.
     */
    private void onPlayerError() {
        errorCount++;
        String title = nowPlayingText;
        releasePlayer();
        boolean next = playlist != null && errorCount < playlist.size()
                && playlist.next(Playlist.AdvanceReason.MANUAL);
        if (!next) {
            stop();
        }
        // Sent after STOPPED, so the screens keep the message as the track title.
        broadcastError(getString(R.string.error_playing_track, title));
        if (next) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
        if (foreground) {
            updateNotification();
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * In the foreground with the now-playing notification while a track is loaded; out of it,
     * with the notification gone, once stopped.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            // A tap opens the screen the list belongs to.
            Intent screenIntent = new Intent();
            screenIntent.setClassName(this, playlist.ownerClassName);
            screenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, flags));
        }
        Notification notification = builder.build();
        if (foreground) {
            notificationManager.notify(R.id.audio_player_notification, notification);
        } else {
            startForeground(R.id.audio_player_notification, notification);
            foreground = true;
        }
    }

    /**
     * Ends a PLAY's wait for its list when the list's playlist manager could not load it.
     */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingPlaylistId != null) {
                clearPendingPlaylist();
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
    }
}
