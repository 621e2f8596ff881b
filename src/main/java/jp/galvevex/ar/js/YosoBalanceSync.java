/*
 * Script command with no arguments that always validates and starts the balance sync through a new
 * YosoSyncUtil. perform returns null.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.YosoSyncUtil;

/**
 * 予想収支同期
 */
public class YosoBalanceSync extends JavaScript {
	
	@Override
    public void getJsonValue(String json) {}

    @Override
    public boolean validate() { return true; }

	@Override
	public Object perform(Context context, String value) {
		new YosoSyncUtil(context).startYosoBalanceSync();
		return null;
	}

}
