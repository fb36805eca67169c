/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to a playback service and a
 * cache service, and mirrors their state in a list, a seek bar, a title line and control buttons.
 * Playlist contents come either straight from string-array resources or from a separate
 * playlist-manager service, whose local broadcasts replace this.playlist; syncServicePlaylist and
 * refreshPlaylistView then pass the new list to the playback service and the list view. Binding
 * and three local broadcast receivers are set up in onStart and torn down in onStop. Context-menu
 * items lead to set-as-sound flows that first check write-settings and storage permission, to
 * sharing, to track-info dialogs, and to cache downloads. Shuffle and repeat choices are written
 * to shared preferences and read back on every query.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own track-click and context-menu listener, so the
 * playlist adapter built in refreshPlaylistView calls back into onTrackClick and
 * onCreateTrackContextMenu, and onCreate attaches the transport buttons to onClick.
 */
public class Audio596286
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.OnTrackClickListener,
PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Keys from here down to STATUS_TEXT_KEY name values written in onSaveInstanceState and read
     * back in onCreate, so the track-info dialog, the refresh state and the title survive the
     * activity being recreated.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * These three keys live in the activity-private preferences from getPreferences, not in the
     * shared file from getPrefs; saveListState writes them and restoreListScroll reads the list
     * index back.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Intent extra holding a track index to start as soon as both the playlist and the service are
     * ready; -1, the default, means no auto-play.
     */
    private static final String AUTOPLAY_TRACK_INTENT_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_INTENT_EXTRA = "fromNotification";
    /**
     * Shared-preference keys that hold the enum name of the repeat mode and the shuffle mode,
     * written by setRepeatMode and setPlaylistMode and parsed by loadSavedRepeatMode and
     * loadSavedShuffleMode.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static boolean sessionFlag = true;
    /**
     * One checker shared by every instance, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true in onStart before the bind has completed, so it means "bind requested or bound";
     * onStop unbinds whenever it is true, and onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track-info dialog (dialog 2). setTrackInfo fills
     * them, onCreate restores them from the bundle, and onPrepareDialog copies them into the
     * views, hiding any row whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (dialog 3) is up. It is parcelled
     * into the bundle, and onCreate treats a restored value as track info still pending.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoLoadTask trackInfoTask;
    /**
     * Compared by differsFromLastBadHtml: a live stream whose uri equals this value skips the
     * network fetch and goes straight to an empty info dialog. It is kept across recreation
     * through LAST_BAD_7_HTML_KEY.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources allow the playlist-manager path (load or expand); it decides
     * whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, the first track is played once the service connects or the
     * playlist view is refreshed, and it is then reset.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays startRefreshAnimation when it sees this set.
     */
    private boolean progressPending;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item (true) or removes it (false).
     */
    private boolean refreshPending;
    /**
     * True while dialog 2 is open; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog only fills the views when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
     * share paths pass it to AppInfo.getAppName.
     */
    int appNameResId = -1;
    /**
     * pendingPermissionCode and pendingTrackIndex carry a set-as-sound request across permission
     * dialogs and the settings screen; -1 means none. The code is 1 for ringtone, 2 for
     * notification and 3 for alarm, matching the switches in requestStorageThenSetSound and
     * onRequestPermissionsResult.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    private AudioPlayerType playerType = AudioPlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colours; applyToolbarTheme, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both before the indicators use them.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested marks a bindService call
     * whose connection may not have arrived yet. onStart checks both so it never binds twice, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches that decide which items onCreateTrackContextMenu adds; onContextItemSelected checks
     * the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Flipped on every blink so the current-time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument Handler constructor during construction on the main thread, so
     * its posts run on that thread; showTrackInfoDialog and onPrepareDialog use it.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Copied from AUTOPLAY_TRACK_INTENT_EXTRA in onCreate and consumed exactly once, by
     * onServiceConnected or refreshPlaylistView, which reset it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service: on connect it stores the service, refreshes the
     * controls, and reconciles playlists so the activity and the service refer to the same list
     * when their ids match.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService instance; any other binder type would fail this cast.
            Audio596286.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Audio596286.this.serviceBound = true;
            // Redraws the controls first, so the seek bar, times and buttons reflect whatever the
            // service is already doing.
            Audio596286.this.refreshPlaybackUi();
            // If this playlist is the service's and playback is paused, the blinking current-time
            // display resumes, matching what the Paused broadcast does.
            if (Audio596286.this.audioService != null && Audio596286.this.getCurrentPlaylistIsPlaying() && Audio596286.this.audioService.getState() == AudioService.State.Paused && Audio596286.this.progressBlinker != null) {
                Audio596286.this.progressBlinker.start();
            }
            // Three outcomes: the service holds a non-empty list with the same id, so the activity
            // adopts the service's copy and its current track; the service holds nothing, so it
            // receives this.playlist; or the service holds a different list, which is left
            // untouched.
            if (Audio596286.this.playlist != null && Audio596286.this.audioService != null) {
                Playlist playlist = Audio596286.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio596286.this.playlist.hasSameId(playlist)) {
                        Audio596286.this.playlist = playlist;
                        Audio596286.this.audioService.playerType = 0;
                        Audio596286.this.audioService.setShouldResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio596286.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // Empty or missing service playlist: hand ours over with player type 0 and
                    // resume turned off, as the other hand-over paths do.
                    Audio596286.this.audioService.setPlaylist(Audio596286.this.playlist);
                    Audio596286.this.audioService.playerType = 0;
                    Audio596286.this.audioService.setShouldResume(false);
                }
                // A pending auto-play index wins over the play-first-track flag; both are cleared
                // once used so a later reconnect does not start playback again.
                if (Audio596286.this.autoPlayTrack >= 0) {
                    Audio596286.this.playTrackAt(Audio596286.this.autoPlayTrack);
                    Audio596286.this.autoPlayTrack = -1;
                    Audio596286.this.autoPlayPending = false;
                } else if (Audio596286.this.autoPlayPending) {
                    Audio596286.this.playTrackAt(0);
                    Audio596286.this.autoPlayPending = false;
                }
            }
            // Indicators are refreshed on every connect because getShuffleMode and getRepeatMode
            // may now fall back to values from the service.
            Audio596286.this.updateShuffleIndicator(Audio596286.this.getShuffleMode());
            Audio596286.this.updateRepeatIndicator(Audio596286.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio596286.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service: on connect it selects the shared cache file, merges this
     * screen's own cache file into it, and starts a CacheSyncTask to reconcile cache records with
     * the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio596286.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Audio596286.this.cacheBound = true;
            Audio596286.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Audio596286.this.audioCacheService.mergeAndDeleteCache("Audio596286_cache.dat");
            // CacheSyncTask is an inner class; owner must be set before execute because
            // doInBackground reads the playlist, service and cache service through it.
            Audio596286.this.cacheSyncTask = Audio596286.this.new CacheSyncTask();
            Audio596286.this.cacheSyncTask.owner = Audio596286.this;
            Audio596286.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio596286.this.cacheBound = false;
            // The cache service reference itself is kept; only the flag and cacheApi are cleared.
            Audio596286.this.cacheApi = null;
        }
    };
    /**
     * Each run flips the current-time view between VISIBLE (0) and INVISIBLE (4) and records the
     * new state; stopTitleBlink stops the blinker and forces VISIBLE again.
     */
    private Blinker progressBlinker = new Blinker(new Runnable(){

        @Override
        public final void run() {
            if (Audio596286.this.currentTimeView != null) {
                TextView textView = Audio596286.this.currentTimeView;
                int n = Audio596286.this.blinkVisible ? 0 : 4;
                textView.setVisibility(n);
                Audio596286.this.blinkVisible = !Audio596286.this.blinkVisible;
            }
        }
    });
    /**
     * Progress loop: reads the service position, updates the seek bar and time text, and reposts
     * itself after 1000 ms only while the service reports playing, so the loop ends by itself on
     * pause or stop. It does nothing without a service or a seek bar.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio596286.this.audioService == null) {
                return;
            }
            if (Audio596286.this.seekBar != null) {
                int n = Audio596286.this.audioService.getCurrentPosition();
                // A position of -1 is passed to the seek bar unchanged but shown as "0:00" instead
                // of being formatted.
                if (n != -1) {
                    Audio596286.this.seekBar.setProgress(n);
                    Audio596286.this.setCurrentTimeText(TimeFormatter.format(n));
                } else {
                    Audio596286.this.seekBar.setProgress(n);
                    Audio596286.this.setCurrentTimeText("0:00");
                }
                if (Audio596286.this.audioService.isPlaying()) {
                    Audio596286.this.seekBar.postDelayed(Audio596286.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "2001"
     * gives "Song (A, 2001)"; with only an album "B" it gives "Song (B)". With no title the uri is
     * used instead. A non-empty result is wrapped in the listening_to string and an empty one is
     * returned as-is.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // When shouldShareUri is true the uri is appended after a space, e.g. "Song (A) "
                // plus the uri; otherwise only the composed title is kept.
                nowPlaying = audioItem.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }
        return nowPlaying.length() != 0 ? this.getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Final step of the set-as-sound flow. It stores the request, then: without storage permission
     * it either shows a rationale dialog whose OK asks for it, or asks directly; the answer
     * arrives in onRequestPermissionsResult under the same request code. With permission it sets
     * the sound now and clears the pending request.
     */
    private void requestStorageThenSetSound(int requestCode, int index) {
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending code doubles as the permission request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio596286.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio596286.this.pendingPermissionCode);
                                return;
                            }
                            // showConfirmDialog hands the same listener to both buttons, so cancel
                            // and any other button end up here and drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio596286.this.pendingPermissionCode = -1;
                                Audio596286.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio596286.this.pendingPermissionCode = -1;
                        Audio596286.this.pendingTrackIndex = -1;
                    }

                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps request codes 1, 2 and 3 to ringtone, notification and alarm; any other code does
        // nothing but still clears the pending state.
        switch (requestCode) {
            case 1: {
                this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, with the given maximum age in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.action.LOAD", null, this, Audio596286_PlaylistManager.class);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME", "Audio596286_playlist.json");
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog-2 fields. With real track info, the title becomes the item title, a blank
     * line and the stream's song title, and trackInfoShoutcast gets five lines (status, listeners,
     * peak, maximum, bitrate). Artist, album and year are always cleared, so onPrepareDialog hides
     * those rows.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String shoutcast;
        // The check is by reference against TrackInfo.empty(), so only that exact object, or null,
        // selects the plain branch.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Finish point of the info fetch. It clears the task and the pending item, then on the main
     * handler swaps the progress dialog (3) for the info dialog (2) after filling its fields and
     * resetting the scroll position to the top.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio596286.this.removeDialog(3);
                    Audio596286.this.setTrackInfo(audioItem, trackInfo);
                    Audio596286.this.trackInfoScrollY = 0;
                    Audio596286.this.showingTrackInfo = true;
                    Audio596286.this.showDialog(2);
                    Audio596286.this.differsFromLastBadHtml(audioItem.uri);
                }

            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive tint, SHUFFLE keeps the current icon
     * and uses the active tint, and any other value falls back to the inactive look. The method
     * does nothing when the indicator view is absent.
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode mode) {
        int color;
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveTint;
                break;
            }
            case SHUFFLE: {
                color = this.activeTint;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to this.playlist and the service's playlist, updates the indicator,
     * saves the mode name with a synchronous commit, and shows the toast text when it is
     * non-empty. Choosing SHUFFLE reorders this.playlist immediately.
     */
    private void setPlaylistMode(Playlist.PlaybackMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.playbackMode = mode;
            if (Playlist.PlaybackMode.SHUFFLE == mode) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            // The service list gets its own shuffle only when there is no local playlist or
            // hasSameTracks reports a difference from it.
            if (Playlist.PlaybackMode.SHUFFLE == mode && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the repeat icon in the active tint; the last filter set wins. Without
     * the indicator view nothing happens.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (mode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveTint;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeTint;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.activeTint;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the repeat mode to the service and to this.playlist, redraws the indicator, saves the
     * mode name synchronously, and toasts when text is given; the options-menu paths pass null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The single click listener serves both buttons, so each caller switches on the button id it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when the caller says playback is on and the service's
     * playlist has the same id as this one; otherwise play is shown. Visibility 8 is GONE and 0 is
     * VISIBLE, and both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.getCurrentPlaylistIsPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * False without a cache service or a file name; otherwise checks that the path the cache
     * service reports actually exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; a null lastBadHtml makes any non-null uri
     * count as different.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of set-as-sound when system settings cannot be written. It stores the request,
     * and OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult then continues with requestStorageThenSetSound. Cancel clears the request.
     */
    private void requestWriteSettingsThenSetSound(int requestCode, int index) {
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.rennonor.lagureggae.terbaruoffline"));
                        Audio596286.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio596286.this.pendingPermissionCode = -1;
                        Audio596286.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio596286.this.pendingPermissionCode = -1;
                Audio596286.this.pendingTrackIndex = -1;
            }

        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist; with no service
        // playlist, the new list is simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service list differs from the current one: a different id ends the
                // method, so the service keeps its own list. With the same id, the service's
                // current track is found in the new list, trying its index first, then the item,
                // then its uri. Example: service index 4 holding a different item, item found at 2
                // in the new list, so the new list's current index becomes 2.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list so the UI reads the same
                // state from either object.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * One Toast instance is reused and only its text changes; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * A textColor of -1 means "take it from the toolbar theme"; if that theme attribute resolves
     * to 0, activeTint keeps its previous value. The inactive tint is the theme's secondary text
     * colour derived from the active one. Buttons, title and times get the active tint, while
     * shuffle and repeat start inactive until their indicator methods recolour them.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.activeTint = textColor;
            }
        } else {
            this.activeTint = textColor;
        }
        this.inactiveTint = this.activeTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.activeTint);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeTint);
        }
        ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeTint);
        }
    }

    /**
     * Checks in order, stopping with a toast at the first failure: external storage mounted, a
     * playlist present, a valid item at the index, not a live stream, and phone hardware when a
     * ringtone is wanted. It then starts SetRingtoneService with the item, the asset folder and
     * the ringtone type.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        if (!Audio596286.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasPhoneHardware() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Plays one track: sets the current index, and if the adapter has an item there and a service
     * exists, hands over the playlist and starts the service's play action with the index. Without
     * a bound service it also binds with the same intent, and onServiceConnected then refreshes
     * the UI.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setShouldResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes refreshPlaybackUi rewrite the title, because it sets the
            // title whenever titleView is null.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the display name for alarm, ringtone or notification; any other type throws
     * IllegalArgumentException, so callers must pass only those three RingtoneManager constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    nameId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    nameId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
                }
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so onSaveInstanceState
     * still saves it and refreshPlaybackUi can compare it with the no_track string.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager: an empty list with the
     * fixed id, the current modes and this class as owner is placed in the manager, then EXPAND is
     * sent with the resource ids of the file, title, description and type arrays, and the result
     * is saved to the JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio596286_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio596286/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playbackMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio596286_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596286_track_files);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596286_track_titles);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596286_track_descriptions);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596286_track_types);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME", "Audio596286_playlist.json");
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position. Auto-play follows: it runs only when the service is stopped, or
     * paused on a different playlist, so it never interrupts this list's own paused track.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio596286));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            // The auto-play index is dropped even when the playback conditions are not met, so it
            // is tried only once.
            if (this.autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without any auto-play request the method returns here, before autoPlayPending is
                // cleared.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isPlayingThisPlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, as opposed to the per-activity getPreferences used for the list
     * position; shuffle and repeat choices are kept in it.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.rennonor.lagureggae.terbaruoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, with OFF as the default when nothing is stored; the playlist and
     * service values are consulted only when no preferences object is available. An unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadSavedRepeatMode();
        if (mode == null) {
            mode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference (default SEQUENTIAL), then the playlist, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        Playlist.PlaybackMode mode = this.loadSavedShuffleMode();
        if (mode == null) {
            mode = this.playlist != null ? this.playlist.playbackMode : (this.audioService != null ? this.audioService.getPlaylistMode() : Playlist.PlaybackMode.SEQUENTIAL);
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaybackMode loadSavedShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        return sharedPreferences != null ? Playlist.PlaybackMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE_KEY, Playlist.PlaybackMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first item index saved by saveListState, or to 0 when nothing is saved.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int firstVisibleItem = sharedPreferences.getInt(LIST_INDEX_KEY, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Saves the first completely visible row, with NO_POSITION stored as 0, plus the playlist's
     * state name and current index; nothing is written without a layout manager.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, this.playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlist ids only, so it is true for a paused or stopped service as long as it
     * holds this playlist.
     */
    private boolean getCurrentPlaylistIsPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    /**
     * The write-settings check applies from API 23 (M); older versions always count as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having phone hardware; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it leaves
     * progressPending set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Re-reads the seek bar, then takes one of two paths. If this playlist is the service's, it
     * enables seeking, sets maximum, position, times and title when the service is prepared, and
     * starts the one-second progress loop while playing. Otherwise it resets everything to the
     * idle "no track" look and redraws the list.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.getCurrentPlaylistIsPlaying()) {
                String currentTime;
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, nothing has been
                    // shown yet, or the no_track text is showing, so newer text from broadcasts is
                    // not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the service's; the
                        // time text follows the drag either way.
                        if (fromUser && Audio596286.this.audioService != null) {
                            if (Audio596286.this.getCurrentPlaylistIsPlaying()) {
                                Audio596286.this.audioService.seekTo(progress);
                            }
                            Audio596286.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTitleText(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the current playlist in the manager and asks it to write the JSON file; completion
     * comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.action.SAVE", null, this, Audio596286_PlaylistManager.class);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME", "Audio596286_playlist.json");
        Audio596286_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Needs both the blinker and the view; the view is forced back to VISIBLE (0) so it is never
     * left hidden mid-blink.
     */
    private void stopTitleBlink() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio596286.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each added item's id is the track position and its group id selects the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected dispatches on the group.
     * Ringtone is offered only on devices with phone hardware.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.hasPhoneHardware()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio596286_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsThenSetSound. If writing is now allowed and a request is pending, the
     * flow continues with the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageThenSetSound(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and indicator buttons; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio596286.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go through the service;
            // otherwise only the local index moves and the list is redrawn, with no playback
            // started.
            if (this.getCurrentPlaylistIsPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else if (id == R.id.next) {
            if (this.getCurrentPlaylistIsPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any non-SEQUENTIAL mode counts as
            // on.
            if (this.getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action; an id of -1 or an
     * unknown group goes to the superclass. The handled branches all return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean bl = true;
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Track info: stores the item and shows the progress dialog (3); onPrepareDialog
            // starts the actual fetch.
            case 6: {
                if (this.playlist == null) return bl;
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem == null) return bl;
                this.pendingTrackInfoItem = audioItem;
                this.showDialog(3);
                return bl;
            }
            // Share text comes from getNowPlayingText; when it is empty, a listening_to message
            // with the app name is used instead.
            case 4: {
                if (!this.shareMenuEnabled) {
                    return bl;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem3 = this.playlist.getItem(id);
                    if (audioItem3 != null) {
                        String text = this.getNowPlayingText(audioItem3);
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (null == intent) return bl;
                this.startActivity(intent);
                return bl;
            }
            // Alarm, notification and ringtone share one pattern: with write-settings access go to
            // the storage step, otherwise ask for write-settings first. The group number is passed
            // on as the request code.
            case 3: {
                if (!this.alarmMenuEnabled) {
                    return bl;
                }
                if (this.canWriteSettings()) {
                    this.requestStorageThenSetSound(3, id);
                    return bl;
                }
                this.requestWriteSettingsThenSetSound(3, id);
                return bl;
            }
            case 2: {
                if (!this.notificationMenuEnabled) {
                    return bl;
                }
                if (this.canWriteSettings()) {
                    this.requestStorageThenSetSound(2, id);
                    return bl;
                }
                this.requestWriteSettingsThenSetSound(2, id);
                return bl;
            }
            case 1: {
                if (!this.ringtoneMenuEnabled) {
                    return bl;
                }
                if (this.canWriteSettings()) {
                    this.requestStorageThenSetSound(1, id);
                    return bl;
                }
                this.requestWriteSettingsThenSetSound(1, id);
                return bl;
            }
            // Deletes the cached copy, directly when the cache service is bound, otherwise through
            // a DELETE intent to the cache service.
            case 19: {
                if (this.playlist == null) return bl;
                AudioItem audioItem4 = this.playlist.getItem(id);
                if (audioItem4 == null) return bl;
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.rennonor.lagureggae.terbaruoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.FROM_URI", audioItem4.uri);
                    this.startService(intent);
                    return bl;
                }
                this.audioCacheService.deleteCache(audioItem4.uri);
                return bl;
            }
            // Resets the recorded cache size to 0. When the track is the service's current one it
            // is also rewound to 0; the list is redrawn only if something changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) return bl;
                boolean changed = false;
                if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 0;
                    this.audioService.setShouldResume(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setCacheSize(this.playlist.getItemUri(id), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setCacheSize(this.playlist.getItemUri(id), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return bl;
            }
            // Stop and pause (group 16 below) act only when the item is the service's current
            // track of this playlist.
            case 17: {
                if (this.audioService == null) return bl;
                if (this.playlist == null) return bl;
                if (!(this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))) return bl;
                this.audioService.playerType = 0;
                this.audioService.setShouldResume(false);
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return bl;
            }
            case 16: {
                if (this.audioService == null) return bl;
                if (this.playlist == null) return bl;
                if (!(this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))) return bl;
                this.audioService.playerType = 0;
                this.audioService.setShouldResume(false);
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return bl;
            }
            // Groups 14 and 15 both simply play the chosen track.
            case 15: 
            case 14: {
                this.playTrackAt(id);
                Audio596286.getEventName();
                this.getActivityTitleForAnalytics();
                return bl;
            }
            // Cancels a running download; needs both a playlist and a bound cache service.
            case 13: {
                if (this.playlist == null) return bl;
                if (this.audioCacheService == null) return bl;
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem == null) return bl;
                this.audioCacheService.cancelDownload(audioItem.uri);
                return bl;
            }
            // Only remote, non-live items are downloaded, without auto-play; an unbound cache
            // service is reached through a DOWNLOAD intent instead.
            case 12: {
                if (this.playlist == null) return bl;
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem == null) return bl;
                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    if (this.audioCacheService == null) {
                        Intent intent = new Intent("com.rennonor.lagureggae.terbaruoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return bl;
                    }
                    this.audioCacheService.download(audioItem.uri);
                }
                return bl;
            }
            // Download-then-play for a remote, non-live item. It builds a PLAY intent for the
            // service with index, player type, playlist id, manager prefix and title, plus a
            // nested PendingIntent that reloads the playlist file, and hands the outer
            // PendingIntent to the cache service to fire when the download is done.
            case 11: {
                if (this.playlist == null) return bl;
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem == null) return bl;
                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    int subRequestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String itemTitle = audioItem.title;
                    Intent intent = new Intent("com.rennonor.lagureggae.terbaruoffline.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.TRACK_INDEX", id);
                    intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio596286_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.TITLE", itemTitle);
                    }
                    Intent intent2 = Audio596286_PlaylistManager.createLoadIntent(this, "Audio596286_playlist.json");
                    // Each of the two PendingIntents gets its own request code from
                    // RequestCodes.next().
                    intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent2, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, subRequestCode, intent, 0);
                    if (pendingIntent != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent3 = new Intent("com.rennonor.lagureggae.terbaruoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.FROM_URI", audioItem.uri);
                            intent3.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.AUTOPLAY", true);
                            intent3.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(intent3);
                        }
                        Audio596286.getEventName();
                        this.getActivityTitleForAnalytics();
                        return bl;
                    }
                    // Reached only when PendingIntent.getService returned null.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                }
                return bl;
            }
        }
    }

    /**
     * Sets up the screen in this order: inflate the controls, wire the buttons, create the list,
     * restore saved state, read the auto-play extra, then obtain a playlist, and finally the
     * volume stream, ads, rotation and tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio596286_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            // A failed inflate hides the stub, leaving the screen without controls; every later
            // lookup of a control checks for null.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restoring the bundle; trackInfoPending becomes true when the info dialog was open or a
        // fetch was in progress.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            this.refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_INTENT_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_INTENT_EXTRA, false);
        }
        this.autoPlayPending = false;
        // When the manager is idle there are two paths: an expandable playlist is requested from
        // the saved file, and the list arrives by broadcast; otherwise the playlist is built
        // synchronously from the four resource arrays and shown immediately.
        if (!Audio596286_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio596286_track_types, R.array.Audio596286_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // The maximum age is 0 instead of 86400000 ms when track info is showing or
                // pending.
                this.requestPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio596286/playlist_0";
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio596286_track_files, R.array.Audio596286_track_titles, R.array.Audio596286_track_descriptions, R.array.Audio596286_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.playbackMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start works out the expandable flag here because
            // no bundle supplied it; the chained assignment sets both refreshPending and
            // playlistExpandable.
            if (savedInstanceState == null) {
                this.refreshPending = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio596286_track_types, R.array.Audio596286_track_files);
            }
            if (Audio596286_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is recorded now for later comparison.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate "getting track info"
     * progress. Closing 2 clears showingTrackInfo; cancelling 3 cancels the running fetch and
     * removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio596286.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio596286.this.showingTrackInfo = false;
                    }

                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio596286.this.trackInfoTask != null) {
                            Audio596286.this.trackInfoTask.cancel(true);
                            Audio596286.this.trackInfoTask = null;
                            Audio596286.this.pendingTrackInfoItem = null;
                            Audio596286.this.removeDialog(3);
                        }
                    }

                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Shows share as an always-visible action when enabled, and keeps the refresh item only while
     * refreshPending is set, restarting the spinner if one was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.optionsShareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload takes the inflater, the menu and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch so its callback finds no pending item, and drops the service
     * reference; unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle items return false, so
     * super.onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position before rebuilding, so restoreListScroll can
                // return to it after PLAYLIST_EXPANDED.
                this.saveListState();
                this.expandPlaylist();
                Audio596286.getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            // Share uses the service's now-playing text when prepared, skipping the no_track text
            // and appending the uri when shouldShareUri allows; otherwise it uses the playlist's
            // current item. An empty result falls back to listening_to with the app name.
            case R.id.share: {
                String message = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = message.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : message;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and current track each time the screen goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.configChanging = false;
    }

    /**
     * For dialog 2 it fills each row and hides any row whose text is empty, then restores the
     * description scroll. For dialog 3 it starts the right fetcher: an error task when there is no
     * item, a stream-info task for live streams, an asset reader for assets, and a remote reader
     * for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View view2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description all follow one pattern: heading,
                // divider and text are shown together (0) or hidden together (8) based on whether
                // the text is non-empty.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                View view3 = this.trackInfoView.findViewById(R.id.album_heading);
                View view4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view3 != null) {
                        view3.setVisibility(0);
                    }
                    if (view4 != null) {
                        view4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                } else {
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                    if (view4 != null) {
                        view4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                View view5 = this.trackInfoView.findViewById(R.id.year_heading);
                View view6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view5 != null) {
                        view5.setVisibility(0);
                    }
                    if (view6 != null) {
                        view6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                } else {
                    if (view5 != null) {
                        view5.setVisibility(8);
                    }
                    if (view6 != null) {
                        view6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                View view7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View view8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view7 != null) {
                        view7.setVisibility(0);
                    }
                    if (view8 != null) {
                        view8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                } else {
                    if (view7 != null) {
                        view7.setVisibility(8);
                    }
                    if (view8 != null) {
                        view8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                View view9 = this.trackInfoView.findViewById(R.id.description_heading);
                View view10 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view9 != null) {
                        view9.setVisibility(0);
                    }
                    if (view10 != null) {
                        view10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view's queue so the scroll happens after the
                            // current prepare pass. Scroll restoring runs only when a description
                            // row exists.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio596286.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (view9 != null) {
                        view9.setVisibility(8);
                    }
                    if (view10 != null) {
                        view10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
            return;
        }
        // Dialog 3 with no pending item, e.g. after recreation without a saved item, posts an
        // error task instead of fetching.
        if (id != 3) return;
        AudioItem audioItem = this.pendingTrackInfoItem;
        if (audioItem == null) {
            if (this.mainHandler != null) {
                this.mainHandler.post(new AudioTrackErrorTask(this));
            }
            return;
        }
        // A live stream whose uri equals lastBadHtml skips the network and shows an empty info
        // dialog right away.
        if (audioItem.type.isLiveStream()) {
            if (this.differsFromLastBadHtml(audioItem.uri)) {
                this.pendingTrackInfoItem = audioItem;
                AudioTrackListener audioTrackListener = new AudioTrackListener(this, audioItem);
                TrackLoadListener shoutcastInfoTask = new TrackLoadListener(audioTrackListener);
                this.trackInfoTask = shoutcastInfoTask;
                shoutcastInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            this.showTrackInfoDialog(audioItem, TrackInfo.empty());
            return;
        }
        this.pendingTrackInfoItem = audioItem;
        AudioMetadataCallback metadataCallback = new AudioMetadataCallback(this, audioItem);
        if (audioItem.isAsset()) {
            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(metadataCallback);
            this.trackInfoTask = assetTrackInfoTask;
            try {
                String fromUri = audioItem.uri;
                String folder = this.playlist != null ? this.playlist.assetFolder : null;
                // Asset path example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                // empty folder leaves the uri as it is.
                String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                return;
            }
            catch (IOException iOException) {
                // A missing or unopenable asset clears the fetch state and posts a refresh task,
                // so the progress dialog does not stay up.
                iOException.printStackTrace();
                this.trackInfoTask = null;
                this.pendingTrackInfoItem = null;
                if (this.mainHandler != null) {
                    this.mainHandler.post(new AudioTrackRefreshTask(this, audioItem));
                }
                return;
            }
        }
        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(metadataCallback);
        this.trackInfoTask = remoteTrackInfoTask;
        remoteTrackInfoTask.execute(new String[]{audioItem.uri});
    }

    /**
     * Checks the shuffle and repeat sub-items that match the current modes; a mode other than
     * ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int selected = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        selected = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selected = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selected);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from requestStorageThenSetSound. An empty grantResults array or a
     * denial leaves the sound unchanged, and the pending request is cleared in every case,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (0 >= grantResults.length || PackageManager.PERMISSION_GRANTED != grantResults[0]) break;
                this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 1: {
                if (0 >= grantResults.length || PackageManager.PERMISSION_GRANTED != grantResults[0]) break;
                this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (0 >= grantResults.length || PackageManager.PERMISSION_GRANTED != grantResults[0]) break;
                this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to this screen an expandable playlist is refreshed: EXPANDED status triggers a
     * fresh expand and SAVED a reload from the file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus playlistStatus = Audio596286_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll offset only while dialog 2 is open, reading it from the live scroll view;
     * the other track-info fields are saved every time.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, this.pendingTrackInfoItem);
        }
        bundle.putString(LAST_BAD_7_HTML_KEY, this.lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, this.progressPending);
        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, this.refreshPending);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
        bundle.putString(STATUS_TEXT_KEY, this.statusText);
    }

    /**
     * Binds the playback service with a START intent unless a bind is already bound or requested,
     * binds the cache service, and registers the three local receivers, each guarded by null so
     * repeated starts do not register twice. It ends by redrawing the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.rennonor.lagureggae.terbaruoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = true;
            this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (null == this.audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.lagureggae.terbaruoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rennonor.lagureggae.terbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rennonor.lagureggae.terbaruoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rennonor.lagureggae.terbaruoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rennonor.lagureggae.terbaruoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (null != this.audioServiceReceiver) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (null == this.setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != this.setRingtoneReceiver) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (null == this.playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistManagerReceiver) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist when the manager is idle, cancels the cache
     * sync, unbinds both services, and unregisters and nulls the receivers so the next onStart
     * recreates them.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio596286_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (null != this.cacheSyncTask) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also happens when only bindRequested is set, because bindService was already
        // called for that connection.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (null != this.audioServiceReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (null != this.setRingtoneReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (null != this.playlistManagerReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next lookups find them again after the activity
        // restarts.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbar colour of -1 leaves the controls' background as it was; the text colour is always
     * passed on, where -1 means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Recognises the ringtone-set and error broadcasts from SetRingtoneService; both end the
     * method with no further work.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded list replaces this.playlist, keeps
     * the current shuffle and repeat choices, syncs with the service and redraws. A failed load
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaying is worked out before the list is replaced: it is false without a service
            // or when the service holds a list with another id, and stays true when the service
            // has no list at all.
            boolean isPlaying = true;
            if ("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio596286.this.audioService == null || Audio596286.this.audioService.getPlaylist() != null && !Audio596286.this.audioService.getPlaylist().hasSameId(Audio596286.this.playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Audio596286.this.getRepeatMode();
                Playlist.PlaybackMode shuffleMode = Audio596286.this.getShuffleMode();
                Playlist playlist = Audio596286_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio596286.this.playlist = playlist;
                    Audio596286.this.playlist.repeatMode = repeatMode;
                    Audio596286.this.playlist.playbackMode = shuffleMode;
                    Audio596286.this.syncServicePlaylist(Audio596286.this.playlist);
                    Audio596286.this.refreshPlaylistView();
                    Audio596286.this.updateShuffleIndicator(Audio596286.this.getShuffleMode());
                    Audio596286.this.updateRepeatIndicator(Audio596286.this.getRepeatMode());
                    // A freshly loaded list is saved back right away; the expanded branch below
                    // relies on the manager's save-after-expanding flag instead.
                    Audio596286.this.savePlaylist();
                    if (isPlaying) {
                        Audio596286.this.audioService.setPlaylist(Audio596286.this.playlist);
                        Audio596286.this.audioService.playerType = 0;
                    }
                    Audio596286.this.refreshPlaybackUi();
                    if (Audio596286.this.audioService != null && Audio596286.this.getCurrentPlaylistIsPlaying() && Audio596286.this.audioService.getState() == AudioService.State.Paused && Audio596286.this.progressBlinker != null) {
                        Audio596286.this.progressBlinker.start();
                    }
                }
                return;
            }
            // No usable saved file, so the playlist is rebuilt from resources.
            if ("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio596286.this.expandPlaylist();
                return;
            }
            if ("com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio596286.this.audioService == null || Audio596286.this.audioService.getPlaylist() != null && !Audio596286.this.audioService.getPlaylist().hasSameId(Audio596286.this.playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Audio596286.this.getRepeatMode();
                Playlist.PlaybackMode shuffleMode = Audio596286.this.getShuffleMode();
                Playlist playlist = Audio596286_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio596286.this.playlist = playlist;
                    Audio596286.this.playlist.repeatMode = repeatMode;
                    Audio596286.this.playlist.playbackMode = shuffleMode;
                    Audio596286.this.syncServicePlaylist(Audio596286.this.playlist);
                    Audio596286.this.refreshPlaylistView();
                    Audio596286.this.updateShuffleIndicator(Audio596286.this.getShuffleMode());
                    Audio596286.this.updateRepeatIndicator(Audio596286.this.getRepeatMode());
                    if (isPlaying) {
                        Audio596286.this.audioService.setPlaylist(Audio596286.this.playlist);
                        Audio596286.this.audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager has no current playlist.
                Audio596286.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts are examined; PLAYLIST_SAVED needs no action. Of the statuses,
            // only ERROR_EXPANDING stops the spinner. An unknown status name makes valueOf throw.
            if (!"com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.rennonor.lagureggae.terbaruoffline.Audio596286.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio596286.this.stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback-service broadcasts into UI updates; all of them are ignored unless this
     * playlist is the one the service holds.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio596286.this.getCurrentPlaylistIsPlaying()) {
                return;
            }
            if ("com.rennonor.lagureggae.terbaruoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rennonor.lagureggae.terbaruoffline.extra.STATE");
                intent.getIntExtra("com.rennonor.lagureggae.terbaruoffline.extra.PLAYER_TYPE", 0);
                // The state extra must be a State enum name; Preparing, Stopped, Playing and
                // Paused each set the buttons, blink and time display, and the list is redrawn
                // after any state change.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing: {
                        if (Audio596286.this.audioService != null) {
                            Audio596286.this.setTitleText(Audio596286.this.audioService.getNowPlayingText());
                        }
                        Audio596286.this.updatePlayPauseButtons(true);
                        Audio596286.this.stopTitleBlink();
                        if (Audio596286.this.seekBar != null) {
                            Audio596286.this.seekBar.setProgress(0);
                        }
                        Audio596286.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio596286.this.seekBar == null) {
                            Audio596286.this.seekBar = (SeekBar)Audio596286.this.findViewById(R.id.seekbar);
                        }
                        if (Audio596286.this.seekBar != null) {
                            Audio596286.this.seekBar.setProgress(0);
                        }
                        Audio596286.this.setCurrentTimeText("0:00");
                        Audio596286.this.updatePlayPauseButtons(false);
                        Audio596286.this.stopTitleBlink();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (Audio596286.this.statusText != null && !Audio596286.this.statusText.equals(Audio596286.this.getString(R.string.no_track))) {
                            Audio596286.this.setTitleText("");
                        }
                        break;
                    }
                    // Playing redraws everything, which also restarts the one-second progress
                    // loop.
                    case Playing: {
                        Audio596286.this.refreshPlaybackUi();
                        Audio596286.this.updatePlayPauseButtons(true);
                        Audio596286.this.stopTitleBlink();
                        break;
                    }
                    // Paused starts the blinking current-time display, which Preparing, Stopped
                    // and Playing turn off again.
                    case Paused: {
                        Audio596286.this.updatePlayPauseButtons(false);
                        if (Audio596286.this.progressBlinker != null) {
                            Audio596286.this.progressBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio596286.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seeks reported by the service move the bar and time text; 0 is used when the extra
            // is missing.
            if ("com.rennonor.lagureggae.terbaruoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio596286.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.rennonor.lagureggae.terbaruoffline.extra.SEEK_POSITION", 0);
                    Audio596286.this.seekBar.setProgress(seekPosition);
                    Audio596286.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.rennonor.lagureggae.terbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.rennonor.lagureggae.terbaruoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text that arrives while the service is
                // stopped and a track title is showing is blanked.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio596286.this.getString(R.string.no_track);
                } else if (Audio596286.this.audioService != null && AudioService.State.Stopped == Audio596286.this.audioService.getState() && Audio596286.this.statusText != null && !Audio596286.this.statusText.equals(Audio596286.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio596286.this.setTitleText(nowPlayingText);
                return;
            }
            if ("com.rennonor.lagureggae.terbaruoffline.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Error messages replace the title; a null message leaves it unchanged.
            if ("com.rennonor.lagureggae.terbaruoffline.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.rennonor.lagureggae.terbaruoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio596286.this.setTitleText(error);
                }
            }
        }
    }

    /**
     * Background reconciliation of cache records with the playlist: fixes cached flags against
     * files on disk, restarts queued downloads when allowed, and writes the playback status of the
     * service's current item. It returns whether anything changed, and onPostExecute redraws the
     * list when it did.
     */
    final class CacheSyncTask
    extends AsyncTask<Object, Void, Object> {
        Audio596286 owner;

        @Override
        protected final Object doInBackground(Object ... objects) {
            Playlist playlist = this.owner.playlist;
            AudioService audioService = this.owner.audioService;
            boolean changed = false;
            // Nothing is checked without a playlist or a bound cache service, and the result is
            // then false.
            if (playlist != null && this.owner.audioCacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean canDownload = NetworkUtils.canDownload();
                if (audioService != null) {
                    boolean isSameList = playlist.hasSameId(audioService.getPlaylist());
                    // For a different list the current item is AudioItem.empty(), the object
                    // isSameAs compares against.
                    AudioItem currentItem = isSameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        boolean isSameItem = item.isSameAs(currentItem);
                        if (this.owner.audioCacheService.isCached(itemUri)) {
                            CacheItem cacheItem = this.owner.audioCacheService.getItem(itemUri);
                            if (cacheItem.cached) {
                                // A record marked cached is unflagged when the cache is
                                // unavailable or its file is missing.
                                if (!(cacheAvailable && this.owner.cachedFileExists(cacheItem.fileName))) {
                                    this.owner.audioCacheService.setCacheFlag(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // A DOWNLOADED record that is not flagged is flagged when its file
                                // exists, and otherwise reset to NONE.
                                if (cacheAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                    this.owner.audioCacheService.setCacheFlag(itemUri, true);
                                } else {
                                    this.owner.audioCacheService.setCacheStatus(itemUri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // Queued items are sent for download only when downloads are allowed
                            // and the item is remote and not a live stream.
                            if (canDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    this.owner.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!isSameList || !isSameItem)) {
                                // PLAYING or STREAMING left on any item other than the service's
                                // current one of this list is reset to STOPPED.
                                this.owner.audioCacheService.setCacheStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while playing, PAUSED while
                        // paused, and is left alone otherwise.
                        if (isSameList && isSameItem) {
                            CacheItem.CacheStatus playbackStatus;
                            if (audioService.isPlaying()) {
                                playbackStatus = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                            } else {
                                if (!audioService.isPaused()) continue;
                                playbackStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            this.owner.audioCacheService.setCacheStatus(itemUri, playbackStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a playback service only the cached-flag and file checks run; no
                    // statuses are changed here.
                    int n = playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        if (!this.owner.audioCacheService.isCached(itemUri)) continue;
                        CacheItem cacheItem = this.owner.audioCacheService.getItem(itemUri);
                        if (cacheItem.cached) {
                            if (cacheAvailable && this.owner.cachedFileExists(cacheItem.fileName)) continue;
                            this.owner.audioCacheService.setCacheFlag(itemUri, false);
                        } else {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) continue;
                            if (cacheAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                this.owner.audioCacheService.setCacheFlag(itemUri, true);
                            } else {
                                this.owner.audioCacheService.setCacheStatus(itemUri, CacheItem.CacheStatus.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            Boolean refreshRequired = (Boolean)object;
            if (!this.isCancelled() && refreshRequired && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
