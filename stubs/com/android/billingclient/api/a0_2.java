// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// a0_2 = the client's broadcast manager: a context, b purchases-updated listener, d and e receivers.
package com.android.billingclient.api;

import android.content.Context;

public final class a0_2 {
    public final Context a;
    public final Object b;
    public final z_2 d = new z_2();
    public final z_2 e = new z_2();

    a0_2(Context context, l_2 listener) {
        this.a = context;
        this.b = listener;
    }
}
