/*
 * Script command that takes no arguments, always validates, returns true from isExclusion, and
 * runs umacaLoginOperation on a new UmacaUtil. perform returns null.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.UmacaUtil;

/**
 * UMACAログインを実行する
 */
public class UmacaLogin extends JavaScript {
	
	@Override
    public void getJsonValue(String json) {}

    @Override
    public boolean validate() { return true; }

    @Override
    public boolean isExclusion() { return true; }

	@Override
	public Object perform(Context context, String value) {
		new UmacaUtil(context).umacaLoginOperation();
		return null;
	}
}
