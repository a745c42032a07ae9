/*
 * Needs Utils.init first. No separator is added, so the suffix must bring its own leading dot.
 */
package com.free.base.utils;

import com.free.base.helper.util.Utils;

public final class ActionUtils {

    private ActionUtils() {
    }

    /**
     * An intent action of this app: the package name followed by the suffix, e.g. ".MAIN".
     */
    public static String buildAction(String suffix) {
        return Utils.getApp().getPackageName() + suffix;
    }
}
