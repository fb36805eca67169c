// Stand-in for the ad service (not rebuilt here): it shows no ad and leaves the ad container empty.
package com.rennonor.lagureggae.terbaruoffline;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adContainer) {
    }

    static void refreshAds() {
    }
}
