/*
 * Loads a track's metadata from its URL in doInBackground and passes the result, which may be
 * null, to the callback in onPostExecute.
 */
package com.rennonor.lagureggae.terbaruoffline;

/**
 * Reads a remote track's metadata from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoLoadTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    public RemoteTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first URL is used; a call with no arguments throws.
        return TrackMetadata.read(null, urls[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        callback.onMetadata(trackMetadata);
    }
}
