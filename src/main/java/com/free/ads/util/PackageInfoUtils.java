/*
 * Reads the install time from PackageManager; any failure, such as an unknown package name, is
 * printed and turned into 0.
 */
package com.free.ads.util;

import android.content.Context;

public class PackageInfoUtils {

    /**
     * When the package was first installed, in ms; 0 when it is not known.
     */
    public static long getFirstInstallTime(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
