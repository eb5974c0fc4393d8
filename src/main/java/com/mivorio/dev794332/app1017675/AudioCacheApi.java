package com.mivorio.dev794332.app1017675;

import android.app.PendingIntent;

/**
 * What the screens call on the bound AudioCacheService: downloads, deletes, the current cache
 * file and the state of each cached file.
 */
public interface AudioCacheApi {

    /**
     * Told each time a cache entry's state changes.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState newStatus);
    }

    boolean queueDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void cancelDownload(String key);

    void setCurrentFile(String key);

    boolean isDownloaded(String fileUri);

    boolean isCachedFile(String uri);

    String getCachedPath(String uri);

    void mergeAndDelete(String key);

    boolean deleteCached(String uri);

    CacheItem getCacheItem(String fileUri);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFlag(String uri, boolean flag);

    /** Sets the stored play position of a cached track. */
    void setProgress(String uri, int progress);
}
