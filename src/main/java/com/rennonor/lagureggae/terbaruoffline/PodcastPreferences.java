/*
 * Reads the chosen audio player type from a named shared preferences file, with STREAM as the
 * default.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.content.Context;

/** The player settings kept in the app's preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static AudioPlayerType getPlayerType(Context context) {
        // valueOf throws for a stored name that is not an AudioPlayerType constant.
        return AudioPlayerType.valueOf(context.getSharedPreferences("com.rennonor.lagureggae.terbaruoffline.AudioActivity", 0)
                .getString("PLAYER_TYPE", AudioPlayerType.STREAM.name()));
    }
}
