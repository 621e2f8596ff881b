/*
 * Same as IpatLogin except that ipatLoginOperation receives the constant true. It takes no
 * parameters, validate and isExclusion return true, and perform returns null.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.IpatUtil;

/**
 * IpatWin5 JavaScript機能
 *
 */
public class IpatWin5 extends JavaScript {
    private static final boolean w5Flag = true;

    @Override
    public void getJsonValue(String jsonStr) {
    }

    @Override
    public Object perform(Context context, String data) {
        new IpatUtil(context).ipatLoginOperation(w5Flag);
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
