/*
 * Writes the AudioCacheMap registered under the request's filename extra to that index file, then
 * broadcasts saved, cancelled or error locally with the request's extras. It runs in the
 * foreground with its own notification. Its static helpers goForeground and reply are also used by
 * the other cache services.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Writes the cache registered with AudioCacheService under a file name to that index file. */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.rennonor.lagureggae.terbaruoffline.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so the service goes to the foreground.
    static void goForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    // Broadcasts the result with the request's extras.
    static void reply(Service service, String action, Intent request) {
        Intent broadcast = new Intent(action);
        // Intent filter matching requires every category of the intent, so receivers must list the
        // default category to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers see the file name and any other
        // values the caller supplied.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground rejects id 0; the saver uses 2 and the updater 3, so their notifications
        // stay apart.
        goForeground(this, 2);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Null when nothing is registered under this name; write then throws inside the try and
        // the error action is sent.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = BROADCAST_SAVED;
        // Cancellation is checked only before writing; a service destroyed mid-write still reports
        // saved or error.
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                map.write(this, filename);
            } catch (Exception e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        reply(this, action, intent);
    }
}
