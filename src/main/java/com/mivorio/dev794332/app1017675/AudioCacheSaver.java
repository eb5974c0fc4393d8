package com.mivorio.dev794332.app1017675;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map published under a file name (AudioCacheService.getCacheMap) to that file
 * in the app's files folder, and answers with SAVED, CANCELLED or ERROR for the file name.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public static final String SAVED_ACTION = "com.mivorio.dev794332.app1017675.AudioCacheSaver.broadcast.SAVED";
    public static final String CANCELLED_ACTION = "com.mivorio.dev794332.app1017675.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ERROR_ACTION = "com.mivorio.dev794332.app1017675.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1017675.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 0x5a7e0001;

    LocalBroadcastManager broadcastManager;

    /** Set when the service is stopped; a save not yet written is then given up. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForegroundNotification(this, NOTIFICATION_ID);
        String key = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(key);
        if (map == null) {
            broadcast(ERROR_ACTION, key, "No cache map for " + key);
            return;
        }
        if (cancelled) {
            broadcast(CANCELLED_ACTION, key, null);
            return;
        }
        try {
            map.writeFile(getFileStreamPath(key));
            broadcast(SAVED_ACTION, key, null);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast(ERROR_ACTION, key, e.getMessage());
        }
    }

    /**
     * Puts a cache worker (this saver, AudioCacheUpdater) in the foreground, as AudioCacheService
     * starts them with startForegroundService: from Android O on, a plain notification on the
     * cache service's "audio_cache" channel.
     */
    static void showForegroundNotification(Service service, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build();
            service.startForeground(notificationId, notification);
        }
    }

    private void broadcast(String action, String key, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
