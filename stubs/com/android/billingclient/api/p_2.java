// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// p_2: the timeout of a product details query (kind 1) reports SERVICE_TIMEOUT to the listener.
package com.android.billingclient.api;

import java.util.ArrayList;

public final class p_2 implements Runnable {
    private final int kind;
    private final Object client;
    private final Object listener;

    public p_2(int kind, Object client, Object listener) {
        this.kind = kind;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((b_2) client).f(v_2.a(24, 7, x_2.i));
                ((j_2) listener).onProductDetailsResponse(x_2.i, new ArrayList<i_2>());
                return;
            default: throw new IllegalArgumentException("kind=" + kind);
        }
    }
}
