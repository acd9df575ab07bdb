/*
 * An IntentService that downloads a URI to a file, handling one request at a time on its worker
 * thread. Each stage (starting, progress, done, cancelled, error) is announced by a local
 * broadcast that copies the request intent's extras, so receivers can match it to their request.
 * Cancel intents are handled at once in onStartCommand: the request's URI and timestamp must match
 * the running request. A match sets volatile flags on the service and on the current DownloadTask.
 * The task returns its flag from each progress callback, and onHandleIntent checks the service
 * flag once the download returns.
 */
package com.mivorio.dev712667.app858675;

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
     * Intents with this action only cancel; they never start a download.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev712667.app858675.FileDownloader.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app's process get them.
     */
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev712667.app858675.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev712667.app858675.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev712667.app858675.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev712667.app858675.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev712667.app858675.FileDownloader.broadcast.ERROR";

    /**
     * Request intents carry the first six keys; broadcasts add progress, total and error message.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev712667.app858675.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev712667.app858675.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev712667.app858675.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev712667.app858675.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev712667.app858675.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev712667.app858675.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev712667.app858675.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev712667.app858675.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev712667.app858675.extra.ERROR_MESSAGE";

    public FileDownloader() {
        // The name passed to IntentService names its worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * The request now being handled, written on the worker thread and read by onStartCommand on
     * the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    //region Overrides

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this, and onCreate runs before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running task too, so the download's next progress callback returns true.
        cancelled = true;
        if (task != null)
            task.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand and requests no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means the request has no timestamp, and cancel matching then accepts any cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is fetched again unless the request asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri,
                    getString(R.string.error_invalid_parameters),
                    intent);

        } else {
            File downloadedFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, because a cancelled download still returns destFile. A
            // null result means download already broadcast the error.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: if the running request has timestamp 1000, a cancel stamped 900 is
                // ignored as older, while 1000, 1200, or 0 on either side passes.
                boolean timestampValid = (requestTimestamp == 0 || timestamp == 0
                    || requestTimestamp >= timestamp);

                // A null URI cancels whatever is running; an empty one matches nothing; otherwise
                // it must equal the current URI with a valid timestamp.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri)
                    && timestampValid))
                {
                    cancelled = true;
                    if (task != null)
                        task.cancelled = true;
                    // Reports the current request's URI, which is null if none has started, along
                    // with the cancel intent's extras.
                    broadcastCancelled(this.fromUri, intent);
                    // stopSelf() without a start id stops the service even if more requests are
                    // queued.
                    stopSelf();
                }
            }
        }

        // The cancel intent is still passed on and gets queued, so the service stops in turn;
        // onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    // endregion

    // region Download
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File destFile = new File(toPath);
        if (destFile.isDirectory()) {
            // If the destination file is only a directory, build a filename based on the
            // requested URI.
            String fileName;
            fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            destFile = new File(destFile, fileName);
        }

        // No downloading broadcast is sent here, yet onHandleIntent still reports this existing
        // file as downloaded.
        if (!overwrite && destFile.exists()) {
            // We don't want to re-download the file, so just return the reference to it.
            return destFile;
        }

        // If we have a WifiLock, try to acquire it.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Examplesoft-FileDownloader");
        try {
            // Only acquire a wifiLock if we have one.
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however often
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Log it and go on without the lock.
                    e.printStackTrace();
                }
            }

            try {
                // Broadcast a message to indicate we're starting the download process.
                String toFilePath = destFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    // Request extras go in first, so FROM_URI and TO_PATH below override them;
                    // TO_PATH becomes the resolved absolute file path.
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toFilePath);
                broadcastManager.sendBroadcast(intent);

                // Kept in a field so onStartCommand and onDestroy can flag the task that is now
                // running.
                task = new DownloadTask(fromUri, new Intent(requestIntent));
                // The task is the progress listener, so cancel flags set on it are returned from
                // its onProgress.
                UrlDownloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, task);
                return destFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
                return null;
            }
        } finally {
            // Runs on every exit path, including a thrown exception, so the lock never outlives
            // the download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Listener for one download: it stores the total size for progress broadcasts and for the
     * reporting interval, and carries the cancel flag.
     */
    private final class DownloadTask implements UrlDownloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        DownloadTask(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and true is returned to the caller.
            if (!this.cancelled) {
                broadcastProgress(this.fromUri, progressBytes, totalBytes, this.requestIntent);
            }
            return this.cancelled;
        }

        @Override
        public final int getProgressInterval() {
            // Example: a total of 100,000,000 bytes gives 5,000,000, but 10,000,000 gives 500,000,
            // which is raised to 2,097,152. Before setTotalBytes the total is 0, so the result is
            // 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);// at least 2 meg
        }
    }

    /**
     * Null until the first download starts, then replaced for each one.
     */
    DownloadTask task;

    // endregion

    // region Broadcasts
    LocalBroadcastManager broadcastManager;

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // The request's extras are copied so receivers can match the progress to their
            // request.
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike progress and downloaded, this and broadcastError also check that the request has
        // extras.
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    // endregion

    // region Cancellation
    private volatile boolean cancelled;

    // endregion
}
