// Stand-in for Firebase Instance ID's argument check (i1.k_2.a = checkNotNull).
package i1;

public final class k_2 {
    public static Object a(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
