// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// d_2 = BillingFlowParams.ProductDetailsParams: a details, b offer token.
package com.android.billingclient.api;

import b0.g_2;

public final class d_2 {
    public final i_2 a;
    public final String b;

    public d_2(g_2 builder) {
        this.a = (i_2) builder.c;
        this.b = (String) builder.d;
    }
}
