/*
 * Delegates to AppInfo.getAppVersionCode and adds nothing to its value.
 */
package com.free.ads.utils;

import com.free.base.helper.util.AppInfo;

public class AdsInstallHelper {

    /**
     * The ad config is requested for the installed app version: its version code.
     */
    public static int getConfigVersion() {
        return AppInfo.getAppVersionCode();
    }
}
