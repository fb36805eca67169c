/*
 * Runs playlist jobs in the background: loading a playlist from a file, expanding the current
 * playlist with tracks taken from string-array resources, and saving it to a file. IntentService
 * delivers each LOAD, EXPAND or SAVE intent to onHandleIntent one at a time on a worker thread.
 * Every step is recorded through setStatus, which mirrors the status into SharedPreferences so
 * that the static isX/getStatus helpers can read it from any Context. Outcomes go out as local
 * broadcasts, and the static currentPlaylist is shared with the rest of the process and also
 * changed here. CANCEL is acted on in onStartCommand, on the main thread, so that it takes effect
 * while a job is still running.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596286_PlaylistManager extends IntentService {
    /**
     * Shared by the whole process: LOAD and EXPAND replace it when they succeed, and EXPAND and
     * SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status last written to preferences; broadcastError and
     * PLAYLIST_NOT_LOADED report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.Storage playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    /**
     * Once set by CANCEL it stays true for the rest of this service instance's life, so any intent
     * handled later by the same instance also counts as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio596286_PlaylistManager() {
        super("Audio596286_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist. Without this
     * extra, onHandleIntent falls back to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio596286_PlaylistManager.class);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on every failure path and sets the matching status, except for a cancellation
     * without failure, where the status stays LOADING and onHandleIntent reports the cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.Storage();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is sampled before the read, so the file's age is measured from the
                // moment loading started.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.read(this, fileName);
                if (cancelled || playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long savedAt = playlistLoader.timestampMillis;
                // A saved time in the future counts as stale, just like one that is too old.
                // Example: with maxAgeMillis 86400000 and a file saved 90000000 ms ago, the result
                // is STALE and null.
                if (maxAgeMillis > 0 && ((currentTimeMillis - savedAt < 0) || (currentTimeMillis - savedAt > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Tells AudioService about the loaded playlist before returning; currentPlaylist
                // itself is only replaced later, by onHandleIntent.
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager", Context.MODE_PRIVATE);
        // Only a stored key is parsed; without one the result is UNKNOWN. valueOf throws if the
        // stored text does not name a PlaylistStatus constant.
        return (sharedPreferences != null && sharedPreferences.contains("STATUS")) ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the write and falls through to
     * ERROR_SAVING plus an error broadcast. A write that throws IOException ends the same way.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.Storage(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // On success it returns here, so the error path below is reached only by rejected
                // input or a failed write.
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes to both the field and preferences, so callers in other components
     * see it through getStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is readable by getStatus as soon
                // as this returns.
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status, so setStatus must be called before it for the receiver to see
     * why the job failed. Null arguments are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, because every outcome is
        // reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an active read or write as cancelled, except while the status is SAVING, so that a
        // save in progress is left to finish.
        if (!(status == PlaylistStatus.SAVING || playlistLoader == null || (!playlistLoader.isReading() && !playlistLoader.isWriting()))) {
            playlistLoader.state = Playlist.Storage.State.CANCELLED;
        }
        if (!(playlistExpander == null || (!playlistExpander.isPending() && !playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME");
                // With this extra absent, files older than one day (86400000 ms) are treated as
                // stale.
                long maxAgeMillis = intent.getLongExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Checks all cancellation sources after the load, because a CANCEL can arrive on
                // the main thread at any time while loadPlaylist is running.
                if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME", fileName);
                    // Receivers get both the file name and the playlist id; currentPlaylist is
                    // already set when the broadcast is sent.
                    loadedIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Status here is ERROR_LOADING, STALE or NOT_FOUND, as left by loadPlaylist.
                    notLoadedIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // All four array resource ids must be supplied. A missing extra gives 0, which
                    // is not a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME");
                    // A null file name still passes this test, so the save is attempted and then
                    // rejected inside savePlaylist with ERROR_SAVING.
                    if (!"".equals(fileName)
                            && intent.getBooleanExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The new builder keeps the current playlist's id and name, and the
                            // metadata fields are copied below, so the expanded playlist replaces
                            // the old one under the same identity.
                            playlistExpander = new Playlist.Builder(playlist.id, playlist.name);
                            if (playlistExpander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.Builder builder = playlistExpander;
                                builder.description = playlist.description;
                                builder.category = playlist.category;
                                builder.author = playlist.author;
                                builder.version = playlist.version;
                                builder.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL that arrives during build() shows up here as a cancelled builder.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Expansion success is broadcast before any save, so listeners see
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again and then reports SAVED or ERROR_SAVING; a null
                // currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can stop the loader or
        // builder of the job that is running. The intent is still queued by super and later
        // ignored by onHandleIntent.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
