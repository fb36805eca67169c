/*
 * Reads artist, album and year tags with MediaMetadataRetriever, from an asset's byte range when
 * one is given or else from a URL. The finally block releases the retriever and closes the asset
 * whatever the outcome of the read.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's artist, album and year from its file.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    public TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the asset (closing it), else the URL; null when the file holds none of the three or cannot be read. */
    static TrackMetadata read(AssetFileDescriptor asset, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                // Offset and length pick out the track within the asset's underlying file, which
                // may also hold other assets.
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Any single tag may be null; a TrackMetadata is built as soon as at least one of the
            // three is present.
            return artist == null && album == null && year == null ? null : new TrackMetadata(artist, album, year);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                if (asset != null) {
                    asset.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
