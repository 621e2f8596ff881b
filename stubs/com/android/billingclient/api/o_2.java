// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// o_2 = QueryPurchasesParams and its builder: a the product type.
package com.android.billingclient.api;

public final class o_2 {
    public String a;

    public o_2() {
    }

    public o_2(o_2 builder) {
        this.a = builder.a;
    }
}
