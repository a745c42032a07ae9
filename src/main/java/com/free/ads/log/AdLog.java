/*
 * Prefixes each message with "AdLog " and passes it to the Logger library at debug or info level;
 * log is the same as debug. The switch is read on every call, so turning it on takes effect at
 * once.
 */
package com.free.ads.log;

import com.free.ads.AdManager;
import com.orhanobut.logger.Logger;

/**
 * The ads module's debug log: written only while AdManager's debug log is on (setDebugLog).
 */
public class AdLog {

    public static void debug(String msg) {
        if (AdManager.getInstance().isDebugLogEnabled()) {
            Logger.d("AdLog " + msg);
        }
    }

    public static void info(String msg) {
        if (AdManager.getInstance().isDebugLogEnabled()) {
            Logger.i("AdLog " + msg);
        }
    }

    public static void log(String msg) {
        debug(msg);
    }
}
