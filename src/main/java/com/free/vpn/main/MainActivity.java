/*
 * Home screen that holds the connect fragment and ties together connection state, subscriptions,
 * ads and update prompts. onStateUpdated records a fresh connection in connectedNow. After a
 * duration check passes for a non-VIP user, onResume turns that into a yearly-trial offer.
 * onResume also refreshes the premium button, shows or updates the update dialog for non-VIP users
 * and preloads ads. onCreate registers with EventBus and onDestroy unregisters; onDestroy also
 * closes the dialogs and stops a VPN that is still connecting.
 */
package com.free.vpn.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.free.ads.AdManager;
import com.free.ads.bean.ContentAdsBean;
import com.free.ads.bean.ContentAdsConfig;
import com.free.ads.listener.AdClickListener;
import com.free.ads.fragment.NativeAdFragment;
import com.free.allconnect.ConnectManager;
import com.free.allconnect.dialog.UpdateDialog;
import com.free.allconnect.location.IpInfoActivity;
import com.free.allconnect.service.AllConnectService;
import com.free.allconnect.service.AllStateService;
import com.free.base.AppLifecycle;
import com.free.base.AppManager;
import com.free.base.event.ReportEvent;
import com.free.base.share.ShareHelper;
import com.free.base.helper.util.AppInfo;
import com.free.base.helper.util.BarUtils;
import com.free.base.helper.util.Utils;
import com.free.vpn.Constants;
import com.free.vpn.iap.BaseIapActivity;
import com.free.vpn.iap.DiscountDialog;
import com.free.vpn.iap.IapActivity;
import com.free.vpn.iap.SubscriptionUtils;
import com.free.vpn.integrity.IntegrityChecker;
import com.free.vpn.main.fragment.ConnectFragment;
import com.free.vpn.secure.proxy.R;

import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseIapActivity implements ConnectFragment.ConnectFragmentActionListener,
    BillingProcessor.IBillingHandler, View.OnClickListener {

  private View premiumButton;
  private boolean connectedNow;
  private DiscountDialog recommendDialog;
  private UpdateDialog updateDialog;
  private AllStateService.ConnectState lastConnectState;
  private String startFrom;

  private void loadNativeAd() {
    try {
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction
          .replace(R.id.nativeAdLayout, NativeAdFragment.newInstance("vpn_shouye2", 12));
      fragmentTransaction.commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * No start-from extra is set here, so the next onStart runs its foreground check.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    context.startActivity(intent);
  }

  /**
   * The "key_start_from" extra is read in onCreate and onNewIntent, so it reaches a new instance
   * and one that already exists.
   */
  public static void startFromSource(Context context, String startFromSource) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    intent.putExtra("key_start_from", startFromSource);
    context.startActivity(intent);
  }

  @Override
  protected void onStateUpdated() {
    // connectedNow becomes true only on a direct CONNECTING to CONNECTED step, and false only on
    // DISCONNECTING to DISABLED. Other transitions leave it as it is, and onResume also clears it
    // once it has decided about the offer.
    if (lastConnectState == AllStateService.ConnectState.CONNECTING
        && connectState == AllStateService.ConnectState.CONNECTED) {
      connectedNow = true;
    } else if (lastConnectState == AllStateService.ConnectState.DISCONNECTING && connectState == AllStateService.ConnectState.DISABLED) {
      connectedNow = false;
    }

    // Recording the state after the comparison lets the next update see the transition. Moving
    // this line earlier would make both checks compare a state with itself.
    lastConnectState = connectState;
  }

  @Override
  protected void onServiceReady() {

  }

  @Override
  public void onRateNeeded() {
    showRateDialog(false);
    AppManager.getInstance().markRateShown();
  }

  @Override
  protected void onRestoreStarted() {

  }

  @Override
  protected void onRestoreFinished() {
    refreshConnectView();
  }

  @Override
  protected void onSubscriptionsRestored() {
    // Restored subscriptions refresh the VIP state on screen.
    refreshConnectView();
  }

  @Override
  protected void onSubSuccessConfirmed() {

  }

  @Override
  protected void onProductPurchasedUi(String productId) {
  }

  /**
   * The premium button follows isVipValid only while the screen is visible. The fragment's
   * promotion is refreshed either way, and a missing fragment or one of the wrong type is caught
   * and logged.
   */
  private void refreshConnectView() {
    if (activityVisible) {
      premiumButton.setSelected(SubscriptionUtils.isVipValid());
    }
    try {
      ConnectFragment fragment = (ConnectFragment) getSupportFragmentManager().findFragmentById(
          R.id.connectFragment);
      if (fragment != null && fragment.isAdded()) {
        fragment.refreshIapPromotion();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * If Constants.ENABLED is set and the "vpn_msg" ad shows, IP info opens from onAdClosed with
   * ignoreInterval false. Otherwise it opens at once with ignoreInterval true.
   */
  private void onLocationClicked() {
    boolean showNow = true;
    if (Constants.ENABLED) {
      AdManager adManager = AdManager.getInstance();
      showNow = !adManager.showAdWithCallback("vpn_msg", new AdClickListener() {
        @Override
        public void onAdClicked() {

        }

        @Override
        public void onAdClosed() {
          showIpInfo(false);
        }

      });
    }

    if (showNow) {
      showIpInfo(true);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.d("requestCode = " + requestCode + " resultCode = " + resultCode);

    // Results go to the connect fragment only while it is attached. A fragment of another type
    // throws ClassCastException, which is caught here.
    try {
      ConnectFragment fragment = (ConnectFragment) getSupportFragmentManager().findFragmentById(
          R.id.connectFragment);
      if (fragment != null && fragment.isAdded()) {
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private boolean isUpdateDialogShowing() {
    return updateDialog != null && updateDialog.isShowing();
  }

  private void dismissUpdateDialog() {
    if (updateDialog != null) {
      updateDialog.dismiss();
    }
  }

  @Override
  public void onClick(View v) {
    // Ids not listed are ignored.
    switch (v.getId()) {
      case R.id.btnMenu:
        MenuActivity.start(this);
        break;
      case R.id.btnLocation:
        onLocationClicked();
        break;
      case R.id.btnPremium:
        IapActivity.startFrom(this, "billing_iap_page_enter_from_home");
        break;
      case R.id.btnShare:
        ShareHelper.shareApp(this);
        break;
    }
  }

  private void showIpInfo(boolean ignoreInterval) {
    IpInfoActivity.startWithCloseAd(this, ignoreInterval);
  }

  public MainActivity() {
    super(R.layout.activity_main);
  }

  @Override
  protected void initViews() {
    Toolbar toolbar = findViewById(de.blinkt.openvpn.R.id.toolbar);
    setSupportActionBar(toolbar);

    TextView tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);
    tvPrivacyPolicy.setText(Html.fromHtml(getString(R.string.home_privacy_policy)));

    premiumButton = findViewById(R.id.btnPremium);
    premiumButton.setOnClickListener(this);

    findViewById(R.id.btnMenu).setOnClickListener(this);

    findViewById(R.id.btnLocation).setOnClickListener(this);

    findViewById(R.id.btnShare).setOnClickListener(this);

    findViewById(R.id.tvPrivacyPolicy).setOnClickListener(v -> openPrivacyPolicy());

    loadNativeAd();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    startFrom = intent.getStringExtra("key_start_from");

    Logger.d("MainActivity onNewIntent startFrom = " + startFrom);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setFullScreenLayout(true);
    super.onCreate(savedInstanceState);
    startFrom = getIntent().getStringExtra("key_start_from");

    View rootView = findViewById(de.blinkt.openvpn.R.id.rootView);
    // Together with the full-screen layout requested before super.onCreate, top padding equal to
    // the status bar height keeps the content below the status bar.
    rootView.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);

    EventBus.getDefault().register(this);

    IntegrityChecker.reportIfInvalid();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Logger.d("onDestroy...");
    EventBus.getDefault().unregister(this);

    // If the connection manager reports a connect attempt when this screen is destroyed, the VPN is stopped.
    if (ConnectManager.getInstance().isConnectingVpn()) {
      AllConnectService.stopVpn(Utils.getApp());
    }

    if (recommendDialog != null && recommendDialog.isShowing()) {
      recommendDialog.dismiss();
    }

    dismissUpdateDialog();
  }

  @Override
  public void onProductPurchased(String productId, TransactionDetails details) {
    Logger.d("onProductPurchased productId = " + productId + " transactionDetails = " + details);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ReportEvent event) {
  }

  @Override
  protected void onResume() {
    super.onResume();

    Logger.d("onResume");

    refreshConnectView();

    // The offer is considered only after a fresh connection. connectedNow is cleared before the
    // showing check and before the dialog is built, so it comes up at most once per connection,
    // even when nothing ends up shown.
    if (connectedNow && isDurationOver(false)) {
      if (!SubscriptionUtils.isVipValid()) {
        connectedNow = false;
        if (recommendDialog != null && recommendDialog.isShowing()) {
          return;
        }
        try {
          // Without yearly SKU details there is no price text, so no dialog appears, and the
          // chance is lost for this connection.
          if (yearSkuDetails != null) {
            recommendDialog = DiscountDialog.showYearlyTrialDialog(this,
                "type_recom_tips", yearSkuDetails.priceText);
            recommendDialog.setListener(new DiscountDialog.DiscountDialogListener() {
              @Override
              public void onExit() {

              }

              @Override
              public void onStartFreeTrial() {
                // Both choices open the purchase page with the home source and differ only in the
                // action extra. onExit does nothing here.
                IapActivity.startWithAction(MainActivity.this,
                    "billing_iap_page_enter_from_home",
                    "extra_start_trial_now");
              }

              @Override
              public void onGetPremium() {
                IapActivity.startWithAction(MainActivity.this,
                    "billing_iap_page_enter_from_home",
                    "extra_get_premium_now");
              }
            });
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // The update prompt is checked against ConnectManager's VIP flag alone, not the stricter
    // isVipValid.
    if (!ConnectManager.getInstance().isVip()) {
      checkUpdateDialog();
    }

    // A connected session preloads all VPN ads; otherwise only the basic set is loaded.
    if (isConnected()) {
      AdManager.getInstance().loadAllVpnAds();
    } else {
      AdManager.getInstance().loadVpnBasicAds();
    }
  }

  @Override
  protected void onStart() {
    // Only a start tagged "key_start_from_ads_close" skips the foreground check. startFrom is
    // reset right after, so the skip covers a single onStart.
    if (!TextUtils.equals(startFrom, "key_start_from_ads_close")) {
      boolean appForeground = AppLifecycle.isAppForeground();
      Logger.d(MainActivity.class.getSimpleName() + " onStart isAppForeground = " + appForeground);
      if (!appForeground) {
        startActivity(launchIntent);
      }
    }

    // reset
    startFrom = null;
    super.onStart();
  }

  /**
   * Nothing happens unless both the config and a first content ad exist. Status 2 always keeps a
   * dialog up, updating an open one or showing a new one with the install state. Status 1 shows a
   * dialog only while the app is not installed and dismisses an open one once it is. Any other
   * status dismisses the dialog. Example: status 1, app installed, dialog showing → dismissed.
   */
  public void checkUpdateDialog() {
    ContentAdsConfig adsConfig = AdManager.getInstance().getContentAdsConfig();
    ContentAdsBean adsBean = AdManager.getInstance().getFirstContentAd();

    boolean updateDialogShowing = isUpdateDialogShowing();
    if (adsConfig != null && adsBean != null) {
      String packageName = adsBean.getPackageName();
      boolean appInstalled = AppInfo.isAppInstalled(packageName);

      Logger.d("packageName = " + packageName + " appInstalled = " + appInstalled
          + " forceUpdateDialogShow = " + updateDialogShowing + " appStatus = " + adsConfig
          .getAppStatus());

      // appStatus(1：可选更新，2：强制更新 其余关闭）
      if (adsConfig.getAppStatus() == 2) {
        if (updateDialogShowing) {
          // updateDialogShowing is true only when updateDialog is non-null, so reusing it here
          // needs no further null check.
          updateDialog.updateInstallState(appInstalled);
        } else {
          updateDialog = new UpdateDialog(MainActivity.this, adsBean, appInstalled);
          updateDialog.show();
        }
      } else if (adsConfig.getAppStatus() == 1) {
        if (updateDialogShowing) {
          if (!appInstalled) {
            updateDialog.updateInstallState(false);
          } else {
            dismissUpdateDialog();
          }
        } else {
          if (!appInstalled) {
            updateDialog = new UpdateDialog(MainActivity.this, adsBean, false);
            updateDialog.show();
          }
        }
      } else {
        dismissUpdateDialog();
      }
    }
  }

  @Override
  protected void onSkuDetailsReady() {
  }

}
