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
        Audio596286.access$5300(owner);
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio596286.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio596286.access$5500(owner);
        owner.showDialog(2);
    }
}
