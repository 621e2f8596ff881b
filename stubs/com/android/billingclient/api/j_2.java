// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// j_2 = ProductDetailsResponseListener.
package com.android.billingclient.api;

import java.util.List;

public interface j_2 {
    void onProductDetailsResponse(f_2 billingResult, List<i_2> productDetailsList);
}
