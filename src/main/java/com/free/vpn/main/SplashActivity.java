/*
 * Launch screen that runs a countdown animator and then routes to the privacy screen, the launch
 * ad or MainActivity. Each resume starts a 10 s countdown. It then proceeds at once for VIP users,
 * waits for the "vpn_qidong" ad through the cache, an async load or EventBus events when consent
 * is given, and otherwise waits 1.2 s. The ad paths go through proceedToNextScreen, which ends the
 * running countdown. Its end callback calls goMainActivityDelayed, which chooses the next screen
 * and finishes this activity. The handler, the animator and the EventBus registration are released
 * in onDestroy.
 */
package com.free.vpn.main;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.free.ads.AdManager;
import com.free.ads.bean.AdObject;
import com.free.ads.config.AdPlaceBean;
import com.free.ads.event.LoadAdsFailedEvent;
import com.free.ads.event.LoadAdsSuccessEvent;
import com.free.ads.listener.AdLoadListener;
import com.free.allconnect.ConnectManager;
import com.free.allconnect.service.LoadDataService;
import com.free.allconnect.ui.BaseConnectActivity;
import com.free.base.AppManager;
import com.free.base.helper.util.BarUtils;
import com.free.base.helper.util.ScreenUtils;
import com.free.base.helper.util.Utils;
import com.free.vpn.iap.SubscriptionUtils;
import com.free.vpn.secure.proxy.R;
import com.free.vpn.view.ViewAnimUtils;

import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseConnectActivity {
  /**
   * Widened by ViewAnimUtils.expandWidth while the countdown runs.
   */
  private View appInfoLayout;
  /**
   * Given equal left and right padding to centre it once it has been laid out.
   */
  private View appInfoContainer;

  private ValueAnimator progressAnimator;
  /**
   * Bound to the main looper, so the delayed navigation runs on the UI thread. onDestroy clears
   * it.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Set only when the ad place is already loading. The two EventBus handlers then proceed once and
   * clear it.
   */
  private boolean waitingForAd;

  public SplashActivity() {
    super(R.layout.activity_splash);
  }

  @Override
  protected void initViews() {
    findViewById(R.id.rootView).setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);
    appInfoLayout = findViewById(R.id.appInfoLayout);
    appInfoContainer = findViewById(R.id.appInfoContainer);
  }

  @Override
  protected void onStateUpdated() {
    Logger.d("connectStatus = " + connectState);
  }

  @Override
  protected void onServiceReady() {
    Logger.d("onVpnStateServiceConnected");
    // An active connection skips the IP lookup, the cache refresh and the ad setup.
    if (isConnected()) {
      return;
    }
    ConnectManager.getInstance().loadIpInfo();
    LoadDataService.startRefreshFromCache(Utils.getApp());

    try {
      AdManager.getInstance().startAdService();
      AdManager.getInstance().preloadAds();
    } catch (Exception e) {
      // Ad setup failures are only printed, so the splash flow continues without them.
      e.printStackTrace();
    }
  }

  /**
   * The duration equals the timeout, so the animator acts as a timer. For example, 10000 ends
   * after 10 s and then schedules navigation 1.2 s later.
   */
  public void startProgressAnimation(int timeout) {
    progressAnimator = ValueAnimator.ofInt(timeout, 0);
    progressAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        Logger.d("onAnimationEnd");
        if (!activityVisible) {
          return;
        }

        goMainActivityDelayed(1200);
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    progressAnimator.setDuration(timeout);
    progressAnimator.start();

    // The app info expands over 60% of the countdown, for example 6000 ms of a 10000 ms timeout.
    fadeInAppInfo((int) (timeout * 0.6f));
  }

  private void goMainActivityDelayed(long delayMillis) {
    // The skip check runs before the resumed check and hands off to skipSplash.
    if (AppManager.shouldSkipSplash()) {
      skipSplash();
      return;
    }
    if (!activityVisible) {
      return;
    }
    Logger.d("goMainActivity");
    // Resumed is checked again because the user may leave during the delay. A countdown that
    // ends at once (animations off) queues a second run: the first one finished the splash.
    handler.postDelayed(() -> {
      if (!activityVisible || isFinishing()) {
        return;
      }
      // Privacy comes first and subscribers never get the ad. MainActivity starts here only when
      // showAdWithCallback returns false.
      if (!AppManager.isPrivacyAgreed()) {
        PrivacyPolicyActivity.start(this);
      } else if (SubscriptionUtils.isVipValid() || !AdManager.getInstance().showAdWithCallback("vpn_qidong", new AdCloseListener(SplashActivity.this))) {
        // when the ad is shown, MainActivity is opened once it closes
        MainActivity.start(this);
      }

      finish();
    }, delayMillis);
  }

  /**
   * The splash is skipped (debug mode): home opens at once, with no ad and no wait.
   */
  private void skipSplash() {
    MainActivity.start(this);
    finish();
  }

  private void loadLauncherAd() {
    try {
      AdPlaceBean adPlaceBean = AdManager.getInstance().getAdPlaceBean("vpn_qidong");
      boolean hasCache = AdManager.getInstance().isAdAvailableInCache("vpn_qidong");
      // A missing ad-place config counts like a cached ad: there is nothing to wait for, so the
      // screen proceeds.
      if (hasCache || adPlaceBean == null) {
        Logger.d("vpn_qidong has valid cache ads...");
        proceedToNextScreen();
        return;
      }

      boolean isLoading = AdManager.getInstance().isAdPlaceLoading(adPlaceBean);
      Logger.d("vpn_qidong adPlaceBean loading = " + isLoading);
      if (isLoading) {
        waitingForAd = true;
      } else {
        // The limit is in seconds. For example, 5 gives a 5000 ms countdown, and progressAnimator
        // now refers to it, so a later proceedToNextScreen ends this shorter one.
        startSplashTimer(adPlaceBean.getLimit() * 1000);

        // 缓存没有广告，需要从网络加载广告
        AdManager.getInstance().getAdAsync("vpn_qidong", new AdLoadListener() {
          @Override
          public void onLoadStart() {
            Logger.d("vpn_qidong startLoadLauncherAd onLoadStart");
          }

          @Override
          public void onLoadFailed(int errorCode) {
            Logger.d("vpn_qidong onLoadAdError errorCode = " + errorCode);
            proceedToNextScreen();
          }

          @Override
          public void onAdLoaded(AdObject object) {
            Logger.d("vpn_qidong load success isResumed = " + activityVisible);
            proceedToNextScreen();
          }
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure while looking up or loading the ad still moves on to the next screen.
      proceedToNextScreen();
    }
  }

  private void startSplashTimer(long timeout) {
    if (!activityVisible) {
      return;
    }
    startProgressAnimation((int) timeout);
  }

  private void proceedToNextScreen() {
    if (!activityVisible) {
      return;
    }
    // end() fires onAnimationEnd at once, which leads to goMainActivityDelayed(1200). With no
    // started countdown, navigation is scheduled with no delay.
    if (progressAnimator != null && progressAnimator.isStarted()) {
      progressAnimator.end();
    } else {
      goMainActivityDelayed(0);
    }
  }

  private void fadeInAppInfo(long duration) {
    // Posting waits for layout, so getWidth returns the measured width. For example, a 1080 px
    // screen and a 600 px container give 240 px padding on each side.
    appInfoContainer.post(() -> {
      int padding = (int) ((ScreenUtils.getScreenWidth() - appInfoContainer.getWidth()) / 2f);
      appInfoContainer.setPadding(padding, 0, padding, 0);

      ViewAnimUtils.expandWidth(appInfoLayout, duration);
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setFullScreen(true);
    super.onCreate(savedInstanceState);
    // EventBus registration pairs with the unregister in onDestroy, so the handlers only receive
    // events while this instance exists.
    ConnectManager.getInstance().reportInsVersion();

    EventBus.getDefault().register(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
    // Pending navigation runnables are dropped so none can start a screen after destroy.
    handler.removeCallbacksAndMessages(null);
    if (progressAnimator != null) {
      progressAnimator.cancel();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // This countdown runs on every path below, including VIP, where proceedToNextScreen ends it
    // right away.
    startSplashTimer(10000);
    if (ConnectManager.getInstance().isVip()) {
      proceedToNextScreen();
    } else if (AppManager.isPrivacyAgreed()) {
      loadLauncherAd();

      if (isConnected()) {
        AdManager.getInstance().loadAllVpnAds();
      } else {
        AdManager.getInstance().loadVpnBasicAds();
      }
    } else {
      goMainActivityDelayed(1200);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(LoadAdsSuccessEvent event) {
    // Events from other ad places are ignored.
    if (!TextUtils.equals(event.getAdPlaceId(), "vpn_qidong")) {
      return;
    }
    // Clearing the flag first stops a later success or failure event from navigating a second
    // time.
    if (waitingForAd) {
      waitingForAd = false;
      proceedToNextScreen();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(LoadAdsFailedEvent event) {
    if (!TextUtils.equals(event.getAdPlaceId(), "vpn_qidong")) {
      return;
    }
    if (waitingForAd) {
      waitingForAd = false;
      proceedToNextScreen();
    }
  }
}
