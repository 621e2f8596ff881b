// Stand-in for Firebase Instance ID's result holding the token (field a).
package i1;

public final class c0_2 implements b_2 {
    public final String a;

    public c0_2(String token) {
        this.a = token;
    }
}
