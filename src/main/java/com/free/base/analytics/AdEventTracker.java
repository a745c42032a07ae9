/*
 * Turns ad events into debug log lines. Each track method appends the place to a fixed prefix and
 * passes the name to logEvent, which writes it with Logger.d. Example: trackShowSuccess("home")
 * logs "event ad_show_success_home". Nothing is stored between calls, so the methods may be called
 * in any order.
 */
package com.free.base.analytics;

import com.orhanobut.logger.Logger;

/**
 * Ad and screen events. Each is written to the log with the place or name it concerns.
 */
public final class AdEventTracker {

    private AdEventTracker() {
    }

    /**
     * Public so other events can be logged under a full name of their own, without an ad prefix.
     */
    public static void logEvent(String event) {
        Logger.d("event " + event);
    }

    public static void trackLoadStart(String place) {
        logEvent("ad_load_start_" + place);
    }

    public static void trackRenderResult(String place) {
        logEvent("ad_render_result_" + place);
    }

    public static void trackRenderError(String place) {
        logEvent("ad_render_error_" + place);
    }

    public static void trackAdShown(String place) {
        logEvent("ad_shown_" + place);
    }

    public static void trackAdNotShown(String place) {
        logEvent("ad_not_shown_" + place);
    }

    public static void trackShowRequest(String place) {
        logEvent("ad_show_request_" + place);
    }

    public static void trackShowSuccess(String place) {
        logEvent("ad_show_success_" + place);
    }

    public static void trackCacheInvalid(String place) {
        logEvent("ad_cache_invalid_" + place);
    }

    public static void trackNoCache(String place) {
        logEvent("ad_no_cache_" + place);
    }
}
