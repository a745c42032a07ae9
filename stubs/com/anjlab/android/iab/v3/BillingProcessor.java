// Stand-in for the store billing client of anjlab android-inapp-billing-v3 (1.0.x API, as the app
// calls it). It answers unpaid: the service is available, the subscription ids have the details
// listed in skus.json (a class-path resource next to this file), a purchase never succeeds (the
// flow ends with onBillingError, code 1 = cancelled), nothing is owned and a restore finds
// nothing. Only a test's own call to recordPurchaseForTest may record a purchase.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingProcessor {

    /** Store answer for a purchase flow that ends without payment (the user cancelled). */
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int PURCHASE_FLOW_REQUEST_CODE = 32459;

    /** Purchases recorded by tests only, by product id. */
    private static final Map<String, TransactionDetails> testPurchases = new HashMap<>();

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IBillingHandler eventHandler;
    private boolean initialized;

    /** Binds at once: onBillingInitialized follows on the main looper. */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this(context, licenseKey, handler, true);
    }

    private BillingProcessor(Context context, String licenseKey, IBillingHandler handler, boolean bindImmediately) {
        this.eventHandler = handler;
        if (bindImmediately) {
            initialize();
        }
    }

    /** Does not bind until initialize() is called. */
    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingProcessor(context, licenseKey, handler, false);
    }

    /**
     * Always true in this stub; the library checks whether the Play Store's billing service can be
     * reached on the device.
     */
    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public void initialize() {
        handler.post(() -> {
            initialized = true;
            if (eventHandler != null) {
                eventHandler.onBillingInitialized();
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void release() {
        initialized = false;
        eventHandler = null;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isSubscriptionUpdateSupported() {
        return true;
    }

    /** The owned-purchases query always succeeds; only test-recorded purchases are owned. */
    public boolean loadOwnedPurchasesFromGoogle() {
        return initialized;
    }

    public boolean isSubscribed(String productId) {
        synchronized (testPurchases) {
            return testPurchases.containsKey(productId);
        }
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        synchronized (testPurchases) {
            return testPurchases.get(productId);
        }
    }

    /**
     * Listings come from the bundled skus.json, not from the store, and are read again on every
     * call.
     */
    public List<SkuDetails> getSubscriptionListingDetails(ArrayList<String> productIdList) {
        List<SkuDetails> result = new ArrayList<>();
        for (SkuDetails details : readSkus()) {
            if (productIdList.contains(details.productId)) {
                result.add(details);
            }
        }
        return result;
    }

    /**
     * Opens no purchase screen in this stub; the library launches the Play purchase flow, while
     * here the flow always ends cancelled.
     */
    public boolean subscribe(Activity activity, String productId) {
        return startPurchaseFlow();
    }

    public boolean updateSubscription(Activity activity, String oldProductId, String productId) {
        return startPurchaseFlow();
    }

    /** The store's purchase screen comes back unpaid: the flow ends with the cancel error. */
    private boolean startPurchaseFlow() {
        if (!initialized) {
            return false;
        }
        handler.post(() -> handleActivityResult(PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_CANCELED, null));
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_FLOW_REQUEST_CODE) {
            return false;
        }
        if (eventHandler != null) {
            eventHandler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        }
        return true;
    }

    private static List<SkuDetails> readSkus() {
        try (InputStream in = BillingProcessor.class.getResourceAsStream("skus.json")) {
            if (in == null) {
                return new ArrayList<>();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return JSON.parseArray(new String(out.toByteArray(), StandardCharsets.UTF_8), SkuDetails.class);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** For tests only: records a successful subscription purchase of productId, made now. */
    public static void recordPurchaseForTest(String productId) {
        PurchaseData purchaseData = new PurchaseData();
        purchaseData.orderId = "TEST." + productId;
        purchaseData.productId = productId;
        purchaseData.purchaseState = PurchaseState.PurchasedSuccessfully;
        purchaseData.purchaseTime = new Date();
        synchronized (testPurchases) {
            testPurchases.put(productId, new TransactionDetails(new PurchaseInfo(purchaseData)));
        }
    }

    /** For tests only: forgets every purchase recorded by recordPurchaseForTest. */
    public static void clearPurchasesForTest() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }
}
