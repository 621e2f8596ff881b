// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// e_2 = BillingFlowParams: a has package name, b account id (developer payload),
// c subscription update params, d product params, e sku details.
package com.android.billingclient.api;

public final class e_2 {
    public boolean a;
    public Object b;
    public Object c;
    public Object d;
    public Object e;
}
