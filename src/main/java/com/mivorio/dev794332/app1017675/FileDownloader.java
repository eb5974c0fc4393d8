/*
 * Downloads one URI to a file per queued intent on the IntentService worker thread and reports
 * each stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the request's extras, with the URI and path keys overwritten by the actual
 * values. onStartCommand runs on the main thread, catches cancel intents and matches them against
 * the current job's URI and timestamp fields. On a match it sets the volatile cancel flags that
 * onHandleIntent and the ProgressReporter given to FileFetcher read. onCreate must run first,
 * because every broadcast goes through the manager it obtains.
 */
package com.mivorio.dev794332.app1017675;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
        extends IntentService
{
    public static final String ACTION_CANCEL = "com.mivorio.dev794332.app1017675.FileDownloader.action.CANCEL";
    public static final String DOWNLOADING_ACTION = "com.mivorio.dev794332.app1017675.FileDownloader.broadcast.DOWNLOADING";
    public static final String DOWNLOADED_ACTION = "com.mivorio.dev794332.app1017675.FileDownloader.broadcast.DOWNLOADED";
    public static final String CANCELLED_ACTION = "com.mivorio.dev794332.app1017675.FileDownloader.broadcast.CANCELLED";
    public static final String ERROR_ACTION = "com.mivorio.dev794332.app1017675.FileDownloader.broadcast.ERROR";
    public static final String PROGRESS_ACTION = "com.mivorio.dev794332.app1017675.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev794332.app1017675.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev794332.app1017675.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev794332.app1017675.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev794332.app1017675.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev794332.app1017675.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev794332.app1017675.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app1017675.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev794332.app1017675.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev794332.app1017675.extra.TOTAL_BYTES";

    /**
     * Assigned in onCreate; until then any broadcast would fail.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread for each download and read by onStartCommand and onDestroy on
     * the main thread, hence volatile. It keeps pointing at the last job's reporter after that job
     * ends.
     */
    volatile ProgressReporter reporter;

    /**
     * Timestamp of the current job, or 0 if the request had none; used only to reject cancel
     * requests older than the job.
     */
    private volatile long timestamp;

    private volatile String fromUri;

    /**
     * Job-level cancel flag, reset at the start of each job and read after downloadFile returns to
     * choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null for null
     * arguments or after an IOException, once the error has been broadcast. The
     * IllegalArgumentException for an unguessable filename is not caught here.
     */
    private File downloadFile(final String fromUri,
                              final String toPath,
                              final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              final Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // A directory target gets a name guessed from the URI, so a URI ending in /report.pdf is
        // saved as report.pdf inside that directory.
        if (toFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // An existing file is returned without fetching or a DOWNLOADING broadcast, and
        // onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock lock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi lock keeps the radio active during the transfer. Because it is not
            // reference-counted, the single release in finally frees it. A failed acquire is only
            // logged, and the download goes ahead.
            lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (lock != null) {
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                final String toPathAbsolute = toFile.getAbsolutePath();
                // Broadcast that the file is downloading
                Intent downloadingBroadcast = new Intent();
                downloadingBroadcast.setAction(DOWNLOADING_ACTION);
                downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Copy the extras from the original intent, if provided
                if (originalIntent != null) downloadingBroadcast.putExtras(originalIntent.getExtras());
                // Set fromUri and toPath to provided parameters
                downloadingBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingBroadcast.putExtra(EXTRA_TO_PATH, toPathAbsolute);
                broadcastManager.sendBroadcast(downloadingBroadcast);

                // The reporter gets its own copy of the request intent. Storing it in the field
                // lets onStartCommand or onDestroy flag it while the fetch is running.
                reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
                // This point is reached even when the fetch stopped because of a cancel;
                // onHandleIntent checks the cancel flag first, so such a job ends as CANCELLED.
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                // If the job was also cancelled, onHandleIntent sends CANCELLED after this ERROR.
                broadcastError(fromUri, e.getMessage(), originalIntent);
                return null;
            }
        } finally {
            // Runs on every exit path, including the thrown IllegalArgumentException, so the lock
            // is never left held.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    /**
     * Extras are copied before the URI is put, so the URI passed in overrides any value in the
     * request.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction(CANCELLED_ACTION);
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy the extras from the original intent, if provided
        if (originalIntent != null) cancelledBroadcast.putExtras(originalIntent.getExtras());

        // Set fromUri to the provided parameter
        cancelledBroadcast.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(cancelledBroadcast);
    }

    /**
     * The message may be null when the exception has none.
     */
    private void broadcastError(String fromUri, String exceptionMessage, Intent originalIntent) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ERROR_ACTION);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy the extras from the original intent, if provided
        if (originalIntent != null) errorBroadcast.putExtras(originalIntent.getExtras());

        // Set fromUri and the error message to provided parameters
        errorBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        errorBroadcast.putExtra(EXTRA_ERROR_MESSAGE, exceptionMessage);

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging both the service and the current reporter makes a fetch still running on the
        // worker stop at its next progress report and end as CANCELLED.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were handled in onStartCommand; they are no download job.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel ends only the job it was meant for; the next job in the queue starts afresh.
        cancelled = false;
        // Stored in fields so that onStartCommand, on the main thread, can match later cancel
        // requests against this job.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String toPath = intent
                .getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent
                .getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is replaced.
        boolean overwrite = intent
                .getBooleanExtra(EXTRA_OVERWRITE, true);

        // Missing parameters produce an ERROR with no download attempt and no cancel check.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled job never reports DOWNLOADED, even if a file
        // was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result means ERROR was already broadcast inside downloadFile.
        if (toFile != null) {
            final String toFilePath = toFile.getAbsolutePath();
            // Broadcast that the file has been downloaded
            Intent downloadedBroadcast = new Intent();
            downloadedBroadcast.setAction(DOWNLOADED_ACTION);
            downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Copy the extras from the original intent, if provided
            if (intent != null) downloadedBroadcast.putExtras(intent.getExtras());
            // Set fromUri and toPath to provided parameters
            downloadedBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedBroadcast.putExtra(EXTRA_TO_PATH, toFilePath);
            broadcastManager.sendBroadcast(downloadedBroadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent goes straight to the base class without any cancel handling.
            return super.onStartCommand(null, flags, startId);
        }

        String action = intent.getAction();
        if (action == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Every non-cancel request is queued for onHandleIntent.
        if (!ACTION_CANCEL.equals(action))
        {
            return super.onStartCommand(intent, flags, startId);
        }

        String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        boolean timestampsCompatible = true;
        // Timestamps are compared only when both are non-zero. For example, a cancel stamped 100
        // against a job stamped 200 is ignored as stale, while 0 on either side skips the check.
        if (cancelTimestamp != 0 && timestamp != 0) {
            timestampsCompatible = cancelTimestamp >= timestamp;
        }

        // A null URI cancels whatever is running, and an empty URI cancels nothing. Otherwise the
        // URI must equal the current job's. Because fromUri outlives its job, a late match only
        // sets a flag that the next job resets.
        if (cancelFromUri == null ||
                (cancelFromUri.length() > 0 &&
                        cancelFromUri.equals(fromUri) &&
                        timestampsCompatible)) {
            // The running job broadcasts CANCELLED when it ends, and the queued jobs go on.
            cancelled = true;
            if (reporter != null) reporter.cancelled = true;
        }

        // The cancel intent is still queued; onHandleIntent discards it, and the service can stop
        // once the queue drains.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress listener bound to one download. It broadcasts progress for that URI and reports its
     * cancel flag back to the fetcher.
     */
    private final class ProgressReporter
            implements FileFetcher.ProgressListener {
        /**
         * Set from the main thread while the worker reads it, hence volatile.
         */
        volatile boolean cancelled;

        private String fromUri;

        private Intent originalIntent;

        /**
         * Stays 0 until setTotalBytes is called, and PROGRESS broadcasts carry that value.
         */
        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // The threshold is 5% of the total but never below 2 MiB. A 100 MB file reports about
            // every 5 MB, while a 10 MB or unknown-size file reports every 2,097,152 bytes.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS is sent, and the returned true tells the fetcher
            // to stop.
            if (!cancelled) {
                broadcastProgress(progressBytes, totalBytes);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * The request extras go in first so that the URI and byte counts put afterwards override
         * any keys of the same name.
         */
        private void broadcastProgress(long progressBytes, long totalBytes) {
            Intent progressBroadcast = new Intent();
            progressBroadcast.setAction(PROGRESS_ACTION);
            progressBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Copy the extras from the original intent, if provided
            if (originalIntent != null) progressBroadcast.putExtras(originalIntent.getExtras());

            // Set fromUri and the progress values to provided parameters
            progressBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
            progressBroadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            progressBroadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(progressBroadcast);
        }

    }
}
