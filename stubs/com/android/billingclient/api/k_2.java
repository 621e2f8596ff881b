// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// k_2 = PurchasesResponseListener.
package com.android.billingclient.api;

import java.util.List;

public interface k_2 {
    void onQueryPurchasesResponse(f_2 billingResult, List<Purchase> purchases);
}
