/*
 * Plays the tracks of one Playlist through a single MediaPlayer and reports every change as a
 * local broadcast. Start intents carry the actions PLAY, PAUSE, STOP, NEXT and PREVIOUS. A PLAY
 * naming a playlist the service does not hold is parked in static pending fields, and the playlist
 * manager's load intent is fired. When the manager later calls onPlaylistLoaded or
 * onPlaylistExpanded with a matching id, the track is played on the main thread. play() moves
 * through Preparing to Playing via onPrepared, and onCompletion advances with the playlist's
 * repeat rules. The state is mirrored into the playlist, and the service runs in the foreground
 * from the first start until stop().
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Plays a playlist's tracks with MediaPlayer, in the foreground while playing, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Besides this service, setState and setPlaylist copy the current value into Playlist.state.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.rennonor.lagureggae.terbaruoffline.audio.action.";
    private static final String EXTRA = "com.rennonor.lagureggae.terbaruoffline.extra.";
    private static final String BROADCAST = "com.rennonor.lagureggae.terbaruoffline.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // A PLAY waiting for its playlist from a playlist manager
    private static AudioService pendingService;
    private static String pendingPlaylistId;
    private static int pendingTrackIndex;

    /**
     * Every start intent that carries a PLAYER_TYPE extra replaces this value, and every
     * STATE_CHANGED broadcast echoes it.
     */
    public int playerType;
    /**
     * handOver runs on the manager's worker thread and posts to this main-thread handler, so the
     * player is only driven from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean streaming;
    private boolean shouldResume;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service instance itself through the binder.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing but may still update playerType.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // With no playlist this passes -1, for which play() finds no item and returns without
            // effect.
            play(playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : -1);
        } else if (getPreviousAction().equals(action)) {
            play(playlist != null ? playlist.previous() : -1);
        }
        // The service is not recreated by the system after being killed, so a pending playlist
        // request does not survive the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the pending request stops a playlist that loads later from being posted to this
        // destroyed instance.
        setPending(null, null, -1);
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /** Called by a playlist manager on its worker thread; plays the pending track when the ids match. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The id check, the read of the index and the clearing all happen under the same class lock as
     * setPending, so a loaded playlist is handed over at most once per request, and one with a
     * different id is ignored.
     */
    private static synchronized void handOver(final Playlist loaded) {
        final AudioService service = pendingService;
        if (service == null || loaded == null || !TextUtils.equals(pendingPlaylistId, loaded.id)) {
            return;
        }
        final int index = pendingTrackIndex;
        setPending(null, null, -1);
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.setPlaylist(loaded);
                service.play(index);
            }
        });
    }

    private static synchronized void setPending(AudioService service, String playlistId, int index) {
        pendingService = service;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
    }

    /**
     * For example, PLAYLIST_ID "b" while "a" is held parks ("b", index) and fires the load intent,
     * and playback then waits for handOver. A cancelled load intent drops the request. A null or
     * matching id plays from the held playlist, and index -1 means its current track.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            setPending(this, playlistId, index);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                setPending(null, null, -1);
            }
            return;
        }
        setPending(null, null, -1);
        if (index == -1 && playlist != null) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Asking again for the track already loaded does not restart it: a paused track resumes
        // and a playing one is left alone.
        if (item != null && item.isSameAs(currentItem)) {
            // The current track: a paused one resumes, a playing one goes on
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                start();
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The previous player is released before a new one is built, so only one MediaPlayer
        // exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A url track the offline cache has downloaded plays from its file
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A URL track whose file the offline cache reports plays from that path. For example, a
        // cached track gets its file path, so streaming is false, while an uncached remote track
        // keeps its uri, so streaming is true.
        String path = item.type == AudioItem.Type.URL && cache != null && cache.hasCachedFile(item.uri)
                ? cache.getPath(item.uri) : item.uri;
        streaming = item.isRemote() && path.equals(item.uri);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened as a descriptor with offset and length, under the playlist's
                // assetFolder when one is set. The try block closes the descriptor once the player
                // has its data source.
                try (AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.assetFolder) ? item.uri
                        : playlist.assetFolder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(path);
            }
            // Preparing is broadcast before the asynchronous prepare; onPrepared then calls
            // start().
            setState(State.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to set the source or prepare stops playback and broadcasts ERROR with
            // the track's title.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // next() returns -1 only when a finished last track is not repeated, so that case stops
        // the service, and ONE_TRACK replays the same index.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (shouldResume && state == State.Paused) {
                start();
            }
        } else if (state == State.Playing) {
            pause();
            // A permanent loss pauses with no resume, while a transient one (such as a call) sets
            // shouldResume, so the next AUDIOFOCUS_GAIN restarts the track.
            shouldResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void start() {
        // Starting clears any resume request left from an earlier focus loss.
        shouldResume = false;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        audioManager.abandonAudioFocus(this);
        // The notification is removed with the foreground state, and stopSelf then ends the
        // service.
        stopForeground(true);
        setState(State.Stopped);
        stopSelf();
    }

    // The track cannot be played: stop, then report it (after STATE_CHANGED so the message stays shown)
    private void fail(AudioItem item) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, item != null ? item.title : "")));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's copy of the state lets screens read it without binding to the
            // service.
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Filters receiving these broadcasts must list CATEGORY_DEFAULT, since an intent only
        // matches a filter that contains all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This is reached only from start(), after play() found an item, so playlist is non-null here.
     * Tapping the notification opens the playlist's owner activity with the fromNotification
     * extra.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(playlist.name)
                .setContentText(getNowPlayingText()).setOngoing(true);
        if (playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** A track is loaded and can be played or sought: playing or paused. */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** The current track plays from the network. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public int getDuration() {
        // Returns -1 while stopped or preparing, when the player has no track to report on.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Seeking is ignored unless a track is prepared, and only an applied seek is
            // broadcast.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /** The current track's title with "(artist, album, year)" where known. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // For example, title "Song", artist "A", an empty album and year "1999" give "Song (A,
        // 1999)", and with no details just "Song".
        String details = "";
        for (String detail : new String[] {currentItem.artist, currentItem.album, currentItem.year}) {
            if (!TextUtils.isEmpty(detail)) {
                details += (details.length() > 0 ? ", " : "") + detail;
            }
        }
        return details.length() > 0 ? currentItem.title + " (" + details + ")" : currentItem.title;
    }

    /** The track loaded in the player, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A playlist taking over gets the service's current state, so the two agree at once.
            playlist.state = state;
        }
    }

    /** Whether playback resumes by itself when the audio focus comes back. */
    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackMode getPlaylistMode() {
        return playlist != null ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }
}
