// Stand-in for Google Play Billing internals (not served here), under the obfuscated names IabHelper calls.
// zzb: reads a response bundle (a code, c debug message) and logs (e verbose, f warning, g error).
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.util.Log;

public final class zzb {
    private zzb() {
    }

    public static int a(String tag, Bundle bundle) {
        if (bundle == null) {
            Log.w(tag, "Unexpected null bundle received!");
            return 6;
        }
        return bundle.getInt("RESPONSE_CODE", 0);
    }

    public static String c(String tag, Bundle bundle) {
        return bundle == null ? "" : bundle.getString("DEBUG_MESSAGE", "");
    }

    public static void e(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void f(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void g(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }
}
