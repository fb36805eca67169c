/*
 * Looks up the app's label resource id and turns it into the display name, loading the label
 * directly when no usable id is given.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.content.Context;

/** The app's name, as shared in "listening to" texts. */
final class AppInfo {
    private AppInfo() {
    }

    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int nameResId) {
        // An id of 0, as labelRes is when the label is a literal string, falls back to loading the
        // label through the package manager.
        return nameResId > 0 ? context.getString(nameResId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
