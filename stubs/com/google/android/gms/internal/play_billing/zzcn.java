// Stand-in for Google Play Billing internals (not served here), under the obfuscated names IabHelper calls.
// zzcn: a log message builder; b the message being built, i() prepares a change, d() builds.
package com.google.android.gms.internal.play_billing;

public final class zzcn {
    public final Object b;

    zzcn(Object message) {
        this.b = message;
    }

    public void i() {
    }

    public Object d() {
        return b;
    }
}
