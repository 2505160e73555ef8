/*
 * Runs queued download requests one at a time on the IntentService worker thread. onHandleIntent
 * reads the request extras, then downloadFile resolves the target file, holds a Wi-Fi lock and
 * passes a ProgressReporter to UriDownloader. Each outcome goes out as a local broadcast that
 * carries the request's own extras. Cancel requests are handled on the calling thread in
 * onStartCommand, which matches them against the volatile fromUri and timestamp of the current
 * download. A match sets the shared cancelled flags that the reporter and onHandleIntent read.
 */
package com.zenneTix.molek;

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

/**
 * An IntentService that downloads a file from a uri. Progress, completion, cancellation and
 * errors are reported as local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Local broadcast actions; each broadcast also carries all extras of the request that started
     * it, plus the source uri.
     */
    private static final String BROADCAST_PROGRESS =
            "com.zenneTix.molek.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADING =
            "com.zenneTix.molek.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED =
            "com.zenneTix.molek.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED =
            "com.zenneTix.molek.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.zenneTix.molek.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys shared by requests and broadcasts; the progress, total and error message keys are
     * only written into broadcasts here.
     */
    private static final String EXTRA_FROM_URI = "com.zenneTix.molek.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.zenneTix.molek.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.zenneTix.molek.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenneTix.molek.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.zenneTix.molek.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.zenneTix.molek.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.zenneTix.molek.extra.TOTAL_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.zenneTix.molek.extra.TIMESTAMP";
    private static final String EXTRA_ERROR_MESSAGE = "com.zenneTix.molek.extra.ERROR_MESSAGE";

    /**
     * Request action that stops the current download instead of starting one.
     */
    private static final String ACTION_CANCEL = "com.zenneTix.molek.FileDownloader.action.CANCEL";

    // Source uri and timestamp of the download currently being handled.
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Assigned in onCreate, so no broadcast can be sent before the service has been created.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel request or by onDestroy; when it is true, onHandleIntent reports
     * cancellation instead of completion.
     */
    private volatile boolean cancelled;
    /**
     * Reporter of the latest download, kept so that cancellation from another thread can flag it
     * directly.
     */
    ProgressReporter activeReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

	/**
	 * Returns the downloaded file, the untouched existing file when overwrite is false, or null
	 * for missing parameters or after an IOException, whose error has then already been broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, boolean
                                overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File to = new File(toPath);
        if (to.isDirectory()) {
            // A directory target gets a file name guessed from the uri, so a directory /sdcard/dl
            // becomes /sdcard/dl/<guessed name>.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            to = new File(to, filename);
        }
        if (overwrite || !to.exists()) {
            // Otherwise the existing file is returned as it is.

            // keep the Wi-Fi radio awake during the download
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Andromo-FileDownloader");
            try {
                if (wl != null) {
                    // Not reference counted, so the single release in the finally block frees the
                    // lock however many acquires ran.
                    wl.setReferenceCounted(false);
                    try {
                        wl.acquire();
                    } catch (UnsupportedOperationException e) {
                        //noinspection CallToPrintStackTrace
                        e.printStackTrace();
                    }
                }
                // The absolute path is what the started broadcast reports, even when toPath named
                // a directory.
                toPath = to.getAbsolutePath();
                broadcastProgressStarted(fromUri, toPath, intent);
                // The reporter gets its own copy of the request intent for its progress
                // broadcasts; storing it in activeReporter lets onStartCommand and onDestroy flag
                // it.
                ProgressReporter reporter = activeReporter = new ProgressReporter(fromUri, new
                        Intent(intent));
                try {
                    UriDownloader.download(fromUri, to, acceptHeader, unacceptableMimeTypes, reporter);
                } catch (IOException e) {
                    //noinspection CallToPrintStackTrace
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                    return null;
                }
            } finally {
                // Runs on every exit, including the early return after an IOException, so the lock
                // does not outlive the download.
                if (wl != null && wl.isHeld()) {
                    // Release the lock once the download is over.
                    wl.release();
                }
            }
        }
        return to;
    }

    private void broadcastProgressStarted(String fromUri, String toPath, Intent intent) {
        broadcastProgressStarted(BROADCAST_DOWNLOADING, fromUri, toPath, intent);
    }

    /**
     * The request's extras are copied first, so the source uri and resolved path put afterwards
     * override any extras with the same keys.
     */
    private void broadcastProgressStarted(String downloadingAction, String fromUri, String
            toPath, Intent intent) {
        Intent result = new Intent();
        result.setAction(downloadingAction);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            result.putExtras(intent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * fromUri may be null here when the request lacked it.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            result.putExtras(intent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent result = new Intent();
        result.setAction(BROADCAST_CANCELLED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            result.putExtras(intent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastCompletion(String fromUri, String toPath, Intent intent) {
        Intent result = new Intent();
        result.setAction(BROADCAST_DOWNLOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            result.putExtras(intent.getExtras());
        }
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(result);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running reporter, so a download still in progress stops
        // sending progress and ends as cancelled.
        cancelled = true;
        if (activeReporter != null) {
            activeReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was already handled in onStartCommand and downloads nothing.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in the volatile fields so that onStartCommand, running on another thread, can
        // compare cancel requests against the current download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is replaced unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);
            // Cancellation is checked first, so a late-cancelled download reports cancelled even
            // if a file came back; a null file without cancellation already had its error
            // broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                broadcastCompletion(fromUri, toFile.getAbsolutePath(), intent);
            }
        } else {
            // A missing source or target is reported as an error without touching the file system.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the calling thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with a download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean notBeforeCurrent = true;
                // Timestamps are compared only when both are non-zero; a cancel stamped 100
                // against a current download stamped 200 is older and ignored, while 0 on either
                // side skips the check.
                if (timestamp != 0 && this.timestamp != 0) {
                    notBeforeCurrent = timestamp >= this.timestamp;
                }
                // A null uri cancels whatever is running; otherwise the uri must be non-empty,
                // equal the current one and pass the timestamp check, since && binds tighter than
                // ||.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) &&
                        notBeforeCurrent) {
                    cancelled = true;
                    if (activeReporter != null) {
                        activeReporter.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still queued by the superclass, and onHandleIntent then skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns UriDownloader's progress callbacks into progress broadcasts; the value onProgress
     * returns tells the downloader whether the download was cancelled.
     */
    private final class ProgressReporter implements UriDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        boolean cancelled;
        private Intent intent;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * With a 100 MB total the step is 5 MB, while 10 MB or a total still at 0 falls back to 2
         * MB.
         */
        @Override
        public final int getUpdateThreshold() {
            // 5% of the total, with a 2MB minimum.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After cancellation no more progress is broadcast, and every later call returns true.
            if (!cancelled) {
                Intent result = new Intent();
                result.setAction(BROADCAST_PROGRESS);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    result.putExtras(intent.getExtras());
                }
                result.putExtra(EXTRA_FROM_URI, fromUri);
                result.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                result.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(result);
            }
            return cancelled;
        }
    }
}
