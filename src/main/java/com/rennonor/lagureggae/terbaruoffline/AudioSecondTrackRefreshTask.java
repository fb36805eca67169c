/*
 * Opens the Audio596289 owner's track-info dialog using only the item's own title and description.
 * It removes dialog 3, clears the task and item references, blanks artist, album, year and
 * Shoutcast, resets the scroll, and shows dialog 2.
 */
package com.rennonor.lagureggae.terbaruoffline;

final class AudioSecondTrackRefreshTask implements Runnable {
    private final Audio596289 owner;
    private final AudioItem item;

    AudioSecondTrackRefreshTask(Audio596289 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
