// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// ProxyBillingActivity: the screen of the purchase flow; it ends the flow at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the library's activity, this one shows no purchase screen and closes at once.
        PlayStoreStandIn.finishFlow();
        finish();
    }
}
