package com.rennonor.lagureggae.terbaruoffline;

/**
 * Receives a track's metadata, null when it has none.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata trackMetadata);
}
