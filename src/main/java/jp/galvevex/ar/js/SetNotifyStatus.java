/*
 * Handles a push notification status sent from the page. Status "0" is saved to the push
 * preference only while the active web view shows a URL containing "/ArKeiba/Pstp0001.do", checked
 * on the view's thread. Any other accepted status registers the FCM token through
 * FCMUtil.asyncRegisterWithServer and is saved only when no push preference has been stored yet.
 */
package jp.galvevex.ar.js;

import android.app.Activity;
import android.content.Context;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.FCMUtil;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.ValidateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNotifyStatus extends JavaScript {
	private String status = null;

	private static final String PUSH_OFF = "0";

	@Override
	public void getJsonValue(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			status = json.getString("status");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object perform(final Context context, String jsessionId) {
		Activity activity = (Activity)context;
		GalveVexApplication appBean = (GalveVexApplication)activity.getApplication();
		// Read before branching; only the ON branch uses it.
		String pushFlg = PreferencesUtil.getPreference(context, PreferencesUtil.getResourseString(context, R.string.KEY_MAJIN_SET_PUSH));
		if (PUSH_OFF.equals(this.status)) {
			// PUSH OFF になった際の処理。
			final BrowserActivity.BrowserWebView wv = appBean.getActiveView();
			if (wv == null) {
				// 念のため。ActiveView 本来は実在するはずだが。
				return null;
			}
			// post runs the check on the view's thread, where getUrl is read. status is read from
			// the field when the runnable runs, not when it is posted.
			wv.post(new Runnable() {
				@Override
				public void run() {
					// PUSH OFF 状態を記録するのは Pstp0001 画面を表示中の場合のみ。
					String url = wv.getUrl();
					if (url != null && url.contains("/ArKeiba/Pstp0001.do")) {
						LogUtil.d("SetNotifyStatus.java , pushFlg set : " + status);
						PreferencesUtil.setPreference(context, PreferencesUtil.getResourseString(context, R.string.KEY_MAJIN_SET_PUSH), status);
					}
				}
			});
			return null;
		} else {
			// ON
			if (pushFlg == null || "".equals(pushFlg)) {
				// 未設定の場合はサーバーに FCM トークンを登録する。
				FCMUtil.asyncRegisterWithServer(context);
				LogUtil.d("SetNotifyStatus.java , pushFlg set : " + status);
				PreferencesUtil.setPreference(context, PreferencesUtil.getResourseString(context, R.string.KEY_MAJIN_SET_PUSH), status);
			}
		}

		return null;
	}

	@Override
	public boolean validate() {
		// Blank values and statuses that isPushStatus does not accept fail validation.
		return !ValidateUtil.isNullOrEmptyWithTrim(status) && ValidateUtil.isPushStatus(status);
	}
}
