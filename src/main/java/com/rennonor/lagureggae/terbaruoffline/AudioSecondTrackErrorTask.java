/*
 * Closes dialog 3 on an Audio596289 owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.widget.Toast;

final class AudioSecondTrackErrorTask implements Runnable {
    private final Audio596289 owner;

    AudioSecondTrackErrorTask(Audio596289 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
