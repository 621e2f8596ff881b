// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// r_2: asks for a buy intent with the extra params (developer payload and offer tokens).
package com.android.billingclient.api;

import android.os.Bundle;

import java.util.concurrent.Callable;

public final class r_2 implements Callable<Object> {
    private final String productId;
    private final String type;
    private final e_2 flowParams;

    /**
     * Client, request type and extras are ignored here; the library passes the extras on to the
     * Play Store service.
     */
    public r_2(b_2 client, int requestType, String productId, String type, e_2 flowParams, Bundle extras) {
        this.productId = productId;
        this.type = type;
        this.flowParams = flowParams;
    }

    @Override
    public Object call() {
        return PlayStoreStandIn.buyIntent(productId, type, (String) flowParams.b);
    }
}
