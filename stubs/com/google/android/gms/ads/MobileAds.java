// Stand-in for Google Mobile Ads (play-services-ads): MobileAds, the SDK entry point.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String appId;

    /**
     * Keeps the app id; the stand-in needs no other set-up before ads are requested.
     */
    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }
}
