// Stand-in for anjlab android-inapp-billing-v3's PurchaseData (public fields; a no-arg
// constructor, since the app stores it as JSON and reads it back).
package com.anjlab.android.iab.v3;

import java.util.Date;

/**
 * Lacks the library's packageName, developerPayload, purchaseToken and autoRenewing fields.
 */
public class PurchaseData {
    public String orderId;
    public String productId;
    public PurchaseState purchaseState;
    public Date purchaseTime;
}
