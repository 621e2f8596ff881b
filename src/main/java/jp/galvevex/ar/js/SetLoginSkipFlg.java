/*
 * Stores the loginSkipFlg string from page JSON as a preference under the LOGIN_SKIP_FLG resource
 * key.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLoginSkipFlg extends JavaScript {

	private String loginSkipFlg = null;

	@Override
	public void getJsonValue(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			// A missing key raises JSONException, rethrown unchecked.
			loginSkipFlg = json.getString("loginSkipFlg");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object perform(Context context, String jsessionId) {
		PreferencesUtil.setPreference(context, PreferencesUtil.getResourseString(context, R.string.LOGIN_SKIP_FLG), loginSkipFlg);
		return null;
	}

	@Override
	public boolean validate() {
		// Only null is rejected; an empty string is stored.
		return loginSkipFlg != null;
	}

}
