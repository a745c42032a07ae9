/*
 * Shows an exit-screen native ad only when one is already cached, for "vpn_close" if the manager
 * has a bean for it and "vpn_shouye2" otherwise. It never starts a load, shows no placeholder and
 * subscribes to no events. Attaching to a window calls refreshAd. Detaching logs a not-shown event
 * if nothing was rendered and then destroys the ad. isAdShown lets callers check whether a cached
 * ad was handed to the renderer.
 */
package com.free.ads.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.free.ads.AdManager;
import com.free.ads.R;
import com.free.ads.bean.AdObject;
import com.free.ads.config.AdPlaceBean;
import com.free.ads.util.AdViewUtils;
import com.free.base.analytics.AdEventTracker;

import com.orhanobut.logger.Logger;

/**
 * 退出应用时的原生广告视图
 */
public class ExitNativeNoLoadAdView extends FrameLayout {
    private FrameLayout adContainer;
    private AdObject adObject;
    private int adTheme = AdManager.getInstance().getAdTheme();
    private AdPlaceBean adPlace;
    /**
     * Set when an ad reaches the renderer and never cleared, so isAdShown stays true even after a
     * later refresh finds no cached ad.
     */
    private boolean adShown;
    private String adPlaceId = "vpn_shouye2";

    public ExitNativeNoLoadAdView(Context context) {
        super(context);
        setupViews(context);
    }

    public ExitNativeNoLoadAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public ExitNativeNoLoadAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    /**
     * This method never makes the view visible; it only hides the view when rendering throws. The
     * shown event is recorded after the render attempt whatever its outcome.
     */
    private void showAd() {
        if (adObject != null) {
            adObject.setAdStyle(11);
            adShown = true;
            try {
                boolean showSuccess = AdViewUtils.showPlaceAd(adObject, adContainer, adTheme);
                AdEventTracker.trackRenderResult(adPlaceId + "_" + showSuccess);
            } catch (Exception e) {
                e.printStackTrace();
                hideView();
                AdEventTracker.trackRenderError(adPlaceId);
            }
            AdEventTracker.trackAdShown(adPlaceId);
        } else {
            AdEventTracker.trackAdNotShown(adPlaceId + "_AdsViewInvisible");
        }
    }

    private void hideView() {
        setVisibility(View.GONE);
    }

    private void setupViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ad_big_native_layout, this);
        adContainer = findViewById(R.id.ad_native_container);
        if (AdManager.getInstance().getAdPlaceBean("vpn_close") != null) {
            adPlaceId = "vpn_close";
        } else {
            adPlaceId = "vpn_shouye2";
        }
    }

    /**
     * Destroys the ad but leaves the reference set.
     */
    public void releaseAds() {
        if (adObject != null) {
            adObject.destroy();
        }
    }

    public int getAdTheme() {
        return adTheme;
    }

    public boolean isAdShown() {
        return adShown;
    }


    /**
     * With no cached ad, or with a disabled place, nothing is displayed and the view keeps
     * whatever visibility it already had. A missing bean throws at getAdPlaceID, and that
     * exception is caught and printed.
     */
    public void refreshAd() {
        //展示过，则释放
        if (adObject != null) {
            adObject.destroy();
            adObject = null;
        }
        //开始加载事件统计
        AdEventTracker.trackLoadStart(adPlaceId);
        try {
            adPlace = AdManager.getInstance().getAdPlaceBean(adPlaceId);
            if (AdManager.getInstance().isPlaceEnabled(adPlace.getAdPlaceID())) {
                adObject = AdManager.getInstance().getCachedAd(adPlace.getAdPlaceID());
                if (adObject != null) {
                    showAd();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.d("onAttachedToWindow");
        // Each attach refreshes, so a reattached view picks up whatever ad is cached at that
        // moment.
        refreshAd();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Logs a value such as "vpn_shouye2_true_AdsViewInvisible" when nothing was rendered while
        // the manager still reports a load for that place.
        if (!adShown) {
            boolean isAdLoading = AdManager.getInstance().isAdPlaceLoadingById(adPlaceId);
            AdEventTracker.trackAdNotShown(adPlaceId + "_" + isAdLoading + "_AdsViewInvisible");
        }
        Logger.d("onDetachedFromWindow");
        releaseAds();
    }

    public void setAdTheme(int adTheme) {
        this.adTheme = adTheme;
    }
}
