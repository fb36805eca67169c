package com.rennonor.lagureggae.terbaruoffline;

import android.app.IntentService;
import android.content.Intent;

import com.rennonor.lagureggae.terbaruoffline.CacheItem.CacheStatus;

import java.io.FileNotFoundException;

/** Records a finished download in the cache index file it belongs to (not the service's current one). */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.rennonor.lagureggae.terbaruoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.rennonor.lagureggae.terbaruoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.rennonor.lagureggae.terbaruoffline.extra.PATH";

    private static final String BROADCAST_SAVED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheUpdater.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this, 3);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    // Action SET_DOWNLOADED: the item KEY of the cache AUDIO_CACHE_FILENAME is downloaded to PATH.
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_SAVED;
        try {
            // The cache in memory if the service has it, else its file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                map.write(this, filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        // The request's extras (key, path, autoplay and its intent) go back with the result.
        AudioCacheSaver.reply(this, action, intent);
    }
}
