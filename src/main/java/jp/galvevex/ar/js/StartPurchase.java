/*
 * Script command that reads subscription_id from its JSON argument and asks the BrowserActivity to
 * start a purchase for it. perform returns null.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.common.JavaScript;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金を開始する
 */
public class StartPurchase extends JavaScript {
    private String subscriptionId;

    @Override
    public void getJsonValue(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A parse error or a missing key is swallowed, so subscriptionId keeps its previous
            // value. On a fresh instance that value is null.
            subscriptionId = jsonObject.getString("subscription_id");
        } catch (JSONException e) {
            // do nothing
        }
    }

    @Override
    public boolean validate() { return true; }

    @Override
    public boolean isExclusion() { return true; }

    @Override
    public Object perform(Context context, String value) {
        // Unlike StartGoogleLogin, any other context type throws ClassCastException here.
        BrowserActivity activity = (BrowserActivity) context;
        activity.startPurchase(subscriptionId);
        return null;
    }
}
