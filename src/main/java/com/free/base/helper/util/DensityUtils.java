/*
 * Converts dp and sp to whole pixels with the display metrics of the app context that Utils holds,
 * rounding to the nearest pixel.
 */
package com.free.base.helper.util;

import android.util.DisplayMetrics;

public final class DensityUtils {

    private DensityUtils() {
    }

    public static int dpToPx(float dp) {
        DisplayMetrics metrics = Utils.getApp().getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at
        // density 2.625 gives 26.25 + 0.5 = 26.75, cast to 26.
        return (int) (dp * metrics.density + 0.5f);
    }

    public static int spToPx(float sp) {
        DisplayMetrics metrics = Utils.getApp().getResources().getDisplayMetrics();
        // scaledDensity also includes the user's font size setting, so sp values grow with it.
        return (int) (sp * metrics.scaledDensity + 0.5f);
    }
}
