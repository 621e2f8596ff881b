// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// n_2 = QueryProductDetailsParams.Product: a productId, b type.
package com.android.billingclient.api;

public final class n_2 {
    public final String a;
    public final String b;

    public n_2(String productId, String type) {
        this.a = productId;
        this.b = type;
    }
}
