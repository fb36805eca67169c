/*
 * Runs a background service that keeps a map of audio entries keyed by source URI, starts
 * downloads into the cache directory, and persists that map to named cache files. Requests arrive
 * either as start intents handled in onStartCommand or as direct AudioCacheApi calls. The actual
 * work is handed to helper services for downloading, loading, saving and updating, and those
 * services report back through local broadcasts. Four inner receivers turn those reports into
 * status changes on the active map and into this service's own outgoing broadcasts. Loaded maps
 * are shared across instances through a static registry keyed by cache file name. A set of pending
 * keys and a foreground counter decide when the progress notification is removed and the map is
 * saved.
 */
package com.rennonor.lagureggae.terbaruoffline;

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
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import com.rennonor.lagureggae.terbaruoffline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files into a cache and keeps track of their
 * status. Cache indexes are loaded, saved and updated through helper services
 * and results are reported with local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Start action for which onStartCommand takes no further step, so it only brings the service
     * up.
     */
    public static final String ACTION_START =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.action.START";

    /**
     * Load and save requests read the cache file name from EXTRA_FILENAME and fall back to
     * currentFilename when that extra is missing or empty.
     */
    public static final String ACTION_LOAD_CACHE =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.action.SAVE_CACHE";

    /**
     * Download and delete requests name the entry by its source URI in EXTRA_FROM_URI.
     */
    public static final String ACTION_DOWNLOAD =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.action.DELETE";

    public static final String ACTION_SET_ITEM =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.action.SET_ITEM";

    /**
     * Outgoing client broadcasts, all sent through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * they reach only receivers in this process.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.broadcast.SAVED";
    /**
     * STATUS_CHANGE carries the status enum name in EXTRA_STATUS and the key in EXTRA_FILE.
     * ALREADY_IN_CACHE is sent instead of starting a download when the file exists and overwrite
     * was not requested.
     */
    public static final String BROADCAST_STATUS_CHANGE =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_CANCELLED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.rennonor.lagureggae.terbaruoffline.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extras shared with clients and with the helper services; the receivers below read these same
     * keys back out of the helper broadcasts.
     */
    public static final String EXTRA_FROM_URI =
            "com.rennonor.lagureggae.terbaruoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.rennonor.lagureggae.terbaruoffline.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.rennonor.lagureggae.terbaruoffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_STATUS =
            "com.rennonor.lagureggae.terbaruoffline.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.rennonor.lagureggae.terbaruoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE =
            "com.rennonor.lagureggae.terbaruoffline.extra.FILE";
    public static final String EXTRA_FILENAME =
            "com.rennonor.lagureggae.terbaruoffline.extra.FILENAME";
    public static final String EXTRA_TIMESTAMP =
            "com.rennonor.lagureggae.terbaruoffline.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE =
            "com.rennonor.lagureggae.terbaruoffline.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =
            "com.rennonor.lagureggae.terbaruoffline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.rennonor.lagureggae.terbaruoffline.extra.AUTOPLAY_INTENT";
    /**
     * MERGE_AND_DELETE marks a loader run whose result is merged into the active map and whose
     * file is then removed. ONLY_IF_CHANGED lets a save request skip the write when nothing
     * changed since the last confirmed save.
     */
    public static final String EXTRA_MERGE_AND_DELETE =
            "com.rennonor.lagureggae.terbaruoffline.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.rennonor.lagureggae.terbaruoffline.extra.ONLY_IF_CHANGED";

    /**
     * Private extras used only with the helper services. The owning cache file name travels with
     * each download so that replies can be matched to the right cache.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.rennonor.lagureggae.terbaruoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.rennonor.lagureggae.terbaruoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.rennonor.lagureggae.terbaruoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.rennonor.lagureggae.terbaruoffline.extra.TOTAL_BYTES";
    private static final String EXTRA_KEY =
            "com.rennonor.lagureggae.terbaruoffline.extra.KEY";
    private static final String EXTRA_PATH =
            "com.rennonor.lagureggae.terbaruoffline.extra.PATH";

    /**
     * Downloader action and broadcast names; FileDownloaderReceiver listens for all five
     * broadcasts and cancelDownload sends the cancel action.
     */
    private static final String DOWNLOADER_ACTION_CANCEL =
            "com.rennonor.lagureggae.terbaruoffline.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
            "com.rennonor.lagureggae.terbaruoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
            "com.rennonor.lagureggae.terbaruoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS =
            "com.rennonor.lagureggae.terbaruoffline.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED =
            "com.rennonor.lagureggae.terbaruoffline.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR =
            "com.rennonor.lagureggae.terbaruoffline.FileDownloader.broadcast.ERROR";

    /**
     * Saver results, each acted upon only when its EXTRA_FILENAME equals savingFilename.
     */
    private static final String SAVER_BROADCAST_SAVED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader results handled by AudioCacheLoaderReceiver, including the merge-and-delete variant.
     */
    private static final String LOADER_BROADCAST_LOADED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheLoader.broadcast.ERROR";

    /**
     * The updater is started with SET_DOWNLOADED when a download finishes for a cache other than
     * the current one, and it replies with these three broadcasts.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Preference keys are this prefix plus a cache file name. A true value flags a file as merged
     * away or missing, so mergeAndDeleteCache will not load it again.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * SharedPreferences file that holds the notfound_ flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    // Cache maps registered by file name, shared by all instances.
    private static Map<String, AudioCacheMap> audioCaches = null;

    /**
     * currentFilename names the cache file whose map is active and is empty until a cache is
     * selected. queuedFilename is a load that waits for a running save; the saver receiver starts
     * it once the save ends, and startLoader clears it when it starts that same file.
     */
    private String currentFilename = "";
    private String queuedFilename = "";
    /**
     * These hold the file a saver or loader is busy with, so repeated requests for the same file
     * are dropped and results for other files are ignored. An empty string means idle; onCreate
     * sets both to empty.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * lastChangeTime is stamped on every status change and after each load or merge, and
     * lastSaveTime on each confirmed save. Comparing them tells whether the map is dirty: a change
     * at 1000 after a save at 900 means a save is due.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Assigned in onCreate; every broadcast and receiver registration goes through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Created and registered in onCreate and unregistered and nulled in onDestroy; the null checks
     * keep each receiver registered only once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Created on first use and reused, so every progress update rebuilds the same notification
     * with new text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * pendingDownloads holds keys whose download this instance started or saw begin, and it is
     * reset to null whenever it becomes empty. foregroundCount counts startForeground calls not
     * yet matched by a finished, cancelled or failed download; when it reaches zero the map is
     * saved and the notification removed.
     */
    private Set<String> pendingDownloads;
    private int foregroundCount;

    /**
     * Optional listener that mapStatusListener calls after it has broadcast each status change.
     */
    private AudioCacheApi.StatusCallback externalListener;
    /**
     * Attached to every map this service creates or adopts. A successful removal becomes
     * BROADCAST_DELETED; a failure becomes an error broadcast whose message contains the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleted(String key, String path, boolean removed) {
                    if (removed) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Map created with the instance. onCreate replaces it only if it is null or the shared EMPTY
     * map, and then attaches the status listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapDeleteListener);

    /**
     * Attached to the active map. Each status change stamps lastChangeTime, which marks the map
     * dirty for saveCacheIfChanged, and then broadcasts the key with the status name.
     */
    private AudioCacheApi.StatusCallback mapStatusListener =
            new StatusCallback() {
                @Override
                public final void onStatusChanged(String key, CacheStatus cacheStatus) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_STATUS_CHANGE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, cacheStatus.name());
                    broadcast.putExtra(EXTRA_FILE, key);
                    localBroadcastManager.sendBroadcast(broadcast);
                    if (externalListener != null) {
                        externalListener.onStatusChanged(key, cacheStatus);
                    }
                }
            };

    /**
     * Lets other classes in the package create maps of the same size.
     */
    static int getDefaultCapacity() { return DEFAULT_CAPACITY; }

    /**
     * Each call raises foregroundCount by one. The receivers lower it once per download tied to
     * this instance and call stopForeground only at zero. Reusing one notification id makes
     * repeated calls update a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles downloader broadcasts, which may come from a download started by any instance. A
     * broadcast is applied when it names this instance's current cache file or when its key is
     * already in the active map. Finished downloads belonging to other caches are also forwarded
     * to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // This broadcast could be from any instance, so check if the target
            // cache is what we are working with for this instance first.
            boolean isCurrentFile = null != filename && filename.equals(currentFilename);
            // DOWNLOADING marks the entry as downloading and tracks it as pending, so that its
            // later completion releases a foreground slot here.
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                // NULL uri is invalid and stray broadcast.
                if (key != null && 0 < key.length()) {
                    // Update our copy so our client browser can update the UI.
                    if (isCurrentFile || cacheMap.contains(key)) {

                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // setStatus goes through mapStatusListener, so a STATUS_CHANGE broadcast
                        // is sent in addition to the DOWNLOADING one below.
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }

            }

            // DOWNLOADED flags the entry as cached, fires the autoplay intent if one was
            // requested, removes the key from the pending set and releases one foreground slot.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // NULL uri is invalid and stray broadcast.
                if (null != key && 0 < key.length()) {
                    // Update our copy so our client browser can update the UI.
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored; the download still counts as
                            // finished.
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (null != playIntent) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key leaves pendingDownloads, because isPending would
                        // return false afterwards.
                        boolean shouldDemoteForeground = isCurrentFile || isPending(key);

                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Only downloads tied to this instance release a slot. With two downloads
                        // started the count is 2: the first completion drops it to 1 and keeps the
                        // notification, and the second drops it to 0, saves the map if it is dirty
                        // and removes the notification.
                        if (shouldDemoteForeground) {
                            --foregroundCount;
                            if (0 >= foregroundCount) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Let the updater record the download in the cache it belongs to.
                    if (!isCurrentFile) {
                        // Runs whether or not the key was in the active map. The updater records
                        // the entry in the cache file named by filename, and it is started only
                        // when the filename, key and path are all non-empty.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (null != filename && !filename.isEmpty() && null != key && !key.isEmpty() && null != path && !path.isEmpty()) {
                            Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                // Every downloader extra is copied, autoplay and its intent
                                // included, so the updater receives them along with the key and
                                // path.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, key);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            // On Android O and later, a service started this way must call
                            // startForeground itself shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // PROGRESS refreshes the ongoing notification with the file name and the received and
            // total byte counts.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Update our copy so our client browser can update the UI.
                if (null != key && 0 < key.length()) {
                    if (isCurrentFile || cacheMap.contains(key)) {

                        // Both counts default to 0 when the downloader leaves the extras out.
                        long bytesReceived = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Show the running notification.
                        String contentText = null != path ? getFileNameFromPath(path) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) totalBytes, (int) bytesReceived, false)
                                .build();
                        // Posted under the same id used by startForeground, so it replaces the
                        // content of the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // CANCELLED marks the entry as cancelled and releases its pending entry and foreground
            // slot in the same way as a completed download. Apart from the status change, no
            // client broadcast is sent.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // NULL uri is invalid and stray broadcast.
                if (null != key && 0 < key.length()) {
                    // Update our copy so our client browser can update the UI.
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheStatus.CANCELLED);
                        boolean shouldDemoteForeground = isCurrentFile || isPending(key);

                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (shouldDemoteForeground) {
                            --foregroundCount;
                            if (0 >= foregroundCount) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // ERROR marks the entry as failed, broadcasts the downloader's message or a bare
            // error, and then releases the pending entry and foreground slot.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // NULL uri is invalid and stray broadcast.
                if (null != key && 0 < key.length()) {
                    // Update our copy so our client browser can update the UI.
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheStatus.ERROR);
                        boolean shouldDemoteForeground = isCurrentFile || isPending(key);

                        String errMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (null != errMessage && 0 < errMessage.length()) {
                            broadcastErrorMessage(errMessage);
                        } else {
                            broadcastError();
                        }

                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (shouldDemoteForeground) {
                            --foregroundCount;
                            if (0 >= foregroundCount) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the file this instance is saving. Every outcome clears
     * savingFilename and then starts the queued load, so a queued load always waits for the save
     * ahead of it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFilename)) {
                    // Recording the save time makes isChangedSinceSave false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (null != queuedFilename && 0 < queuedFilename.length()) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }

                }

            }

            // No save time is recorded on cancel, so the map stays dirty and the next
            // saveCacheIfChanged tries again.
            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (null != queuedFilename && 0 < queuedFilename.length()) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }

                }
            }

            // Failed saves also leave lastSaveTime unchanged, and clients receive the error
            // broadcast without a file name.
            if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (null != queuedFilename && 0 < queuedFilename.length()) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Regular loads are accepted only for the current file.
     * Merge-and-delete loads fold the active map into the loaded one, make it active and then
     * remove the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (null != filename && 0 < filename.length()) {
                    // If we loaded to delete the file.
                    boolean canContinue = false;
                    // The flag comes back in the loader broadcast, matching the flag
                    // mergeAndDeleteCache put on the loader request.
                    boolean deleteAfterLoad = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (deleteAfterLoad) {

                        // The loaded map is taken from the static registry. Nothing happens when
                        // the name is the current file or when no map is registered under it, and
                        // canContinue then stays false.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = getCache(filename);
                            if (null != loadedMap) {
                                // Merge the current cache into the loaded one and make it active.
                                if (null != loadedMap) {
                                    // Listeners are rebound so that deletes and status changes of
                                    // the adopted map are reported through this instance.
                                    loadedMap.deleteListener = mapDeleteListener;
                                    loadedMap.statusListener = mapStatusListener;
                                    if (loadedMap != cacheMap && null != cacheMap) {
                                        // The active entries are copied into the loaded map. That
                                        // map then becomes active and is registered under the
                                        // current file name, so the merged result is saved under
                                        // that name.
                                        loadedMap.mergeFrom(cacheMap);
                                    }

                                    cacheMap = loadedMap;
                                    registerCache(currentFilename, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is removed asynchronously and the
                                // result of the removal is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileRemoverTask(new FileRemoverTask.RemoveCallback() {
                                        @Override
                                        public void onRemoved(boolean removed) {
                                        }
                                    }).execute(path);
                                }

                                // The flag stops mergeAndDeleteCache from loading this file again.
                                // Removing the registry entry leaves the merged map reachable only
                                // under the current file name.
                                markNotFound(AudioCacheService.this, filename);
                                if (0 < filename.length() && null != audioCaches) {
                                    audioCaches.remove(filename);

                                }

                                canContinue = true;
                            }
                        }

                        // The change stamp marks the merged map dirty so the next
                        // saveCacheIfChanged writes it; the LOADED broadcast names the file that
                        // was merged away.
                        if (canContinue) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A regular load is used only if the current cache was not switched in the
                        // meantime. selectCache with merge adopts the map registered for this file
                        // and adds the entries of the map that was active.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Marks the adopted map dirty so the merged entries reach storage on
                            // the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }

            }

            // A cancelled load is reported only for the file being loaded, and the active map is
            // kept.
            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge request the missing file is flagged so it is not tried again. For a
            // regular load of the file being loaded, an error is broadcast and no flag is set.
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteAfterLoad = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (deleteAfterLoad) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors from merge requests are dropped. Other errors are reported when they concern
            // the file being loaded.
            if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteAfterLoad = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!deleteAfterLoad) {

                    if (null != filename && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            }
        }
    }

    /**
     * Handles updater replies about downloads recorded in other caches. A SAVED reply always fires
     * autoplay when requested and broadcasts DOWNLOADED; if the key is pending here it also
     * releases the pending entry and one foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (null != key && 0 < key.length()) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (null != playIntent) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        --foregroundCount;
                        if (0 >= foregroundCount) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            }

            // A cancelled or failed update releases only the bookkeeping for a key pending here
            // and sends no client broadcast.
            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (null != key && 0 < key.length() && isPending(key)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --foregroundCount;
                    if (0 >= foregroundCount) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (null != key && 0 < key.length() && isPending(key)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --foregroundCount;
                    if (0 >= foregroundCount) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Creates the set on first use. Adding a key that is already present changes nothing, so a key
     * counts once even when both startDownload and the DOWNLOADING broadcast add it.
     */
    private void addPendingDownload(String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance, giving bound clients the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the notification channel, makes sure a usable map is active, and registers the four
     * receivers on the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later notifications need a channel. The id "audio_cache" must match
            // the one given to the builder in getNotificationBuilder.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration, so progress updates
            // stay silent.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The shared EMPTY map is never used as the active map; a fresh one takes its place.
        if (null == cacheMap || AudioCacheMap.EMPTY == cacheMap) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            // With CATEGORY_DEFAULT in the filter, helper broadcasts carrying that category or no
            // category at all are accepted.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(SAVER_BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resets the idle marker when the receiver is registered, so the first save is not
                // mistaken for a duplicate.
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            updaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            updaterFilter.addAction(UPDATER_BROADCAST_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so replies that arrive later no longer touch this instance.
     * It then saves the map if dirty, detaches the listeners and drops the map. The saver's reply
     * to that final save is therefore not seen here.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Preserve the last cache.
        saveCacheIfChanged();

        // Make sure we do not have manager change notifications in map anymore.
        if (null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start intents by action and returns START_NOT_STICKY, so the system does not
     * recreate the service after it is killed unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            // Without ONLY_IF_CHANGED the save always runs. With it, the save is skipped when
            // lastChangeTime is not after lastSaveTime. In both cases startSaver drops the request
            // if that file is already being saved.
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (null == filename || 0 == filename.length()) {
                    if (null != currentFilename && 0 < currentFilename.length()) {
                        filename = currentFilename;
                    }
                }

                boolean savedIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!savedIfChanged || isChangedSinceSave()) {
                    saveCache(filename);
                }
            } else {
                // A load request goes straight to startLoader, which ignores an empty name or a
                // file that is already loading.
                if (action.equals(ACTION_LOAD_CACHE)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (null == filename || 0 == filename.length()) {
                        if (null != currentFilename && 0 < currentFilename.length()) {
                            filename = currentFilename;
                        }
                    }

                    startLoader(filename);
                } else {
                    if (!action.equals(ACTION_SET_ITEM)) {
                        // The autoplay PendingIntent is optional and may be null; startDownload
                        // handles the pending, cached and offline cases.
                        if (action.equals(ACTION_DOWNLOAD)) {
                            String key = intent.getStringExtra(EXTRA_FROM_URI);
                            boolean canOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                            PendingIntent value = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            startDownload(key, canOverwrite, autoplay, value);
                        } else {
                            // Delete returns its result only through broadcasts, since the boolean
                            // from deleteCache is not used here.
                            if (action.equals(ACTION_DELETE)) {
                                String key = intent.getStringExtra(EXTRA_FROM_URI);
                                deleteCache(key);
                            }
                        }
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Static registry shared by all instances and created on first use. A null value removes the
     * key, and null or empty keys are ignored. The checks also keep nulls out of the
     * ConcurrentHashMap, which rejects null keys and values.
     */
    public static void registerCache(String key, AudioCacheMap value) {
        if (null != key && 0 < key.length()) {
            if (null == audioCaches) {
                audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (null != audioCaches) {
                if (null != value) {
                    audioCaches.put(key, value);
                } else {
                    audioCaches.remove(key);

                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String key) {
        if (null != key && 0 < key.length()) {
            if (null != audioCaches) {
                return audioCaches.get(key);
            }
        }

        return null;
    }

    /**
     * Stores notfound_ plus the file name as true. apply writes asynchronously, while the value is
     * visible to readers right away.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && 0 < filename.length()) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for null or empty names and for files never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean value = false;
        if (null != filename && 0 < filename.length()) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (null != prefs) {
                value = prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
            }
        }

        return value;
    }

    /**
     * Saves the active map under currentFilename only when it is dirty; startSaver ignores an
     * empty current name.
     */
    private void saveCacheIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Skips empty names, a null map, or a file already being saved. The intent carries only the
     * file name, and the map is put in the registry under that name before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (null != filename && 0 < filename.length() && null != map) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(filename, map);
                saverIntent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
        }
    }

    // Loads the given cache file to merge it into the current cache and delete it afterwards.
    public final void mergeAndDeleteCache(String filename) {
        if (0 < filename.length() && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loaderIntent);
        }
    }

    /**
     * Selecting the current file again does nothing. The first selection, while currentFilename is
     * empty, merges the starting map into the selected one. Later switches save the old cache
     * first and then select the new one without merging. For example, switching from "a" to "b"
     * saves "a" and activates "b" alone.
     */
    public void setCurrentCache(String filename) {
        if (0 < filename.length()) {
            if (null != cacheMap) {
                // Do nothing if the current cache is already set to the target.
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (null == currentFilename || 0 >= currentFilename.length()) {
                    selectCache(filename, true);
                    return;
                }

                saveCurrentCache();
            }

            selectCache(filename, false);
        }
    }

    // This does not write any changes to storage,
    // it just makes the specified cache active in the manager.
    private void selectCache(String filename, boolean merge) {
        // Check if cache has already been loaded.
        AudioCacheMap map = getCache(filename);
        // With no registered map, a new one is created, filled from the active map when merging,
        // made active and registered before the loader starts.
        if (null == map) {
            // Start with an empty cache, holding the current entries when merging.
            AudioCacheMap newMap = new AudioCacheMap(DEFAULT_CAPACITY, mapDeleteListener);
            if (merge && null != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
            cacheMap.statusListener = mapStatusListener;
            registerCache(filename, cacheMap);
            // Load the new cache file.
            startLoader(filename);
        } else {
            // A registered map is adopted after its listeners are pointed at this instance.
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;

            if (merge) {
                if (null != cacheMap && map != cacheMap) {
                    // Add the entries of the current cache to the selected one.
                    map.mergeFrom(cacheMap);
                }
            }

            cacheMap = map;
        }

        // Set synchronously, so it already names this file when the loader reply is checked
        // against currentFilename.
        currentFilename = filename;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the active map under the current name before the save; startSaver would register
     * it again.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Starts a loader unless the name is empty or the file is already loading; loadingFilename
     * stays set until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply clears it.
     */
    final void startLoader(String filename) {
        if (null != filename && 0 < filename.length()) {
            // Do not start a loader for a file that is already being loaded.
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }

            }

        }
    }

    /**
     * Takes the text after the last '/', or after the last '\\' when there is no '/'.
     * "music/a.mp3" gives "a.mp3", "a.mp3" stays as is, and "dir/" gives "". Null gives "".
     */
    private static String getFileNameFromPath(String path) {
        if (null == path) {
            return "";

        }
        int lastSeparator = path.lastIndexOf('/');
        if (0 > lastSeparator) {
            lastSeparator = path.lastIndexOf('\\');
        }

        if (0 <= lastSeparator) {
            // Also returns empty string if there is slash at end and nothing else.
            path = path.substring(lastSeparator + 1);
        }
        return path;
    }

    /**
     * Tells clients the file already exists, sending its key and stored path.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloading(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent currentCacheLoaded = new Intent();
        currentCacheLoaded.setAction(BROADCAST_LOADED);
        currentCacheLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        currentCacheLoaded.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(currentCacheLoaded);
    }

    void broadcastSaved(String filename) {
        Intent currentCacheSaved = new Intent();
        currentCacheSaved.setAction(BROADCAST_SAVED);
        currentCacheSaved.addCategory(Intent.CATEGORY_DEFAULT);
        currentCacheSaved.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(currentCacheSaved);
    }

    final void broadcastCancelled(String filename) {

        Intent cancelled = new Intent();
        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Keyed variant that lets clients tie the error to one entry through EXTRA_FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Variant without a key, used for downloader errors that carry a message.
     */
    void broadcastErrorMessage(String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error without a message; EXTRA_FILE is an empty string rather than absent.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The setters write to the active map and do nothing once onDestroy has dropped it.
     */
    @Override
    public final void setCacheSize(String key, int size) {
        if (null != cacheMap) {
            cacheMap.setSize(key, size);
        }
    }

    @Override
    public final void setCacheSizeWithStatus(String key, int size, CacheStatus status) {
        if (null != cacheMap) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final void setCacheFlag(String key, boolean flag) {
        if (null != cacheMap) {
            cacheMap.setCached(key, flag);
        }
    }

    @Override
    public final void setCacheStatus(String key, CacheStatus status) {
        if (null != cacheMap) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Answers through the map's contains check and returns false when no map is active.
     */
    @Override
    public final boolean isCached(String key) {
        if (null != cacheMap) {
            return cacheMap.contains(key);
        }

        return false;
    }

    /**
     * Plain download without overwrite, autoplay or a play intent.
     */
    @Override
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }


    /**
     * Returns true when the key is already pending, when the file is already cached and present,
     * or when a download was started. It returns false for an empty key, no active map, or no
     * network. Starting a download marks the entry QUEUED, stores its target path, shows the
     * foreground notification and launches the downloader.
     */
    @Override
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(key)) {
            return true;
        }

        if (null != cacheMap) {
            if (null != key && 0 < key.length()) {
                // Report the file as already cached if it exists and may not be overwritten.
                if (!overwrite) {
                    // A recorded file that is missing from storage falls through to a new
                    // download.
                    if (cacheMap.hasCachedFile(key)) {
                        String sPath = cacheMap.getPath(key);
                        File sFile = new File(sPath);
                        if (sFile.exists()) {
                            cacheMap.setStatus(key, CacheStatus.READY);
                            broadcastAlreadyInCache(key, sPath);
                            return true;
                        }
                    }
                }

                // When offline, nothing changes and false is returned, so the status keeps its
                // previous value.
                if (NetworkUtils.isAvailable()) {
                    cacheMap.setStatus(key, CacheStatus.QUEUED);
                    // Make sure the directory exists so the downloader can immediately start writing to it.
                    File subdir = new File(cacheMap.getDirectory());
                    // The result is ignored; an existing directory is also fine.
                    subdir.mkdirs();

                    // The generated path is stored in the map before the intent is built, so the
                    // downloader and later lookups use the same path.
                    String sDest = cacheMap.generatePath(key);
                    cacheMap.setPath(key, sDest);

                    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
                    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Lets every instance's downloader receiver decide whether the reply belongs
                    // to its current cache.
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (playIntent != null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                    }

                    // The downloader is always told not to overwrite; the overwrite argument only
                    // controls the already-cached check above.
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    // HTML responses are listed as unacceptable while audio types are requested,
                    // so the downloader can reject error pages.
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Raises foregroundCount before the downloader starts, so the slot exists
                    // before any completion broadcast can lower it.
                    showForegroundNotification(notification);

                    startService(downloadIntent);
                    addPendingDownload(key);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Acts only on entries that are QUEUED or DOWNLOADING. The downloader confirms through its
     * CANCELLED broadcast, and that is where the entry status changes.
     */
    @Override
    public final void cancelDownload(String key) {
        if (null != cacheMap) {
            if (null != key && 0 < key.length()) {
                CacheStatus status = cacheMap.getStatus(key);
                if (status == CacheStatus.QUEUED
                        || status == CacheStatus.DOWNLOADING) {
                    Intent cancel = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                            getApplicationContext(), FileDownloader.class);
                    cancel.putExtra(EXTRA_FROM_URI, key);
                    cancel.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    cancel.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    startService(cancel);
                }
            }
        }
    }

    /**
     * Returns true whenever the entry has a recorded file, even before the asynchronous removal
     * finishes and even if the stored path is empty. It returns false without a map, without a
     * key, when the cache is unavailable, or when no file is recorded.
     */
    @Override
    public final boolean deleteCache(String key) {
        if (null != cacheMap) {
            if (null != key && 0 < key.length()) {
                if (NetworkUtils.isCacheAvailable()) {
                    if (cacheMap.hasCachedFile(key)) {
                        // Check if on storage.
                        // If found, delete file and if success then delete from map.
                        // Otherwise, if not found on storage, just delete from cacheMap.
                        final String path = cacheMap.getPath(key);
                        if (null != path && 0 < path.length()) {
                            File delTarget = new File(path);
                            if (delTarget.exists()) {
                                // Runs when the removal finishes: on success the cached flag is
                                // cleared, the status is set to READY and DELETED is broadcast; on
                                // failure an error names the path.
                                FileRemoverTask remover = new FileRemoverTask(new FileRemoverTask.RemoveCallback() {
                                    @Override
                                    public void onRemoved(boolean removed) {
                                        if (removed) {
                                            cacheMap.setCached(key, false);
                                            cacheMap.setStatus(key, CacheStatus.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });

                                remover.execute(path);
                            } else {
                                // A file that is already gone only clears the cached flag and
                                // resets the status, without a DELETED broadcast.
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheStatus.READY);
                            }


                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The getters read from the active map and return empty defaults once the map has been
     * dropped.
     */
    @Override
    public final String getCacheFileName(String key) {
        if (null != cacheMap) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String key) {
        if (null != cacheMap) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCachedFilePath(String key) {
        if (null != cacheMap) {
            return cacheMap.getPath(key);
        }

        return "";
    }

    @Override
    public final boolean hasCachedFile(String key) {
        if (null != cacheMap) {
            return cacheMap.hasCachedFile(key);
        }

        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if (null != cacheMap) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return null != pendingDownloads && null != key && pendingDownloads.contains(key);
    }

    /**
     * Both times start at 0, so a new instance reports no change until the first status change or
     * load.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * The channel id matches the one created in onCreate; the builder is ongoing and alerts only
     * once, so progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
}
