// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// v_2: builds the billing log entries (a failure with its reason, or a success).
package com.android.billingclient.api;

import com.google.android.gms.internal.play_billing.zzcn;
import com.google.android.gms.internal.play_billing.zzga;
import com.google.android.gms.internal.play_billing.zzge;
import com.google.android.gms.internal.play_billing.zzgk;

public final class v_2 {
    private v_2() {
    }

    public static zzga a(int reason, int operation, f_2 result) {
        zzcn resultBuilder = zzgk.w();
        zzgk.s((zzgk) resultBuilder.b, result.a);
        zzgk.t((zzgk) resultBuilder.b, result.b);
        zzgk.v((zzgk) resultBuilder.b, reason);
        zzcn builder = zzga.w();
        zzga.t((zzga) builder.b, (zzgk) resultBuilder.d());
        zzga.v((zzga) builder.b, operation);
        return (zzga) builder.d();
    }

    public static zzge c(int operation) {
        zzcn builder = zzge.u();
        zzge.t((zzge) builder.b, operation);
        return (zzge) builder.d();
    }
}
