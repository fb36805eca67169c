/*
 * Declares the cache operations a bound audio cache service offers, each addressed by a string
 * key, plus a callback for status changes.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.app.PendingIntent;

import com.rennonor.lagureggae.terbaruoffline.CacheItem.CacheStatus;

/** What a bound AudioCacheService offers its clients. */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this only when an item's status actually differs from its previous
     * value.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheStatus status);
    }

    void setCacheSize(String key, int size);

    void setCacheSizeWithStatus(String key, int size, CacheStatus status);

    void setCacheFlag(String key, boolean flag);

    void setCacheStatus(String key, CacheStatus status);

    boolean isCached(String key);

    boolean download(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    String getCacheFileName(String key);

    CacheItem getItem(String key);

    String getCachedFilePath(String key);

    boolean hasCachedFile(String key);

    String getCacheDirectory();
}
