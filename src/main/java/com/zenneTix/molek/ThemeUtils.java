/*
 * Static helpers that read theme attributes: resolveAttr gives a referenced resource id, and the
 * colour getters share getColor, which reads one attribute through a TypedArray and recycles it
 * afterwards.
 */
package com.zenneTix.molek;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute refers to, or 0 when the theme does not set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference is not followed: a referencing attribute yields its
        // resourceId, any other value its raw data.
        if (context.getTheme().resolveAttribute(attr, value, false)) {
            return value.resourceId != 0 ? value.resourceId : value.data;
        }
        return 0;
    }

    /**
     * The context with the given theme laid over its own.
     */
    public static Context createThemeContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour, used for icons and text that must stand out.
     */
    public static int getPrimaryColor(Context context) {
        // Opaque black is the fallback when the theme sets no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /**
     * The theme's secondary text colour, used for inactive indicators, or the fallback when the
     * theme has none.
     */
    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour a theme attribute gives, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The attribute array has one element, so its value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array even when getColor throws.
            a.recycle();
        }
    }
}
