// Stand-in for anjlab android-inapp-billing-v3's PurchaseState.
package com.anjlab.android.iab.v3;

public enum PurchaseState {
    /**
     * Only PurchasedSuccessfully; the library also has Canceled, Refunded and SubscriptionExpired.
     */
    PurchasedSuccessfully
}
