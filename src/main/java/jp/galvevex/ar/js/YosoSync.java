/*
 * Script command that reads syncKbn, systemDate and userKbn from its JSON argument and checks them
 * in validate. perform passes all three unchanged to YosoSyncUtil.startYosoSync.
 */
package jp.galvevex.ar.js;

import android.content.Context;

import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.ValidateUtil;
import jp.galvevex.ar.util.YosoSyncUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予想同期
 */
public class YosoSync extends JavaScript {
	
	private String syncKbn = null;
	private String systemDate = null;
	private String userKbn = null;
	
	@Override
    public void getJsonValue(String json) {
        try {
	        JSONObject jsonObject = new JSONObject(json);
	        // getString throws when a key is missing, so all three keys must be present. The
	        // JSONException is rethrown unchecked instead of leaving the fields null.
	        syncKbn = getJsonString(jsonObject.getString("syncKbn"));
	        systemDate = getJsonString(jsonObject.getString("systemDate"));
	        userKbn = getJsonString(jsonObject.getString("userKbn"));
        } catch (JSONException e) {
        	throw new RuntimeException(e);
        }
	}

	@Override
    public boolean validate() {
		// 同期種別
		if (ValidateUtil.isNullOrEmptyWithTrim(syncKbn) || !ValidateUtil.isSyncKbn(syncKbn)) {
			return false;
		}
		// 同期種別が1の場合はシステム日付を検証
		if ("1".equals(syncKbn)) {
			// systemDate is checked only when syncKbn is 1. For any other kind it is passed
			// through unchecked.
			if (!ValidateUtil.isSystemDate(systemDate)) {
				return false;
			}
		}
		// ユーザ区分
		if (!ValidateUtil.isUserKbn(userKbn)) {
			return false;
		}
        return true;
    }

	@Override
	public Object perform(Context context, String value) {
		new YosoSyncUtil(context).startYosoSync(syncKbn, systemDate, userKbn);
		return null;
	}

}
