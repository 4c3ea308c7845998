/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's own extras. onHandleIntent reads the request,
 * downloadFile resolves the target file, holds a wifi lock and hands a ProgressNotifier to
 * HttpDownloader.download, and the notifier turns byte counts into progress broadcasts and passes
 * cancellation back. Cancel requests are acted on in onStartCommand on the main thread, before
 * they are queued, by setting both the service's and the notifier's cancelled flags. The fromUri
 * and timestamp fields, written by the worker, let a cancel be matched against the download in
 * progress, and onCreate must set broadcastManager before any send method runs.
 */
package com.mivorio.dev822360.app1056216;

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

public class FileDownloader extends IntentService {
    /**
     * Connects HttpDownloader callbacks to PROGRESS broadcasts: the downloader supplies totalBytes
     * and reports bytes done, and the notifier answers with whether a cancel has arrived.
     */
    private final class ProgressNotifier implements HttpDownloader.DownloadListener {
        /**
         * Set from onStartCommand or onDestroy; once true, onProgress sends no more broadcasts.
         */
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressNotifier(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public int getStepSize() {
            // Step is 5% of the total, but never below 2 MB, and exactly 2 MB when the total is
            // unknown or zero; for example 100 MB gives 5 MB steps, while 10 MB gives 0.5 MB,
            // which is raised to 2 MB.
            return (totalBytes <= 0)? SIZE_2MB : Math.max((int) (totalBytes * 0.05), SIZE_2MB);
        }

        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled)
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            // Returns the cancelled flag, so a true result tells the downloader that a cancel was
            // requested.
            return cancelled;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * A cancel intent is matched by its EXTRA_FROM_URI and an optional EXTRA_TIMESTAMP; see
     * onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev822360.app1056216.FileDownloader.action.CANCEL";

    /**
     * Actions are sent through LocalBroadcastManager, so only receivers inside this app's process
     * get them.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev822360.app1056216.FileDownloader.broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

    /**
     * Request keys are read by onHandleIntent; result keys are added to outgoing broadcasts on top
     * of the request's extras.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev822360.app1056216.extra.";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, the smallest progress step.
     */
    private static final int SIZE_2MB = 2 * 1024 * 1024;

    /**
     * Volatile because it is written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Set by onHandleIntent for the current request and read by onStartCommand to decide whether a
     * cancel applies to it.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    ProgressNotifier progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the target file, or null when either input is null or the download throws
     * IOException; an IllegalArgumentException from a failed filename guess is not caught here and
     * leaves onHandleIntent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwriteIfExist,
                              Intent originalIntent) {
        if ((fromUri != null) && (toPath != null)) {
            File file = new File(toPath);
            // A directory target gets a file inside it named by URLUtil.guessFileName from the
            // URI.
            if (file.isDirectory()) {
                // Get a filename from the URI
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null)
                    file = new File(file, filename);
                else
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            // When overwrite is false and the file exists, it is returned at once, with no
            // download and no DOWNLOADING broadcast.
            if (overwriteIfExist || !file.exists()) {
                // Note: it holds wifi even when using mobile network
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE)).
                        createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release in finally undoes the
                        // acquire however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            // A failed acquire is only logged; the download proceeds without the
                            // lock, and the isHeld check below then skips the release.
                            ex.printStackTrace();
                        }
                    }

                    try {
                        String absoluteToPath = file.getAbsolutePath();
                        sendDownloading(fromUri, absoluteToPath, originalIntent);

                        // Download the file
                        progressListener = new ProgressNotifier(fromUri, new Intent(originalIntent));
                        // Kept in a field so onStartCommand and onDestroy can flag it; each
                        // download gets a fresh notifier with its own copy of the request intent.
                        HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes,
                                progressListener);
                        // The finally block still releases the wifi lock after this return.
                        return file;
                    } catch (IOException ex) {
                        // Send error broadcast
                        ex.printStackTrace();
                        // After the ERROR broadcast the method falls through to return null, so
                        // onHandleIntent sends no DOWNLOADED.
                        sendError(fromUri, ex.getMessage(), originalIntent);
                    }
                } finally {
                    if ((wifiLock != null) && wifiLock.isHeld())
                        wifiLock.release();
                }
            } else
                return file;
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        // The request's extras are copied first, so the URI and result extras put after them
        // override any keys with the same name. Every send method below follows this order. A cancel
        // may come with no extras at all, which putExtras(Intent) takes and putExtras(Bundle) does not.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            cancelledIntent.putExtras(originalIntent);
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            downloadedIntent.putExtras(originalIntent.getExtras());
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            downloadingIntent.putExtras(originalIntent.getExtras());
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            errorIntent.putExtras(originalIntent.getExtras());
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendProgress(String fromUri, long bytes, long totalBytes, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            progressIntent.putExtras(originalIntent.getExtras());
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set once per service instance, before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop current download session
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was acted on in onStartCommand; its queued copy has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored in fields before the download starts, so a cancel arriving mid-download can be
        // matched against them.
        fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader
                .EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwriteIfExist = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

        if ((fromUri != null) && (toPath != null)) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwriteIfExist, intent);
            // Cancellation is checked first, so a cancelled request yields CANCELLED even if a
            // file was returned; a null file without a cancel sends nothing more here.
            if (cancelled)
                sendCancelled(fromUri, intent);
            else if (file != null)
                sendDownloaded(fromUri, file.getAbsolutePath(), intent);
        } else
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread, so a cancel takes effect while the worker is still busy
            // with an earlier intent.
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String cancelledFromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long sinceTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);

                // Check if this download should be cancelled
                boolean isCurrentDownload = true;
                // The cancel is ignored when both timestamps are nonzero and the cancel's is
                // older; with a current timestamp of 2000, a cancel stamped 1500 is ignored, while
                // 2500 or 0 applies.
                if ((sinceTimestamp != 0) && (timestamp != 0) && (sinceTimestamp < timestamp))
                    isCurrentDownload = false;

                // A null URI cancels whatever is running regardless of timestamp; an empty URI
                // cancels nothing; any other URI must equal the current fromUri.
                if ((cancelledFromUri == null) || ((cancelledFromUri.length() > 0) &&
                        cancelledFromUri.equals(fromUri) && isCurrentDownload)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // Sent with the current download's URI and the cancel intent's extras;
                    // onHandleIntent sends its own CANCELLED with the request's extras once the
                    // download returns.
                    sendCancelled(fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Passes every intent on to be queued, including the cancel, which onHandleIntent then
        // skips.
        return super.onStartCommand(intent, flags, startId);
    }
}
