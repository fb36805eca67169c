/*
 * Robolectric tests for the jobs of the two playlist managers, Audio596286_PlaylistManager and
 * Audio596289_PlaylistManager, and for how the Audio596289 screen starts and follows them. Jobs
 * are intents built by job(), load() and expand(). Each job runs either through Host.runService or
 * through run(), which calls onHandleIntent directly and reports every status the manager writes
 * to its preferences. Results are checked in three places: the local broadcasts collected in
 * heard, the p.json file in the files directory, and the service intents the screen starts.
 * setCurrent() sets a manager's current playlist through reflection before jobs that expand or
 * save.
 */
package com.rennonor.lagureggae.terbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** The playlist managers load, expand, save and cancel through their intents; the radio screen follows them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String APP = "com.rennonor.lagureggae.terbaruoffline.";
    /**
     * Extra names share one prefix for both managers, while action names use each manager's
     * prefix().
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    private static final String P = "p.json";
    /**
     * Load intents use DAY as their max age; tests move a file's time back 2 days to exceed it.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final Class<Audio596289_PlaylistManager> M89 = Audio596289_PlaylistManager.class;
    private static final List<Class<? extends Service>> MANAGERS = List.of(Audio596286_PlaylistManager.class, M89);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by save and expand and read by load; tests delete it to start again.
     */
    private final File file = new File(app.getFilesDir(), P);
    /**
     * Builds up across a test; heard() empties it, so each loop pass checks only its own
     * broadcasts.
     */
    private final List<String> heard = new ArrayList<>();

    /** Hears the managers' local broadcasts as "NAME STATUS PLAYLIST". */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Five broadcast names for each of the two managers, e.g. APP +
        // "Audio596289.PlaylistManager.broadcast.PLAYLIST_LOADED".
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            for (Class<?> manager : MANAGERS) {
                filter.addAction(prefix(manager) + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot and adds status and playlist id. Every " null"
                // is then removed, so missing extras vanish, e.g. "PLAYLIST_SAVED".
                heard.add((intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(EXTRA + "STATUS") + " "
                        + intent.getStringExtra(EXTRA + "PLAYLIST_ID")).replace(" null", ""));
            }
        }, filter);
    }

    @Test
    public void loadHandsOverOnlyASavedPlaylistYoungerThanTheMaxAge() throws Exception {
        for (Class<? extends Service> m : MANAGERS) {
            // A fresh file loads "p". Two days old gives STALE; the manager's own load intent has
            // no max age and loads anyway. A time one hour ahead is also STALE. A deleted file
            // gives NOT_FOUND, and an empty file name gives ERROR_LOADING.
            new Playlist.Storage(seed("p")).write(app, P);
            Host.runService(m, load(m, P));
            file.setLastModified(System.currentTimeMillis() - 2 * DAY);
            Host.runService(m, load(m, P));
            Host.runService(m, m == M89 ? Audio596289_PlaylistManager.createLoadIntent(app, P)
                    : Audio596286_PlaylistManager.createLoadIntent(app, P)); // any age
            file.setLastModified(System.currentTimeMillis() + 3600 * 1000L);
            Host.runService(m, load(m, P));
            file.delete();
            Host.runService(m, load(m, P));
            Host.runService(m, load(m, ""));
            assertEquals("[PLAYLIST_LOADED p, PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED p, PLAYLIST_NOT_LOADED STALE, "
                    + "PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_LOADING]", heard());
        }
    }

    @Test
    public void screenShowsAFreshSavedPlaylistAtItsTrackAndExpandsAStaleOne() throws Exception {
        String name = "Audio596289_playlist.json";
        new Playlist.Storage(seed("Audio596289/playlist_1")).write(app, name);
        // The saved file is stale, so the screen expands its resources instead and shows Reggae
        // Pantai first.
        new File(app.getFilesDir(), name).setLastModified(System.currentTimeMillis() - 2 * DAY);
        Audio596289 stale = Host.open(Audio596289.class, null);
        assertTrue(Host.describe(stale).startsWith("Radio Reggae\n > Reggae Pantai | A beach reggae riddim\n"));
        stop(stale);
        Host.runStartedServices();
        // After the stop's jobs have run, a fresh seed is written; a new screen shows tracks A and
        // B, with B current because seed() sets index 1.
        new Playlist.Storage(seed("Audio596289/playlist_1")).write(app, name);
        assertTrue(Host.describe(Host.open(Audio596289.class, null)).startsWith("Radio Reggae\n - A | a\n > B | b\n"));
    }

    @Test
    public void expandBuildsTheArraysUnderTheSameHeaderAndSavesWhenAsked() throws Exception {
        for (Class<? extends Service> m : MANAGERS) {
            setCurrent(m, seed("p"));
            // Expanding without the save flag writes no file.
            Host.runService(m, expand(m, P, false));
            assertFalse(file.exists());
            Host.runService(m, expand(m, P, true));
            // Expansion keeps the header but replaces the tracks with the three resource entries
            // and their FILE, URL and STREAM types.
            assertEquals(header(seed("p")), header(read()));
            assertEquals("[Reggae Pantai FILE, Reggae Kota URL, Radio Reggae Live STREAM]", tracks(read()));
            file.delete();
            setCurrent(m, null);
            // With no current playlist the expand fails with ERROR_EXPANDING.
            Host.runService(m, expand(m, P, true));
            assertEquals("[PLAYLIST_EXPANDED p, PLAYLIST_EXPANDED p, PLAYLIST_SAVED, ERROR ERROR_EXPANDING]", heard());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOneOrAFileName() throws Exception {
        for (Class<? extends Service> m : MANAGERS) {
            setCurrent(m, seed("p"));
            Host.runService(m, job(m, "SAVE", P));
            assertEquals(header(seed("p")) + tracks(seed("p")), header(read()) + tracks(read()));
            // A null file name and a missing current playlist both give ERROR_SAVING.
            Host.runService(m, job(m, "SAVE", null));
            setCurrent(m, null);
            Host.runService(m, job(m, "SAVE", P));
            assertEquals("[PLAYLIST_SAVED, ERROR ERROR_SAVING, ERROR ERROR_SAVING]", heard());
        }
    }

    @Test
    public void screenSavesOnStopUnlessItsManagerIsSaving() throws Exception {
        Audio596289 screen = Host.open(Audio596289.class, null);
        // Refresh starts an EXPAND job. The screen stops while that job is EXPANDING, and the
        // recorded status then also reports saving (see recordedStatusAnswersTheScreensQueries).
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        run(M89, shadowOf(app).getNextStartedService(), (status, manager) -> {
            if (status == PlaylistStatus.EXPANDING) {
                stop(screen);
            }
        });
        // So that stop starts no job; a screen stopped while the manager is idle starts SAVE.
        assertNull(shadowOf(app).peekNextStartedService());
        stop(Host.open(Audio596289.class, null));
        assertEquals("SAVE", next());
    }

    @Test
    public void cancelWhileLoadingOrExpandingHandsNoPlaylistOver() throws Exception {
        // The player asks for playlist "p" while it has none loaded, and waits for a manager to
        // hand it over.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.onStartCommand(new Intent(APP + "audio.action.PLAY").putExtra(APP + "extra.PLAYLIST_ID", "p"), 0, 1);
        new Playlist.Storage(seed("p")).write(app, P);
        for (Class<? extends Service> m : MANAGERS) {
            setCurrent(m, seed("p"));
            // CANCEL goes to the same manager instance from inside the status listener, i.e. while
            // onHandleIntent is still running.
            BiConsumer<PlaylistStatus, Service> cancel = (status, manager) -> {
                if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
                    manager.onStartCommand(job(m, "CANCEL", null), 0, 2);
                }
            };
            run(m, load(m, P), cancel);
            run(m, expand(m, P, true), cancel);
            // A cancelled load broadcasts no playlist id, a cancelled expand names "p", and
            // neither hands a playlist to the player.
            assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING p]", heard());
            assertNull(player.getPlaylist());
        }
        Host.runService(M89, load(M89, P));
        assertEquals("an uncancelled load reaches the waiting player", "p", player.getPlaylist().id);
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrFailedAndARestartExpandsOrReloads() throws Exception {
        Audio596289 screen = Host.open(Audio596289.class, null);
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        for (boolean fails : new boolean[] {false, true}) {
            menu(screen).performIdentifierAction(R.id.refresh, 0);
            if (fails) {
                // Clearing the current playlist makes the second refresh fail; either way the
                // progress view collapses once the job ends.
                setCurrent(M89, null); // gone before the manager expands it
            }
            Host.runStartedServices();
            assertFalse(refresh.isActionViewExpanded());
        }
        stop(screen);
        Host.runStartedServices();
        // An expand with no file name runs while the screen is stopped; after the restart the
        // screen shows progress and starts EXPAND, which collapses it when run.
        Host.runService(M89, expand(M89, null, false));
        restart(screen);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("EXPAND", next());
        Host.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        stop(screen);
        Host.runStartedServices();
        // Another stop and restart starts LOAD instead.
        restart(screen);
        assertEquals("LOAD", next());
    }

    @Test
    public void recordedStatusAnswersTheScreensQueries() throws Exception {
        List<String> seen = new ArrayList<>();
        // Records each status with the expanding, loading and saving flags as E, L, S or "-".
        BiConsumer<PlaylistStatus, Service> note = (status, manager) -> seen.add(status + " "
                + (Audio596289_PlaylistManager.isExpanding(app) ? "E" : "-")
                + (Audio596289_PlaylistManager.isLoading(app) ? "L" : "-")
                + (Audio596289_PlaylistManager.isSaving(app) ? "S" : "-"));
        run(M89, load(M89, P), note);
        setCurrent(M89, seed("p"));
        run(M89, expand(M89, P, true), note);
        // A missing p.json goes LOADING then NOT_FOUND. Expand with save goes EXPANDING (all three
        // flags), EXPANDED, SAVING and SAVED, and each final status clears its flags.
        assertEquals("[LOADING -L-, NOT_FOUND ---, EXPANDING ELS, EXPANDED ---, SAVING --S, SAVED ---]", seen.toString());
    }

    @Test
    public void storageRoundTripKeepsEveryFieldTheManagersCopy() throws Exception {
        Playlist saved = seed("p");
        // Every header field is set away from its default, and the order is shuffled, so the round
        // trip must keep each one and the play order.
        saved.assetFolder = "audio";
        saved.updateMode = Playlist.UpdateMode.AUTOMATIC;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        saved.state = AudioService.State.Paused;
        saved.getItem(1).artist = "Artist";
        saved.shuffle();
        new Playlist.Storage(saved).write(app, P);
        Playlist read = read();
        assertEquals(header(saved) + saved.getCurrentIndex() + tracks(saved),
                header(read) + read.getCurrentIndex() + tracks(read));
        assertTrue("same tracks in the same play order", read.matches(saved));
    }

    /** A playlist with every header field the managers copy and two tracks, the second one current. */
    private static Playlist seed(String id) {
        Playlist.Builder builder = new Playlist.Builder(id, "N");
        builder.description = "D";
        builder.category = "C";
        builder.author = "A";
        builder.version = "2";
        builder.ownerClassName = "O";
        // Two tracks, a local file and a URL, with types "file" and "url".
        Playlist playlist = builder.addTracks(new String[] {"a.wav", "http://h/b.mp3"}, new String[] {"A", "B"},
                new String[] {"a", "b"}, new String[] {"file", "url"}).build();
        playlist.setCurrentIndex(1);
        return playlist;
    }

    private static String header(Playlist p) {
        // String.join writes a null field as "null", so null fields also compare equal.
        return String.join("|", p.id, p.name, p.description, p.category, p.author, p.version, p.ownerClassName,
                p.assetFolder) + p.updateMode + p.playbackMode + p.repeatMode + p.state;
    }

    private static String tracks(Playlist p) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            // trim drops the trailing space when the artist is empty, e.g. "Reggae Pantai FILE".
            tracks.add((item.title + " " + item.type + " " + item.artist).trim());
        }
        return tracks.toString();
    }

    private Playlist read() throws Exception {
        Playlist.Storage storage = new Playlist.Storage();
        // Reads p.json into storage and then builds the playlist from it.
        storage.read(app, P);
        return storage.toPlaylist(app);
    }

    private static String prefix(Class<?> manager) {
        // E.g. Audio596289_PlaylistManager becomes APP + "Audio596289.PlaylistManager.".
        return APP + manager.getSimpleName().replace('_', '.') + ".";
    }

    private Intent job(Class<?> manager, String action, String fileName) {
        // The file name extra is set even when null, which the save test relies on.
        return new Intent(prefix(manager) + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent load(Class<?> manager, String fileName) {
        return job(manager, "LOAD", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    private Intent expand(Class<?> manager, String fileName, boolean save) {
        // Both managers expand from the Audio596289 resource arrays, so both give the same three
        // tracks.
        return job(manager, "EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596289_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596289_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596289_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596289_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** Runs a manager's job as Host.runService does, telling each status the manager records meanwhile. */
    private void run(Class<? extends Service> manager, Intent job, BiConsumer<PlaylistStatus, Service> then) throws Exception {
        // Only created, not started, so the job runs just once, through the direct onHandleIntent
        // call below, on this thread.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager, job).create();
        // The manager records its status in preferences named like prefix() without the trailing
        // dot.
        SharedPreferences prefs = app.getSharedPreferences(APP + manager.getSimpleName().replace('_', '.'), 0);
        SharedPreferences.OnSharedPreferenceChangeListener watcher = (p, key) ->
                then.accept(PlaylistStatus.valueOf(p.getString(key, null)), controller.get());
        prefs.registerOnSharedPreferenceChangeListener(watcher);
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), job);
        // Unregistering keeps later jobs from calling this listener; Host.idle then lets queued
        // work run before heard is checked.
        prefs.unregisterOnSharedPreferenceChangeListener(watcher);
        controller.destroy();
        Host.idle();
    }

    private String heard() {
        String text = heard.toString();
        heard.clear();
        return text;
    }

    /** The action of the next manager job a screen has started. */
    private String next() {
        // Peeks without removing, and strips the Audio596289 manager's action prefix, e.g.
        // "EXPAND".
        return shadowOf(app).peekNextStartedService().getAction().replace(prefix(M89) + "action.", "");
    }

    private static Menu menu(Audio596289 screen) {
        // The screen's toolbar uses the appcompat action bar id.
        return ((Toolbar) screen.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private static void stop(Audio596289 screen) {
        // Lifecycle methods are called directly, with no activity controller.
        screen.onPause();
        screen.onStop();
    }

    private static void restart(Audio596289 screen) {
        screen.onRestart();
        screen.onStart();
        screen.onResume();
    }

    private static void setCurrent(Class<?> manager, Playlist playlist) throws Exception {
        // Static method, so the receiver is null.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }
}
