/*
 * Shows a native ad inside a frame view for the exit screen. It uses the "vpn_close" place when
 * the manager has a bean for it and "vpn_shouye2" otherwise. Attaching to a window registers for
 * load events and calls refreshAd, which either shows a cached ad or starts a load. While a load
 * is in flight, a skeleton placeholder covers the container and loadingAds is true, and that flag
 * is what lets the broadcast success and failure events finish the display. Detaching unregisters,
 * logs a not-shown event if nothing was rendered, and releases the ad and the loader.
 */
package com.free.ads.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.ethanhua.skeleton.ViewSkeletonScreen;
import com.free.ads.AdLoader;
import com.free.ads.AdManager;
import com.free.ads.R;
import com.free.ads.bean.AdObject;
import com.free.ads.config.AdPlaceBean;
import com.free.ads.event.LoadAdsFailedEvent;
import com.free.ads.event.LoadAdsSuccessEvent;
import com.free.ads.listener.AdLoadListener;
import com.free.ads.util.AdViewUtils;
import com.free.base.analytics.AdEventTracker;

import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 退出应用时的原生广告视图
 */
public class ExitNativeAdView extends FrameLayout {
    private FrameLayout adContainer;
    private AdObject adObject;
    /**
     * Read from the manager when the view is built. setAdTheme changes it for later renders, but
     * it only affects the skeleton color if the skeleton has not been created yet.
     */
    private int adTheme = AdManager.getInstance().getAdTheme();
    private SkeletonScreen skeletonScreen;
    private AdLoader adLoader;
    private AdPlaceBean adPlace;
    /**
     * True from showLoading until hideLoading. Both event handlers ignore events while it is
     * false.
     */
    private boolean loadingAds;
    /**
     * Set once any ad reaches showAd and never cleared, so onDetachedFromWindow reports not-shown
     * only when no ad reached the renderer during this view's lifetime.
     */
    private boolean adShown;
    /**
     * Every constructor calls setupViews, which overwrites this default.
     */
    private String adPlaceId = "vpn_shouye2";

    public ExitNativeAdView(Context context) {
        super(context);
        setupViews(context);
    }

    public ExitNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public ExitNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    /**
     * Makes the view visible before rendering. If rendering throws, the view is hidden again and a
     * render error is recorded. Either way, the skeleton is then hidden and the shown event is
     * recorded after the attempt.
     */
    private void showAd() {
        if (adObject != null) {
            showView();
            adObject.setAdStyle(11);
            adShown = true;
            try {
                boolean showSuccess = AdViewUtils.showPlaceAd(adObject, adContainer, adTheme);
                // The render result is logged as the place id joined to the flag, e.g.
                // "vpn_close_true".
                AdEventTracker.trackRenderResult(adPlaceId + "_" + showSuccess);
            } catch (Exception e) {
                e.printStackTrace();
                hideView();
                AdEventTracker.trackRenderError(adPlaceId);
            }
            hideLoading();
            AdEventTracker.trackAdShown(adPlaceId);
        } else {
            AdEventTracker.trackAdNotShown(adPlaceId + "_AdsViewInvisible");
        }
    }

    private void hideLoading() {
        loadingAds = false;
        if (skeletonScreen != null) {
            skeletonScreen.hide();
        }
    }

    private void hideView() {
        setVisibility(View.GONE);
    }

    /**
     * If the manager already reports a load running for this place, only the placeholder is shown,
     * and the success or failure event handlers complete the work. Otherwise a new loader is
     * created, and its callbacks drive the placeholder, the hiding on failure, and the display.
     */
    private void loadAd(AdPlaceBean adPlace) {
        if (!AdManager.getInstance().isAdPlaceLoading(adPlace)) {
            AdLoader loader = new AdLoader(getContext(), adPlace);
            loader.setAdLoadListener(new AdLoadListener() {
                @Override
                public void onLoadStart() {
                    showLoading();
                }

                @Override
                public void onLoadFailed(int error) {
                    hideLoading();
                    hideView();
                    // The error code is appended to the place id, e.g. "vpn_close_code=3" for
                    // error 3.
                    AdEventTracker.trackAdNotShown(adPlaceId + "_code=" + error);
                }

                @Override
                public void onAdLoaded(AdObject object) {
                    adObject = object;
                    showAd();
                }
            });
            // Keeps the handle returned by load so that releaseAds can cancel it.
            adLoader = loader.load();
        } else {
            showLoading();
        }
    }

    /**
     * Used after another loader has filled the cache, so the ad is read back by place id. A null
     * result falls into the not-shown branch of showAd.
     */
    private void showLoadedAd() {
        adObject = AdManager.getInstance().getCachedAd(adPlaceId);
        showAd();
    }

    /**
     * Builds the skeleton over adContainer on first use and reuses that same screen on later
     * calls. It colors the skeleton light when adTheme is 1 and dark otherwise.
     */
    private void showLoading() {
        loadingAds = true;
        if (skeletonScreen == null) {
            ViewSkeletonScreen.Builder builder = Skeleton.bind(adContainer);
            builder.load(R.layout.ad_admob_adv_unified_big_cta_layout_loading);
            builder.color(adTheme == 1 ? R.color.light_transparent : R.color.dark_transparent);
            skeletonScreen = builder.show();
        } else {
            skeletonScreen.show();
        }
    }

    private void showView() {
        setVisibility(View.VISIBLE);
    }

    private void setupViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ad_big_native_layout, this);
        adContainer = findViewById(R.id.ad_native_container);
        // Prefers "vpn_close" when the manager has a bean for it, and every later lookup in this
        // view uses whichever id is picked here.
        if (AdManager.getInstance().getAdPlaceBean("vpn_close") != null) {
            adPlaceId = "vpn_close";
        } else {
            adPlaceId = "vpn_shouye2";
        }
    }

    /**
     * Destroys the current ad and cancels the loader but leaves both references set.
     */
    public void releaseAds() {
        if (adObject != null) {
            adObject.destroy();
        }
        if (adLoader != null) {
            adLoader.cancel();
        }
    }

    public int getAdTheme() {
        return adTheme;
    }

    /**
     * Destroys any earlier ad first so each refresh starts empty. A missing bean makes
     * getAdPlaceID throw; that exception, or any other, is caught and printed and leaves the view
     * as it is. A disabled place does nothing after the load-start event.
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
                } else {
                    loadAd(adPlace);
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
        // Registration comes before refreshAd so that load events posted after the refresh begins
        // find this view subscribed.
        EventBus.getDefault().register(this);
        refreshAd();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Logs a value such as "vpn_close_false_AdsViewInvisible" when nothing was shown and the
        // manager reports no load running.
        if (!adShown) {
            boolean isAdLoading = AdManager.getInstance().isAdPlaceLoadingById(adPlaceId);
            AdEventTracker.trackAdNotShown(adPlaceId + "_" + isAdLoading + "_AdsViewInvisible");
        }
        Logger.d("onDetachedFromWindow");
        EventBus.getDefault().unregister(this);
        releaseAds();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadAdsFailedEvent event) {
        // Acts only when the event names this view's place and the placeholder is up. Events for
        // other places, or events arriving after loading ended, are ignored.
        if (TextUtils.equals(event.getAdPlaceId(), adPlaceId) && loadingAds) {
            hideLoading();
            hideView();
            AdEventTracker.trackAdNotShown(adPlaceId + "_LoadFailed");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadAdsSuccessEvent event) {
        // On success for this place while loading, the ad is taken from the cache, not from the
        // event.
        if (TextUtils.equals(event.getAdPlaceId(), adPlaceId) && loadingAds) {
            showLoadedAd();
        }
    }

    public void setAdTheme(int adTheme) {
        this.adTheme = adTheme;
    }
}
