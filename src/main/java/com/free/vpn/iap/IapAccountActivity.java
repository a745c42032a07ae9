/*
 * Shows the user's account type and subscription expiry and lets them restore a subscription
 * bought earlier. initViews sets the free or premium label from SubscriptionUtils and creates and
 * initializes a BillingProcessor only when the billing service is available. The library then
 * calls onBillingInitialized, which runs restorePurchase once on its own. The valid_cta_text
 * button runs the same restore again. restorePurchase loads owned purchases, takes the first
 * subscribed transaction, shows its expiry date and passes it to
 * SubscriptionUtils.onPurchaseSuccess. The processor is released in onDestroy.
 */
package com.free.vpn.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.free.base.BaseActivity;
import com.free.base.helper.util.BarUtils;
import com.free.base.helper.util.TimeUtils;
import com.free.base.helper.util.ToastUtils;
import com.free.vpn.secure.proxy.R;

import com.orhanobut.logger.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class IapAccountActivity extends BaseActivity implements View.OnClickListener, BillingProcessor.IBillingHandler {

    /**
     * Month-day-year with two-digit month and day and a four-digit year; used to format the
     * computed expiry for validText.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy");

    /**
     * Stays null when the billing service is unavailable; onDestroy checks for that before
     * releasing it.
     */
    private BillingProcessor billingProcessor;

    private TextView validText;
    private TextView accountText;
    private ProgressBar progressBar;

    /**
     * The no-arg Handler binds to the looper of the thread that builds the activity, so the
     * delayed hide of the progress bar runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Set just after initialize() and read in onBillingInitialized, which logs the elapsed
     * milliseconds as the billing start-up time.
     */
    private long initStartTime;

    public static void start(Context context) {
        Intent i = new Intent(context, IapAccountActivity.class);
        // Starting an activity from a non-Activity context, such as an Application or Service,
        // needs FLAG_ACTIVITY_NEW_TASK because there is no existing task to join.
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    public IapAccountActivity() {
        super(R.layout.activity_iap_account);
    }

    @Override
    protected void initViews() {
        View rootView = findViewById(de.blinkt.openvpn.R.id.rootView);
        // Shifts the content down by the status bar height to match the translucent status bar
        // requested in onCreate.
        rootView.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);

        Toolbar toolbar = (Toolbar) findViewById(de.blinkt.openvpn.R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(de.blinkt.openvpn.R.id.valid_cta_text).setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(de.blinkt.openvpn.R.id.progressBar);
        accountText = (TextView) findViewById(de.blinkt.openvpn.R.id.account_text);
        // The first label comes from cached subscription state; showExpiryDate may later switch it
        // to premium after a restore.
        if (SubscriptionUtils.isVipValid()) {
            accountText.setText(de.blinkt.openvpn.R.string.account_type_premium);
        } else {
            accountText.setText(de.blinkt.openvpn.R.string.account_type_free);
        }
        validText = (TextView) findViewById(de.blinkt.openvpn.R.id.valid_text);

        // When billing is unavailable, only the toast shows; no processor exists, so no automatic
        // restore follows.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            ToastUtils.showShort(R.string.iap_service_unavailable);
        } else {

            billingProcessor = BillingProcessor.newBillingProcessor(this, IapConstants.licenseKey, this);
            Logger.d("start init billingProcessor");
            billingProcessor.initialize();
            initStartTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTranslucentStatusBar(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    private void restorePurchase() {
        // The spinner is shown at once and hidden 1500 ms later whatever the outcome, including
        // the error and nothing-found paths.
        progressBar.setVisibility(View.VISIBLE);
        Logger.d("restorePurchase");
        try {
            // Both checks must pass. If the processor is not ready, or cannot update
            // subscriptions, the user sees the unavailable toast and nothing is loaded.
            if (!billingProcessor.isInitialized()
                    || !billingProcessor.isSubscriptionUpdateSupported()) {
                ToastUtils.showShort(R.string.iap_service_unavailable);
            } else {
                boolean purchasesFromGoogle = billingProcessor.loadOwnedPurchasesFromGoogle();
                Logger.d("purchasesFromGoogle = " + purchasesFromGoogle);
                // When loading from Google returns false, no message is shown; only the spinner
                // appears and then hides.
                if (purchasesFromGoogle) {
                    List<TransactionDetails> subsTransactionDetails = SubscriptionUtils.getSubscribedTransactions(billingProcessor);
                    Logger.d("subsTransactionDetails = " + subsTransactionDetails);
                    if (subsTransactionDetails.isEmpty()) {
                        ToastUtils.showLong(R.string.iap_purchased_subs_not_found);
                    } else {
                        // Only the first subscribed transaction is used; any others are ignored.
                        // The null checks guard the nested purchaseInfo.purchaseData chain that
                        // follows.
                        TransactionDetails subscriptionTransactionDetails = subsTransactionDetails.get(0);
                        if (subscriptionTransactionDetails != null
                                && subscriptionTransactionDetails.purchaseInfo != null
                                && subscriptionTransactionDetails.purchaseInfo.purchaseData != null) {
                            PurchaseData purchaseData = subscriptionTransactionDetails.purchaseInfo.purchaseData;
                            PurchaseState purchaseState = purchaseData.purchaseState;
                            String subscriptionProductId = purchaseData.productId;
                            Logger.d("subscriptionProductId = " + subscriptionProductId
                                    + "\npurchaseState = " + purchaseState
                                    + "\nsubscriptionTransactionDetails = " + com.alibaba.fastjson.JSON.toJSONString(subscriptionTransactionDetails));
                            showExpiryDate(subscriptionTransactionDetails);
                            // Runs for any purchase state, while showExpiryDate changes the labels
                            // only for PurchasedSuccessfully.
                            SubscriptionUtils.onPurchaseSuccess(subscriptionProductId, subscriptionTransactionDetails);
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any exception from the billing calls ends here with the same unavailable toast; the
            // delayed spinner hide below still gets posted.
            e.printStackTrace();
            ToastUtils.showShort(R.string.iap_service_unavailable);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // activityAlive keeps the runnable from touching views once the page is no longer
                // alive.
                if (activityAlive) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, 1500);
    }

    private void showExpiryDate(TransactionDetails subscriptionTransactionDetails) {
        try {
            // Any state other than PurchasedSuccessfully leaves both labels unchanged.
            boolean vipValid = subscriptionTransactionDetails.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully;
            if (vipValid) {
                accountText.setText(de.blinkt.openvpn.R.string.account_type_premium);
                PurchaseData purchaseData = subscriptionTransactionDetails.purchaseInfo.purchaseData;
                Date purchaseTime = purchaseData.purchaseTime;
                Calendar calendar = Calendar.getInstance();
                // Expiry is the purchase time plus one billing period. Calendar.add clamps the
                // day, so a purchase on the 31st followed by a 30-day month shows the 30th.
                calendar.setTime(purchaseTime);
                String subscriptionProductId = purchaseData.productId;
                // Only the four product ids listed here get a date. Any other product id leaves
                // validText as it was, although the account label already says premium.
                if (TextUtils.equals(subscriptionProductId, "subs.month01")
                        || TextUtils.equals(subscriptionProductId, "subs.month01.premium")) {
                    calendar.add(Calendar.MONTH, 1);
                    validText.setText(TimeUtils.formatMillis(calendar.getTimeInMillis(), DATE_FORMAT));
                } else if (TextUtils.equals(subscriptionProductId, "subs.month12")
                        || TextUtils.equals(subscriptionProductId, "subs.month12.premium")) {
                    calendar.add(Calendar.YEAR, 1);
                    validText.setText(TimeUtils.formatMillis(calendar.getTimeInMillis(), DATE_FORMAT));
                }
            }
        } catch (Exception e) {
            // A missing purchase time or other null in the chain is swallowed here, so the page
            // keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // valid_cta_text is the only view that registers this listener, so it is the only case.
        switch (v.getId()) {
            case de.blinkt.openvpn.R.id.valid_cta_text:
                restorePurchase();
                break;
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // The three billing callbacks only log; this page updates its labels only through
        // restorePurchase.
        Logger.d("onProductPurchased productId = " + productId + " transactionDetails = " + details);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Logger.d("onPurchaseHistoryRestored");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Logger.d("onBillingError errorCode = " + errorCode + " throwable = " + error);
    }

    @Override
    public void onBillingInitialized() {
        // The logging sits in its own try so that an exception from the status queries cannot skip
        // the automatic restore below.
        try {
            long initTime = System.currentTimeMillis() - initStartTime;
            Logger.d("onBillingInitialized = " + billingProcessor.isInitialized()
                    + "\nisSubscriptionUpdateSupported = " + billingProcessor.isSubscriptionUpdateSupported()
                    + "\ninitTime = " + initTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        restorePurchase();
    }

}
