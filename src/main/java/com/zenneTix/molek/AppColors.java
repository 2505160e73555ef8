/*
 * Looks up the theme's accent colour and the app's name, both resolved from the given context.
 */
package com.zenneTix.molek;

import android.content.Context;

/**
 * The app's brand: its accent colour and its name.
 */
public final class AppColors {
    private AppColors() {
    }

    /**
     * The theme's accent colour.
     */
    public static int getAccentColor(Context context) {
        // Resolved through ThemeUtils, so the result follows the context's theme rather than a
        // fixed value.
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The name the brand shows in texts such as a share message. Every colour of the brand goes
     * by the app's name.
     */
    public static String getBrandName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
