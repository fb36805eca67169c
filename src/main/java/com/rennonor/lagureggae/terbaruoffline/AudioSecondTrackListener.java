/*
 * Forwards a successful track load to the Audio596289 owner's showTrackInfo for this item. On
 * failure it keeps the returned HTML in the owner's lastBadHtml, but only for result codes -3 and
 * -1.
 */
package com.rennonor.lagureggae.terbaruoffline;

final class AudioSecondTrackListener implements TrackLoadListener.Listener {
    private final AudioItem item;
    private final Audio596289 owner;

    AudioSecondTrackListener(Audio596289 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackLoadFailed(String html, int result) {
        // Other failure codes leave lastBadHtml unchanged.
        if (result == -3 || result == -1) {
            owner.lastBadHtml = html;
        }
    }
}
