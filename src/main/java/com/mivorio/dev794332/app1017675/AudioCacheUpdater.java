package com.mivorio.dev794332.app1017675;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED): the
 * entry KEY gets the path PATH, the cached flag and DOWNLOADED, and the file is written. The
 * answer (SAVED, CANCELLED or ERROR) carries the request's extras, so AUTOPLAY and
 * AUTOPLAY_INTENT travel with it. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev794332.app1017675.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String SAVED_ACTION = "com.mivorio.dev794332.app1017675.AudioCacheUpdater.broadcast.SAVED";
    public static final String CANCELLED_ACTION = "com.mivorio.dev794332.app1017675.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String ERROR_ACTION = "com.mivorio.dev794332.app1017675.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev794332.app1017675.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev794332.app1017675.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev794332.app1017675.extra.PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 0x5a7e0002;

    LocalBroadcastManager broadcastManager;

    /** Set when the service is stopped; an update not yet written is then given up. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        AudioCacheSaver.showForegroundNotification(this, NOTIFICATION_ID);
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        try {
            // The map of that file is used where it is still in memory, so both stay alike.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            File file = getFileStreamPath(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFile(file) : new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            if (cancelled) {
                broadcast(CANCELLED_ACTION, intent, null);
                return;
            }
            map.writeFile(file);
            broadcast(SAVED_ACTION, intent, null);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast(ERROR_ACTION, intent, e.getMessage());
        }
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
