/*
 * Takes no parameters, calls getSuid(true) on the BrowserActivity passed as context for its
 * effect, and returns null.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.common.JavaScript;

/**
 * SUID を取得する JavaScript。<br>
 * 
 */
public class GetSuid extends JavaScript {

    @Override
    public void getJsonValue(String jsonStr) {}

    @Override
    public Object perform(Context context, String data) {
        ((BrowserActivity) context).getSuid(true);
        return null;
    }

    @Override
    public boolean validate() {
        // パラメータなしなので常にTRUE
        return true;
    }
}
