/*
 * Tests the audio cache service against a local HttpServer. Each test gets a cache service with
 * audio_cache.dat loaded, drives it by direct calls or onStartCommand intents, and runs the
 * IntentService helpers it starts, among them the downloader, synchronously through drain. It then
 * checks the files on disk, the index file and the local broadcasts collected in got. setUp resets
 * the static state tests would otherwise share, the service's audioCaches and the
 * LocalBroadcastManager singleton, and tearDown stops the server.
 */
package com.rennonor.lagureggae.terbaruoffline;

import static com.rennonor.lagureggae.terbaruoffline.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennonor.lagureggae.terbaruoffline.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline cache and its downloads, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    /**
     * Declared body length of every response: 3145728 bytes, written as SIZE / 3 = 1048576 bytes
     * and then the remaining 2097152.
     */
    private static final int SIZE = 3 * 1024 * 1024;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every cache broadcast, in arrival order; events, count and last idle the main looper before
     * reading it.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Holds the /slow response after its first third until a test counts it down or 10 s pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of the latest request; volatile because the server's handler thread writes it
     * and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static fields can outlive a test, so this clears the service's static audioCaches and
        // the next service starts with none loaded.
        field(AudioCacheService.class, "audioCaches").set(null, null);
        // LocalBroadcastManager keeps one static instance tied to the first context; clearing it
        // drops earlier tests' receivers and makes getInstance build a new one.
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/wav");
            // Only /500 gets status 500, yet the full body still follows, so that failure has to
            // come from the status code itself.
            ex.sendResponseHeaders(path.equals("/500") ? 500 : 200, SIZE);
            try {
                ex.getResponseBody().write(new byte[SIZE / 3]);
                ex.getResponseBody().flush();
                // The /slow response stalls after its first third, leaving a partial file for the
                // cancel test to see.
                if (path.equals("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                ex.getResponseBody().write(new byte[SIZE - SIZE / 3]);
            } catch (Exception e) {
                // the client went away
            }
            // Ends the exchange even when a write failed because the client closed the connection.
            ex.close();
        });
        server.start();
        // Collects every broadcast the cache sends; filter adds CATEGORY_DEFAULT so intents
        // carrying that category also match.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_LOADED, BROADCAST_SAVED,
                BROADCAST_STATUS_CHANGE, BROADCAST_CANCELLED, BROADCAST_ERROR, BROADCAST_ALREADY_IN_CACHE));
    }

    @After
    public void tearDown() {
        // Frees a handler thread still blocked on /slow before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadShowsProgressCachesTheFileAndSavesTheIndex() throws Exception {
        AudioCacheService cache = service();
        List<String> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the download notification at the moment of each progress broadcast, so
                // progress records "current/max" as shown then.
                Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter("com.rennonor.lagureggae.terbaruoffline.FileDownloader.broadcast.PROGRESS"));
        String url = url("/reggae.wav");
        // The request goes in as an ACTION_DOWNLOAD intent; drain then runs the downloader service
        // it starts.
        cache.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url), 0, 1);
        drain();
        File file = new File(cache.getCachedFilePath(url));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(SIZE, file.length());
        assertEquals("audio/*", accept);
        // A 3 MiB body is expected to give two progress updates, the last one full,
        // "3145728/3145728".
        assertEquals(2, progress.size());
        assertEquals(SIZE + "/" + SIZE, progress.get(1));
        assertEquals("STATUS_CHANGE:QUEUED STATUS_CHANGE:DOWNLOADING DOWNLOADING STATUS_CHANGE:DOWNLOADED DOWNLOADED SAVED", events());
        String index = new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath()));
        assertTrue(index, index.contains(file.getName()) && index.contains("DOWNLOADED"));

        // Downloading the same URL again is answered from the index: READY, then ALREADY_IN_CACHE,
        // the service leaves the foreground and no downloader is started.
        got.clear();
        cache.download(url);
        assertEquals("STATUS_CHANGE:READY ALREADY_IN_CACHE", events());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentAlsoThroughTheUpdater() throws Exception {
        AudioCacheService cache = service();
        // drain returns the TRACK_INDEX of each non-IntentService intent sent, here the play
        // intent for track 1, fired once the download finished.
        cache.startDownload(url("/one.wav"), false, true, play(1));
        assertEquals("[1]", drain().toString());

        String other = url("/two.wav");
        cache.startDownload(other, false, true, play(2));
        // The current cache is switched before the second download runs; its play intent must
        // still fire and its DOWNLOADED status must land in audio_cache.dat, the cache current
        // when it started.
        cache.setCurrentCache("other_cache.dat");
        assertEquals("[2]", drain().toString());
        assertEquals(CacheStatus.DOWNLOADED, AudioCacheMap.read(app, "audio_cache.dat").getStatus(other));
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() throws Exception {
        AudioCacheService cache = service();
        String url = url("/slow");
        cache.download(url);
        // The downloader's start intent is taken instead of drained, so the download runs on the
        // IntentService's own worker thread while the test goes on.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(download, 0, 1);
        File part = new File(cache.getCachedFilePath(url) + ".part");
        // Waits until the first third of the body has reached the .part file.
        Host.await(() -> part.length() > 0);
        cache.cancelDownload(url);
        // The CANCEL intent that cancelDownload started goes to the same downloader instance that
        // is running the download.
        downloader.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // destroy quits the worker's looper, release lets the server finish the body, and the
        // worker thread, found through IntentService's private mServiceLooper, is joined for up to
        // 10 s.
        downloader.destroy();
        release.countDown();
        ((Looper) field(IntentService.class, "mServiceLooper").get(downloader.get())).getThread().join(10000);
        Host.idle();
        // The sequence ends in CANCELLED with no DOWNLOADED, and both the partial and the final
        // file must be gone.
        assertEquals("STATUS_CHANGE:QUEUED STATUS_CHANGE:DOWNLOADING DOWNLOADING STATUS_CHANGE:CANCELLED", events());
        assertFalse(part.exists());
        assertFalse(new File(cache.getCachedFilePath(url)).exists());
    }

    @Test
    public void failedDownloadsEndInErrorWithTheMessage() throws Exception {
        AudioCacheService cache = service();
        int closedPort;
        // Binding and then closing a ServerSocket on port 0 gives a port nothing listens on, so
        // the third URL meets a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] urls = {url("/500"), url("/page"), "http://127.0.0.1:" + closedPort + "/gone.wav"};
        // An empty fragment matches any message, so for the refused connection only a non-empty
        // message is required.
        String[] messages = {"HTTP 500", "text/html", ""};
        for (int i = 0; i < urls.length; i++) {
            got.clear();
            cache.download(urls[i]);
            drain();
            assertEquals(CacheStatus.ERROR, cache.getItem(urls[i]).status);
            assertFalse(new File(cache.getCachedFilePath(urls[i])).exists());
            String message = last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.length() > 0 && message.contains(messages[i]));
        }
    }

    @Test
    public void deleteRemovesTheFileOrReportsThatItCannot() throws Exception {
        AudioCacheService cache = service();
        String kept = url("/kept.wav");
        String stuck = url("/stuck.wav");
        cache.download(kept);
        cache.download(stuck);
        drain();
        File file = new File(cache.getCachedFilePath(kept));
        File undeletable = new File(cache.getCachedFilePath(stuck));
        // The stuck URL's file is replaced by a directory holding a child, so deleting that path
        // fails.
        assertTrue(file.exists() && undeletable.delete() && new File(undeletable, "child").mkdirs());
        got.clear();
        // One delete goes in as an ACTION_DELETE intent and the other as a direct call; three
        // broadcasts are awaited between them.
        cache.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, kept), 0, 1);
        cache.deleteCache(stuck);
        Host.await(() -> got.size() >= 3);
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(kept));
        assertEquals("STATUS_CHANGE:READY DELETED ERROR:" + app.getString(R.string.unable_to_delete_file, undeletable.getPath()), events());
    }

    @Test
    public void indexIsSavedLoadedAndMerged() throws Exception {
        AudioCacheService cache = service();
        // a.wav goes into audio_cache.dat, and after the switch b.wav goes into
        // Audio596289_cache.dat.
        cache.setCacheStatus("http://h/a.wav", CacheStatus.QUEUED);
        cache.setCurrentCache("Audio596289_cache.dat");
        cache.setCacheStatus("http://h/b.wav", CacheStatus.ERROR);
        cache.onStartCommand(new Intent(ACTION_SAVE_CACHE), 0, 1);
        drain();
        assertEquals(1, count(BROADCAST_SAVED));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        cache.onDestroy();

        // Clearing audioCaches again makes the new service read audio_cache.dat from disk instead
        // of reusing the loaded map.
        field(AudioCacheService.class, "audioCaches").set(null, null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentCache("audio_cache.dat");
        drain();
        assertEquals(1, count(BROADCAST_LOADED));
        assertEquals(CacheStatus.QUEUED, restarted.getItem("http://h/a.wav").status);
        assertFalse(restarted.isCached("http://h/b.wav"));
        // Merging pulls b.wav's ERROR entry into the current cache, deletes the merged file and
        // gives a second LOADED broadcast.
        restarted.mergeAndDeleteCache("Audio596289_cache.dat");
        drain();
        Host.await(() -> !app.getFileStreamPath("Audio596289_cache.dat").exists());
        assertEquals(2, count(BROADCAST_LOADED));
        assertEquals(CacheStatus.ERROR, restarted.getItem("http://h/b.wav").status);
        assertTrue(restarted.isCached("http://h/a.wav"));

        // "[{" cannot be parsed, so loading it must end in one ERROR broadcast with nothing after
        // the colon in events.
        Files.write(app.getFileStreamPath("broken.dat").toPath(), "[{".getBytes());
        got.clear();
        restarted.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "broken.dat"), 0, 1);
        drain();
        assertEquals("ERROR:", events());
    }

    @Test
    public void pastItsCapacityTheOldestEntryAndItsFileGo() throws Exception {
        AudioCacheService cache = service();
        String oldest = url("/oldest.wav");
        cache.download(oldest);
        drain();
        File file = new File(cache.getCachedFilePath(oldest));
        // Adding getDefaultCapacity new entries puts the cache one entry past capacity with the
        // downloaded file as its oldest.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            cache.setCacheStatus("http://h/" + i + ".wav", CacheStatus.QUEUED);
        }
        Host.await(() -> count(BROADCAST_DELETED) > 0);
        assertFalse(file.exists());
        assertFalse(cache.isCached(oldest));
        assertTrue(cache.isCached("http://h/0.wav"));
        // The oldest entry is the one evicted: its file and entry go, a DELETED broadcast names
        // its URI, and 0.wav stays.
        assertEquals(oldest, last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void screenContextHandlersReachTheCache() throws Exception {
        Audio596286 offline = Host.open(Audio596286.class, null);
        Audio596289 screen = Host.open(Audio596289.class, null);
        // The screen's bound cache service, the instance Host.bindable wired up.
        AudioCacheService cache = (AudioCacheService) field(Audio596289.class, "audioCacheService").get(screen);
        String url = url("/reggae_kota.wav");
        // Track 1 of both screens is pointed at the local server.
        Host.playlist(screen).getItem(1).uri = url;
        Host.playlist(offline).getItem(1).uri = url;

        // Group 11 on track 1 is expected to download the file and send an AudioService intent
        // with TRACK_INDEX 1.
        select(screen, 11);
        List<Intent> played = drainIntents();
        assertEquals(1, played.get(0).getIntExtra("com.rennonor.lagureggae.terbaruoffline.extra.TRACK_INDEX", -1));
        File file = new File(cache.getCachedFilePath(url));
        assertTrue(file.exists());

        select(screen, 19);
        Host.await(() -> count(BROADCAST_DELETED) > 0);
        assertFalse(file.exists());

        // Group 12 is expected only to queue the download and start the downloader, which is left
        // unrun.
        select(screen, 12);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(url, download.getStringExtra(EXTRA_FROM_URI));
        assertEquals(CacheStatus.QUEUED, cache.getItem(url).status);
        // On the offline screen, group 13 is expected to start a FileDownloader CANCEL for the
        // URL; running it leaves the entry QUEUED.
        select(offline, 13); // Audio596289 names its 13 DELETE
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.rennonor.lagureggae.terbaruoffline.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(url, cancel.getStringExtra(EXTRA_FROM_URI));
        Host.runService(FileDownloader.class, cancel);
        assertEquals(CacheStatus.QUEUED, cache.getItem(url).status);

        // Group 18 is expected to reset the entry's recorded size from 1234 to 0.
        cache.setCacheSize(url, 1234);
        select(screen, 18);
        assertEquals(0, cache.getItem(url).size);
    }

    private void select(android.app.Activity screen, int group) {
        Host.chooseFromContextMenu(screen, group, 1);
    }

    /** A bound cache service whose current cache (audio_cache.dat) has been loaded; what it broadcast so far is dropped. */
    private AudioCacheService service() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentCache("audio_cache.dat");
        drain();
        got.clear();
        return cache;
    }

    private PendingIntent play(int track) {
        // The track number doubles as the request code, since PendingIntents whose intents differ
        // only in extras would otherwise match and share one.
        return PendingIntent.getService(app, track, new Intent(app, AudioService.class)
                .putExtra("com.rennonor.lagureggae.terbaruoffline.extra.TRACK_INDEX", track), PendingIntent.FLAG_IMMUTABLE);
    }

    /** Runs the cache's helper services as the system would; returns the track indexes of the AudioService intents sent. */
    private List<Integer> drain() throws Exception {
        List<Integer> tracks = new ArrayList<>();
        for (Intent intent : drainIntents()) {
            tracks.add(intent.getIntExtra("com.rennonor.lagureggae.terbaruoffline.extra.TRACK_INDEX", -1));
        }
        return tracks;
    }

    @SuppressWarnings("unchecked")
    private List<Intent> drainIntents() throws Exception {
        List<Intent> others = new ArrayList<>();
        Host.idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; Host.idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Host.runService((Class<? extends Service>) service, intent);
            } else {
                others.add(intent);
            }
        }
        return others;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String events() {
        Host.idle();
        StringBuilder text = new StringBuilder();
        for (Intent intent : got) {
            String action = intent.getAction();
            // Keeps only the text after the last dot of the action, then the status extra if any,
            // giving for example "STATUS_CHANGE:QUEUED".
            text.append(text.length() > 0 ? " " : "").append(action.substring(action.lastIndexOf('.') + 1));
            if (intent.hasExtra(EXTRA_STATUS)) {
                text.append(':').append(intent.getStringExtra(EXTRA_STATUS));
            } else if (action.equals(BROADCAST_ERROR)) {
                // An ERROR shows its message, or failing that the file extra.
                text.append(':').append(intent.hasExtra(EXTRA_ERROR_MESSAGE) ? intent.getStringExtra(EXTRA_ERROR_MESSAGE) : intent.getStringExtra(EXTRA_FILE));
            }
        }
        return text.toString();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all be in a filter for it to match, so the receivers only
        // see broadcasts carrying no category other than CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent last(String action) {
        Host.idle();
        // Scans from the end, so the newest broadcast with this action is the one returned.
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().equals(action)) {
                return got.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    private int count(String action) {
        Host.idle();
        int n = 0;
        for (Intent intent : got) {
            n += intent.getAction().equals(action) ? 1 : 0;
        }
        return n;
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // Gives access to a declared, possibly private, field for resetting or reading static and
        // instance state by reflection.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
