// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// z_2 = the broadcast receiver that a client registers for purchase updates.
package com.android.billingclient.api;

import android.content.Context;

public final class z_2 {
    boolean registered = true;

    /**
     * Only clears a flag; no receiver is unregistered, unlike the library.
     */
    public void b(Context context) {
        registered = false;
    }
}
