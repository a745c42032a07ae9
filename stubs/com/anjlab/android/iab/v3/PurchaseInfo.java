// Stand-in for anjlab android-inapp-billing-v3's PurchaseInfo (the parsed purchase data).
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
    public final PurchaseData purchaseData;

    /**
     * Takes an already parsed PurchaseData here; the library's PurchaseInfo is built from the
     * response JSON and signature and parses them itself.
     */
    public PurchaseInfo(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }
}
