// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// b_2 = BillingClientImpl. Its "Play Store" is PlayStoreStandIn: connecting always succeeds and
// every feature is supported.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.play_billing.zzga;
import com.google.android.gms.internal.play_billing.zzge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class b_2 extends a_2 {

    /** Connection state: 0 disconnected, 2 connected, 3 closed. */
    public int a;
    /** Library version. */
    public String b = "6.0.1";
    public Handler c = new Handler(Looper.getMainLooper());
    public a0_2 d;
    public Context e;
    /** The bound billing service (none here). */
    public Object g;
    public u_2 h;
    /** Feature flags: subscriptions, extra params, pending purchases, offer tokens, package name,
     *  multi-item, product details, alternative billing. */
    public boolean i, k, l, m, n, o, p, u;
    public ExecutorService v;
    /** Billing log entries (zzga failures, zzge successes). */
    public final List<Object> log = Collections.synchronizedList(new ArrayList<Object>());
    final l_2 listener;

    public b_2(b2.a_2 params, Context context, l_2 listener) {
        this.e = context.getApplicationContext();
        this.listener = listener;
        this.d = new a0_2(this.e, listener);
    }

    @Override
    public boolean a() {
        return a == 2 && d != null;
    }

    @Override
    public void b(o_2 params, k_2 listener) {
        if (!a()) {
            listener.onQueryPurchasesResponse(x_2.h, new ArrayList<Purchase>());
            return;
        }
        listener.onQueryPurchasesResponse(x_2.g, PlayStoreStandIn.owned(params.a));
    }

    @Override
    public void c(final c_2 stateListener) {
        // Unlike the library, which binds the Play Store service and reads supported features from
        // it, this stub connects at once and marks every feature supported.
        if (!a()) {
            a = 2;
            i = k = l = m = n = o = p = true;
            PlayStoreStandIn.client = this;
        }
        c.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(x_2.g);
            }
        });
    }

    /** Reports a purchase flow that could not start to the purchases-updated listener. */
    public void d(final f_2 billingResult) {
        c.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(billingResult, null);
            }
        });
    }

    /** Runs a task on the client's executor; onTimeout runs on handler if it is not done in time. */
    public Future e(Callable task, long timeoutMillis, final Runnable onTimeout, Handler handler) {
        if (a == 3) {
            return null;
        }
        if (v == null) {
            v = Executors.newFixedThreadPool(2);
        }
        final Future future = v.submit(task);
        if (onTimeout != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!future.isDone()) {
                        future.cancel(true);
                        onTimeout.run();
                    }
                }
            }, timeoutMillis * 95 / 100);
        }
        return future;
    }

    public void f(zzga entry) {
        log.add(entry);
    }

    public void g(zzge entry) {
        log.add(entry);
    }
}
