/*
 * Takes no parameters and runs IpatUtil.ipatLoginOperation with the constant flag false. validate
 * and isExclusion both return true, and the only difference from IpatWin5 is the flag value.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.IpatUtil;

/**
 * IpatLogin JavaScript機能
 *
 */
public class IpatLogin extends JavaScript {
    //IPATログイン
    private static final boolean ipatLoginFlag = false;

    @Override
    public void getJsonValue(String jsonStr) {
    }

    @Override
    public Object perform(Context context, String data) {
        new IpatUtil(context).ipatLoginOperation(ipatLoginFlag);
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
