/*
 * Tracks whether any activity of the app is started. register installs one instance as lifecycle
 * callbacks on the Application, onActivityStarted and onActivityStopped move a static counter, and
 * isAppForeground reads it. Register once, from Application.onCreate as CoreApplication does,
 * because a second registration would count each start twice.
 */
package com.free.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started activities; the app is in the foreground while at least one is started.
 */
public final class AppLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so isAppForeground can be called without the instance; it is changed only from the
     * lifecycle callbacks, which run on the main thread.
     */
    private static int startedCount;

    private AppLifecycle() {
    }

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new AppLifecycle());
    }

    public static boolean isAppForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the counter from going negative when a stop arrives without a counted start, e.g.
        // for an activity started before registration.
        if (startedCount > 0) {
            startedCount--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
