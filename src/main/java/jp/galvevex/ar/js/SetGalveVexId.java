/*
 * Stores an ID and password sent from page JavaScript as preferences under keys taken from string
 * resources, then immediately starts authentication through AuthUtil.auth with the application
 * context.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetGalveVexId extends JavaScript {
	private String galveVexId = null;
	private String password = null;

	@Override
	public void getJsonValue(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			// Missing keys raise JSONException, rethrown unchecked.
			galveVexId = json.getString("jra_van_id");
			password = json.getString("password");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object perform(Context context, String jsessionId) {
		// Both values are written before authentication starts.
		PreferencesUtil.setPreference(context, PreferencesUtil.getResourseString(context, R.string.KEY_JRA_VAN_ID), galveVexId);
		PreferencesUtil.setPreference(context, PreferencesUtil.getResourseString(context, R.string.KEY_JRA_VAN_PASSWORD), password);
		// JRA-VAN IDをJavaScriptから登録された場合は自動認証を行う
		AuthUtil.auth(context.getApplicationContext());
		return null;
	}

	@Override
	public boolean validate() {
		// Only null is rejected; empty strings pass.
		return galveVexId != null && password != null;
	}
}
