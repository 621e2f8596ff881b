// Stand-in for Google Play Billing internals (not served here), under the obfuscated names IabHelper calls.
// zzga: a failure log entry (result, client info, operation).
package com.google.android.gms.internal.play_billing;

public final class zzga {
    zzgk result;
    zzhb clientInfo;
    int operation;

    public static zzcn w() {
        return new zzcn(new zzga());
    }

    public static void t(zzga message, zzgk result) {
        message.result = result;
    }

    public static void u(zzga message, zzhb clientInfo) {
        message.clientInfo = clientInfo;
    }

    public static void v(zzga message, int operation) {
        message.operation = operation;
    }
}
