// Stand-in for Google Play Billing internals (not served here), under the obfuscated names IabHelper calls.
// zzge: a success log entry (operation, client info).
package com.google.android.gms.internal.play_billing;

public final class zzge {
    int operation;
    zzhb clientInfo;

    public static zzcn u() {
        return new zzcn(new zzge());
    }

    public static void t(zzge message, int operation) {
        message.operation = operation;
    }

    public static void s(zzge message, zzhb clientInfo) {
        message.clientInfo = clientInfo;
    }
}
