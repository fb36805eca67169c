/*
 * Loads a track's metadata from an asset file descriptor in doInBackground and hands the result,
 * which may be null, to the callback in onPostExecute.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.content.res.AssetFileDescriptor;

/**
 * Reads an asset track's metadata.
 */
public class AssetTrackInfoTask extends TrackInfoLoadTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    public AssetTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is read; further ones are ignored, and a call with no
        // arguments throws.
        return TrackMetadata.read(assets[0], null);
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        callback.onMetadata(trackMetadata);
    }
}
