// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// c_2 = BillingClientStateListener.
package com.android.billingclient.api;

public interface c_2 {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(f_2 billingResult);
}
