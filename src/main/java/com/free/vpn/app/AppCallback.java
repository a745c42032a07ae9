/*
 * Logger adapter that rejects every message, so none is printed.
 */
package com.free.vpn.app;

import com.orhanobut.logger.AndroidLogAdapter;

public final class AppCallback extends AndroidLogAdapter {

    AppCallback() {
    }

    @Override
    public boolean isLoggable(int logLevel, String logMessage) {
        return false;
    }
}
