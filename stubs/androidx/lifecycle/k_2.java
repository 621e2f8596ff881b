// Stand-in for androidx.lifecycle's MutableLiveData (served only as an AAR), under its obfuscated
// names: d the value, j the "not set" marker, g() sets the value.
package androidx.lifecycle;

public class k_2 {
    public static final Object j = new Object();

    public volatile Object d = j;

    public void g(Object value) {
        d = value;
    }
}
