/*
 * Downloads files from URIs to paths one request at a time on the IntentService worker queue, and
 * reports each stage as a local broadcast that carries the request's extras. onStartCommand runs
 * on the main thread as each intent arrives, so a cancel acts at once. It flags the running
 * download through shared volatile fields, and it records cancels for requests still queued in a
 * map. onHandleIntent takes queued requests in order, checks that map, then calls downloadFile.
 * downloadFile holds a Wi-Fi lock while DownloadTask fetches the data and calls back into a
 * ProgressBroadcaster, whose return value carries the cancel flag.
 */
package com.mivorio.dev844351.app983815;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * URI and timestamp of the request now being handled; the worker thread writes them, and
     * onStartCommand reads them on the main thread to decide whether a cancel matches.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; read after DownloadTask returns to choose a
     * CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Cancel requests by source and timestamp, for requests still waiting in the queue.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    /**
     * Callback of the current download, replaced for each request in downloadFile, and null until
     * the first download starts; its own flag is what onProgress hands back to DownloadTask.
     */
    volatile ProgressBroadcaster progressListener;
    /**
     * Set in onCreate and used by every broadcast helper.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so the next onProgress returns true and the worker reports CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips cancel handling and is passed on unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Each non-empty cancel URI is stored, even when it also matches the running
                // download, so a later queued request for that URI with an equal or older
                // timestamp is dropped too.
                if (cancelUri != null && cancelUri.length() > 0) {
                    cancelRequests.put(cancelUri, cancelTimestamp);
                }

                // A cancel request older than the current download does not apply to it
                boolean validTimestamp = cancelTimestamp == 0 ||
                        timestamp == 0 ||
                        cancelTimestamp >= timestamp;

                // A cancel without a URI stops whatever is running, and an empty URI matches
                // nothing. For example, a download stamped 1000 is stopped by a cancel stamped
                // 1000 or 1200 but not 900, and 0 on either side always matches.
                if (cancelUri == null ||
                        (cancelUri.length() > 0 &&
                                cancelUri.equals(fromUri) &&
                                validTimestamp)) {
                    // The worker reports CANCELLED once the download stops; the rest of the queue
                    // goes on.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        // Every intent, cancels included, is queued for onHandleIntent by this call.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were handled in onStartCommand and only pass through the queue.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Reset for each request so a cancel aimed at the previous download does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A request cancelled while it waited in the queue, by a cancel at or after its timestamp.
        final Long cancelledAt = (fromUri != null) ? cancelRequests.remove(fromUri) : null;
        // Same rule as in onStartCommand: a request stamped 500 goes ahead if the stored cancel is
        // 400, and is dropped if the cancel is 500 or later.
        if (cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result means downloadFile already broadcast ERROR, so nothing more is sent here
        // unless the cancel flag was set.
        final File outFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (outFile != null) {
            broadcastDownloaded(fromUri, outFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Callback for one download that keeps the request URI, a copy of its intent and the total
     * size, and turns progress calls into PROGRESS broadcasts until cancelled.
     */
    private final class ProgressBroadcaster implements DownloadTask.DownloadCallback {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        /**
         * Volatile because the main thread sets it while the download thread reads it in
         * onProgress.
         */
        volatile boolean cancelled;

        ProgressBroadcaster(String uri, Intent intent) {
            fromUri = uri;
            requestIntent = intent;
        }

        @Override
        public int updateThreshold() {
            // 5% of the total, but at least 2MB
            final int lowerLimit = 1048576*2;
            // For example, a total of 104857600 bytes gives 5242880, while 10485760 gives 524288,
            // so the floor of 2097152 wins; a total of 0, before setTotalBytes, also gives the
            // floor.
            return Math.max((int)(totalBytes * 0.05), lowerLimit);
        }

        @Override
        public void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            // Returns the flag so the caller learns of a cancel; once it is set, no more progress
            // is broadcast.
            return cancelled;
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        final File outFile;
        final File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI; any other path is used as the
        // output file itself.
        if (toFile.isDirectory()) {
            final String name = URLUtil.guessFileName(fromUri, null, null);
            if (name != null) {
                outFile = new File(toFile, name);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        } else {
            outFile = toFile;
        }

        // With overwrite false, an existing file counts as done: nothing is fetched, no
        // DOWNLOADING is sent, and the caller broadcasts DOWNLOADED for it.
        if (!overwrite && outFile.exists()) {
            return outFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, outFile.getAbsolutePath(), requestIntent);

            // The listener is published before the download starts so a cancel from the main
            // thread can reach it, and it gets its own copy of the request intent.
            progressListener = new ProgressBroadcaster(fromUri, new Intent(requestIntent));

            DownloadTask.download(fromUri, outFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return outFile;

        } catch (IOException e) {
            e.printStackTrace();
            // The broadcast message is the exception's message, which may be null.
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // isHeld covers the case where acquire threw or the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastProgress(String fromUri, long progress, long total, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Request extras are copied first so the fields put after them replace same-named
            // keys.
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        // Replaces the requested path with the resolved absolute file path, which differs when the
        // request named a directory.
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String msg, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * A cancel intent takes EXTRA_FROM_URI and optionally EXTRA_TIMESTAMP; without a URI it
     * cancels the running download.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev844351.app983815.FileDownloader.action.CANCEL";

    /**
     * Local broadcast actions; each broadcast has CATEGORY_DEFAULT, the request's extras, and
     * EXTRA_FROM_URI.
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev844351.app983815.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev844351.app983815.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev844351.app983815.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev844351.app983815.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev844351.app983815.FileDownloader.broadcast.CANCELLED";

    /**
     * Request extras, echoed back in every broadcast.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev844351.app983815.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev844351.app983815.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev844351.app983815.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev844351.app983815.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev844351.app983815.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev844351.app983815.extra.OVERWRITE";

    /**
     * Sent only with PROGRESS broadcasts.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev844351.app983815.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev844351.app983815.extra.TOTAL_BYTES";

    /**
     * Sent only with ERROR broadcasts.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev844351.app983815.extra.ERROR_MESSAGE";
}
