/*
 * Takes no parameters and returns the referer URL held by a DialogBrowserActivity when the context
 * is one; for any other context it returns null.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.activity.DialogBrowserActivity;
import jp.galvevex.ar.common.JavaScript;

/**
 * ダイアログ画面表示時のリファラURLを取得するJavaScript。<br>
 * 
 */
public class GetRefererUrl extends JavaScript {

    @Override
    public void getJsonValue(String jsonStr) {
    }

    @Override
    public Object perform(Context context, String data) {
        if (context instanceof DialogBrowserActivity) {
            return ((DialogBrowserActivity)activity).getRefererUrl();
        }
        return null;
    }

    @Override
    public boolean validate() {
        // パラメータなしなので常にTRUE
        return true;
    }
}
