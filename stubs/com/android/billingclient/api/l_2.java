// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// l_2 = PurchasesUpdatedListener.
package com.android.billingclient.api;

import java.util.List;

public interface l_2 {
    void onPurchasesUpdated(f_2 billingResult, List<Purchase> purchases);
}
