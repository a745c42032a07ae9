/*
 * Base activity that connects to the in-app billing service, reads the four subscription listings,
 * restores owned subscriptions and starts or switches purchases, leaving all screen reactions to
 * subclasses through abstract hooks. onCreate builds the BillingProcessor only when the service
 * exists, so every entry point checks it for null. The library then calls onBillingInitialized,
 * which starts a background listing query, records the owned subscriptions, refreshes purchases,
 * updates VIP state through SubscriptionUtils and calls onSubscriptionsRestored. Listings return
 * on the UI thread through assignSkuDetails and then onSkuDetailsReady. The purchase methods
 * launch a subscribe or an update, and the result comes back through onActivityResult to the
 * library and then to onProductPurchased.
 */
package com.free.vpn.iap;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.free.allconnect.ui.BaseConnectActivity;
import com.free.base.dialog.BaseDialog;
import com.free.base.helper.util.TimeUtils;
import com.free.base.helper.util.ToastUtils;

import de.blinkt.openvpn.R;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class BaseIapActivity extends BaseConnectActivity implements BillingProcessor.IBillingHandler {

    /**
     * Replaced as a whole on each listing load on the background thread in loadSkuDetails, then
     * read by assignSkuDetails after the switch back to the UI thread.
     */
    List<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * Subscriptions recorded in onBillingInitialized, before the purchase refresh. The purchase
     * methods use its emptiness to choose between a new subscription and an update, and its first
     * entry as the subscription being replaced. This class only appends to it.
     */
    List<TransactionDetails> ownedTransactions = new ArrayList<>();
    /**
     * Null until assignSkuDetails runs; it is then set from whichever of the two monthly listings
     * comes last.
     */
    protected SkuDetails monthSkuDetails;
    protected SkuDetails yearSkuDetails;

    private static Handler mainHandler = new Handler();
    /**
     * Null when the device has no billing service; every use below checks for null first.
     */
    protected BillingProcessor billingProcessor;

    public BaseIapActivity(int layoutInit) {
        super(layoutInit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBarLight(true);
        super.onCreate(savedInstanceState);
        // When the service is missing the processor stays null, and the purchase methods then show
        // the service-unavailable toast. The third argument registers this activity as the
        // IBillingHandler that receives the callbacks below.
        if (BillingProcessor.isIabServiceAvailable(this)) {
            billingProcessor = new BillingProcessor(this, IapConstants.licenseKey, this);
        }
    }

    private void loadSkuDetails() {
        // The listing query runs on its own thread. Its result is handed back with runOnUiThread
        // so that assignSkuDetails and the subclass hook touch views on the UI thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                ArrayList<String> subscriptionIds = new ArrayList<>();
                // Ids are added in IapConstants order: the two monthly ids first, then the two
                // yearly ids.
                subscriptionIds.add(IapConstants.SUBSCRIPTION_IDS[0]);
                subscriptionIds.add(IapConstants.SUBSCRIPTION_IDS[1]);
                subscriptionIds.add(IapConstants.SUBSCRIPTION_IDS[2]);
                subscriptionIds.add(IapConstants.SUBSCRIPTION_IDS[3]);

                List<SkuDetails> skuDetails = billingProcessor.getSubscriptionListingDetails(subscriptionIds);
                // On a null result the previous list is kept and assignSkuDetails is not called,
                // so onSkuDetailsReady does not fire for this load.
                if (skuDetails != null) {
                    skuDetailsList.clear();
                    skuDetailsList.addAll(skuDetails);

                    runOnUiThread(() -> assignSkuDetails());
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library gets the first chance at the result, and only results it does not
        // claim are passed to the superclass.
        if (billingProcessor != null && !billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (billingProcessor != null) {
            // Releases the processor's service connection before the activity itself is torn down.
            billingProcessor.release();
        }
        super.onDestroy();

        // Dismissing a dialog that is still showing keeps its window from outliving the destroyed
        // activity.
        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Logger.d("onProductPurchased productId = " + productId + " details = " + JSON.toJSONString(details));
        SubscriptionUtils.onPurchaseSuccess(productId, details);
        try {
            String skuOrderId = details.purchaseInfo.purchaseData.orderId;
            String currency;
            Double priceVal = null;

            // These literal ids match SUBSCRIPTION_IDS entries. Both monthly ids read
            // monthSkuDetails and both yearly ids read yearSkuDetails.
            if (TextUtils.equals(productId, "subs.month01") || TextUtils.equals(productId, "subs.month01.premium")) {
                currency = monthSkuDetails.currency;
                priceVal = monthSkuDetails.priceValue;
            } else if (TextUtils.equals(productId, "subs.month12") || TextUtils.equals(productId, "subs.month12.premium")) {
                currency = yearSkuDetails.currency;
                priceVal = yearSkuDetails.priceValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        onProductPurchasedUi(productId);
        if (details != null) {
            showSubSuccessDialog();
        }
    }

    /**
     * Only the most recent success dialog is tracked, so that onDestroy can dismiss it.
     */
    private SubSuccessDialog successDialog;

    private void showSubSuccessDialog() {
        // Any earlier dialog is dismissed first, so that one never goes untracked once the field
        // is overwritten.
        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
        }
        successDialog = SubSuccessDialog.showDialog(this);

        successDialog.setOnDialogListener(new BaseDialog.OnDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                // The confirm action is delayed 300 ms. onSubSuccessConfirmed then runs only if
                // the inherited activityVisible flag is still set, so the hook is skipped when the
                // activity has gone to the background in the meantime.
                mainHandler.postDelayed(() -> {
                    if (BaseIapActivity.this.activityVisible) {
                        onSubSuccessConfirmed();
                    }
                }, 300);
            }
        });
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Logger.d("onPurchaseHistoryRestored");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Logger.d("onBillingError = " + errorCode + " throwable = " + error);
        AnalyticsHelper.logEvent("v2_billing_error_" + errorCode);
        if (errorCode == 1) {
            ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_pay_failed);
        }
    }

    @Override
    public void onBillingInitialized() {
        try {

            /*
             * Called when BillingProcessor was initialized and it's ready to purchase
             */
            if (billingProcessor != null && billingProcessor.isInitialized()) {
                AnalyticsHelper.logEvent("v2_billing_init_success");
                loadSkuDetails();
                // This is read before loadOwnedPurchasesFromGoogle runs. A null or empty result
                // adds nothing, so the purchase methods will then take the new-subscription path.
                List<TransactionDetails> subscriptionTransactions = SubscriptionUtils.getSubscribedTransactions(billingProcessor);
                if (subscriptionTransactions != null && !subscriptionTransactions.isEmpty()) {
                    ownedTransactions.addAll(subscriptionTransactions);
                }

                boolean purchases = billingProcessor.loadOwnedPurchasesFromGoogle();
                if (!purchases) {
                    return;
                }

                List<TransactionDetails> transactionDetailsList = SubscriptionUtils.getSubscribedTransactions(billingProcessor);
                // Only the first subscribed transaction is applied. An empty list counts as no
                // subscription and clears the VIP status before the subclass is told restoration
                // finished.
                if (!transactionDetailsList.isEmpty()) {
                    TransactionDetails subscriptionTransactionDetails = transactionDetailsList.get(0);
                    if (subscriptionTransactionDetails != null && subscriptionTransactionDetails.purchaseInfo != null
                            && subscriptionTransactionDetails.purchaseInfo.purchaseData != null) {
                        PurchaseData purchaseData = subscriptionTransactionDetails.purchaseInfo.purchaseData;
                        PurchaseState purchaseState = purchaseData.purchaseState;
                        String subscriptionProductId = purchaseData.productId;
                        Logger.d("subscriptionProductId = " + subscriptionProductId + "\n" +
                                "purchaseState = " + purchaseState + "\n" +
                                "subscriptionTransactionDetails = " + JSON.toJSONString(subscriptionTransactionDetails));

                        SubscriptionUtils.onPurchaseSuccess(subscriptionProductId, subscriptionTransactionDetails);
                    }
                } else {
                    SubscriptionUtils.clearVipStatus();
                }
                onSubscriptionsRestored();
            } else {
                AnalyticsHelper.logEvent("v2_billing_init_error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsHelper.logEvent("v2_billing_init_error");
        }
    }

    /**
     * Computes the end date as the purchase time plus one Calendar month for ids 0 and 1, or plus
     * one year for ids 2 and 3, formatted with IapAccountActivity.DATE_FORMAT. It then toasts
     * valid_title followed by that date. Silent mode returns before the toast. Other ids, or a
     * state other than PurchasedSuccessfully, show nothing. A null anywhere in the transaction
     * chain throws inside the try block and is only printed.
     */
    protected void showSubscriptionValidity(TransactionDetails subscriptionTransactionDetails, boolean silentRestore) {
        try {
            boolean success = subscriptionTransactionDetails.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully;
            if (success) {
                Date purchaseTime = subscriptionTransactionDetails.purchaseInfo.purchaseData.purchaseTime;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(purchaseTime);

                String productId = subscriptionTransactionDetails.purchaseInfo.purchaseData.productId;

                StringBuilder tips = new StringBuilder(getString(R.string.valid_title));
                if (TextUtils.equals(productId, IapConstants.SUBSCRIPTION_IDS[0]) || TextUtils.equals(productId, IapConstants.SUBSCRIPTION_IDS[1])) {
                    calendar.add(Calendar.MONTH, 1);
                    String end = TimeUtils.formatMillis(calendar.getTimeInMillis(), IapAccountActivity.DATE_FORMAT);
                    if (silentRestore) {
                        return;
                    }
                    tips.append(" ").append(end);
                } else if (TextUtils.equals(productId, IapConstants.SUBSCRIPTION_IDS[2]) || TextUtils.equals(productId, IapConstants.SUBSCRIPTION_IDS[3])) {
                    calendar.add(Calendar.YEAR, 1);
                    String end = TimeUtils.formatMillis(calendar.getTimeInMillis(), IapAccountActivity.DATE_FORMAT);
                    if (silentRestore) {
                        return;
                    }
                    tips.append(" ").append(end);
                } else {
                    return;
                }
                ToastUtils.showShort(tips.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onRestoreStarted and onRestoreFinished always bracket the work, even after an exception,
     * because the finish call comes after the catch. Silent mode suppresses every toast but still
     * applies the first subscription to the VIP state. The path also needs
     * isSubscriptionUpdateSupported, not just an initialized processor.
     */
    protected void restorePurchases(boolean silentRestore) {
        onRestoreStarted();
        Logger.d("restorePurchase");
        try {
            if (billingProcessor != null && billingProcessor.isInitialized() && billingProcessor.isSubscriptionUpdateSupported()) {
                boolean purchases = billingProcessor.loadOwnedPurchasesFromGoogle();
                Logger.d("purchasesFromGoogle = " + purchases);
                if (purchases) {
                    List<TransactionDetails> subsTransactionDetails = SubscriptionUtils.getSubscribedTransactions(billingProcessor);
                    Logger.d("subsTransactionDetails = " + subsTransactionDetails);
                    if (!subsTransactionDetails.isEmpty()) {
                        TransactionDetails subscriptionTransactionDetails = subsTransactionDetails.get(0);
                        if (subscriptionTransactionDetails != null && subscriptionTransactionDetails.purchaseInfo != null && subscriptionTransactionDetails.purchaseInfo.purchaseData != null) {
                            PurchaseData purchaseData = subscriptionTransactionDetails.purchaseInfo.purchaseData;
                            PurchaseState purchaseState = purchaseData.purchaseState;
                            String subscriptionProductId = purchaseData.productId;
                            Logger.d("subscriptionProductId = " + subscriptionProductId + "\n" +
                                    "purchaseState = " + purchaseState + "\n" +
                                    "subscriptionTransactionDetails = " + JSON.toJSONString(subscriptionTransactionDetails));
                            // The validity toast is shown before the purchase is recorded, and an
                            // exception it meets is caught inside it, so recording still happens.
                            showSubscriptionValidity(subscriptionTransactionDetails, silentRestore);
                            SubscriptionUtils.onPurchaseSuccess(subscriptionProductId, subscriptionTransactionDetails);
                        }
                    } else if (!silentRestore) {
                        ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_purchased_subs_not_found);
                    }
                }
            } else if (!silentRestore) {
                ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_service_unavailable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!silentRestore) {
                ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_service_unavailable);
            }
        }
        onRestoreFinished();
    }

    protected abstract void onProductPurchasedUi(String productIdentifier);

    protected abstract void onRestoreStarted();

    protected abstract void onRestoreFinished();

    protected abstract void onSubSuccessConfirmed();

    protected abstract void onSubscriptionsRestored();

    protected void onRestoreClicked() {
        // A restore started by the user is never silent, so its results and failures are toasted.
        restorePurchases(false);
    }

    protected void purchaseMonthly() {
        // With no owned subscriptions this starts a new monthly one. If monthly is already owned,
        // it toasts and returns before the analytics event. Otherwise it replaces the first owned
        // product through updateSubscription. The outcome arrives later through onActivityResult
        // and onProductPurchased.
        if (billingProcessor != null && billingProcessor.isInitialized()) {
            try {
                if (ownedTransactions != null && !ownedTransactions.isEmpty()) {
                    if (SubscriptionUtils.isPurchased(ownedTransactions, IapConstants.SUBSCRIPTION_IDS[0])) {
                        ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_sub_owned_tips);
                        return;
                    } else {
                        String oldProductId = ownedTransactions.get(0).purchaseInfo.purchaseData.productId;
                        billingProcessor.updateSubscription(this, oldProductId, IapConstants.SUBSCRIPTION_IDS[0]);
                    }
                } else {
                    billingProcessor.subscribe(this, IapConstants.SUBSCRIPTION_IDS[0]);
                }
                AnalyticsHelper.logEvent("v2_billing_subs_update_month_subs");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_service_unavailable);
        }
    }


    protected void purchaseMonthlyPremium() {
        // Same flow as purchaseMonthly, applied to SUBSCRIPTION_IDS[1].
        if (billingProcessor != null && billingProcessor.isInitialized()) {
            try {
                if (ownedTransactions != null && !ownedTransactions.isEmpty()) {
                    if (SubscriptionUtils.isPurchased(ownedTransactions, IapConstants.SUBSCRIPTION_IDS[1])) {
                        ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_sub_owned_tips);
                        return;
                    } else {
                        String oldProductId = ownedTransactions.get(0).purchaseInfo.purchaseData.productId;
                        billingProcessor.updateSubscription(this, oldProductId, IapConstants.SUBSCRIPTION_IDS[1]);
                    }
                } else {
                    billingProcessor.subscribe(this, IapConstants.SUBSCRIPTION_IDS[1]);
                }
                AnalyticsHelper.logEvent("v2_billing_subs_update_month_subs");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_service_unavailable);
        }
    }

    protected void purchaseYearly() {
        // Same flow as purchaseMonthly, applied to SUBSCRIPTION_IDS[2].
        if (billingProcessor != null && billingProcessor.isInitialized()) {
            try {
                if (ownedTransactions != null && !ownedTransactions.isEmpty()) {
                    if (SubscriptionUtils.isPurchased(ownedTransactions, IapConstants.SUBSCRIPTION_IDS[2])) {
                        ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_sub_owned_tips);
                        return;
                    } else {
                        String oldProductId = ownedTransactions.get(0).purchaseInfo.purchaseData.productId;
                        billingProcessor.updateSubscription(this, oldProductId, IapConstants.SUBSCRIPTION_IDS[2]);
                    }
                } else {
                    billingProcessor.subscribe(this, IapConstants.SUBSCRIPTION_IDS[2]);
                }
                AnalyticsHelper.logEvent("v2_billing_subs_update_month_subs");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_service_unavailable);
        }
    }

    protected void purchaseYearlyPremium() {
        // Same flow as purchaseMonthly, applied to SUBSCRIPTION_IDS[3].
        if (billingProcessor != null && billingProcessor.isInitialized()) {
            try {
                if (ownedTransactions != null && !ownedTransactions.isEmpty()) {
                    if (SubscriptionUtils.isPurchased(ownedTransactions, IapConstants.SUBSCRIPTION_IDS[3])) {
                        ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_sub_owned_tips);
                        return;
                    } else {
                        String oldProductId = ownedTransactions.get(0).purchaseInfo.purchaseData.productId;
                        billingProcessor.updateSubscription(this, oldProductId, IapConstants.SUBSCRIPTION_IDS[3]);
                    }
                } else {
                    billingProcessor.subscribe(this, IapConstants.SUBSCRIPTION_IDS[3]);
                }
                AnalyticsHelper.logEvent("v2_billing_subs_update_month_subs");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtils.showShort(com.free.vpn.secure.proxy.R.string.iap_service_unavailable);
        }
    }

    protected void assignSkuDetails() {
        // Within each group a later entry overwrites an earlier one, so when both monthly ids are
        // listed, the last one in the list order wins.
        for (SkuDetails sku : skuDetailsList) {
            if (TextUtils.equals(sku.productId, IapConstants.SUBSCRIPTION_IDS[0]) || TextUtils.equals(sku.productId, IapConstants.SUBSCRIPTION_IDS[1])) {
                monthSkuDetails = sku;
            } else if (TextUtils.equals(sku.productId, IapConstants.SUBSCRIPTION_IDS[2]) || TextUtils.equals(sku.productId, IapConstants.SUBSCRIPTION_IDS[3])) {
                yearSkuDetails = sku;
            }
        }
        // Runs even when nothing matched, so subclasses must allow for either field still being
        // null.
        onSkuDetailsReady();
    }

    protected abstract void onSkuDetailsReady();
}
