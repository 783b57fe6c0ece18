/*
 * Static screen helpers that read the context's resources at call time. A smallest width of 600dp
 * or more means a tablet in either orientation, and widths are in pixels.
 */
package com.Milevan.Abdullah;

import android.content.Context;

public final class DisplayUtils {
    /**
     * A tablet is a screen whose smallest width is 600dp or more.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
