/*
 * Gives the screen width in pixels from the application's current display metrics, so Utils.init
 * must have run first.
 */
package com.free.base.helper.util;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenWidth() {
        return Utils.getApp().getResources().getDisplayMetrics().widthPixels;
    }
}
