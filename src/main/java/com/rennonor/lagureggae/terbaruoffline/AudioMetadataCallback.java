/*
 * Receives the result of a track-metadata lookup and shows it in the owner's track-info dialog. It
 * copies the item's title and description and the looked-up artist, album and year into the
 * owner's trackInfo fields, blanks the metadata when the lookup returned null, clears the pending
 * task, resets the scroll, then swaps dialog 3 for dialog 2.
 */
package com.rennonor.lagureggae.terbaruoffline;

final class AudioMetadataCallback implements MetadataCallback {
    private final Audio596286 owner;
    private final AudioItem item;

    AudioMetadataCallback(Audio596286 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
