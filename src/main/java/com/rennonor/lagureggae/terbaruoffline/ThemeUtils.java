/*
 * Reads colours and resource ids from Android themes: resolveResourceId and resolveColor use the
 * context's own theme, while the two text-colour getters take a theme, such as one built from a
 * style by obtainTheme. Failed lookups give 0, or the given fallback colour.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Colours and styles read from the theme, for tinting the music controls. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so resourceId is the id of the resource finally
        // reached; 0 means the attribute is unset in this theme.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme obtainTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        return readColor(theme, android.R.attr.textColorPrimary, -536870913);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int fallbackColor) {
        return readColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int readColor(Resources.Theme theme, int attr, int fallbackColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallbackColor);
        // The array must be recycled after reading, so the colour is copied out first.
        array.recycle();
        return color;
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Unlike resolveResourceId, this returns the raw data, such as a packed colour, rather
        // than a resource id; 0 when unresolved.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
