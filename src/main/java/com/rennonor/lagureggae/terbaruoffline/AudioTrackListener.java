/*
 * Passes a successful track load to the Audio596286 owner's showTrackInfoDialog for this item. On
 * failure it stores the returned HTML in lastBadHtml, but only for result codes -3 and -1.
 */
package com.rennonor.lagureggae.terbaruoffline;

final class AudioTrackListener implements TrackLoadListener.Listener {
    private final AudioItem item;
    private final Audio596286 owner;

    AudioTrackListener(Audio596286 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        owner.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onTrackLoadFailed(String html, int result) {
        // Any other failure code leaves lastBadHtml unchanged.
        if (result == -3 || result == -1) {
            owner.lastBadHtml = html;
        }
    }
}
