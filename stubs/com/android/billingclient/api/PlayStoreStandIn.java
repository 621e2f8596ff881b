// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// The stand-in's store: it sells the subscriptions it is asked about, and a purchase flow ends
// unpaid (USER_CANCELED) unless a test's own call to payNextPurchase gives it a purchase.
package com.android.billingclient.api;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlayStoreStandIn {

    static b_2 client;
    private static Purchase nextPurchase;
    private static final List<Purchase> owned = new ArrayList<Purchase>();

    private PlayStoreStandIn() {
    }

    /** The next purchase flow is paid with this purchase (tests only). */
    public static synchronized void payNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    static synchronized List<Purchase> owned(String type) {
        return new ArrayList<Purchase>(owned);
    }

    static List<i_2> productDetails(List<?> products) {
        List<i_2> list = new ArrayList<i_2>();
        for (Object item : products) {
            n_2 product = (n_2) item;
            JSONObject json = new JSONObject();
            try {
                json.put("productId", product.a);
                json.put("type", product.b);
                json.put("packageName", client.e.getPackageName());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            List<h_2> offers = "subs".equals(product.b)
                    ? Collections.singletonList(new h_2("offer-" + product.a)) : null;
            list.add(new i_2(json, product.a, product.b, "details-" + product.a, offers));
        }
        return list;
    }

    static Bundle buyIntent(String productId, String type) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        return bundle;
    }

    /** Ends the purchase flow that ProxyBillingActivity shows and tells the client's listener. */
    static void finishFlow() {
        final f_2 result;
        final List<Purchase> purchases;
        synchronized (PlayStoreStandIn.class) {
            if (nextPurchase != null) {
                owned.add(nextPurchase);
                result = x_2.g;
                purchases = Collections.singletonList(nextPurchase);
                nextPurchase = null;
            } else {
                result = new f_2(1, "User canceled.");
                purchases = null;
            }
        }
        client.listener.onPurchasesUpdated(result, purchases);
    }
}
