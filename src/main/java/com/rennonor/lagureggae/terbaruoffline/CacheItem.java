package com.rennonor.lagureggae.terbaruoffline;

/** One entry of an audio cache: where its file is and what is happening to it. */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean cached;
    // Name of the file in the cache directory.
    public String fileName = "";
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
