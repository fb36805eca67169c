/*
 * Receives a track-metadata lookup result for an Audio596289 owner and opens its track-info
 * dialog. It removes dialog 3, clears the task and pending item, fills the trackInfo fields from
 * the item and the metadata (blank when the lookup returned null), resets the scroll, and shows
 * dialog 2.
 */
package com.rennonor.lagureggae.terbaruoffline;

final class AudioSecondMetadataCallback implements MetadataCallback {
    private final Audio596289 owner;
    private final AudioItem item;

    AudioSecondMetadataCallback(Audio596289 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked, since this path fills only file metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
