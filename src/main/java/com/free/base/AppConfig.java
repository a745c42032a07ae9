/*
 * Stores two server-supplied integers, the minimum version and the ad location, under fixed
 * PrefStore keys. The setters are public, while the ad location getter is package-private and is
 * read by AppManager.isAdLocationEnabled.
 */
package com.free.base;

import com.free.base.helper.util.PrefStore;

/**
 * Values the server config hands to the app, kept in PrefStore.
 */
public final class AppConfig {
    private static final String KEY_MIN_VERSION = "key_app_config_min_version";
    private static final String KEY_AD_LOCATION = "key_app_config_ad_location";

    private AppConfig() {
    }

    public static void setMinVersion(int minVersion) {
        PrefStore.getInstance().putInt(KEY_MIN_VERSION, minVersion);
    }

    public static void setAdLocation(int adLocation) {
        PrefStore.getInstance().putInt(KEY_AD_LOCATION, adLocation);
    }

    static int getAdLocation() {
        // Defaults to 0 when nothing was stored, which isAdLocationEnabled treats as disabled.
        return PrefStore.getInstance().getInt(KEY_AD_LOCATION, 0);
    }
}
