// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// u_2 = the billing service connection: a lock, b disconnected, c state listener.
package com.android.billingclient.api;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class u_2 implements ServiceConnection {
    public final Object a = new Object();
    public boolean b;
    public Object c;

    /**
     * Empty here; the library's connection starts client setup on connect.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
