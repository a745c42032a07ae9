/*
 * Hosts a native ad in a fragment whose place id, theme, layout and display style come from its
 * arguments. On each resume, unless the user is VIP, refreshAd is scheduled 300 ms later.
 * refreshAd skips the work if an ad was shown less than 15 units ago; otherwise it destroys the
 * old ad and shows a cached one or starts a load. While a load runs, a skeleton fills the
 * container and the inherited loading flag is set, which lets EventBus success or failure events
 * for the same place finish the display. The fragment's view lifetime bounds the EventBus
 * registration and the ad and loader.
 */
package com.free.ads.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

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
import com.free.ads.log.AdLog;
import com.free.ads.util.AdViewUtils;
import com.free.base.analytics.AdEventTracker;
import com.free.base.helper.util.TimeUtils;

import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NativeAdFragment extends BaseAdFragment {

    private AdObject adObject;
    private FrameLayout adContainer;
    private SkeletonScreen skeletonScreen;
    private AdLoader adLoader;
    private AdPlaceBean adPlace;
    private View rootView;
    /**
     * Created without a looper argument, so posted runnables run on the thread that constructed
     * the fragment.
     */
    private Handler handler = new Handler();

    private boolean adShown;
    /**
     * A value of -1 means no ad has been shown since the last refresh reset. showAd stamps this
     * field and refreshAd compares against it.
     */
    private long lastShowTime = -1;

    public int adTheme = AdManager.getInstance().getAdTheme();
    public int layoutType = 0;//原生广告布局类型 0 中间布局，其他为首页布局
    private String adPlaceId = "vpn_shouye2";
    /**
     * Passed to setAdStyle in showAd. The value 12 also selects the small skeleton layout.
     */
    private int showStyle = 11;

    /**
     * Called from onDestroyView. It releases both the shown ad and any loader still running, but
     * leaves both fields set.
     */
    private void destroyAd() {
        if (adObject != null) {
            adObject.destroy();
        }
        if (adLoader != null) {
            adLoader.cancel();
        }
    }

    /**
     * Returns early, recording a not-shown event, when the fragment is not added or holds no ad.
     * Otherwise the root is made visible and lastShowTime is stamped before rendering, so the
     * refreshAd throttle starts even if rendering throws. The skeleton is hidden and the shown
     * event is recorded after the attempt regardless of outcome.
     */
    private void showAd() {
        if (!isAdded() || null == adObject) {
            AdEventTracker.trackAdNotShown(adPlaceId + "_AdsViewInvisible");
            return;
        }
        showRootView();
        adShown = true;
        lastShowTime = System.currentTimeMillis();
        adObject.setAdStyle(showStyle);
        try {
            boolean isRenderSuccess = AdViewUtils.showPlaceAd(adObject, adContainer, adTheme);
            AdEventTracker.trackRenderResult(adPlaceId + "_" + isRenderSuccess);
        } catch (Exception e) {
            e.printStackTrace();
            AdEventTracker.trackRenderError(adPlaceId);
        }

        hideSkeleton();
        AdEventTracker.trackAdShown(adPlaceId);
    }


    private void hideRootView() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when a skeleton exists and the loading flag is set, and then clears the flag. Once
     * the flag is cleared, both event handlers ignore further events for this place.
     */
    private void hideSkeleton() {
        if (skeletonScreen != null && getLoadingAds()) {
            skeletonScreen.hide();
            setLoadingAds(false);
        }
    }


    /**
     * Shows the root first so the placeholder is visible. If the manager reports this place
     * already loading, only the placeholder goes up and the broadcast events finish the work.
     * Otherwise a new loader's callbacks show the placeholder, hide everything on failure, or
     * display the loaded ad.
     */
    private void loadAd(AdPlaceBean adPlace) {
        showRootView();
        if (!AdManager.getInstance().isAdPlaceLoading(adPlace)) {
            AdLoader loader = new AdLoader(getContext(), adPlace);
            loader.setAdLoadListener(new AdLoadListener() {
                @Override
                public void onLoadStart() {
                    showLoadingPlaceholder();
                }

                @Override
                public void onLoadFailed(int error) {
                    hideSkeleton();
                    hideRootView();

                    // The error code is appended to the place id, e.g. "vpn_shouye2_code=3" for
                    // error 3.
                    AdEventTracker.trackAdNotShown(adPlaceId + "_code=" + error);
                }

                @Override
                public void onAdLoaded(AdObject object) {
                    adObject = object;
                    showAd();
                }
            });
            // Kept so that destroyAd can cancel the load.
            adLoader = loader.load();
        } else {
            showLoadingPlaceholder();
        }
    }


    /**
     * Every factory ends here. The values are stored in the argument bundle, which the framework
     * keeps across fragment recreation, and onCreate reads them back.
     */
    public static NativeAdFragment newInstanceWithParams(int adTheme, int layoutType, String adPlaceId, int style) {
        NativeAdFragment fragment = new NativeAdFragment();
        Bundle args = new Bundle();
        args.putInt("key_ad_theme", adTheme);
        args.putInt("key_layout_type", layoutType);
        args.putString("key_ad_place_id", adPlaceId);
        args.putInt("key_ad_show_style", style);
        fragment.setArguments(args);
        return fragment;
    }

    public static NativeAdFragment newInstance(String adPlaceId, int style) {

        return newInstanceWithParams(AdManager.getInstance().getAdTheme(), 0, adPlaceId, style);
    }

    public static NativeAdFragment newInstanceWithLayout(String adPlaceId, int style, int layoutType) {

        return newInstanceWithParams(AdManager.getInstance().getAdTheme(), layoutType, adPlaceId, style);
    }


    private void showRootView() {
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reads the ad back from the cache by place id after a success event from another loader. A
     * null result makes showAd record a not-shown event.
     */
    private void showLoadedAd() {
        adObject = AdManager.getInstance().getCachedAd(adPlaceId);
        showAd();
    }

    /**
     * Clears any earlier ad views before covering the container. The skeleton and its layout are
     * built only once, using the small layout when showStyle is 12 and the big one otherwise, so
     * an existing skeleton keeps its first layout.
     */
    private void showLoadingPlaceholder() {
        adContainer.removeAllViews();

        setLoadingAds(true);
        if (skeletonScreen == null) {
            int loadingLayoutId = 0;
            if (showStyle == 12) {
                loadingLayoutId = R.layout.ad_admob_adv_unified_small_layout_loading;
            } else {
                loadingLayoutId = R.layout.ad_admob_adv_unified_big_cta_layout_loading;
            }

            ViewSkeletonScreen.Builder builder = Skeleton.bind(adContainer);
            builder.load(loadingLayoutId);
            skeletonScreen = builder.show();
        } else {
            skeletonScreen.show();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.d(NativeAdFragment.class.getSimpleName() + " onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(NativeAdFragment.class.getSimpleName() + " onCreate");
        // Without arguments the field defaults stay in place. With arguments, any missing key
        // gives 0 for the ints and null for the place id, as Bundle returns by default.
        if (getArguments() != null) {
            adTheme = getArguments().getInt("key_ad_theme");
            layoutType = getArguments().getInt("key_layout_type");
            adPlaceId = getArguments().getString("key_ad_place_id");
            showStyle = getArguments().getInt("key_ad_show_style");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(NativeAdFragment.class.getSimpleName() + " onCreateView");

        View view;
        // Layout type 0 casts the container to CardView to apply the manager's background color,
        // so the container in that layout must be a CardView.
        if (layoutType == 0) {
            view = inflater.inflate(R.layout.ad_fragment_middle_native_ad, container, false);

            rootView = view.findViewById(R.id.ad_root_view);
            adContainer = view.findViewById(R.id.ad_native_container);
            ((CardView) adContainer).setCardBackgroundColor(AdManager.getInstance().getAdBgColor());
        } else {
            view = inflater.inflate(R.layout.ad_fragment_home_native, container, false);
            rootView = view.findViewById(R.id.ad_root_view);
            adContainer = view.findViewById(R.id.ad_native_container);
        }

        // Registered once per created view and unregistered in onDestroyView, so events arrive
        // only while the view exists.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(NativeAdFragment.class.getSimpleName() + " onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.d(NativeAdFragment.class.getSimpleName() + " onDestroyView");
        EventBus.getDefault().unregister(this);
        // Unregistering comes first, so no further events reach this fragment while the ad and the
        // loader are released.
        destroyAd();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d(NativeAdFragment.class.getSimpleName() + " onDetach");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadAdsFailedEvent event) {
        Logger.d("adPlaceId = " + event.getAdPlaceId() + " LoadAdsFailedEvent isLoadingAds = " + getLoadingAds());
        // Handles only failures for this fragment's own place while the loading flag is set.
        // hideSkeleton clears the flag, so each pending load's failure is handled once.
        if (TextUtils.equals(event.getAdPlaceId(), adPlaceId) && getLoadingAds()) {
            hideSkeleton();
            hideRootView();
            AdEventTracker.trackAdNotShown(adPlaceId + "_LoadFailed");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadAdsSuccessEvent event) {
        Logger.d("adPlaceId = " + event.getAdPlaceId() + " LoadAdsSuccessEvent isLoadingAds = " + getLoadingAds());
        // On a success for its own place while loading, the fragment takes the ad from the cache,
        // not from the event.
        if (TextUtils.equals(event.getAdPlaceId(), adPlaceId) && getLoadingAds()) {
            showLoadedAd();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.d(NativeAdFragment.class.getSimpleName() + " hidden = " + hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(NativeAdFragment.class.getSimpleName() + " onPause");
        // Logs a value such as "vpn_shouye2_false_AdsViewInvisible" when nothing was shown since
        // the last refresh and no load is running.
        if (!adShown) {
            boolean isAdLoading = AdManager.getInstance().isAdPlaceLoadingById(adPlaceId);
            AdEventTracker.trackAdNotShown(adPlaceId + "_" + isAdLoading + "_AdsViewInvisible");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(NativeAdFragment.class.getSimpleName() + " onResume");

        // VIP users get the root hidden and no refresh. For everyone else, refreshAd runs 300 ms
        // later, and by then the fragment may no longer be resumed.
        if (AdManager.getInstance().isVip()) {
            hideRootView();
        } else
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAd();
                }
            }, 300);

    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.d(NativeAdFragment.class.getSimpleName() + " onStart");
    }

    /***********************************************************
     * 外部调用
     ***********************************************************/

    public void refreshAd() {
        // Captured before the throttle check. When it is false, the method only resets the shown
        // state and loads nothing.
        boolean isResumed = isResumed();
        // Elapsed time since the last show, from getTimeSpan with 1000 as its third argument.
        // Math.abs keeps it non-negative if the clock went back.
        long secondsSinceShow = Math.abs(TimeUtils.getTimeSpan(lastShowTime, System.currentTimeMillis(), 1000));
        AdLog.log("refreshAd lastShowTime " + lastShowTime + " showTime = " + secondsSinceShow + " adPlaceId = " + adPlaceId);
        // Example: with secondsSinceShow at 10, the method returns here and keeps the ad already
        // shown. A lastShowTime of -1 means nothing has been shown, so the check never blocks in
        // that case.
        if (lastShowTime != -1 && secondsSinceShow < 15) {
            return;
        }
        // Reset before the resume check, so a refresh that gets past the throttle counts as
        // unshown until showAd runs again.
        adShown = false;
        lastShowTime = -1;

        if (isResumed) {
            //展示过，则释放
            if (adObject != null) {
                adObject.destroy();
                adObject = null;
            }
            //开始加载事件统计
            AdEventTracker.trackLoadStart(adPlaceId);
            try {
                adPlace = AdManager.getInstance().getAdPlaceBean(adPlaceId);
                // The enabled check and the cache lookup use the argument place id directly. Any
                // exception from these calls, including those thrown inside showAd or loadAd, is
                // caught and printed.
                if (AdManager.getInstance().isPlaceEnabled(adPlaceId)) {
                    adObject = AdManager.getInstance().getCachedAd(adPlaceId);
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
    }

}
