/*
 * Takes no parameters and returns the ID stored in the app's preferences, looking it up under a
 * key read from a string resource.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.PreferencesUtil;

/**
 * JRA-VAN ID を取得する JavaScript。<br>
 * 
 */
public class GetGalveVexId extends JavaScript {

    @Override
    public void getJsonValue(String jsonStr) {}

    @Override
    public String perform(Context context, String data) {
        // The value is returned exactly as PreferencesUtil gives it.
        String galveVexId = PreferencesUtil.getPreference(context,
                PreferencesUtil.getResourseString(context, R.string.KEY_JRA_VAN_ID));
        return galveVexId;
    }

    @Override
    public boolean validate() {
        // パラメータなしなので常にTRUE
        return true;
    }
}
