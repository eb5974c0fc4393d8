package com.mivorio.dev794332.app1017675;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache file from the app's files folder into a cache map, publishes it under the file
 * name (AudioCacheService.putCacheMap) and answers with LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR. The answers carry the file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    public static final String LOADED_ACTION = "com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.LOADED";
    public static final String FILE_NOT_FOUND_ACTION = "com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String CANCELLED_ACTION = "com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ERROR_ACTION = "com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1017675.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev794332.app1017675.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE";

    LocalBroadcastManager broadcastManager;

    /** Set when the service is stopped; a map read by then is not published. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String key = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        File file = getFileStreamPath(key);
        if (!file.exists()) {
            broadcast(FILE_NOT_FOUND_ACTION, key, mergeAndDelete, null);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.readFile(file);
            if (cancelled) {
                broadcast(CANCELLED_ACTION, key, mergeAndDelete, null);
                return;
            }
            AudioCacheService.putCacheMap(key, map);
            broadcast(LOADED_ACTION, key, mergeAndDelete, null);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast(ERROR_ACTION, key, mergeAndDelete, e.getMessage());
        }
    }

    private void broadcast(String action, String key, boolean mergeAndDelete, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
