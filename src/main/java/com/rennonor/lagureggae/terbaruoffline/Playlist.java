/*
 * Holds a screen's tracks, the current index and a play order list, and computes next and previous
 * moves from the shuffle and repeat modes. Builder assembles the track list from resource arrays
 * or from arrays a manager reads itself. A manager's thread can cancel the build, and build()
 * returns null once cancelled. Builder.build and syncState lock the Playlist class, so a playlist
 * built on one thread is seen whole by another that calls syncState. Storage turns a playlist into
 * JSON and back, and restores the saved play order, current index and state after building.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, the current track, and the order and repeat rules they are played by.
 */
public class Playlist {
    public enum PlaybackMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String description;
    public String category;
    public String author;
    public String version;
    public String assetFolder;
    public String ownerClassName;
    public UpdateMode updateMode;
    public PlaybackMode playbackMode;
    public RepeatMode repeatMode;
    /**
     * AudioService writes its state here on every change and when the playlist is set on it.
     */
    public AudioService.State state = AudioService.State.Stopped;
    private final List<AudioItem> items;
    // Indices into items, in the order they are played
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * Holds -1 only for an empty playlist; setCurrentIndex keeps it valid after construction.
     */
    private int currentIndex;

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        category = builder.category;
        author = builder.author;
        version = builder.version;
        assetFolder = builder.assetFolder;
        ownerClassName = builder.ownerClassName;
        updateMode = builder.updateMode;
        playbackMode = builder.playbackMode;
        repeatMode = builder.repeatMode;
        items = new ArrayList<AudioItem>(builder.items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // currentIndex is set before shuffle(), so a shuffled playlist starts its order with track
        // 0.
        currentIndex = items.isEmpty() ? -1 : 0;
        if (playbackMode == PlaybackMode.SHUFFLE) {
            shuffle();
        }
    }

    /** Entering the class lock makes a playlist that a manager's thread built visible to the caller's thread. */
    static synchronized void syncState() {
    }

    /** True when an entry of the arrays names a remote file or stream: such a playlist goes through its manager. */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // Stops at the shorter array, and entries with an empty file name are skipped just as
        // addTracks skips them.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (files[i].length() > 0 && AudioItem.Type.fromName(types[i]) != AudioItem.Type.FILE) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored, so the current track stays valid.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even in an empty playlist whose currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Matches on the exact uri, while indexOf(AudioItem) uses isSameAs.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasSameId(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Both sides are walked in their own play order, so the same tracks shuffled differently
        // do not match.
        for (int i = 0; i < order.size(); i++) {
            if (!items.get(playedAt(i)).isSameAs(other.items.get(other.playedAt(i)))) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(Playlist other) {
        return this == other || (hasSameId(other) && hasSameTracks(other) && currentIndex == other.currentIndex);
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes this remove the value, not the position. For example, current
            // 1 and shuffled [2,1,0] become [2,0] and then [1,2,0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the track after the current one in play order and returns its index. A manual move wraps past the
     * end; a finished track is played again under ONE_TRACK, wraps under ALL_TRACKS and ends the playlist (-1,
     * the current track kept) under OFF.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // Under ONE_TRACK a finished track repeats, while a manual next still moves on.
            return currentIndex;
        }
        // For example, shuffled order [2,0,1] with current 1 gives position 2+1=3, the end. A
        // finished track under OFF or ONE_TRACK cannot reach this, so OFF returns -1 with the
        // current track unchanged, while ALL_TRACKS or a manual move wraps to index 2.
        int position = playPosition() + 1;
        if (position == order.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playedAt(position);
        return currentIndex;
    }

    /** Moves to the track before the current one in play order, wrapping before the first, and returns its index. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = playPosition() - 1;
        // Before the first position this wraps to the last. For example, sequential with current 0
        // among 3 tracks moves to 2.
        currentIndex = playedAt(position < 0 ? order.size() - 1 : position);
        return currentIndex;
    }

    // The shuffled order holds only while shuffle is on; otherwise tracks play in list order
    private int playPosition() {
        // In sequential mode the list index is itself the play position, so the stored order is
        // only read while shuffling.
        return playbackMode == PlaybackMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int playedAt(int position) {
        return playbackMode == PlaybackMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Makes a playlist: from the app's four track arrays (file, title, description, type), or, as a playlist
     * manager's expander, from arrays it reads itself; an expansion can be cancelled from another thread.
     */
    public static class Builder {
        public String id;
        public String name;
        public String description;
        public String category;
        public String author;
        public String version;
        public String assetFolder;
        public String ownerClassName;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private enum Progress { PENDING, RUNNING, DONE, CANCELLED }
        /**
         * Volatile because cancel() is called from another thread than the one running addTracks
         * or build.
         */
        private volatile Progress progress = Progress.PENDING;

        public Builder(Context context) {
            // A builder made this way has a null id, so hasSameId never matches it.
            name = context.getString(AppInfo.getAppNameResId(context));
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves to RUNNING; after cancel() or build() the loop below adds
            // nothing.
            if (progress == Progress.PENDING) {
                progress = Progress.RUNNING;
            }
            // Progress is checked before each track, so a cancel from another thread stops the
            // expansion mid-array.
            for (int i = 0; i < files.length && progress == Progress.RUNNING; i++) {
                if (files[i].length() > 0) {
                    // Missing titles, descriptions or types become empty strings, and empty file
                    // names are skipped, so the track indices may differ from the array indices.
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "",
                            AudioItem.Type.fromName(i < types.length ? types[i] : "")));
                }
            }
            return this;
        }

        /** The playlist, or null when the expansion was cancelled. */
        public Playlist build() {
            // Holding the class lock here pairs with syncState, and it also makes the cancel check
            // and the switch to DONE one step relative to other builds.
            synchronized (Playlist.class) {
                if (progress == Progress.CANCELLED) {
                    return null;
                }
                progress = Progress.DONE;
                return new Playlist(this);
            }
        }

        public void cancel() {
            progress = Progress.CANCELLED;
        }

        public boolean isCancelled() {
            return progress == Progress.CANCELLED;
        }

        public boolean isPending() {
            return progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. The file's modification time is the playlist's
     * timestamp.
     */
    public static class Storage {
        public enum State { IDLE, READING, WRITING, DONE, CANCELLED, FAILED }

        public volatile State state = State.IDLE;
        public long timestampMillis;
        private JSONObject json;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            try {
                // Null fields are not stored by JSONObject.put, so toPlaylist reads them back as
                // null.
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("version", playlist.version)
                        .put("assetFolder", playlist.assetFolder).put("ownerClassName", playlist.ownerClassName)
                        .put("updateMode", playlist.updateMode).put("playbackMode", playlist.playbackMode)
                        .put("repeatMode", playlist.repeatMode).put("state", playlist.state)
                        .put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                // Keys are literal and non-null, so the JSONException is not expected here; it is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public void read(Context context, String fileName) throws IOException {
            File file = new File(context.getFilesDir(), fileName);
            // A missing file throws before state changes, so callers can tell an absent playlist
            // from a failed read.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            state = State.READING;
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                json = new JSONObject(text);
                // The file's modification time is kept as the playlist's timestamp.
                timestampMillis = file.lastModified();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // DONE only replaces READING, so a state set meanwhile by another thread (such as
            // CANCELLED) is kept.
            if (state == State.READING) {
                state = State.DONE;
            }
        }

        public void write(Context context, String fileName) throws IOException {
            state = State.WRITING;
            try {
                // Overwrites the whole file in the app's private files directory; an instance made
                // with the no-argument constructor has no json to write.
                Files.write(new File(context.getFilesDir(), fileName).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state == State.WRITING) {
                state = State.DONE;
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // id is required, so getString throws for a file without one, while the other
                // playlist fields fall back to null.
                Builder builder = new Builder(json.getString("id"), json.optString("name", null));
                builder.description = json.optString("description", null);
                builder.category = json.optString("category", null);
                builder.author = json.optString("author", null);
                builder.version = json.optString("version", null);
                builder.assetFolder = json.optString("assetFolder", null);
                builder.ownerClassName = json.optString("ownerClassName", null);
                builder.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Track fields read without a fallback come back as empty strings when
                    // missing; uri and type are required.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    builder.items.add(item);
                }
                // The builder keeps its default SEQUENTIAL mode, so build() does not shuffle; the
                // saved mode and order are put back afterwards.
                Playlist playlist = builder.build();
                playlist.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
                playlist.state = AudioService.State.valueOf(json.getString("state"));
                JSONArray order = json.getJSONArray("order");
                playlist.order.clear();
                for (int i = 0; i < order.length(); i++) {
                    playlist.order.add(order.getInt(i));
                }
                // The saved index is set directly, without the range check of setCurrentIndex.
                playlist.currentIndex = json.getInt("currentIndex");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                // Bad JSON and unknown enum names (valueOf throws IllegalArgumentException) both
                // reach the caller as IOException.
                throw new IOException(e);
            }
        }
    }
}
