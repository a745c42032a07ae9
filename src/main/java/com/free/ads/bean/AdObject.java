/*
 * Wraps either an InterstitialAd or a UnifiedNativeAd, with the state AdManager needs: when it was
 * cached, whether it was shown or destroyed, and its display style. For an interstitial it
 * installs a listener that forwards clicks and closes to the attached AdClickListener, and that
 * removes the ad from AdManager on close. isAdAvailable gates both showAd and
 * AdViewUtils.showPlaceAd, and markShown is the one step that uses the ad up.
 */
package com.free.ads.bean;

import com.free.ads.AdManager;
import com.free.ads.config.AdSourcesBean;
import com.free.ads.listener.AdClickListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * A loaded ad of one place: an interstitial (shown by showAd) or a native ad (rendered by
 * AdViewUtils.showPlaceAd). It is available until it is shown, destroyed or an hour after it
 * was cached.
 */
public class AdObject {
    /**
     * One hour in ms: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long EXPIRE_TIME = 60 * 60 * 1000L;

    /**
     * Public and set from outside; once it is true the ad is never available again.
     */
    public boolean isLoadFailed;

    private final String adPlaceId;
    private final AdSourcesBean adSourcesBean;
    private final InterstitialAd interstitialAd;
    private final UnifiedNativeAd nativeAd;
    /**
     * Stays 0 until setCacheTime is called, and with 0 the age check in isAdAvailable always
     * fails, so an ad must be stamped before it can be used.
     */
    private long cacheTime;
    private boolean shown;
    private boolean destroyed;
    private int adStyle;
    private AdClickListener adClickCallback;

    public AdObject(String adPlaceId, AdSourcesBean adSourcesBean, InterstitialAd interstitialAd, UnifiedNativeAd nativeAd) {
        this.adPlaceId = adPlaceId;
        this.adSourcesBean = adSourcesBean;
        this.interstitialAd = interstitialAd;
        this.nativeAd = nativeAd;
        if (interstitialAd != null) {
            // Installed at construction, so clicks and closes reach whichever callback is attached
            // later through setAdClickCallback.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    if (adClickCallback != null) {
                        adClickCallback.onAdClicked();
                    }
                }

                @Override
                public void onAdClosed() {
                    if (adClickCallback != null) {
                        adClickCallback.onAdClosed();
                    }
                    // The shown ad leaves the cache, which is refilled.
                    AdManager.getInstance().removeAd(AdObject.this);
                }
            });
        }
    }

    public String getAdPlaceId() {
        return adPlaceId;
    }

    public AdSourcesBean getAdSourcesBean() {
        return adSourcesBean;
    }

    public UnifiedNativeAd getNativeAd() {
        return nativeAd;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public int getAdStyle() {
        return adStyle;
    }

    public void setAdStyle(int adStyle) {
        this.adStyle = adStyle;
    }

    public void setAdClickCallback(AdClickListener adClickCallback) {
        this.adClickCallback = adClickCallback;
    }

    public boolean isAdAvailable() {
        if (isLoadFailed || shown || destroyed) {
            return false;
        }
        // Cached at time t, the ad stops being available at t + 3,600,000 ms exactly, since the
        // test is >=.
        if (System.currentTimeMillis() - cacheTime >= EXPIRE_TIME) {
            return false;
        }
        // A native ad needs nothing more; an interstitial must also report isLoaded from the SDK.
        return nativeAd != null || (interstitialAd != null && interstitialAd.isLoaded());
    }

    /**
     * Shows an interstitial. A native ad is not shown here (see AdViewUtils.showPlaceAd).
     */
    public boolean showAd() {
        // A native AdObject always returns false here, even while it is available.
        if (interstitialAd == null || !isAdAvailable()) {
            return false;
        }
        interstitialAd.show();
        markShown();
        return true;
    }

    /**
     * The ad is used: it is no longer available, and the place's show count grows.
     */
    public void markShown() {
        shown = true;
        AdManager.recordAdPlaceShow(adPlaceId);
    }

    /**
     * Only the native ad is released to the SDK; an interstitial is just flagged, which already
     * makes it unavailable.
     */
    public void destroy() {
        destroyed = true;
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    public String toString() {
        return "AdObject{adPlaceId=" + adPlaceId + ", source=" + adSourcesBean + ", cacheTime=" + cacheTime
                + ", shown=" + shown + ", destroyed=" + destroyed + "}";
    }
}
