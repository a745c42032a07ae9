/*
 * Subclasses must call super.onCreate first, since helpers that call Utils.getApp, such as AppInfo
 * and DensityUtils, depend on Utils.init having run.
 */
package com.free.base;

import android.app.Application;

import com.free.base.helper.util.Utils;

/**
 * Application base: hands the application to Utils and starts foreground tracking.
 */
public class CoreApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        AppLifecycle.register(this);
    }
}
