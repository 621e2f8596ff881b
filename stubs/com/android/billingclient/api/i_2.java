// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// i_2 = ProductDetails: b JSON, c productId, d type, f token, g serialized doc id, h subscription
// offers; a() the one-time offer (none for subscriptions).
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

public final class i_2 {
    public final JSONObject b;
    public final String c;
    public final String d;
    public final String f;
    public final String g;
    public final List<h_2> h;

    i_2(JSONObject json, String productId, String type, String token, List<h_2> offers) {
        this.b = json;
        this.c = productId;
        this.d = type;
        this.f = token;
        this.g = "";
        this.h = offers;
    }

    /**
     * Always null here, even for one-time products, unlike the library.
     */
    public h_2 a() {
        return null;
    }
}
