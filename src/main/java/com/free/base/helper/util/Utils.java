/*
 * Static holder for the Application: getApp returns null until init has run, and a later init
 * replaces the stored application.
 */
package com.free.base.helper.util;

import android.app.Application;

/**
 * Holds the application, set once by CoreApplication.onCreate.
 */
public final class Utils {
    private static Application app;

    private Utils() {
    }

    public static void init(Application application) {
        app = application;
    }

    public static Application getApp() {
        return app;
    }
}
