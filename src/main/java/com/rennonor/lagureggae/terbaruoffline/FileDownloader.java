/*
 * Downloads one URI at a time to a file or directory inside an IntentService and reports each
 * stage as a local broadcast. Work requests are handled in order on the service's worker thread by
 * onHandleIntent, which calls download and then sends the downloaded or cancelled broadcast.
 * Cancel requests are handled earlier, on the main thread in onStartCommand, by setting volatile
 * flags that the running download reads through ProgressReporter. Because of this, fromUri,
 * timestamp, cancelled and progressReporter are shared between the two threads. Every broadcast
 * copies the extras of the request that caused it, so receivers can match it to what they asked
 * for.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * A cancel intent is matched against the running download by its EXTRA_FROM_URI and
     * EXTRA_TIMESTAMP values; see onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.rennonor.lagureggae.terbaruoffline.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.rennonor.lagureggae.terbaruoffline.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.rennonor.lagureggae.terbaruoffline.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.rennonor.lagureggae.terbaruoffline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.rennonor.lagureggae.terbaruoffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.rennonor.lagureggae.terbaruoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.rennonor.lagureggae.terbaruoffline.extra.OVERWRITE";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT through LocalBroadcastManager, so they
     * reach only receivers in this process.
     */
    private static final String ACTION_DOWNLOADING = "com.rennonor.lagureggae.terbaruoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.rennonor.lagureggae.terbaruoffline.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADED = "com.rennonor.lagureggae.terbaruoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_ERROR = "com.rennonor.lagureggae.terbaruoffline.FileDownloader.broadcast.ERROR";
    private static final String ACTION_CANCELLED = "com.rennonor.lagureggae.terbaruoffline.FileDownloader.broadcast.CANCELLED";

    private static final String EXTRA_PROGRESS_BYTES = "com.rennonor.lagureggae.terbaruoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.rennonor.lagureggae.terbaruoffline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.rennonor.lagureggae.terbaruoffline.extra.ERROR_MESSAGE";

    /**
     * Set in onCreate and used by every broadcast helper; it is null until onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    ProgressReporter progressReporter;

    /**
     * These are written by onHandleIntent on the worker thread and read by onStartCommand on the
     * main thread, which is why they are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Passed to DownloadTask as its listener; each progress report becomes a PROGRESS broadcast
     * carrying the extras of the original request.
     */
    final class ProgressReporter implements DownloadTask.ProgressListener {

        private String uri;
        private Intent sourceIntent;
        /**
         * Set from onStartCommand or onDestroy on the main thread while the download reads it on
         * the worker thread.
         */
        boolean cancelled;
        private long totalBytes;

        ProgressReporter(String uri, Intent sourceIntent) {
            this.uri = uri;
            this.sourceIntent = sourceIntent;
        }

        // 5% of the total size, but never less than 2 MiB
        @Override
        public final int getChunkSize() {
            // For example, a 100 MiB total gives 5 MiB. A 10 MiB total gives 0.5 MiB, so 2 MiB is
            // used. An unknown total of 0 also gives 2 MiB.
            return Math.max(2 * 1024 * 1024, (int)(0.05 * this.totalBytes));
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent, and true is returned to the
            // caller.
            if (!cancelled) {
                broadcastProgress(uri, progressBytes, totalBytes, sourceIntent);
            }

            return cancelled;
        }

    }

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
        // Destroying the service also flags the running download, so its progress callback returns
        // true from then on.
        cancelled = true;

        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancels are handled here, before the intent is queued, because onHandleIntent runs
            // one intent at a time and would reach the cancel only after the current download
            // finished.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel counts when either timestamp is missing (0), or when it is not older
                // than the running request. For example, with a download stamped 1000, a cancel
                // stamped 900 is ignored and one stamped 1000 applies.
                boolean relevantTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running. An empty URI never matches. Any other
                // URI must equal the running one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && relevantTimestamp)) {
                    cancelled = true;

                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }

                    // The broadcast names the running URI, not the one in the cancel intent, which
                    // may be null.
                    broadcastCancelled(this.fromUri, intent);

                    stopSelf();
                }
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Returns null after an IOException, which has already been broadcast as an error.
        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled download reports CANCELLED even though
        // download returned its file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);

        // When given a directory, the file name is guessed from the URI; for example, a URI ending
        // in song.mp3 saved to a Music directory gives Music/song.mp3.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // The existing file is returned without any network access, and onHandleIntent then
        // reports it as downloaded.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times acquire ran; if acquire is unsupported, the download goes on without
                // the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // For a directory target this is the resolved path of the file inside it, not the path
            // that was requested.
            final String toPathParsed = file.getAbsolutePath();

            broadcastDownloading(fromUri, toPathParsed, intent);

            // Kept in a field so onStartCommand and onDestroy can flag this download. The intent
            // is copied before the reporter keeps it.
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            DownloadTask.execute(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);

            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Runs on success, on error and on a return from inside the try, so the lock is not
            // left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastDownloading(String uri, String toPath, Intent sourceIntent) {
        // Every helper copies the request's extras first and then puts its own values, so its
        // values replace any request extras with the same keys.
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        // Replaces the requested EXTRA_TO_PATH with the resolved absolute path.
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String uri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        // As in broadcastDownloading, a directory request is answered with the full path of the
        // file that was saved.
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        // This can be null, because it may come from an exception's getMessage.
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String uri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extras = sourceIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(intent);
    }

}
