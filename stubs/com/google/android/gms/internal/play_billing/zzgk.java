// Stand-in for Google Play Billing internals (not served here), under the obfuscated names IabHelper calls.
// zzgk: a billing result in the log (response code, debug message, failure reason).
package com.google.android.gms.internal.play_billing;

public final class zzgk {
    int responseCode;
    String debugMessage;
    int reason;

    public static zzcn w() {
        return new zzcn(new zzgk());
    }

    public static void s(zzgk message, int responseCode) {
        message.responseCode = responseCode;
    }

    public static void t(zzgk message, String debugMessage) {
        message.debugMessage = debugMessage;
    }

    public static void v(zzgk message, int reason) {
        message.reason = reason;
    }
}
