/*
 * Reads the cache index file named in the request's filename extra into an AudioCacheMap,
 * registers it with AudioCacheService, and broadcasts one of four outcomes locally. A missing
 * file, any other read or parse failure, cancellation and success each get their own action. The
 * reply goes through AudioCacheSaver.reply, so listeners get the original request's extras back
 * alongside the action.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/** Reads a cache index file from the app's files and registers it with AudioCacheService. */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_LOADED;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // Checked after the read, so a map read while the service is being destroyed is
            // dropped rather than registered.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (Exception e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        // The request's extras (file name, merge and delete) go back with the result.
        AudioCacheSaver.reply(this, action, intent);
    }
}
