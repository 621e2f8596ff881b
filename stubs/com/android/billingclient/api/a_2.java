// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// a_2 = BillingClient: a() isReady, b() queryPurchasesAsync, c() startConnection.
package com.android.billingclient.api;

public abstract class a_2 {
    public abstract boolean a();

    public abstract void b(o_2 params, k_2 listener);

    public abstract void c(c_2 listener);
}
