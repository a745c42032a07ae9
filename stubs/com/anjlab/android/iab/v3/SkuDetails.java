// Stand-in for anjlab android-inapp-billing-v3's SkuDetails: the listing of one subscription,
// filled from skus.json.
package com.anjlab.android.iab.v3;

/**
 * Fields are writable and filled by hand here; the library's are final and parsed from the store's
 * JSON.
 */
public class SkuDetails {
    public String productId;
    public String title;
    public String currency;
    public Double priceValue;
    public String priceText;
    /** ISO 8601 period, e.g. P1M. */
    public String subscriptionPeriod;
    /** ISO 8601 period of the free trial, empty when there is none. */
    public String subscriptionFreeTrialPeriod;
    public boolean haveTrialPeriod;
}
