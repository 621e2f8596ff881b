// Stand-in for Google Play Billing internals (not served here), under the obfuscated names IabHelper calls.
// zzai: an immutable list; v() copies a collection.
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class zzai<E> extends AbstractList<E> {
    private final List<E> items;

    private zzai(Collection<? extends E> items) {
        this.items = new ArrayList<E>(items);
    }

    public static <E> zzai<E> v(Collection<? extends E> items) {
        return new zzai<E>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
