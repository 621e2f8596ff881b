// Stand-in for Google Play Billing internals (not served here), under the obfuscated names IabHelper calls.
// b2.a_2: merged parameter holder; kind 2 = pending purchases params, kind 1 = subscription update params.
package b2;

public final class a_2 {
    final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }
}
