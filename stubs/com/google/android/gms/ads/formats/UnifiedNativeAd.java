// Stand-in for Google Mobile Ads (play-services-ads): UnifiedNativeAd, a native ad's assets.
// The stand-in's ad is a plain test ad.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class UnifiedNativeAd {

    private final AdListener adListener;
    private boolean destroyed;

    public UnifiedNativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getHeadline() {
        return "Test Ad";
    }

    public String getBody() {
        return "This is a test native ad.";
    }

    public String getCallToAction() {
        return "Open";
    }

    public void destroy() {
        // Only stops later click reports here; the library also releases the ad's resources.
        destroyed = true;
    }

    /** Called by UnifiedNativeAdView when the ad's views are clicked. */
    void performClick() {
        if (!destroyed && adListener != null) {
            adListener.onAdClicked();
        }
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
