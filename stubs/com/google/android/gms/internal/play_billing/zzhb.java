// Stand-in for Google Play Billing internals (not served here), under the obfuscated names IabHelper calls.
// zzhb: the client info in the log (billing client kind).
package com.google.android.gms.internal.play_billing;

public final class zzhb {
    int clientKind;

    public static zzcn t() {
        return new zzcn(new zzhb());
    }

    public static void s(zzhb message, int clientKind) {
        message.clientKind = clientKind;
    }
}
