/*
 * Shows a playlist of audio tracks with transport buttons, a seek bar and per-track context
 * actions, and sends playback commands to a bound AudioService, which does the actual playing. The
 * playlist is either built at once from array resources or loaded and expanded by a separate
 * playlist-manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver, while playback changes come back to AudioServiceReceiver. onStart binds
 * the audio and cache services and registers the receivers, and onStop saves the playlist, cancels
 * the cache-sync task, unbinds and unregisters, so the two must stay paired. The shared fields
 * playlist, audioService and audioCacheService stay null until their load or binding finishes,
 * which is why most methods check them first. Shuffle and repeat modes are kept in shared
 * preferences and are re-applied to every playlist the activity adopts.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.Manifest;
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
import android.content.res.Resources;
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
 * Audio activity with playlist and seekbar controls.
 * Includes support for playing streaming audio and cached tracks, playlist
 * expansion and track information display.
 */
public class Audio596289 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /*
     * Private data
     */
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // App name resource used for the share text
    int appNameResId = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart; the intents built here pass player type 0
     * rather than this field.
     */
    private AudioPlayerType playerType = AudioPlayerType.STREAM;

    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Cache-sync
    private CacheSyncTask cacheTask;

    /**
     * Asynchronous task to sync the cache state of the playlist items
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(), because doInBackground reads the playlist and both
         * service references through it on a worker thread.
         */
        Audio596289 activity;

        /**
         * Brings each playlist item's cache record in line with the files on disk and, when the
         * audio service is bound, with the track the service is playing. Returns a boxed Boolean
         * that is true if any record was changed, so onPostExecute knows whether to redraw. The
         * task runs only once the cache service connection has set audioCacheService.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            // Turns true on every record change in either branch; stays false when there is no
            // playlist or no cache service.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the task returns false.
            if (playlist != null
                    && activity.audioCacheService != null) {
                // Sync cached items status
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                // Read once per run; QUEUED items are downloaded below only when this is true.
                boolean canDownload = NetworkUtils.canDownload();
                if (audioService != null) {
                    // Sync play state for this playlist
                    boolean isSameList = playlist
                            .hasSameId(audioService.getPlaylist());
                    // When the service is playing another playlist, an empty item stands in for
                    // the current track, and every later "selected track" test also requires
                    // isSameList, so no item of this list is marked as playing.
                    AudioItem currentItem = isSameList ? audioService
                            .getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        // onStop cancels the task, and this check stops the loop at the next item
                        // instead of walking the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);

                            // Check for cache status change
                            if (activity.audioCacheService.isCached(itemUri)) {
                                // Fetched only after isCached reports a record for this URI.
                                final CacheItem cacheItem = activity.audioCacheService
                                        .getItem(itemUri);
                                // A record flagged as cached whose file is gone loses its flag; an
                                // unavailable cache counts as a missing file, so unmounted storage
                                // clears every flag it reaches.
                                if (cacheItem.cached) {
                                    // Verify that the file exists
                                    boolean exists = cacheAvailable
                                            && activity.hasCachedFile(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService
                                                .setCacheFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Verify that the file exists
                                    boolean exists = cacheAvailable
                                            && activity.hasCachedFile(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService
                                                .setCacheFlag(itemUri, true);
                                    } else {
                                        /*
                                         * The file does not exist locally so
                                         * change the state to NONE so that the
                                         * streaming URI is played.
                                         */
                                        activity.audioCacheService
                                                .setCacheStatus(itemUri,
                                                        CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items are started only for remote, non-live tracks and
                                // only when downloading is allowed right now.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (canDownload
                                        && (status == CacheItem.CacheStatus.QUEUED)) {
                                    // Download queued items
                                    if (item.isRemote()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .download(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                                        && (!isSameList || !isSameItem)) {
                                    // Item changed so stop playing
                                    activity.audioCacheService
                                            .setCacheStatus(itemUri,
                                                    CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Check for the selected track
                            if (isSameList && isSameItem) {
                                CacheItem.CacheStatus itemStatus;
                                if (audioService.isPlaying()) {
                                    // Music is playing and the item is current, so ensure it is marked as playing
                                    itemStatus = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        // Neither playing nor paused (for example stopped), so the
                                        // current item's record is left as it is.
                                        continue;
                                    }
                                    // Music is paused and the item is current, so ensure it is marked as paused
                                    itemStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setCacheStatus(
                                        itemUri, itemStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The service is not bound
                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            // Check for cache status change
                            if (activity.audioCacheService.isCached(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService
                                        .getItem(itemUri);
                                if (cacheItem.cached) {
                                    // Verify that the cache file exists
                                    boolean exists = cacheAvailable
                                            && activity.hasCachedFile(cacheItem.fileName);
                                    if (exists) {
                                        // The file is still there, so the record is right and the
                                        // changed flag below is skipped.
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setCacheFlag(itemUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        // Only DOWNLOADED records need checking when the cached
                                        // flag is off.
                                        continue;
                                    }
                                    // Verify that the cache file exists
                                    boolean exists = cacheAvailable
                                            && activity.hasCachedFile(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService
                                                .setCacheFlag(itemUri, true);
                                    } else {
                                        /*
                                         * The file does not exist locally so
                                         * change the state to NONE so that the
                                         * streaming URI is played.
                                         */
                                        activity.audioCacheService
                                                .setCacheStatus(itemUri,
                                                        CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached after either a cleared flag or a DOWNLOADED record being
                                // resolved, so both mark the list for a redraw.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground returns a boolean on every path, so this cast does not fail.
            Boolean refreshRequired = (Boolean) o;
            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && refreshRequired && activity.recyclerView != null) {
                // Cached status has changed so refresh the list view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // A full redraw, since the loop does not record which rows changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Left empty; a cancelled AsyncTask does not reach onPostExecute.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /*
     * Private methods
     */

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get a now playing message for the specified track.
     *
     * @param trackItem the track item
     * @return a now playing message
     */
    private String getNowPlayingText(AudioItem trackItem) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI
        // when the item allows sharing it, and falls back to the bare URI when there is no title.
        // For example title "Song", no album, artist "Band", year "1999" gives "Song (Band,
        // 1999)". A non-empty result is wrapped in the listening_to string; an empty string comes
        // back unchanged, so callers test its length to choose a fallback.
        String nowPlaying = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The brackets are added only when at least one of the three parts exists, so a
                // bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                nowPlaying = title;
                // The URI is added after the title with a single space between them.
                if (trackItem.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += trackItem.uri;
                }
            } else {
                // No title: the URI alone is the text, or the result stays empty when the URI is
                // missing too.
                String uri = trackItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = trackItem.uri;
                }
            }
        }

        // Empty input stays empty so that share callers can replace it with the app name.
        return (nowPlaying.length() != 0) ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    private static boolean isExternalStorageMounted() {
        // Ringtones are set from files on external storage, so setRingtone refuses to go on unless
        // it is mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // blocks the phone-ringtone option.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private boolean canWriteSettings() {
        // Below Android M writing system settings needs no separate grant, so true is returned
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCachedFile(String path) {
        // False for an empty or null name or an unbound cache service; otherwise the cache service
        // turns the stored name into a full path whose existence is checked.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Runs once write-settings access exists. The menu code and track index are kept in
     * pendingRequestCode and pendingTrackIndex so that the permission callback can finish the job,
     * and the menu code doubles as the permission request code. Every path that ends the flow
     * resets both to -1.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system asks for a rationale, so the user confirms first; only OK goes on to
                // the real permission request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The stored code, not ringtoneType, is sent, so
                                    // onRequestPermissionsResult maps it back through the same
                                    // switch.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio596289.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Do nothing
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap is treated
                                // like Cancel.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No need to show any rationale, just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // The permission has been granted, so set the ringtone
            switch (ringtoneType) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Keeps the pending request and, after the user agrees, opens the system screen where this app
     * can be allowed to write settings. The answer comes back to onActivityResult with
     * REQUEST_CODE_AUDIO, which retries setRingtoneWithPermission with the stored values once
     * canWriteSettings is true.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen to allow writing the settings
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // A package: URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.rennonor.lagureggae.terbaruoffline"));
                                // The result code is not used; onActivityResult checks
                                // canWriteSettings again instead.
                                startActivityForResult(intent, REQUEST_CODE_AUDIO);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so a later result is
                                // ignored.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony when a phone ringtone is asked for; each failure shows its own toast.
     * If all pass, the item, the asset folder and the RingtoneManager type go to
     * SetRingtoneService, whose broadcasts come back to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An index outside the playlist is treated like a missing item and produces the
                // "could not get selected item" toast.
                final AudioItem trackItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (trackItem != null) {
                    // A live stream has no file to copy, so it cannot become a ringtone.
                    if (trackItem.type.isLiveStream()) {
                        // Cannot set ringtone from streaming file
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Cannot set ringtone on Wi-Fi-only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Set the ringtone from the file
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The asset folder goes along so the service can locate packaged tracks,
                        // much as onPrepareDialog builds asset paths.
                        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Cannot set ringtone without external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager type constants; anything else, such as a CONTEXT_MENU
     * code, throws IllegalArgumentException, so callers must convert menu codes first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing the age limit in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.action.LOAD",
                null, this, Audio596289_PlaylistManager.class);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio596289_playlist.json");
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Called once track metadata has been fetched, and possibly from a worker thread, so the UI
     * work is posted to the main-thread handler. It clears the pending-request markers, fills the
     * trackInfo fields and calls showDialog, which makes onPrepareDialog copy those fields into
     * the dialog view.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Show dialog with track info
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed first so the two dialogs never show together.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast;
                    final String lineSeparator = System.getProperty("line.separator");
                    // A null or empty result shows just the item's title with no stream section.
                    if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
                        // A stream song title goes under the item title after a blank line, for
                        // example "Station" + two separators + "Current Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // A non-zero status counts as online; the listener counts and the bitrate
                        // are formatted through string resources, one per line.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Only title, stream and description are filled here, so onPrepareDialog hides
                    // the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A newly opened info dialog starts at the top; only a restored one keeps its
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(trackItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with activeColor; SEQUENTIAL and any other value reset the shuffle
     * drawable and tint it with inactiveColor. The default case applies its filter itself and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.PlaybackMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps whatever drawable the button already has and only changes the
                    // tint.
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in activeColor. Other values reset to the plain icon and the
     * inactive tint and return early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the modes through the getters, so the stored preferences win over the playlist's own
     * values.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when SHUFFLE is chosen, then updates the icon, stores the mode under PLAYLIST_MODE so it
     * survives restarts, and shows the optional toast. A null or empty showText skips the toast;
     * the options menu passes null.
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String showText) {
        if (playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold this list or another; its mode is set in either case.
        Playlist servicePlaylist = (audioService != null) ? audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            // The service list is not shuffled again when hasSameTracks reports it matches the
            // activity list just shuffled; with no activity playlist it is always shuffled.
            if (mode == Playlist.PlaybackMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            // Putting the shuffle mode allows us to keep it at restarts
            if (editor != null) {
                // Stored by enum name so that getSavedShuffleMode can turn it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((showText != null) && (showText.length() > 0)) {
            showToast(showText);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity playlist, updates the icon, stores it
     * under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            // Putting the repeat mode allows us to keep it at restarts
            if (editor != null) {
                // Stored by enum name to match valueOf in getSavedRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((showText != null) && (showText.length() > 0)) {
            showToast(showText);
        }
    }

    /**
     * One Toast is created and reused, so fast taps on shuffle or repeat replace the text on
     * screen instead of queueing several toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the shown title; it is saved in the instance state and compared with
        // the no_track placeholder in several places.
        statusText = title;
        if (titleText == null) {
            // The view is looked up lazily and kept; onStop and playTrack null it so the next call
            // looks it up again.
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        // Looked up on first use and kept; progressRunnable and the seek listener update it often.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        // Looked up on first use and kept for later duration updates.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Puts a new empty playlist, carrying this activity's id, stored modes and class name, into
     * the manager's static slot, then starts the EXPAND action with the four track array resources
     * and saving enabled. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and
     * the refresh progress stays up until one of them hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio596289_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The manager picks the playlist up from this static slot, so it has to be set before the
        // service is started.
        Audio596289_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio596289_track_files);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio596289_track_titles);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596289_track_descriptions);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596289_track_types);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio596289_playlist.json");
        // Saving after expansion lets the next launch load the JSON file instead of expanding
        // again.
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, this only records that the progress should start
        // once it does.
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through the same static slot and starts the SAVE
     * action for the playlist JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.action.SAVE",
                null, this, Audio596289_PlaylistManager.class);
        intent.putExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio596289_playlist.json");
        Audio596289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs newPlaylist in the audio service, carrying over the playing track. If the service
     * holds a different playlist with another id, nothing changes. If it holds a differing list
     * with the same id, the service's current index is kept when it still points at the current
     * item; otherwise the current item is searched for in the new list, first as an item and then
     * by URI. For example, if the service's index 3 no longer holds the playing item and that item
     * sits at index 5 of the new list, the new list gets index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hand the new playlist to the audio service, keeping the current track
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        // The service is playing some other playlist, so it must not be given this
                        // one.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // -1 means the service has no current index, which also forces a search by
                    // item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            // With no current item the index stays -1, which isValidIndex rejects,
                            // so the new list keeps its own index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's play state is copied into the new list even when the lists already
                // match.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Player type 0 is the value every playback intent in this activity sends.
            audioService.playerType = 0;
        }
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll position and then handles
     * any pending auto-play request. A track from the AutoPlayTrack extra, or else track 0 for
     * pendingAutoPlay, is played only when the service is stopped or paused on another playlist,
     * so a track already playing from this list is not restarted. Without a bound service the
     * requests are kept for onServiceConnected.
     */
    private void refreshList() {
        // Create a playlist from the raw resources and refresh the list
        if (recyclerView == null) return;

        // Create or update the adapter
        if (recyclerView.getAdapter() == null) {
            // The activity itself serves as context, click listener and context-menu listener for
            // the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio596289));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter is reused and only pointed at the new playlist object.
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the previous position and play if needed
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Play the requested track when the media player object is ready
                boolean isPlayingThisPlaylist = playlist.hasSameId(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up even when playback was not started because the service
                // was busy.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // Play the first track when the media player object is ready
                boolean isPlayingThisPlaylist = playlist.hasSameId(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // No pending state
                return;
            }
            // Reached after either auto-play branch, so a pending start of track 0 runs at most
            // once.
            pendingAutoPlay = false;
        }
    }

    private void startBlinking() {
        // Start blinking the current time
        if (blinker != null) {
            // Blinks the current-time text while playback is paused.
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stop blinking and show the current time
        if ((blinker != null) && (currentTimeText != null)) {
            // The time text may be hidden at this moment, so it is made visible again.
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Display the progress on the refresh action.
     */
    private void showRefreshAction() {
        // Shows the expanding action view on the refresh item. If onCreateOptionsMenu has not run
        // yet, startProgressWhenReady is set instead so the menu starts the progress when it is
        // built.
        boolean needProgress = true;
        if (refreshItem != null) {
            androidx.core.view.MenuItemCompat.expandActionView(refreshItem);
            needProgress = false;
        }

        startProgressWhenReady = needProgress;
    }

    /**
     * Display the refresh button.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag stops a later menu rebuild from starting the progress again.
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. The bar is
     * enabled only while the service is playing this playlist; then its maximum is the track
     * duration, a position or duration of -1 shows "0:00", and while playing progressRunnable is
     * posted to refresh the bar every second. In any other case the controls are reset to the
     * no-track state and the list is redrawn.
     */
    private void updateSeekBar() {
        // Update the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                // The audio service is playing this playlist so we can enable the
                // seek bar
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The audio service has a track so we can set the seek
                    // bar to the current position
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown or the
                    // no_track placeholder is shown, so an error message set earlier stays
                    // visible.
                    if ((titleText == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    String totalTime;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    totalTime = (duration != -1) ? TimeFormatter.format(duration)
                            : "0:00";
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // Starts the one-second update loop; progressRunnable posts itself again
                        // while playback goes on.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // The audio service does not have a current track
                    // so reset the seek bar to zero
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; progress set
                // from code arrives with fromUser false and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            // Only handle the user actions
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the thumb even when no seek is sent.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The audio service is not playing this playlist so we can disable the
                // seek bar and reset the time text and title
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The rows are redrawn so that their play-state marks clear once the service no
                // longer plays this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons; pause shows only when playback is on and
     * the service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the stored mode first. The stored value defaults to SEQUENTIAL and is returned
     * whenever getAppPrefs gives a non-null object, so the fallbacks to the playlist, the service
     * and finally SEQUENTIAL are used only when it returns null.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        Playlist.PlaybackMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored mode, which defaults to OFF, then the playlist, the
     * service, and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaybackMode getSavedShuffleMode() {
        Playlist.PlaybackMode mode = null;

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is no constant;
            // setShuffleMode writes only name() values.
            mode = Playlist.PlaybackMode.valueOf(appPrefs.getString(
                    "PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            // valueOf requires a valid constant name, which setRepeatMode writes through name().
            mode = Playlist.RepeatMode.valueOf(appPrefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * The id check is what ties the shared service to this activity; the receivers and the seek
     * controls act only when it holds.
     */
    private boolean isPlayingThisPlaylist() {
        // This activity has control of the audio service if the service is
        // running and it contains this playlist
        return (audioService != null) && (playlist != null)
                && playlist.hasSameId(audioService.getPlaylist());
    }

    private void restoreListPosition() {
        // Uses the per-activity preference file from getPreferences, not the named file from
        // getAppPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // With no saved value the list scrolls to position 0.
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private SharedPreferences getAppPrefs() {
        // A named preference file for the shuffle and repeat modes, kept apart from the
        // per-activity file that holds the list position.
        return getSharedPreferences("com.rennonor.lagureggae.terbaruoffline.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * play state and current index, in the per-activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // The state is stored by enum name.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the current index, takes the item from the adapter, gives the whole playlist to the
     * service and sends a play intent carrying the index. With no adapter item or no service it
     * does nothing beyond setting the index. When the service is not yet connected, the same
     * intent is used to bind, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int index) {
        // Play the selected track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((playItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // The explicit play request stops the service from resuming an earlier position on its
            // own.
            audioService.setShouldResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Forces setTrackTitle to look the title view up again for the new track.
            titleText = null;
            if (!serviceConnected) {
                // Marked so that onStop unbinds even if the connection has not arrived yet.
                bindRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                // Update the UI to the track that is playing
                updateSeekBar();
            }
        }
    }

    /*
     * Constants
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog sequence.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Context menu codes
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * These codes are the context-menu group ids, with the track position as the item id; the
     * three ringtone codes also serve as the permission request codes matched in
     * onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_BACKGROUND = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DELETE = 13;
    private static final int CONTEXT_MENU_STREAM_BACKGROUND = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * hasSameId compares playlists against this id, so the service's playlist counts as this
     * activity's when it carries it.
     */
    private static final String PLAYLIST_ID = "Audio596289/playlist_1";
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_AUDIO = 50;

    /**
     * Each run flips the current-time text between visible and invisible; the timing belongs to
     * Blinker, and stopBlinking leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Toggle the visibility of the current time
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Keeps the seek bar and time in step with playback: it posts itself again one second later
     * while the service is playing, and the loop ends once playback stops, the service is dropped
     * or onStop nulls seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Update the seek bar with the current position
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1 means unknown; SeekBar clamps it to its minimum and the
                        // label reads "0:00".
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /*
     * UI
     */

    /**
     * Button click listener
     */
    @Override
    public void onClick(View view) {
        // Handle button click
        if (view != null) {
            // Play hands the playlist to the service and starts its current index, using 0 when
            // there is no playlist. Pause and stop send the matching actions. Previous and next
            // send service actions only while the service plays this list; otherwise they just
            // move the selection in the local playlist and redraw. Shuffle toggles between
            // SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Start playing the current track
                    audioService.setPlaylist(playlist);
                    // Player type 0 is what every service intent from this activity uses.
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause the current track
                if (audioService != null) {
                    Intent intent = new Intent(audioService
                            .getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // Play the previous track
                    Intent intent = new Intent(audioService
                            .getPreviousAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                } else {
                    // Select the previous track
                    if (playlist != null) {
                        // Only the selection moves, without playback, because the service is idle
                        // or busy with another playlist.
                        playlist.previous();

                        // Accept the selection
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Play the next track
                    Intent intent = new Intent(audioService
                            .getNextAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                } else {
                    // Select the next track
                    if (playlist != null) {
                        // MANUAL marks the move as user-driven for the playlist's advance rules.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Accept the selection
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                if (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through repeat modes:
                // Off -> Repeat Single Track -> Repeat All Tracks -> Off (etc.)
                Playlist.RepeatMode mode = getRepeatMode();
                // A mode outside the three cases changes nothing.
                switch (mode) {
                    case ONE_TRACK:
                        // Change to all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Change to off
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        // Change to single track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Extra key for the player type; this activity always puts 0 into it.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.rennonor.lagureggae.terbaruoffline.extra.PLAYER_TYPE";
    /**
     * Named values to save in the instance state bundle
     */
    private static final String SHOWING_TRACK_INFO_NAME = "ShowingTrackInfo";
    /**
     * Key names for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String LAST_BAD_HTML_NAME = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_NAME = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_NAME = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_NAME = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_NAME = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_NAME = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_NAME = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_NAME = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_NAME = "TrackInfoScrollY";
    private static final String START_PROGRESS_AFTER_RESUME = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_NAME = "StatusText";

    /**
     * The palette colour given by onToolbarSwatchReady, applied to the music controls background.
     */
    private int toolbarColor;

    // Status
    private String statusText;

    // Audio service binding
    private AudioService audioService;
    /**
     * Created and registered in onStart and unregistered and set to null in onStop, so it is
     * registered at most once while the activity is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * On connect this takes the service out of the binder, refreshes the seek bar and blinker, and
     * matches the playlists. A non-empty service playlist with this id replaces the activity's
     * playlist, so both then share one object together with its current index and state; an empty
     * or missing service playlist gets the activity's instead. Pending auto-play requests are then
     * run at once, without the busy-service checks that refreshList applies.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // Get the service from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            // Ensure that the seekbar is updated and synced with the current state
            updateSeekBar();
            // Update the blinker
            if ((audioService != null) && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                // Sync the playlists
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with a different id is left in place, and the activity keeps
                // its own list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        // Use the playlist of the service
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the shared object so that row marks follow
                            // the service's index.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist, so it is given this one without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                if (autoPlayTrack >= 0) {
                    // Play the requested track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Play the first track
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Update the shuffle and repeat icons
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceConnected = false;
        }
    };
    /**
     * bindRequested marks a bind in flight, so onStart does not bind twice and onStop unbinds even
     * before the connection arrives.
     */
    private boolean serviceConnected = false, bindRequested = false;

    // Audio cache service binding
    private AudioCacheService audioCacheService;
    /**
     * On connect this selects the shared cache file, merges this activity's own cache file into
     * it, and starts a new CacheSyncTask so that row states match the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // Get the service from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file has to be selected before the merge so the merged records land
            // in it.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService
                    .mergeAndDeleteCache("Audio596289_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio596289.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * Set in onStart when the bind is requested, so a second onStart does not bind again.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheApi;
    /**
     * The info dialog's scroll offset, saved in onSaveInstanceState and applied when the
     * description section is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text of the track info dialog; showTrackInfo fills them, the
     * instance state keeps them across recreation and onPrepareDialog copies them into the view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info request is in progress; it is saved so that onCreate knows a
     * request was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoadTask trackInfoTask;
    /**
     * A URI compared by differsFromLastBad to skip reloading stream info for it; volatile so that
     * a value written on another thread is seen here.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the tracks must be built by the playlist manager; decides saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the list and the service are both ready.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has none; its action view shows progress.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady defers showing the progress until the menu exists; needRefreshAction
     * decides whether the refresh item is kept at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Menu code and track index of a ringtone request waiting for a permission answer; -1 in both
     * means none is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors in onCreate and onToolbarSwatchReady replaces both.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    private boolean blinkOn = false;
    // Context menu options
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;

    /**
     * Decides whether the share item is shown as an action or removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The track index from the AutoPlayTrack extra, or -1 when none is requested; it is cleared
     * once used.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of possible parent activities come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Activity lifecycle events
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls must be inflated before their buttons get listeners, the
        // list view must exist before refreshList, and the saved state must be read before the
        // playlist is loaded because it decides the load's age limit.
        super.onCreate(savedInstanceState);
        // Initialize local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596289_activity_title);

        // Inflate the music controls
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        // The stub swaps its placeholder for the music_controls layout; when inflation gives
        // nothing the stub is hidden.
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout keeping its own root id.
            controlsView.setInflatedId(ViewStub.NO_ID);
            View content = controlsView.inflate();
            if (content == null) {
                // Hide the stub
                controlsView.setVisibility(View.GONE);
            }
        }

        // Set the audio buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set the shuffle and repeat buttons
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler; later code uses recyclerView without a null check.
        recyclerView.setHasFixedSize(true);

        // Kept in a field so saveListPosition and restoreListPosition can read and set the scroll
        // position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app name resource
        if (appNameResId == -1) {
            // Looked up once; the share actions use it for the fallback message.
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restore saved instance state
            showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO_NAME);
            // A dialog on screen or a request in progress both count as pending track info.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState
                    .getString(LAST_BAD_HTML_NAME);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    GETTING_TRACK_INFO_NAME);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString(TRACK_INFO_TITLE_NAME);
            trackInfoAlbum = savedInstanceState
                    .getString(TRACK_INFO_ALBUM_NAME);
            trackInfoArtist = savedInstanceState
                    .getString(TRACK_INFO_ARTIST_NAME);
            trackInfoYear = savedInstanceState
                    .getString(TRACK_INFO_YEAR_NAME);
            trackInfoShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST_NAME);
            trackInfoDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_NAME);
            trackInfoScrollY = savedInstanceState.getInt(
                    TRACK_INFO_SCROLL_NAME, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_NAME);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean(START_PROGRESS_AFTER_RESUME);
            needRefreshAction = savedInstanceState
                    .getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // Get extras from intent
        Intent intent = getIntent();
        if (intent != null) {
            // Play the requested track index after creating the playlist
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Create the playlist
        pendingAutoPlay = false;
        // If the manager is already loading, its broadcast will deliver the playlist, so no new
        // load or build starts here.
        if (!Audio596289_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596289_track_types,
                    R.array.Audio596289_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start passes one day (DAY_MILLISECS) as the age limit; a restore with
                // track info pending passes 0.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DAY_MILLISECS : 0L);
            } else {
                // Use static playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_ID;
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio596289_track_files,
                        R.array.Audio596289_track_titles, R.array.Audio596289_track_descriptions,
                        R.array.Audio596289_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.playbackMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // Refresh the list for this static playlist
                refreshList();
            }
        } else {
            // The playlist has already been restored
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596289_track_types,
                        R.array.Audio596289_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio596289_PlaylistManager.isLoading(this)) {
                // The refresh progress shows while the earlier load is still going on.
                showRefreshAction();
            }
        }

        // Ensure that we can adjust the audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded for later comparison.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1); // default theme colors
    }

    /**
     * A toolbar colour of -1 means no swatch, and the controls keep their background; the text
     * colour, even -1, goes to applyThemeColors, which treats -1 as a theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textSwatchColor);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; their text is set in
     * onPrepareDialog at each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            // The view is inflated separately and kept in trackInfoView so that onPrepareDialog
            // and onSaveInstanceState can reach its fields.
            case DIALOG_TRACK_INFO:
                // Inflate the view so the text can be styled
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                // Build the dialog
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // Closing the dialog clears the flag, so a recreation does
                                        // not show it again.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = dialogBuilder.create();
                break;
            // Showing this dialog is what starts the info request, in onPrepareDialog.
            case DIALOG_TRACK_INFO_PROGRESS:
                // Display a dialog while waiting for the track info to finish
                // loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running loader and clears the pending item,
                                // so no info dialog follows.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        });
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu, keeping or removing the share and refresh items according to the
     * flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Add the share menu item
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            // The share item is always shown as an action with the share icon.
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept so that showRefreshAction can expand it; progress asked for
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handle options menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result passes the item on to the superclass; the shuffle items return false even
        // after handling, so the superclass also sees them.
        boolean result;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                result = true;
                break;
            // The repeat items act only when a playlist exists; otherwise the superclass gets
            // them.
            case R.id.repeat_mode_off:
                // Set the repeat mode to off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                // Set the repeat mode to single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                // Set the repeat mode to all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // Set the shuffle mode to off
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                // Set the shuffle mode to on
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is saved before expanding so the rebuilt list can go back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                // Log an analytics event
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The message comes first from the service's now-playing text when a track is
            // prepared, plus the track URI when sharing it is allowed. Otherwise the selected
            // playlist item is described by getNowPlayingText. If both give nothing, the app name
            // fills the listening_to text.
            case R.id.share:
                // Share the current track title
                String message = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem sharedItem = audioService.getCurrentItem();
                    if ((sharedItem != null) && sharedItem.shouldShareUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += sharedItem.uri;
                    }
                } else {
                    if ((playlist != null)
                            && (playlist.getCurrentIndex() != -1)) {
                        message = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    // The message is blank so attach the default title
                    message = getString(R.string.listening_to, AppInfo.getAppName(
                            this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                result = true;
                break;
            default:
                result = false;
        }
        // Items handled here are not passed to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * For the info dialog it copies the saved text into the view and hides each section whose text
     * is empty. For the progress dialog it starts the right loader: live streams use
     * TrackLoadListener unless the URI matches lastBadHtml, packaged assets are read through
     * AssetTrackInfoTask, and other tracks use RemoteTrackInfoTask. A missing item posts the error
     * task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                break;
            case DIALOG_TRACK_INFO:
                // Skipped once the dialog was closed, since the fields may then be stale.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set the dialog text
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text instead.
                        String infoTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(infoTitle);
                    }

                    // Set and hide/show the artist if any
                    View nextView = trackInfoView.findViewById(R.id.artist_heading);
                    View nextLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView nextText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text are shown or hidden together, so an empty artist
                    // leaves no blank section; the sections below follow the same rule.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (nextView != null) {
                            nextView.setVisibility(View.VISIBLE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.VISIBLE);
                        }
                        if (nextText != null) {
                            nextText.setText(trackInfoArtist);
                            nextText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (nextView != null) {
                            nextView.setVisibility(View.GONE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.GONE);
                        }
                        if (nextText != null) {
                            nextText.setVisibility(View.GONE);
                        }
                    }

                    // Set and hide/show the album if any
                    nextView = trackInfoView.findViewById(R.id.album_heading);
                    nextLine = trackInfoView.findViewById(R.id.album_line);
                    nextText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (nextView != null) {
                            nextView.setVisibility(View.VISIBLE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.VISIBLE);
                        }
                        if (nextText != null) {
                            nextText.setText(trackInfoAlbum);
                            nextText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (nextView != null) {
                            nextView.setVisibility(View.GONE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.GONE);
                        }
                        if (nextText != null) {
                            nextText.setVisibility(View.GONE);
                        }
                    }

                    // Set and hide/show the year if any
                    nextView = trackInfoView.findViewById(R.id.year_heading);
                    nextLine = trackInfoView.findViewById(R.id.year_line);
                    nextText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (nextView != null) {
                            nextView.setVisibility(View.VISIBLE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.VISIBLE);
                        }
                        if (nextText != null) {
                            nextText.setText(trackInfoYear);
                            nextText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (nextView != null) {
                            nextView.setVisibility(View.GONE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.GONE);
                        }
                        if (nextText != null) {
                            nextText.setVisibility(View.GONE);
                        }
                    }

                    // Set and hide/show the SHOUTcast info if any
                    nextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    nextLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    nextText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (nextView != null) {
                            nextView.setVisibility(View.VISIBLE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.VISIBLE);
                        }
                        if (nextText != null) {
                            nextText.setText(trackInfoShoutcast);
                            nextText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (nextView != null) {
                            nextView.setVisibility(View.GONE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.GONE);
                        }
                        if (nextText != null) {
                            nextText.setVisibility(View.GONE);
                        }
                    }

                    // Set and hide/show the description if any
                    nextView = trackInfoView.findViewById(R.id.description_heading);
                    nextLine = trackInfoView.findViewById(R.id.description_line);
                    nextText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (nextView != null) {
                            nextView.setVisibility(View.VISIBLE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.VISIBLE);
                        }
                        if (nextText != null) {
                            nextText.setText(trackInfoDescription);
                            nextText.setVisibility(View.VISIBLE);
                            // Scroll the dialog
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the restored text has been
                                // laid out; earlier, the offset could be cut short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (nextView != null) {
                            nextView.setVisibility(View.GONE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.GONE);
                        }
                        if (nextText != null) {
                            nextText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // Load the live stream info unless it failed before for this stream
                        if (differsFromLastBad(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            AudioSecondTrackListener secondTrackListener = new AudioSecondTrackListener(
                                    this, trackItem);
                            TrackLoadListener trackLoadTask = new TrackLoadListener(
                                    secondTrackListener);
                            trackInfoTask = trackLoadTask;
                            trackLoadTask.execute(new String[]{trackItem.uri});
                        } else {
                            // Show the track info without the stream info
                            showTrackInfo(trackItem, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = trackItem;
                        AudioSecondMetadataCallback metaDataCallback = new AudioSecondMetadataCallback(
                                this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
                                    metaDataCallback);
                            trackInfoTask = assetTask;
                            try {
                                String fromUri = trackItem.uri;
                                String folder = (playlist != null) ? playlist.assetFolder : null;
                                // For example folder "music" and URI "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the URI as it is.
                                String fromPath = ((folder != null)
                                        && !"".equals(folder)) ? (folder + "/" + fromUri)
                                        : fromUri;
                                AssetFileDescriptor assetFileDescriptor = getAssets()
                                        .openFd(fromPath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The asset could not be opened, so the request is cleared and a
                                // refresh task is posted instead of a result.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AudioSecondTrackRefreshTask(this, trackItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(
                                    metaDataCallback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // No item is waiting, which happens when the dialog is restored without a
                    // request, so the error task is posted.
                    if (handler != null) {
                        handler.post(new AudioSecondTrackErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; true otherwise.
     */
    private boolean differsFromLastBad(String latestBad) {
        return ((latestBad != null) && !latestBad.equals(lastBadHtml));
    }

    /**
     * Cancels a running info loader and drops the service reference; unbinding happens earlier, in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the check for the selected shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.PlaybackMode mode = getShuffleMode();
                int selected = mode == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleSubmenu.findItem(selected);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Set the check for the selected repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any value other than the two below check the "off" entry.
                int selected = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selected = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatSubmenu.findItem(selected);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the write-settings screen uses this request code. When access is now granted and a
     * request is stored, the ringtone flow goes on to the storage-permission step; otherwise the
     * stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_AUDIO) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty grant results, which an interrupted request gives, count as denied. The pending values
     * are cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists are refreshed when the activity comes back: EXPANDED status leads
     * to a new expansion, SAVED to a reload with a one-day age limit, and any other status to
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio596289_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DAY_MILLISECS);
            }
        }
    }

    @Override // Android activity method
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is open; otherwise
     * the last stored value is kept in memory but not written to the bundle.
     */
    @Override // Android activity method
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_NAME, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_NAME, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_NAME, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_NAME, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_NAME, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_NAME, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_NAME, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_NAME, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_NAME, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_NAME,
                trackInfoDescription);
        outState.putBoolean(START_PROGRESS_AFTER_RESUME, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_NAME, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saving here means the list position is stored before the activity can be stopped or killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is saving already, cancels the cache-sync
     * task, unbinds both services, unregisters the three receivers and drops cached views. This
     * undoes what onStart set up, so the next onStart binds and registers afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it
        if (playlistExpandable) {
            if (!Audio596289_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // Cancelling stops the loop early and skips onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service
        if (serviceConnected || bindRequested) {
            // Unbinds even when only a bind was requested, matching the bindService call in
            // onStart or playTrack.
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared views are looked up again next time; a null seekBar also ends the
        // progressRunnable loop at its next tick.
        titleText = null;
        seekBar = null;

        // Any refresh progress is closed, and the flag is cleared so that a menu rebuild does not
        // restart it.
        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio and cache services unless already bound or requested, registers the three
     * local receivers once, and redraws the seek bar. The audio connection then syncs playlists,
     * and the cache connection starts a CacheSyncTask.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0; BIND_AUTO_CREATE creates the service if it is
            // not running.
            Intent playIntent = new Intent(
                    "com.rennonor.lagureggae.terbaruoffline.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Marked before the connection arrives so that a repeated onStart does not bind again.
            cacheBound = true;
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers, but only once
        if (audioServiceReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter(
                    "com.rennonor.lagureggae.terbaruoffline.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.rennonor.lagureggae.terbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.rennonor.lagureggae.terbaruoffline.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.rennonor.lagureggae.terbaruoffline.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.rennonor.lagureggae.terbaruoffline.broadcast.ERROR");

            // With the default category in the filter, broadcasts that carry it still match.
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        stateFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter(
                    "com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.ERROR");

            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        stateFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter(
                    "com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.ERROR");

            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        stateFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds a menu for a valid row: the action code is the group id and the row position is the
     * item id, and onContextItemSelected reads both back. Track info appears only for a non-null
     * item, and the phone ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            // Create menu options for the selected item
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add generic options
            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(CONTEXT_MENU_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Menu items with id -1 come from elsewhere and go to the superclass. Every other group here
     * uses the item id as the playlist position, so each case looks its item up by that id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the information about the selected item
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            // Display track info
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null) {
                    trackInfoItem = trackItem;
                    // The progress dialog's preparation starts loading the info for trackInfoItem.
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        boolean logEvent = false;
        switch (groupId) {
            default:
                return super.onContextItemSelected(item);
            case CONTEXT_MENU_RINGTONE:
                if (canSetRingtone) {
                    // Ringtone entries first make sure system settings may be written, then go on
                    // to storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, id);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, id);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, id);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (canShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            final String text = getNowPlayingText(trackItem);
                            String message = (text.length() != 0) ? text
                                    : getString(R.string.listening_to,
                                    AppInfo.getAppName(this,
                                            appNameResId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Builds a PLAY intent for the audio service carrying the track index, playlist id,
            // manager prefix and optional title, plus a pending reload of the playlist file, and
            // wraps it in a PendingIntent. The cache service fires it once the download finishes,
            // so the track plays from the cached file. Only remote, non-live items qualify.
            case CONTEXT_MENU_DOWNLOAD_BACKGROUND:
                // Download the selected file and play it when downloading has finished
                if (playlist != null) {
                    AudioItem autoPlayItem = playlist.getItem(id);
                    if ((autoPlayItem != null) && autoPlayItem.isRemote()
                            && !autoPlayItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the two built here do not replace each other.
                        int subRequestCode = RequestCodes.next();
                        Playlist savedPlaylist = playlist;
                        String itemTitle = autoPlayItem.title;
                        Intent cacheAndPlayIntent = new Intent(
                                "com.rennonor.lagureggae.terbaruoffline.audio.action.PLAY", null, this,
                                AudioService.class);
                        cacheAndPlayIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.TRACK_INDEX", id);
                        cacheAndPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (savedPlaylist != null) {
                            cacheAndPlayIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.PLAYLIST_ID",
                                    savedPlaylist.id);
                        }
                        cacheAndPlayIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio596289_PlaylistManager.getPackagePrefix());

                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            cacheAndPlayIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.TITLE", itemTitle);
                        }
                        // Create the intent that reloads the playlist
                        Intent playlistLoadIntent = Audio596289_PlaylistManager.createLoadIntent(this, "Audio596289_playlist.json");
                        cacheAndPlayIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, subRequestCode, cacheAndPlayIntent, 0);
                        if (pendingIntent != null) {
                            // When bound, the cache service is called directly; otherwise the same
                            // request goes as a DOWNLOAD intent carrying the pending play intent.
                            if (audioCacheService != null) {
                                // Invoke the service directly if bound
                                audioCacheService.startDownload(autoPlayItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadAndPlayIntent = new Intent(
                                        "com.rennonor.lagureggae.terbaruoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadAndPlayIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.FROM_URI",
                                        autoPlayItem.uri);
                                downloadAndPlayIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.AUTOPLAY", true);
                                downloadAndPlayIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadAndPlayIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                // Download the selected item
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if ((downloadItem != null) && downloadItem.isRemote()
                            && !downloadItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested through an
                        // intent with auto-play off.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.rennonor.lagureggae.terbaruoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.FROM_URI",
                                    downloadItem.uri);
                            downloadIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(downloadItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem deleteItem = playlist.getItem(id);
                    if (deleteItem != null) {
                        audioCacheService.deleteCache(deleteItem.uri);
                    }
                }
                break;
            // Both stream entries play the track right away through playTrack.
            case CONTEXT_MENU_STREAM_BACKGROUND:
            case CONTEXT_MENU_STREAM:
                playTrack(id);
                logEvent = true;
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case CONTEXT_MENU_PAUSE_TRACK:
                // Pause the selected item
                if ((audioService != null) && (playlist != null)
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    Intent intent = new Intent(audioService
                            .getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP_TRACK:
                // Stop the selected item
                if ((audioService != null) && (playlist != null)
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    Intent intent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                break;
            // For the track playing from this list, playback seeks to 0 and the item's stored
            // cache size is set to 0; for any other row only the cache size is reset, and only
            // with the cache service bound.
            case CONTEXT_MENU_RESET_TRACK:
                // Reset the track position
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getItemUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheSize(playlist.getItemUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_CACHE:
                // Remove the cached file of the item
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.rennonor.lagureggae.terbaruoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.rennonor.lagureggae.terbaruoffline.extra.FROM_URI",
                                    cacheItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(cacheItem.uri);
                        }
                    }
                }
                break;
        }
        if (logEvent) {
            // Log an analytics event
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Groups handled here report true even when their checks led to no action.
        return true;
    }

    /**
     * Works out the active colour from the toolbar theme when given -1, or uses the given swatch
     * colour, then takes the inactive colour as the theme's secondary text colour for that active
     * colour. If the theme attribute is missing, the inactive colour equals the active one, and
     * with -1 the active colour keeps its earlier value. Controls get the active tint; shuffle and
     * repeat get the inactive one until updateModeIcons runs.
     */
    private void applyThemeColors(int textSwatchColor) {
        // Choose a contrasting color from the toolbar color based on the theme
        if (textSwatchColor == -1) { // complete color lookup
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Resources.Theme baseTheme = ThemeUtils.obtainTheme(this, toolbarTheme);
                activeColor = ThemeUtils.getTextColor(baseTheme);
            }
        } else {
            activeColor = textSwatchColor;
        }
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Resources.Theme baseTheme = ThemeUtils.obtainTheme(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(baseTheme, activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Class to listen for changes in the state of the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this playlist. State changes
         * update the buttons, blinker, seek bar and title, then redraw the rows; position
         * broadcasts move the bar; text broadcasts set the title; error broadcasts show the
         * message as the title.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Drop all intents unless this playlist is playing
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.rennonor.lagureggae.terbaruoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rennonor.lagureggae.terbaruoffline.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state arrives as an enum name, turned back with valueOf.
                AudioService.State newState = AudioService.State.valueOf(state);
                switch (newState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // The bar may have been cleared by onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears a real title but leaves the no_track placeholder
                        // in place.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Show progress
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // During preparation the pause button shows, so the user can stop before
                        // audio starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rennonor.lagureggae.terbaruoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.rennonor.lagureggae.terbaruoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.rennonor.lagureggae.terbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.rennonor.lagureggae.terbaruoffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while stopped, a real title
                // already shown is cleared instead of replaced.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.State.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.rennonor.lagureggae.terbaruoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.rennonor.lagureggae.terbaruoffline.broadcast.ERROR".equals(action)) {
                // Handle a track error
                String error = intent.getStringExtra("com.rennonor.lagureggae.terbaruoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    // The error message takes the title's place.
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Class to listen for changes in the state of the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Class to listen for changes in the state of the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist,
         * re-apply the stored modes, sync the service and refresh the list; LOADED also saves and
         * redraws the seek bar, and EXPANDED closes the refresh progress. NOT_LOADED starts an
         * expansion, and an ERROR_EXPANDING status closes the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the audio service is using this playlist
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                final Playlist newList = Audio596289_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // The loaded file may carry other modes, so the stored ones are applied on
                    // top.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    // Synchronize the audio service
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Update the shuffle and repeat icons
                    updateModeIcons();
                    // The loaded list is written back through the manager so the saved file
                    // matches what is shown.
                    savePlaylist();
                    // Sync the playlist to the audio service after creating a new list
                    if (isPlaying) {
                        // Installed even when syncServicePlaylist skipped it, as long as the
                        // service held no playlist or this one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();

                    // Blink if paused
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is built from the resources instead.
                expandPlaylist();
            } else if ("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the audio service is using this playlist
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().hasSameId(playlist));
                // Save the playlist attributes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                // Get the updated playlist
                final Playlist newList = Audio596289_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    // Synchronize the audio service
                    syncServicePlaylist(playlist);
                    // Refresh the playlist
                    refreshList();
                    updateModeIcons();
                    // Sync the playlist to the audio service after creating a new list
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Closed even when the manager delivered no playlist, so the progress never stays
                // up.
                hideRefreshAction();
            } else if ("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.rennonor.lagureggae.terbaruoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status arrives as an enum name; only an expansion error needs a reaction
                    // here.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered and set to null in onStop, like the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, one day, which fits in an int.
     */
    private static final int DAY_MILLISECS = 24 * 3600 * 1000;
}
