/*
 * Runs a waterfall over one place's ad sources. load() marks the place loading, tells the
 * listener, and starts loadSource at index 0; each failure callback moves on to the next index,
 * and running past the end reports failure. Success and failure both clear the loading flag
 * through setPlaceLoading, call the listener if one is still set, and post an event. One instance
 * serves one run, and its errorCode is shared across the sources it tries.
 */
package com.free.ads;

import android.content.Context;

import com.free.ads.bean.AdObject;
import com.free.ads.config.AdPlaceBean;
import com.free.ads.config.AdSourcesBean;
import com.free.ads.event.LoadAdsFailedEvent;
import com.free.ads.event.LoadAdsSuccessEvent;
import com.free.ads.listener.AdLoadListener;
import com.free.ads.log.AdLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Loads one ad for a place: its sources are tried in order until one fills. While it runs the
 * place counts as loading (AdManager.isAdPlaceLoading). A loaded ad is cached (AdManager.addAd);
 * the result goes to the listener and, for every other view waiting on the place, to EventBus
 * (LoadAdsSuccessEvent / LoadAdsFailedEvent).
 */
public class AdLoader {
    private final Context context;
    private final AdPlaceBean adPlace;
    private AdLoadListener adLoadListener;
    /**
     * Starts as no-fill so a place with no sources reports that code; each source failure
     * overwrites it, so onLoadFailed reports the last source's code.
     */
    private int errorCode = AdRequest.ERROR_CODE_NO_FILL;

    public AdLoader(Context context, AdPlaceBean adPlace) {
        this.context = context;
        this.adPlace = adPlace;
    }

    public void setAdLoadListener(AdLoadListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }

    /**
     * Returns this so a caller can keep the loader for a later cancel(); onLoadStart fires before
     * any request is built.
     */
    public AdLoader load() {
        setPlaceLoading(true);
        if (adLoadListener != null) {
            adLoadListener.onLoadStart();
        }
        loadSource(0);
        return this;
    }

    /**
     * The listener is no longer called; a load still running finishes and caches its ad.
     */
    public void cancel() {
        adLoadListener = null;
    }

    private void loadSource(final int index) {
        List<AdSourcesBean> sources = adPlace.getAdSources();
        // A null source list fails at once, the same as running past the last source; with two
        // sources, index 2 ends the run.
        if (sources == null || index >= sources.size()) {
            onLoadFailed();
            return;
        }
        final AdSourcesBean source = sources.get(index);
        AdLog.debug("load adPlaceId = " + adPlace.getAdPlaceID() + " source = " + source);

        // Each source gets a freshly built request, with whatever AdManager adds for location and
        // test devices.
        AdRequest.Builder builder = new AdRequest.Builder();
        AdManager.applyAdLocation(builder);
        AdManager.getInstance().addTestDevices(builder);
        AdRequest adRequest = builder.build();

        // Shared by both ad kinds, so a failure of either moves on to the next source in the same
        // way.
        AdListener failedListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int code) {
                AdLog.debug("load failed adPlaceId = " + adPlace.getAdPlaceID() + " source = " + source + " code = " + code);
                errorCode = code;
                loadSource(index + 1);
            }
        };

        // Only the exact type "native" takes this branch; any other value, null included, is
        // requested as an interstitial.
        if (AdSourcesBean.TYPE_NATIVE.equals(source.getAdType())) {
            new com.google.android.gms.ads.AdLoader.Builder(context, source.getAdPlaceID())
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // The AdObject keeps the config place's id, not the source's ad unit
                            // id; AdSelector uses that id to find the place and rank its source.
                            onAdLoaded(new AdObject(adPlace.getAdPlaceID(), source, null, unifiedNativeAd));
                        }
                    })
                    .withAdListener(failedListener)
                    .build()
                    .loadAd(adRequest);
        } else {
            final InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(source.getAdPlaceID());
            // This listener lasts only until success, because AdObject's constructor sets its own
            // listener on the same interstitial.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    AdLoader.this.onAdLoaded(new AdObject(adPlace.getAdPlaceID(), source, interstitialAd, null));
                }

                @Override
                public void onAdFailedToLoad(int code) {
                    failedListener.onAdFailedToLoad(code);
                }
            });
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * The ad is cached before the loading flag clears and before the listener and the event, so
     * both can fetch it from AdManager straight away.
     */
    private void onAdLoaded(AdObject adObject) {
        AdLog.debug("load success adPlaceId = " + adPlace.getAdPlaceID());
        AdManager.getInstance().addAd(adObject);
        setPlaceLoading(false);
        if (adLoadListener != null) {
            adLoadListener.onAdLoaded(adObject);
        }
        EventBus.getDefault().post(new LoadAdsSuccessEvent(adPlace.getAdPlaceID()));
    }

    /**
     * Reached only after every source failed or none existed; the event is posted even when
     * cancel() removed the listener.
     */
    private void onLoadFailed() {
        setPlaceLoading(false);
        if (adLoadListener != null) {
            adLoadListener.onLoadFailed(errorCode);
        }
        EventBus.getDefault().post(new LoadAdsFailedEvent(adPlace.getAdPlaceID()));
    }

    /**
     * Only the five known places have a loading flag; a place with any other id is loaded without
     * one being set.
     */
    private void setPlaceLoading(boolean loading) {
        AdManager adManager = AdManager.getInstance();
        if (adPlace.isLauncherAds()) {
            adManager.setLauncherAdsLoading(loading);
        } else if (adPlace.isHomeAds()) {
            adManager.setHomeAdsLoading(loading);
        } else if (adPlace.isConnectAds()) {
            adManager.setConnectAdsLoading(loading);
        } else if (adPlace.isVpnMsgAds()) {
            adManager.setVpnMsgAdsLoading(loading);
        } else if (adPlace.isVpnCloseAds()) {
            adManager.setVpnCloseAdsLoading(loading);
        }
    }
}
