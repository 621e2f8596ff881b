// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// x_2 = the library's fixed BillingResults.
package com.android.billingclient.api;

public final class x_2 {
    public static final f_2 e = new f_2(-2, "Client does not support extra params.");
    public static final f_2 f = new f_2(6, "Client is busy.");
    public static final f_2 g = new f_2(0, "");
    public static final f_2 h = new f_2(-1, "Service connection is disconnected.");
    public static final f_2 i = new f_2(-3, "Timeout communicating with service.");
    public static final f_2 j = new f_2(-2, "Client does not support subscriptions.");
    public static final f_2 k = new f_2(-2, "Client does not support multi-item purchases.");
    public static final f_2 l = new f_2(-2, "Client does not support offer_id_token.");
    public static final f_2 m = new f_2(-2, "Client does not support ProductDetails.");
    public static final f_2 o = new f_2(5, "Missing PurchasesUpdatedListener.");

    private x_2() {
    }

    public static f_2 a(int responseCode, String debugMessage) {
        return new f_2(responseCode, debugMessage);
    }
}
