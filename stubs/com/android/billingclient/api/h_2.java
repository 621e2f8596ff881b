// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// h_2 = an offer of a product: a = offer token.
package com.android.billingclient.api;

public final class h_2 {
    public final String a;

    public h_2(String offerToken) {
        this.a = offerToken;
    }
}
