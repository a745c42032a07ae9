/*
 * Drives the premium subscription page, building on BaseIapActivity for the billing processor, the
 * month and year SKU details, owned transactions, the purchase calls and the lifecycle hooks. It
 * shows a seven-page feature pager and two SKU tiles; exactly one tile is active, with the year
 * tile active at the start. The base class reports progress through hooks such as
 * onSkuDetailsReady, onRestoreStarted/Finished, onSubscriptionsRestored and onSubSuccessConfirmed.
 * Every way out of the page goes through exitPage, which opens MainActivity first when the page
 * was started with the .IabAction intent action. Back and "No thanks" show a discount dialog
 * unless the user is already VIP or came from launch or the guide.
 */
package com.free.vpn.iap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.free.base.helper.util.AppInfo;
import com.free.base.helper.util.BarUtils;
import com.free.base.helper.util.ToastUtils;
import com.free.base.utils.ActionUtils;
import com.free.base.utils.CircleIndicator;
import com.free.vpn.main.MainActivity;
import com.free.vpn.secure.proxy.R;

public class IapActivity extends BaseIapActivity implements View.OnClickListener {

    private CircleIndicator indicator;
    private ViewPager viewPager;
    private TextView freeTrialTips;
    private ProgressBar progressBar;

    // item 1
    private IapSkuItemMonth monthItem;
    // item 2
    private IapSkuItemYear yearItem;
    private View restoreButton;

    /**
     * The intent action is captured once in initViews and compared with
     * ActionUtils.buildAction(".IabAction") to tell whether the page was entered through that
     * action.
     */
    private String action;

    /**
     * Static, so all instances share it; its only runnable checks activityAlive before calling
     * exitPage.
     */
    private static Handler handler = new Handler();
    /**
     * The key_from extra; it names the entry analytics event and decides isLaunchEntry.
     */
    private String fromSource;

    private DiscountDialog dialog;

    public static void startFrom(Context context, String from) {
        Intent i = new Intent(context, IapActivity.class);
        // No extra action is set, so onSubscriptionsRestored starts no purchase on its own for
        // pages opened this way.
        i.putExtra("key_from", from);
        context.startActivity(i);
    }

    public IapActivity() {
        super(R.layout.activity_iap);
    }

    @Override
    protected void initViews() {
        action = getIntent().getAction();
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        indicator = (CircleIndicator) findViewById(R.id.indicator);
        FeatureAdapter adapter = new FeatureAdapter();
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);

        View closeButton = findViewById(R.id.btnNoThanks);
        closeButton.setOnClickListener(this);
        findViewById(R.id.btnGetPremium).setOnClickListener(this);
        findViewById(R.id.btnStartFreeTrial).setOnClickListener(this);

        restoreButton = findViewById(R.id.btnRestorePurchase);
        restoreButton.setOnClickListener(this);

        freeTrialTips = (TextView) findViewById(R.id.tvStartFreeTrialTips);
        progressBar = (ProgressBar) findViewById(de.blinkt.openvpn.R.id.progressBar);

        monthItem = (IapSkuItemMonth) findViewById(R.id.iapSkuItemMonth);
        yearItem = (IapSkuItemYear) findViewById(R.id.iapSkuItemYear);

        monthItem.setOnClickListener(this);
        yearItem.setOnClickListener(this);
        // The year tile starts active; the click handler keeps exactly one tile active from then
        // on.
        monthItem.setItemActive(false);
        yearItem.setItemActive(true);

        TextView privacyLinkTextView = (TextView) findViewById(de.blinkt.openvpn.R.id.tvPrivacyLink);
        privacyLinkTextView.setOnClickListener(this);
        fromSource = getIntent().getStringExtra("key_from");
        // The source tag itself becomes the event name; when it is missing or empty, the generic
        // enter event is logged instead.
        AnalyticsHelper.logEvent(TextUtils.isEmpty(fromSource) ? "v2_billing_iap_page_enter" : fromSource);

        if (!BillingProcessor.isIabServiceAvailable(this)) {
            ToastUtils.showShort(R.string.iap_service_unavailable);
            AnalyticsHelper.logEvent("v2_billing_service_unavailable");
            // With no billing service the page closes at once, opening MainActivity first when it
            // was entered through the .IabAction action.
            exitPage();
        } else {
            AnalyticsHelper.logEvent("v2_billing_service_available");
            if (isTranslucentStatusBar()) {
                // The cast requires the close button's parent to be a FrameLayout; the top margin
                // keeps the button below the translucent status bar.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                layoutParams.setMargins(0, BarUtils.getStatusBarHeight(), 0, 0);
                closeButton.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTranslucentStatusBar(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStateUpdated() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsHelper.logEvent("v2_billing_iap_page_destroy");

        // Dismissing the dialog here avoids leaking its window after the activity is destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onSkuDetailsReady() {
        if (monthSkuDetails != null) {
            // The month tile gets its own price as the reference value.
            monthItem.setSkuDetail(monthSkuDetails, monthSkuDetails.priceValue);
        }
        // The year tile also takes the month priceValue, so it is filled only when both SKU
        // details exist; with year details alone it stays unset.
        if (yearSkuDetails != null && monthSkuDetails != null) {
            yearItem.setSkuDetail(yearSkuDetails, monthSkuDetails.priceValue);
        }

        // Refreshes the tips text now that prices may be known for the active tile.
        updatePriceTips();
    }

    @Override
    protected void onServiceReady() {

    }

    @Override
    protected void onRestoreFinished() {
        // The restore button and the spinner swap visibility, so the button is gone while a
        // restore runs and returns when it finishes.
        progressBar.setVisibility(View.GONE);
        restoreButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRestoreStarted() {
        progressBar.setVisibility(View.VISIBLE);
        restoreButton.setVisibility(View.GONE);
    }

    @Override
    protected void onProductPurchasedUi(String productId) {

    }

    @Override
    protected void onSubscriptionsRestored() {
        // Extras from startWithAction start the chosen purchase flow automatically once the
        // restore completes; with no extra, nothing starts.
        if (TextUtils.equals(getIntent().getStringExtra("key_extra_action"), "extra_start_trial_now")) {
            startFreeTrial();
        } else if (TextUtils.equals(getIntent().getStringExtra("key_extra_action"), "extra_get_premium_now")) {
            purchasePremium();
        }

        String action = ActionUtils.buildAction(".IabAction");
        if (TextUtils.equals(this.action, action)) {
            // A user who already owns something leaves at once when the page was entered through
            // .IabAction, which sends them on to MainActivity.
            if (!this.ownedTransactions.isEmpty()) {
                exitPage();
            }
        }
    }

    @Override
    protected void onSubSuccessConfirmed() {
        exitPage();
    }

    private void exitPage() {
        AnalyticsHelper.logEvent("v2_billing_iap_page_finish");
        String action = ActionUtils.buildAction(".IabAction");
        // Entry through .IabAction means there is no earlier screen to return to, so MainActivity
        // is started before this page finishes; other entries just finish.
        if (TextUtils.equals(this.action, action)) {
            MainActivity.start(this);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called; the page closes only through exitPage, directly or
        // from the dialog. VIP users and launch or guide entries leave at once, and everyone else
        // sees the exit dialog.
        if (SubscriptionUtils.isVipValid()) {
            AnalyticsHelper.logEvent("v2_billing_vip_exist");
            exitPage();
        } else if (isLaunchEntry()) {
            exitPage();
        } else {
            AnalyticsHelper.logEvent("v2_billing_click_back_btn");
            showExitDialog();
        }
    }

    private void showExitDialog() {

        // Dismissing any open dialog first keeps repeated back presses from stacking dialogs.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // The dialog shows the yearly price text, so without year details the page simply exits.
        if (yearSkuDetails != null) {
            dialog = DiscountDialog.showExitTipsDialog(this, yearSkuDetails.priceText);
            dialog.setListener(new DiscountDialog.DiscountDialogListener() {

                @Override
                public void onExit() {
                    AnalyticsHelper.logEvent("v2_billing_exist_without_subs");
                    // The 400 ms delay lets the dialog close before exiting, and activityAlive
                    // skips the exit if the page has already gone.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activityAlive) {
                                exitPage();
                            }
                        }
                    }, 400);
                }

                @Override
                public void onStartFreeTrial() {
                    AnalyticsHelper.logEvent("v2_billing_click_start_free_trial_from_dialog");
                    startFreeTrial();
                }

                @Override
                public void onGetPremium() {
                    AnalyticsHelper.logEvent("v2_billing_click_get_premium_from_dialog");
                    purchasePremium();
                }
            });
        } else {
            exitPage();
        }
    }


    /**
     * Adds key_extra_action ("extra_start_trial_now" or "extra_get_premium_now"), which
     * onSubscriptionsRestored acts on.
     */
    public static void startWithAction(Context context, String from, String action) {
        Intent i = new Intent(context, IapActivity.class);
        i.putExtra("key_from", from);
        i.putExtra("key_extra_action", action);
        context.startActivity(i);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNoThanks:
                // VIP and launch or guide entries fall through to exitPage below; only the
                // remaining case logs "no thanks", shows the dialog and breaks before exiting.
                if (SubscriptionUtils.isVipValid()) {
                    AnalyticsHelper.logEvent("v2_billing_vip_exist");
                } else if (isLaunchEntry()) {
                    //NOOP
                } else {
                    AnalyticsHelper.logEvent("v2_billing_click_no_thanks");
                    showExitDialog();
                    break;
                }
                exitPage();
                break;
            case R.id.btnStartFreeTrial:
                AnalyticsHelper.logEvent("v2_billing_click_start_free_trial");
                startFreeTrial();
                break;
            case R.id.btnGetPremium:
                AnalyticsHelper.logEvent("v2_billing_click_get_premium");
                purchasePremium();
                break;
            case R.id.iapSkuItemMonth:
                // The first tap on an inactive tile only selects it; a tap on the tile that is
                // already active buys it. For example, with year active, tapping month sets year
                // to month's false and month to true, keeping exactly one active.
                if (monthItem.isItemActive()) {
                    AnalyticsHelper.logEvent("v2_billing_click_month_subs");
                    // Tile taps call the premium purchase directly, without the initialized check
                    // that purchasePremium makes.
                    purchaseMonthlyPremium();
                } else {
                    yearItem.setItemActive(monthItem.isItemActive());
                    monthItem.setItemActive(!monthItem.isItemActive());
                    updatePriceTips();
                }
                break;
            case R.id.iapSkuItemYear:
                if (yearItem.isItemActive()) {
                    AnalyticsHelper.logEvent("v2_billing_click_year_subs");
                    purchaseYearlyPremium();
                } else {
                    monthItem.setItemActive(yearItem.isItemActive());
                    yearItem.setItemActive(!yearItem.isItemActive());
                    updatePriceTips();
                }
                break;
            case R.id.btnRestorePurchase:
                onRestoreClicked();
                break;
            case de.blinkt.openvpn.R.id.tvPrivacyLink:
                openPrivacyPolicy();
                break;
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void updatePriceTips() {
        try {
            // The tips follow the active tile. If that tile's SKU details are not loaded yet, the
            // text and visibility stay as they were.
            if (yearItem.isItemActive()) {
                if (yearSkuDetails == null) {
                    return;
                }
                freeTrialTips.setVisibility(View.VISIBLE);
                freeTrialTips.setText(getString(R.string.iap_start_free_trial_yearly_tips, yearSkuDetails.priceText));
            } else {
                if (monthSkuDetails == null) {
                    return;
                }
                freeTrialTips.setVisibility(View.VISIBLE);
                freeTrialTips.setText(getString(R.string.iap_start_free_trial_monthly_tips, monthSkuDetails.priceText));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launch and guide entries skip the exit dialog and leave directly on back or "No thanks".
     */
    private boolean isLaunchEntry() {
        return TextUtils.equals(fromSource, "billing_iap_page_enter_from_launch")
                || TextUtils.equals(fromSource, "billing_iap_page_enter_from_guide");
    }

    /**
     * The free-trial flow uses purchaseYearly/purchaseMonthly, while purchasePremium below uses
     * the *Premium variants. Both pick the active tile and need an initialized processor, or show
     * the unavailable toast instead.
     */
    private void startFreeTrial() {
        if (!(billingProcessor != null && billingProcessor.isInitialized())) {

            ToastUtils.showShort(R.string.iap_service_unavailable);

        } else if (yearItem.isItemActive()) {
            purchaseYearly();
        } else {
            purchaseMonthly();
        }
    }

    private void purchasePremium() {

        if (!(billingProcessor != null && billingProcessor.isInitialized())) {

            ToastUtils.showShort(R.string.iap_service_unavailable);

        } else if (yearItem.isItemActive()) {
            purchaseYearlyPremium();
        } else {
            purchaseMonthlyPremium();
        }
    }

    public class FeatureAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Must match the cases 0 to 6 in instantiateItem; any other position throws.
            return 7;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @SuppressLint("StringFormatInvalid")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            switch (position) {
                case 0:
                    view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_feature_fast, container, false);
                    break;
                case 1:
                    view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_feature_secure, container, false);
                    break;
                case 2:
                    view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_feature_unlimited, container, false);
                    break;
                case 3:
                    view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_feature_no_logs, container, false);
                    break;
                case 4:
                    view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_feature_anonymous, container, false);
                    break;
                case 5:
                    view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_feature_worldwide, container, false);
                    break;
                case 6:
                    view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_feature_no_ads, container, false);
                    break;
                default:
                    throw new RuntimeException("Invalid parameter position = " + position);
            }

            if (view != null) {
                TextView tvFeatureTitle = (TextView) view.findViewById(R.id.tvFeatureTitle);
                // Every feature layout must contain tvFeatureTitle; the title is filled in with
                // the app name.
                tvFeatureTitle.setText(getString(R.string.iap_premium_title, AppInfo.getAppName()));
            }

            // Top padding keeps each page's content below the translucent status bar.
            if (isTranslucentStatusBar()) {
                view.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);
            }
            container.addView(view);
            return view;
        }
    }
}
