// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// m_2 = QueryProductDetailsParams: a the products.
package com.android.billingclient.api;

import com.google.android.gms.internal.play_billing.zzai;

public final class m_2 {
    public zzai a;
}
