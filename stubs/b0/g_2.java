// Stand-in for Google Play Billing internals (not served here), under the obfuscated names IabHelper calls.
// b0.g_2: a merged builder; kind 2 = product of a details query (c id, d type; d() builds n_2),
// kind 1 = ProductDetailsParams (c details, d offer token).
package b0;

import com.android.billingclient.api.n_2;

public final class g_2 {
    private final int kind;
    public Object c;
    public Object d;

    public g_2(int kind) {
        this.kind = kind;
    }

    public Object d() {
        switch (kind) {
            case 2: return new n_2((String) c, (String) d);
            default: throw new IllegalStateException("kind=" + kind);
        }
    }
}
