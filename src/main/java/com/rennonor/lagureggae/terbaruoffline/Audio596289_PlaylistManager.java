/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the working playlist in a static field that the rest of the app shares. Each step sets a
 * status, held in a volatile field and copied into shared preferences under "STATUS", so the
 * static helpers can report progress from any context. Loading reads a file through
 * Playlist.Storage, checks its age and hands the result to AudioService before broadcasting it.
 * Expanding rebuilds the current playlist with tracks from string-array resources and can then
 * save it. A cancel request is acted on in onStartCommand on the main thread, not in the worker
 * queue.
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

public class Audio596289_PlaylistManager extends IntentService {
    /**
     * Names the shared preferences file that holds the status, and with a trailing dot is the
     * prefix that getPackagePrefix returns.
     */
    private static final String broadcastPackage = "com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager";

    /**
     * Actions accepted in start intents. CANCEL is acted on in onStartCommand; the others are
     * handled in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent to report each outcome; every broadcast also carries
     * CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request and broadcast intents; EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * appear in both directions.
     */
    public static final String EXTRA_FILENAME = "com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource IDs of the string arrays read during expansion; an absent extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static so it outlives any one service instance; load and expand replace it on success, and
     * save writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Builder expander;
    /**
     * Set by a cancel request; nothing in this class clears it, so later load and expand requests
     * on the same instance report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private volatile Playlist.Storage fileStore;

    public Audio596289_PlaylistManager() {
        super("Audio596289_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, so a file of any age is
     * accepted; without this extra onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio596289_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null, leaving the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING, or LOADING unchanged when only cancellation stopped the read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field, not a local, so onStartCommand and onDestroy can mark this read as
        // cancelled while it runs.
        this.fileStore = new Playlist.Storage();

        if (this.fileStore != null) {
            try {
                // Captured before the read, so the time spent reading is not counted in the file's
                // age.
                long timeNow = System.currentTimeMillis();

                this.fileStore.read(this, filename);

                // A cancel from this service, a cancelled storage or a failed read all abort; only
                // the failure case sets a status here.
                boolean readAborted = (cancelled || this.fileStore.isCancelled() || this.fileStore
                        .hasFailed());

                if (!readAborted) {
                    // Example: with a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms
                    // ago is too old, so the status becomes STALE and null is returned; with a
                    // limit of 0 the test below never rejects.
                    long ageMillis = timeNow - fileStore.timestampMillis;

                    // A positive maximum age rejects files older than it (or dated in the future)
                    if (!((maxAgeMillisecs > 0)
                            && ((ageMillis < 0) || (ageMillis > maxAgeMillisecs)))) {

                        playlist = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file sets NOT_FOUND, which onHandleIntent then sends in a
                // PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it has to be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished read or write unless a save is under way, so a save in progress is
        // left to finish.
        if ((status != PlaylistStatus.SAVING) && (fileStore != null)
                && (fileStore.isReading() || fileStore.isWriting())) {
            fileStore.state = Playlist.Storage.State.CANCELLED;
        }

        // A builder that is still pending or running is stopped as well.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileStore != null) {
                    fileStore.state = 
                            Playlist.Storage.State.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written first so that isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
                // absent.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        (24 * 60 * 60 * 1000));

                // A null or empty filename skips the read and reports ERROR_LOADING with an error
                // broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename,
                            maxAgeMillisecs);

                    // All three cancellation sources are checked again after the read; any one of
                    // them turns the result into CANCELLED_LOADING.
                    if ((!cancelled)
                            && ((fileStore == null) || (!fileStore.isCancelled()))
                            && ((this.expander == null) || (!this.expander
                            .isCancelled()))) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = newPlaylist;

                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        newPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist but no cancel: the broadcast carries the status
                            // loadPlaylist left, such as STALE or NOT_FOUND.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the shared field, since setCurrentPlaylist may replace it
                // meanwhile.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    Playlist expandedPlaylist = null;

                    // Callers must supply all four IDs: 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename extra is null, which passes the empty-string test;
                    // savePlaylist then reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the playlist's id and name and copies its metadata
                            // below, so the expanded playlist keeps its identity and gets its
                            // tracks from the arrays.
                            expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.version = playlistToExpand.version;
                                expander.ownerClassName = playlistToExpand.ownerClassName;

                                expandedPlaylist = expander.addTracks(files,
                                        titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The builder is checked after build, so a cancel that arrived during
                    // addTracks is reported as CANCELLED_EXPANDING.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the shared field changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast and before any save, so listeners and
                            // later SAVE requests see the expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saves the expanded playlist directly; the status then moves on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
                    // without one the error carries neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared field holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename, then writes synchronously and
     * broadcasts SAVED or an error carrying the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave == null) || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so a cancel request can mark the write; onDestroy leaves it alone
            // because the status is SAVING.
            fileStore = new Playlist.Storage(playlistToSave);
            if (fileStore == null) {
                return;
            } else {
                try {
                    fileStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Receivers can match broadcast actions against this prefix, the preferences name plus a dot.
     */
    public static String getPackagePrefix() {
        return broadcastPackage + ".";
    }

    /**
     * Reads the status another component last saved, or UNKNOWN if none is stored; only setStatus
     * writes this key, always with a constant's name, which valueOf needs.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = 
                PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper
                .getSharedPreferences(
                        broadcastPackage,
                        Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            readStatus = PlaylistStatus
                    .valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN
                            .name()));
        }

        return readStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == 
                PlaylistStatus.EXPANDING);
    }

    /**
     * Expanding also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return ((readStatus == 
                PlaylistStatus.LOADING)
                || 
                (readStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Expanding also counts as saving, so an expand followed by a save reads as busy from start to
     * finish.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return ((readStatus == 
                PlaylistStatus.SAVING) || 
                (readStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * commit writes synchronously, so the new status is stored before setStatus returns and
     * readers in other components see it at once.
     */
    private void saveStatusPref(String key,
                                PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences(
                broadcastPackage, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes both to the field, which the broadcasts read, and to preferences,
     * which the static helpers read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * The error carries the current status name so receivers can tell which step failed; the
     * filename and ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after a write that did not throw, and carries the filename that was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
