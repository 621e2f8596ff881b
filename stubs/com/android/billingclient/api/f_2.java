// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// f_2 = BillingResult: a response code, b debug message.
package com.android.billingclient.api;

public final class f_2 {
    public final int a;
    public final String b;

    public f_2(int responseCode, String debugMessage) {
        this.a = responseCode;
        this.b = debugMessage;
    }
}
