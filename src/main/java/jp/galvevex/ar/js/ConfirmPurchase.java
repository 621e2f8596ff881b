/*
 * Takes no parameters, passes control to BrowserActivity.confirmPurchase and returns null. The
 * context must be a BrowserActivity, and isExclusion reports true.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.common.JavaScript;

/**
 * 購入情報を確認するJavaScript
 * 
 */
public class ConfirmPurchase extends JavaScript {

    @Override
    public void getJsonValue(String jsonStr) {
    }

    @Override
    public Object perform(Context context, String data) {
        ((BrowserActivity) context).confirmPurchase();
        return null;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public boolean isExclusion() {
        return true;
    }    

}
