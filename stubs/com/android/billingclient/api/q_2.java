// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// q_2: kind 0 queries product details and posts them to the listener; kind 2 asks for a buy intent.
package com.android.billingclient.api;

import java.util.List;
import java.util.concurrent.Callable;

public final class q_2 implements Callable<Object> {
    private final int kind;
    private final b_2 client;
    private String productId;
    private String type;
    private m_2 params;
    private j_2 listener;

    public q_2(b_2 client, String productId, String type, int kind) {
        this.client = client;
        this.productId = productId;
        this.type = type;
        this.kind = kind;
    }

    public q_2(b_2 client, m_2 params, j_2 listener, int kind) {
        this.client = client;
        this.params = params;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public Object call() {
        switch (kind) {
            case 0: {
                final List<i_2> details = PlayStoreStandIn.productDetails(params.a);
                client.c.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProductDetailsResponse(x_2.g, details);
                    }
                });
                return null;
            }
            case 2: return PlayStoreStandIn.buyIntent(productId, type, null);
            default: throw new IllegalArgumentException("kind=" + kind);
        }
    }
}
