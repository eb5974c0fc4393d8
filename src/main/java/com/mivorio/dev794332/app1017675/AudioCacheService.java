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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi method acts on cacheMap, the map of the current cache file, and returns
 * false, an empty string or an empty item when that map is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * One receiver per helper service; onCreate registers each only while its field is null, and
     * onDestroy unregisters and clears it, so a receiver is never registered twice on the bus.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of a cache file whose load waits on a save; each of the saver's replies starts its
     * loader and then empties it. An empty string means nothing is waiting.
     */
    private String pendingFilename = "";
    /**
     * Number of download requests still open. Only download raises it, and every site that lowers
     * it clamps it at zero before leaving the foreground, so a stray reply cannot drive it
     * negative.
     */
    private int activeDownloads;
    private long lastSaveTime;
    /**
     * Wall-clock time at which the running save started; copied into lastSaveTime only when that
     * save reports SAVED, so a cancelled or failed save leaves the cache counted as changed.
     */
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Cache file being saved now, or empty; startSaver refuses a second save of the same name
     * while it is set, and each saver reply counts only when its FILENAME matches it.
     */
    private String savingFilename;
    /**
     * Cache file whose loader is running; startLoader skips a request for the same name, and
     * loader replies for any other name are treated as stale, apart from merge-and-delete replies.
     */
    private String loadingFilename;

    private NotificationManager notificationManager;
    /**
     * Built once on first use and reused, so download and progress updates only change its text
     * and progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs handed to FileDownloader and not yet finished, or null when none remain; every removal
     * site sets it back to null once it is empty. download returns early for a URI already here,
     * so a URI is queued once at a time.
     */
    private Set<String> pendingDownloads;

    /**
     * Registry of maps by cache file name, shared across service instances because it is static.
     * ConcurrentHashMap rejects null keys and values, so putCacheMap filters empty keys and turns
     * a null map into a removal.
     */
    private static Map<String,AudioCacheMap> cacheMaps=null;

    /**
     * Name of the cache file that cacheMap belongs to, empty until a file is picked. It is stamped
     * on every download request, so replies can be matched against the current file even after a
     * switch.
     */
    private String currentFilename="";
    /**
     * Optional outside listener; statusListener calls it after its own broadcast, and a null
     * listener is simply skipped.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Local bus in both directions: helper replies arrive on it and this service's broadcasts
     * leave on it. It is set in onCreate, so no broadcast helper may run before that.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to every map that becomes current, so a deletion the map reports becomes a DELETED
     * broadcast, or an ERROR carrying the unable_to_delete_file text with the path.
     */
    private AudioCacheMap.MapListener mapListener=new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // audio cache for currently selected audio file
    AudioCacheMap cacheMap=new AudioCacheMap(mapListener);

    /**
     * Attached to the current map. Each state change stamps lastChangeTime, which is what makes
     * hasChangedSinceSave true, then broadcasts STATUS_CHANGE with the state's enum name and the
     * file, and finally calls the outside listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev794332.app1017675.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev794332.app1017675.extra.STATUS", newStatus.name());
            intent.putExtra("com.mivorio.dev794332.app1017675.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(filename, newStatus);
            }
        }
    };

    /**
     * Registers map under key, or drops the key when map is null; null or empty keys are ignored.
     * The registry is created on first put, so getCacheMap returns null before any map was ever
     * registered.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(key, map);
        } else {
            // don't leave null maps hanging around
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for an empty key, before any put, or when nothing is registered under key;
     * selectCacheFile takes null to mean the file still has to be loaded.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(key);
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * confirmed save; startSaver still skips an empty name or a file already being saved. Runs
     * when the last open download ends and on destroy.
     */
    private void saveIfChanged() {
        if (!hasChangedSinceSave()) return;
        startSaver(currentFilename, cacheMap);
    }

    /**
     * Records notfound_<key> in the private AudioCacheService preferences; mergeAndDelete reads
     * the same flag and returns without starting a loader. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * Registers map under key so the saver can find it, and sends only the name. savingFilename
     * and saveStartTime are set before the service starts, so the SAVED reply can be matched and
     * dated.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) return;
        if (map == null) return;
        // Only the same name is blocked. A save of another file can start while one runs;
        // savingFilename then names the newer save, and replies for the older one no longer match.
        if (key.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(key, map);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.FILENAME", key);
        savingFilename = key;
        saveStartTime = System.currentTimeMillis();
        // startForegroundService lets the save start even while the app is in the background on O
        // and later, where the platform requires the started service to call startForeground soon
        // after.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes key the current file. With no registered map, a fresh empty map becomes current and is
     * registered at once, and the loader is started; its LOADED reply calls back here with
     * mergeExisting true. Example: if downloads change that empty map while loading and the reply
     * finds a different map under key, that map takes in the empty map's entries through merge
     * before becoming current. With a registered map, the listeners move onto it, with an optional
     * merge.
     */
    private void selectCacheFile(String key, boolean mergeExisting) {
        AudioCacheMap map = getCacheMap(key);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            // The new map needs statusListener so its changes stamp lastChangeTime and are
            // broadcast.
            cacheMap.statusListener = statusListener;
            putCacheMap(key, cacheMap);
            startLoader(key);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (mergeExisting && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = key;
    }

    /**
     * Both stamps are wall-clock milliseconds. Every status change, load or merge moves
     * lastChangeTime, and only a matching SAVED reply moves lastSaveTime, to the time that save
     * started.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the audio_cache channel created in onCreate. The notification is ongoing, alerts only
     * once and shows no time; download and the PROGRESS handler change only its text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves whatever map is current under key; callers pass currentFilename or a name from a
     * SAVE_CACHE intent.
     */
    private void saveFile(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * The set is created lazily, and adding a URI already present changes nothing, so one removal
     * clears it.
     */
    private void addPendingDownload(String toUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(toUri);
    }

    /**
     * Handles the saver's three replies. Each counts only when its FILENAME matches
     * savingFilename; it then clears savingFilename and starts any waiting load, so that load runs
     * once the save is over, whatever its result. Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1017675.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    // Changes made while the saver ran stay newer than this, so a later save
                    // writes them.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev794332.app1017675.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared after the broadcast so startSaver will accept the next save of this
                    // file.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // startLoader empties pendingFilename itself when the names match, but it
                        // returns early when that file is already loading; the reset that follows
                        // covers that case too.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app1017675.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastCancelled(key);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app1017675.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * FROM_URI is the source URI and TO_PATH the local file; the same pair of extras is used for
     * DELETED and ALREADY_IN_CACHE.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1017675.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE and no message; used for failed saves and loads, and for
     * download errors that arrive without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1017675.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The same ERROR action, but carrying the message and the URI or file it concerns.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1017675.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1017675.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after the current file is loaded or another file has been merged into it, keyed by
     * FILENAME.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1017675.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1017675.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for key unless key is empty or that same file is already loading.
     * loadingFilename is set before the reply can arrive; a load of another file replaces it,
     * after which replies for the earlier load count as stale.
     */
    final void startLoader(String key) {
        if (key == null || key.length() <= 0 || key.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.FILENAME", key);
        loadingFilename = key;
        startService(intent);
        // when we start pending, clear it
        if (key.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Handles the loader's replies. LOADED covers three cases: a merge-and-delete of another file,
     * the load of the current file, and a load of a file that is no longer current. CANCELLED,
     * FILE_NOT_FOUND and ERROR act only when they match loadingFilename, and merge-and-delete
     * failures are handled separately.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev794332.app1017675.extra.MERGE_AND_DELETE", false)) {
                        // load into temporary map, merge with active cache, delete file
                        boolean deleteKey = false;
                        // The current file is never merged into itself, and mergeAndDelete also
                        // refuses it; if nothing is registered under key, nothing is merged,
                        // deleted or broadcast.
                        if (!key.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(key);
                            if (map != null) {
                                if (map != null) {
                                    map.mapListener = mapListener;
                                    map.statusListener = statusListener;
                                    // The loaded map takes in the current map's entries and
                                    // becomes the current map, registered under currentFilename,
                                    // so the other file's entries now belong to the current file.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    putCacheMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath maps key to a file in the app's private files
                                // directory; an existing file is deleted on a FileDeleteTask whose
                                // result is not used.
                                File file = getFileStreamPath(key);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // The notfound flag makes later mergeAndDelete calls for key
                                // return at once, and the registry entry for key is dropped, since
                                // its entries now live under currentFilename.
                                markNotFound(AudioCacheService.this, key);
                                deleteKey = true;

                                if (key != null && key.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(key);
                                }
                            }
                        }
                        if (deleteKey) {
                            // Moving lastChangeTime makes the next save write the merged entries.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentFilename)) {
                        // mergeExisting keeps entries that were added to the interim map while
                        // loading. loadingFilename still equals key here, so if no map is
                        // registered the startLoader inside selectCacheFile is skipped;
                        // loadingFilename is cleared afterwards.
                        selectCacheFile(key, true);
                        if (key.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFilename = "";
                    } else if (key.equals(loadingFilename)) {
                        // A file no longer current may be loaded again later.
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FILENAME");
                if (key != null && key.equals(loadingFilename)) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FILENAME");
                // A merge-and-delete source that is missing is flagged so it is not tried again;
                // merge loads never set loadingFilename, so that field is left alone.
                if (intent.getBooleanExtra("com.mivorio.dev794332.app1017675.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FILENAME");
                // A merge-and-delete error sends nothing and, unlike FILE_NOT_FOUND, sets no
                // notfound flag, so a later mergeAndDelete tries again.
                if (!intent.getBooleanExtra("com.mivorio.dev794332.app1017675.extra.MERGE_AND_DELETE", false)
                        && key != null && key.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Turns FileDownloader replies into map state, the progress notification and client
     * broadcasts. A reply is current when the cache file name stamped on the request equals
     * currentFilename; a reply for another file still updates cacheMap when cacheMap reports the
     * URI as downloaded. Finish, cancel and error close the request for a current or pending URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.AUDIO_CACHE_FILENAME");
            // Example: a download requested while the current file was a and answered after a
            // switch to b carries a, so isCurrent is false.
            boolean isCurrent = key != null && key.equals(currentFilename);

            if ("com.mivorio.dev794332.app1017675.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.isDownloaded(fromUri))) {
                    String path = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI again leaves the set as it was when download already recorded
                    // it.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev794332.app1017675.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.dev794332.app1017675.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.isDownloaded(fromUri))) {
                    String path = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.TO_PATH");
                    // The flag is set along with the DOWNLOADED state; deleteCached clears the
                    // same flag when it removes the file.
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay PendingIntent passed through from download fires only once the
                    // file is complete; if it has been cancelled, the exception is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Read before the URI leaves pendingDownloads, since isPending returns false
                    // afterwards.
                    boolean isPending = isCurrent || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    // Only requests counted by download lower the counter; when the last one ends,
                    // the map is saved if it changed and the foreground notification is removed.
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrent) {
                    // if file is not for current cache file, use updater to save it
                    String path = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.TO_PATH");
                    // Cache name, URI and path must all be non-empty. A reply that is not current
                    // but passed the check above has already updated cacheMap; the updater also
                    // records it for its own cache file and answers through
                    // AudioCacheUpdaterReceiver.
                    if (key != null && key.length() > 0 && fromUri != null && fromUri.length() > 0
                            && path != null && path.length() > 0) {
                        Intent updateIntent = new Intent("com.mivorio.dev794332.app1017675.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // putExtras copies all of the reply's extras, so AUTOPLAY and
                            // AUTOPLAY_INTENT go along to the updater.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.mivorio.dev794332.app1017675.extra.AUDIO_CACHE_FILENAME", key);
                        updateIntent.putExtra("com.mivorio.dev794332.app1017675.extra.KEY", fromUri);
                        updateIntent.putExtra("com.mivorio.dev794332.app1017675.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            else if ("com.mivorio.dev794332.app1017675.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.isDownloaded(fromUri))) {
                    // Missing byte counts default to zero.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev794332.app1017675.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev794332.app1017675.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.TO_PATH");
                    String shortPath = "";
                    // Example: TO_PATH /data/files/audio/song.mp3 shows song.mp3; with no slash
                    // the last backslash is tried, and a path with neither separator is shown
                    // whole.
                    if (path != null) {
                        shortPath = path;
                        int nameStart = shortPath.lastIndexOf('/');
                        if (nameStart < 0) {
                            nameStart = shortPath.lastIndexOf('\\');
                        }
                        if (nameStart >= 0) {
                            shortPath = shortPath.substring(nameStart + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortPath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posted under the same id as the foreground notification started in download,
                    // so it updates that notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.mivorio.dev794332.app1017675.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.isDownloaded(fromUri))) {
                    // A cancelled download closes its request like a finished one, but no client
                    // broadcast is sent from here.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean isPending = isCurrent || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.mivorio.dev794332.app1017675.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    // A non-empty message from the downloader is forwarded with the URI as FILE;
                    // otherwise the generic error is sent.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev794332.app1017675.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean isPending = isCurrent || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads whose cache file was not current. With no
     * isCurrent here, a request is closed only while its URI is still in pendingDownloads; SAVED
     * also fires autoplay and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1017675.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A URI already removed by the downloader receiver reads as not pending here,
                    // so one download never lowers activeDownloads twice.
                    boolean isPending = isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app1017675.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app1017675.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Android calls onCreate before onStartCommand or onBind, so the bus, channel and receivers
     * are ready before any request.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Both are given this Context before any download or map call can reach them.
        NetworkUtils.init(this);
        AudioCacheMap.init(this);

        // Notification channels exist only from O on; on older versions the builder's channel id
        // is ignored. The channel is low importance, hidden on the lock screen, and has no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, so this only replaces a null map or the
        // shared EMPTY map; either way statusListener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app1017675.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev794332.app1017675.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev794332.app1017675.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app1017675.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app1017675.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app1017675.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // With a fresh receiver, no save is counted as running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app1017675.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is counted as running.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1017675.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app1017675.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app1017675.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first, so no replies arrive during teardown; a final save then starts if the
     * map changed, and its reply is no longer received. The map's listeners are detached before
     * cacheMap is dropped, and a map that startSaver registered stays in cacheMaps for the saver.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches start intents by action; START and SET_ITEM only start the service.
     * START_NOT_STICKY tells the system not to recreate the service after killing it unless new
     * intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev794332.app1017675.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev794332.app1017675.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FILENAME");
            // An empty FILENAME falls back to the current file; if both are empty, startSaver
            // ignores the request.
            if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                key = currentFilename;
            }
            // With ONLY_IF_CHANGED the save depends on hasChangedSinceSave; without it the save
            // always starts, unless that file is already being saved.
            if (!intent.getBooleanExtra("com.mivorio.dev794332.app1017675.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {
                saveFile(key);
            }
        } else if (action.equals("com.mivorio.dev794332.app1017675.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                key = currentFilename;
            }
            startLoader(key);
        } else if (action.equals("com.mivorio.dev794332.app1017675.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev794332.app1017675.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app1017675.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev794332.app1017675.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI");
            deleteCached(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    final boolean isPending(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk
     * (ALREADY_IN_CACHE), or handed to FileDownloader; returns false when offline or when there is
     * no map or URI. Example: with activeDownloads at 1, a request for a cached URI raises it to 2
     * and lowers it back to 1, so the foreground stays for the running download.
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already pending returns before the counter rises, so its single reply lowers the
        // counter only once.
        if (isPending(uri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each accepted request raises the counter and keeps the service in the foreground.
        // Completion, cancel and error handlers lower it, and the last one to finish saves and
        // leaves the foreground; a request that starts nothing lowers it before returning.
        ++activeDownloads;
        // On each accepted request the foreground notification is restarted under the shared id,
        // with empty text.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite, a cached entry whose file still exists is marked READY and not
            // fetched again; if its file is gone, it is downloaded.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.mivorio.dev794332.app1017675.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", uri);
                    cachedIntent.putExtra("com.mivorio.dev794332.app1017675.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(cachedIntent);
                    // Nothing is downloaded, so the request is counted off at once.
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if (NetworkUtils.isOnline()) {
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // mkdirs creates the cache directory and any missing parents.
                File dir = new File(cacheMap.getCacheDir());
                dir.mkdirs();
                // A fresh path is stored in the map first, and the request reads it back through
                // getPath.
                String path = cacheMap.generatePath(uri);
                cacheMap.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev794332.app1017675.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.mivorio.dev794332.app1017675.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY", autoplay);
                // Stamps the current cache file name so the reply can be matched even after the
                // current file changes.
                intent.putExtra("com.mivorio.dev794332.app1017675.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev794332.app1017675.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.mivorio.dev794332.app1017675.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                intent.putExtra("com.mivorio.dev794332.app1017675.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev794332.app1017675.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Recorded after the start, so later calls for this URI return early until a reply
                // closes it.
                addPendingDownload(uri);
                return true;
            }
        }
        // Nothing was started (offline, or no map or URI), so the request is counted off as well.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING URI gets a CANCEL request; the downloader's CANCELLED reply
     * then sets the state and closes the request.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cacheMap == null || key == null || key.length() <= 0) return;
        CacheItem.CacheState status = cacheMap.getState(key);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev794332.app1017675.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev794332.app1017675.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev794332.app1017675.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev794332.app1017675.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * With a current file set, its map is registered and saved, and the new file's map replaces it
     * without merging. When no file was current yet, selectCacheFile merges the interim map, so
     * URIs queued before any file was chosen carry over. Selecting the current file again does
     * nothing, and with cacheMap null the file is selected without a save.
     */
    @Override
    public final void setCurrentFile(String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentFilename)) return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveFile(currentFilename);
                } else {
                    selectCacheFile(key, true);
                    return;
                }
            }
            selectCacheFile(key, false);
        }
    }

    @Override
    public final boolean isDownloaded(String fileUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fileUri);
        }
        return false;
    }

    @Override
    public final boolean isCachedFile(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    @Override
    public final String getCachedPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    /**
     * Asks the loader to load key's file for merging into the current file; the LOADED handler
     * merges it, deletes the file and sets the notfound flag. Flagged files and the current file
     * are refused.
     */
    @Override
    public final void mergeAndDelete(String key) {
        if (key.length() <= 0) return;

        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null && sharedPreferences.getBoolean("notfound_" + key, false)) {
                return;
            }
        }

        if (key.equals(currentFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.FILENAME", key);
        intent.putExtra("com.mivorio.dev794332.app1017675.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Returns true when the URI is cached: an existing file is deleted on a FileDeleteTask, and a
     * missing file has its flag and state reset at once; an empty path changes nothing. Returns
     * false when offline, or when the map, URI or cache entry is missing.
     */
    @Override
    public final boolean deleteCached(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (NetworkUtils.isOnline()) {
            if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Captured in a final local so the callback updates the map that held the
                        // entry, even if cacheMap changes before the task ends.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    // Success clears the flag and sets READY, the same reset used
                                    // when the file is already gone.
                                    map.setFlag(uri, false);
                                    map.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        cacheMap.setFlag(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fileUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileUri);
        }
        // Returns CacheItem.empty() when there is no map.
        return CacheItem.empty();
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        // Each setter writes only the current map, and the call is dropped when there is no map.
        if (cacheMap != null) {
            cacheMap.setState(uri, status);
        }
    }

    @Override
    public final void setFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }
}
