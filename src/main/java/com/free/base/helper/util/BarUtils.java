/*
 * Reads the status bar height from the framework's own resources, so it needs no context or
 * laid-out view.
 */
package com.free.base.helper.util;

import android.content.res.Resources;

public final class BarUtils {

    private BarUtils() {
    }

    /**
     * The system's status bar height in pixels, 0 when the platform defines none.
     */
    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Resource ids are positive, so id > 0 means the dimension was found.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
