/*
 * Links billing results to the VIP state the app stores. A successful purchase marks the user VIP,
 * turns ads off, and saves the product id and the purchase data as JSON in PrefStore. isVipValid
 * later reads all three back and needs every one to agree. getSubscribedTransactions and
 * isPurchased query the billing library directly. clearVipStatus undoes only the VIP flag and the
 * ad setting and leaves the stored purchase as it is.
 */
package com.free.vpn.iap;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.free.allconnect.ConnectManager;
import com.free.ads.AdManager;
import com.free.base.helper.util.PrefStore;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionUtils {

  /**
   * Returns true at the first entry whose product id matches and whose state is
   * PurchasedSuccessfully. A null or empty list, null entries and entries without purchase info
   * are skipped, which gives false.
   */
  public static boolean isPurchased(List<TransactionDetails> transactionDetailsList, String productId) {
    if (transactionDetailsList != null && !transactionDetailsList.isEmpty()) {
      for (TransactionDetails details : transactionDetailsList) {
        if (details != null && details.purchaseInfo != null) {
          PurchaseData purchaseData = details.purchaseInfo.purchaseData;
          if (purchaseData != null && TextUtils.equals(productId, purchaseData.productId)) {
            if (purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  public static List<TransactionDetails> getSubscribedTransactions(BillingProcessor billingProcessor) {
    List<TransactionDetails> transactionDetailsList = new ArrayList<>();
    // A null or uninitialized processor gives an empty list, never null, so callers can iterate
    // without checking.
    if (billingProcessor != null && billingProcessor.isInitialized()) {
      for (String productId : IapConstants.SUBSCRIPTION_IDS) {
        boolean subscribed = billingProcessor.isSubscribed(productId);
        Logger.d("productId = " + productId + " subscribed = " + subscribed);

        if (subscribed) {
          // 订阅状态
          TransactionDetails transactionDetails = billingProcessor.getSubscriptionTransactionDetails(productId);
          transactionDetailsList.add(transactionDetails);
        }
      }
    }
    return transactionDetailsList;
  }

  /**
   * Only these four exact ids count. A null id gives false, because TextUtils.equals does not
   * match null to a non-null string.
   */
  private static boolean isSubscriptionProduct(String productId) {
    return TextUtils.equals(productId, "subs.month01")
        || TextUtils.equals(productId, "subs.month01.premium")
        || TextUtils.equals(productId, "subs.month12")
        || TextUtils.equals(productId, "subs.month12.premium");
  }

  public static void onPurchaseSuccess(String productId, TransactionDetails transactionDetails) {
    Logger.d("productId = " + productId + " transactionDetails = " + transactionDetails);

    if (transactionDetails != null) {
      PurchaseData purchaseData = transactionDetails.purchaseInfo.purchaseData;

      if (purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
        // 开通状态
        ConnectManager.getInstance().saveVip(true);
        AdManager.setShowAds(false);
        // These two keys are the ones isVipValid reads back, so renaming either one makes every
        // later VIP check fail.
        PrefStore.getInstance().putString("sub_product_id", productId);
        PrefStore.getInstance().putString("sub_purchase_data_detail", JSON.toJSONString(transactionDetails.purchaseInfo.purchaseData));
      }

    }
  }

  /**
   * 此处删除全局状态需谨慎，不要轻易调用
   */
  public static void clearVipStatus() {
    ConnectManager.getInstance().saveVip(false);
    AdManager.setShowAds(true);
  }

  public static boolean isVipValid() {
    boolean vipValid = ConnectManager.getInstance().isVip();
    String productId = PrefStore.getInstance().getString("sub_product_id");
    String purchaseJsonData = PrefStore.getInstance().getString("sub_purchase_data_detail");

    // Example: VIP flag true, stored id "subs.month12" and stored JSON in state
    // PurchasedSuccessfully give true. Bad JSON is caught and leaves purchaseData null, so the
    // result is false rather than an exception.
    boolean validProductId = isSubscriptionProduct(productId);
    PurchaseData purchaseData = null;
    PurchaseState purchaseState = null;

    try {
      if (!TextUtils.isEmpty(purchaseJsonData)) {
        purchaseData = JSON.parseObject(purchaseJsonData, PurchaseData.class);
        purchaseState = purchaseData.purchaseState;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    Logger.d("vipValid = " + vipValid + " validProductId = " + validProductId);
    return vipValid && validProductId && purchaseData != null
        && purchaseState == PurchaseState.PurchasedSuccessfully;
  }
}
