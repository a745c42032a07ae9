/*
 * Static event-logging hook whose body is empty, so every call does nothing.
 */
package com.free.vpn.iap;

public class AnalyticsHelper {
    public static void logEvent(String event) {
    }
}
