/*
 * Holds one set of Shoutcast figures, unchangeable once built; TrackLoadListener.parse fills it in
 * field order, and empty() gives one shared instance with zeros and an empty title for failed
 * loads.
 */
package com.rennonor.lagureggae.terbaruoffline;

/**
 * A Shoutcast server's figures, as its /7.html gives them.
 */
public class TrackInfo {
    /**
     * Every empty() call returns this one object, which needs no copy since all fields are final.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }
}
