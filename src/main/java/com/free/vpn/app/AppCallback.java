package com.free.vpn.app;

import lib.logging.core.LogAdapter;

public final class AppCallback extends LogAdapter {

    AppCallback() {
    }

    @Override
    public boolean isLoggable(int logLevel, String logMessage) {
        // False for every level and message, so this adapter never prints.
        return false;
    }
}
