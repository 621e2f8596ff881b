/*
 * Optionally stores an ID sent by the page, then opens the settings screen for a result. It parses
 * the raw json argument inside perform rather than in getJsonValue, which does nothing here.
 * Storing a new ID also clears the stored password.
 */
package jp.galvevex.ar.js;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.SettingActivity;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 設定ダイアログを表示
 */
public class ShowSettingDialog extends JavaScript {

	private static final String JSON_KEY_JRA_VAN_ID = "galvevex_id";
	
    @Override
    public void getJsonValue(String json) {
    }

    @Override
    public Object perform(Context context, String json) {

        // A galvevex_id key whose value is JSON null leaves the stored ID unchanged; otherwise the
        // ID is replaced and the password cleared so it must be entered again.
        if (json != null) {
        	// A null json skips storage and goes straight to the screen. Text that is not valid
        	// JSON throws before the screen opens.
        	try {
        		JSONObject jsonObj = new JSONObject(json);
        		if (jsonObj.has(JSON_KEY_JRA_VAN_ID)) {
        			if (!jsonObj.isNull(JSON_KEY_JRA_VAN_ID)) {
		        		String galveVexId = jsonObj.getString(JSON_KEY_JRA_VAN_ID);
		        		//galveVexIdをpreferenceに格納する
		        		PreferencesUtil.setPreference(context, 
		        				PreferencesUtil.getResourseString(context, R.string.KEY_JRA_VAN_ID), galveVexId);
		        		//パスワードのpreferenceを空にする
		        		PreferencesUtil.setPreference(context,
		        				PreferencesUtil.getResourseString(context, R.string.KEY_JRA_VAN_PASSWORD), "");
        			}
        		}
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        
        // Requires a BrowserActivity context; any other context makes this cast throw.
        BrowserActivity currentActivity = (BrowserActivity)context;
        // 設定画面を呼出し
        Intent intent = new Intent(currentActivity, SettingActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Passes data "1" with reload set to true. ShowStartDialog's settings item passes the same
        // data with reload set to false.
        intent.setData(Uri.parse("1"));
        intent.putExtra("reload", true);
        currentActivity.startActivityForResult(intent, 0);
        return null;
    }

    @Override
    public boolean validate() {
        return true;
    }
}
