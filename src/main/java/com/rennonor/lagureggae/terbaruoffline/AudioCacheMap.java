/*
 * Holds one audio cache's items in insertion order, keyed by remote URI, and bounds them with a
 * LinkedHashMap whose removeEldestEntry evicts the oldest entry once the size passes the capacity.
 * An evicted item's file is deleted in the background and reported to deleteListener. Setters
 * create missing items through obtain, while getters return a fresh blank CacheItem for unknown
 * keys without storing it. Public accessors lock the map instance, and mergeFrom also briefly
 * locks the other map to copy it. read and write convert the whole map to and from a JSON index
 * file in app-private storage.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.content.Context;
import android.webkit.URLUtil;

import com.rennonor.lagureggae.terbaruoffline.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache by key (the remote URI), oldest first. Past the capacity
 * the oldest item goes and its file is deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean removed);
    }

    /**
     * Capacity 0 means any item put into this shared instance is evicted at once, so it stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    /**
     * Told by setStatus about real changes only; null means nobody is told.
     */
    AudioCacheApi.StatusCallback statusListener;
    private final int capacity;
    /**
     * LinkedHashMap calls this after each put, and returning true drops the eldest entry. With
     * capacity 2, putting a third key makes the size 3, so the first key is removed.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            final String key = eldest.getKey();
            // The entry is still in the map here, so getPath finds its file name; an empty file
            // name gives the path "", which is not a file, so no deletion starts.
            final String path = eldest.getValue().fileName.isEmpty() ? "" : getPath(key);
            if (new File(path).isFile()) {
                // deleteListener is read when the deletion finishes, not at eviction time.
                new FileRemoverTask(removed -> {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, path, removed);
                    }
                }).execute(path);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Every setter goes through here, so setting a field on an unknown key inserts it as the
     * newest item and may evict the oldest.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * For an unknown key the blank item is not stored, so changing it leaves the map untouched.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheStatus status) {
        CacheItem item = obtain(key);
        // Only a change notifies; setting the same status twice calls the listener once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached && !item.fileName.isEmpty();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    // The file of the item with this key; callers also pass an item's file name.
    public synchronized String getPath(String key) {
        // With an item whose fileName is a.mp3 the result is dir/a.mp3; an unknown string such as
        // b.mp3 is taken as the file name itself, giving dir/b.mp3.
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getPath();
    }

    public synchronized void setPath(String key, String path) {
        // Only the last path segment is kept, so getPath resolves the item inside the cache
        // directory.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * The hex hash prefix keeps apart two keys that guess the same file name; a key whose hashCode
     * is 255 and whose guessed name is song.mp3 gives ff_song.mp3.
     */
    public synchronized String generatePath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getPath();
    }

    public String getDirectory() {
        // Empty when getExternalFilesDir returns null, as it does when shared storage is
        // unavailable.
        File dir = NetworkUtils.getContext().getExternalFilesDir("audio_cache");
        return dir != null ? dir.getPath() : "";
    }

    // Adds the other map's items; an item with a file here is not replaced by one without.
    public synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // Only the copy is made under the other map's lock; the merge loop then runs on the copy.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            // A local item with cached true facing an incoming item with cached false is kept;
            // every other combination takes the incoming item. The same CacheItem objects are put,
            // and new keys may evict the oldest.
            if (item == null || !item.cached || entry.getValue().cached) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    // The index file: a JSON array of {key, fileName, status, cached, size}, oldest first.
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // The whole file is read into memory before parsing; a missing file surfaces as
        // FileNotFoundException from openFileInput, which callers handle apart from other errors.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // Loading more entries than the default capacity evicts the earliest ones as they are put,
        // deleting their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            // An unknown status name or any missing field throws and fails the whole read.
            item.status = CacheStatus.valueOf(object.getString("status"));
            item.cached = object.getBoolean("cached");
            item.size = object.getInt("size");
            // Items are put in file order, so the oldest stays first.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    void write(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // The JSON is built under the lock, but the file is written after the lock is released, so
        // file I/O does not hold up other users of the map.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("status", item.status.name()).put("cached", item.cached).put("size", item.size));
            }
        }
        // MODE_PRIVATE replaces any earlier index file of this name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
