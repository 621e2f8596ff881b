// Stand-in for Google Play Billing (not served here), under the obfuscated names IabHelper calls.
// The stand-in's store: it sells the subscriptions it is asked about, and a purchase flow ends
// unpaid (USER_CANCELED) unless a test's own call to payNextPurchase makes it paid. A paid flow
// makes a purchase of the product with the flow's account id (developer payload), signed with
// the SHA-256 of its JSON.
package com.android.billingclient.api;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlayStoreStandIn {

    static b_2 client;
    private static boolean payNext;
    private static int orderCount;
    private static String flowProductId;
    private static String flowAccountId;
    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static final java.util.Set<String> catalogue = new java.util.HashSet<String>();

    private PlayStoreStandIn() {
    }

    /** The user pays in the next purchase flow (tests only). */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * The type is ignored: every purchase made is listed, whatever type is asked for.
     */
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
            synchronized (PlayStoreStandIn.class) {
                catalogue.add(product.a);
            }
        }
        return list;
    }

    static synchronized Bundle buyIntent(String productId, String type, String accountId) {
        flowProductId = productId;
        flowAccountId = accountId;
        Bundle bundle = new Bundle();
        // A product the store has not offered is unavailable (ITEM_UNAVAILABLE).
        bundle.putInt("RESPONSE_CODE", catalogue.contains(productId) ? 0 : 4);
        return bundle;
    }

    /** Ends the purchase flow that ProxyBillingActivity shows and tells the client's listener. */
    static void finishFlow() {
        final f_2 result;
        final List<Purchase> purchases;
        synchronized (PlayStoreStandIn.class) {
            if (payNext) {
                payNext = false;
                Purchase purchase = purchase(++orderCount);
                owned.add(purchase);
                result = x_2.g;
                purchases = Collections.singletonList(purchase);
            } else {
                result = new f_2(1, "User canceled.");
                purchases = null;
            }
        }
        client.listener.onPurchasesUpdated(result, purchases);
    }

    private static Purchase purchase(int order) {
        try {
            String json = new JSONObject().put("orderId", "GPA.0000-" + order)
                    .put("packageName", client.e.getPackageName()).put("productId", flowProductId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + order).put("developerPayload", flowAccountId)
                    .put("acknowledged", false).toString();
            return new Purchase(json, sign(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's signature of a purchase: hex SHA-256 of its JSON. */
    public static String sign(String json) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
