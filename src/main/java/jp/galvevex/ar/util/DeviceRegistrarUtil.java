/*
 * Registers or releases this device's push registration ID with the app server and records the
 * push state in preferences. The registerWithServer and unregisterWithServer entry points choose
 * the ID and push flag from the stored push preference, then all go through setRegistrationId,
 * which saves the token, skips the server when the user is not signed in and authenticated or push
 * is not receivable, and otherwise sends an HTTP GET and reads a JSON "comp" field. When asked,
 * the outcome is broadcast as a UI update intent carrying REGISTERED_STATUS or ERROR_STATUS.
 */
package jp.galvevex.ar.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexApplication;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * ハトプラユティル。
 */
public class DeviceRegistrarUtil {

	/**
	 *サーバー登録。
	 *
	 * @param context  コンテキスト
	 * @param deviceRegistrationID デバイス登録ID
	 */
	public static void registerWithServer(Context context
			, String deviceRegistrationID) {
		// This overload ignores the stored push preference and always registers with PUSH_ON and a
		// UI update.
		LogUtil.d("registerWithServer "
				+ ", deviceRegistrationID : " + deviceRegistrationID);

		// 登録
		setRegistrationId(context, deviceRegistrationID, PUSH_ON, true);

		return;
	}

	/**
	 *サーバー登録。
	 *
	 * @param context  コンテキスト
	 * @param deviceRegistrationID デバイス登録ID
	 * @param isUiUpdate UIアップデート
	 */
	public static void registerWithServer(Context context
			, String deviceRegistrationID
			, boolean isUiUpdate) {
		LogUtil.d("registerWithServer "
				+ ", deviceRegistrationID : " + deviceRegistrationID
				+ ", isUiUpdate : " + String.valueOf(isUiUpdate));

		// Push設定(OS機能)を取得
		String pushflg = PreferencesUtil.getPreference(
				context
				, PreferencesUtil.getResourseString(context, R.string.KEY_MAJIN_SET_PUSH)
		);
		// An empty or null ID is sent as a null ID with PUSH_OFF, whatever the stored push
		// preference is.
		if (deviceRegistrationID == null
		 || "".equals(deviceRegistrationID)) {
			setRegistrationId(context, null, PUSH_OFF, isUiUpdate);
		} else if (PUSH_ON.equals(pushflg)
				|| PUSH_STOP.equals(pushflg)) {
			// プッシュ機能が有効またはPushを一時停止中の場合、
			//   サーバーに登録する。
			setRegistrationId(context, deviceRegistrationID, PUSH_ON, isUiUpdate);
		} else {
			// Any stored push value other than PUSH_ON or PUSH_STOP, including a missing one,
			// registers the ID with PUSH_OFF.
			setRegistrationId(context, deviceRegistrationID, PUSH_OFF, isUiUpdate);
		}

		return;
	}

	/**
	 * Googleアカウントを取得する。
	 *
	 * @param context コンテキスト
	 *
	 * @return 配列
	 */
	public static String[] getGoogleAccounts(Context context) {
		ArrayList<String> accounts = new ArrayList<String>();
		AccountManager accountManager = AccountManager.get(context);
		Account[] accountList = accountManager.getAccounts();
		for (Account account : accountList) {
			// Only accounts of type "com.google" are kept; the result is an empty array when there
			// are none.
			if (account.type.equals("com.google")) {
				accounts.add(account.name);
			}
		}
		String[] googleAccounts = new String[accounts.size()];
		accounts.toArray(googleAccounts);

		return googleAccounts;
	}

	/**
	 * 状態。
	 */
	public static final String PUSH_ON = "1";
	/**
	 * 解除。
	 */
	public static final String PUSH_OFF = "0";
	/**
	 * 一時ストップ。
	 */
	public static final String PUSH_STOP = "2";
	/**
	 * ステータス。
	 */
	public static final String STATUS_EXTRA = "Status";
	/**
	 * 登録成功。
	 */
	public static final int REGISTERED_STATUS = 1;
	/**
	 * 登録失敗。
	 */
	public static final int AUTH_ERROR_STATUS = 2;
	/**
	 * 登録解除。
	 */
	public static final int UNREGISTERED_STATUS = 3;
	/**
	 * エラー。
	 */
	public static final int ERROR_STATUS = 4;

	/**
	 *ハトプラ登録/解除。
	 *
	 * @param context コンテキスト
	 * @param registrationId デバイス登録ID
	 * @param pushFlg プッシュフラグ
	 * @param isUiUpdate UIアップデート
	 */
	public static void setRegistrationId(Context context, String registrationId
			, String pushFlg, boolean isUiUpdate) {
		// Here result = true means failure or skipped; it is passed to updateUi, where true
		// produces ERROR_STATUS.
		LogUtil.d("setRegistrationId"
				+ ", registrationId : " + registrationId
				+ ", pushFlg : " + pushFlg
				+ ", isUiUpdate : " + String.valueOf(isUiUpdate)
		);
        //レジストレーション保存.
		FCMUtil.setTokenToPreference(context, registrationId);

		// The app object may be passed directly; any other Context is resolved to its application
		// context, which this cast expects to be a GalveVexApplication.
		GalveVexApplication appBean = null;
		if (context instanceof GalveVexApplication) {
			appBean = (GalveVexApplication)context;
		} else {
			appBean = (GalveVexApplication)context.getApplicationContext();
		}

        //サインイン確認.
        boolean result = false;

        // サインインしていない、または認証されていない場合
        if (!AuthUtil.isRegisted(context)
        ||  !AuthUtil.isAuth(appBean.getTopPageUrl())) {
        	// When the server call is skipped here or at the receivability check below, no request
        	// is sent and a UI update still reports ERROR_STATUS.
        	result = true;
        }

        if (!appBean.pushReceivable()) {
        	// ハトプラが受信拒否設定の場合
        	result = true;
        }

		// もしサーバに正常に送られていない場合
		if (PUSH_ON.equals(PreferencesUtil.getPreference(
				context
				, PreferencesUtil.getResourseString(context, R.string.KEY_MAJIN_SET_SERVER)))) {
			// A stored server flag of PUSH_ON overrides the caller's pushFlg, so an unregister
			// call with PUSH_STOP or PUSH_OFF is sent as PUSH_ON while that flag is set.
			pushFlg = PUSH_ON;
		}

        // サインイン済みの場合
        if (!result) {
	        try
	        {
	            // The ID and push flag are URL-encoded into the query string, with the parameter
	            // name spelled as the server expects it.
	            String str = HttpUtil.encode(registrationId);
	            String ao3001MajinUrl = appBean.getMajinRegistIdUrl()
	            	+ "?registratiron_id=" + str
	            	+ "&push_flg=" + HttpUtil.encode(pushFlg);

	            // The response body is read as Shift-JIS to match the request encoding.
	            HttpResponse httpResponse
	                = HttpUtil.get(ao3001MajinUrl, "Shift-JIS", appBean.getUserAgent());

	            // レスポンスコードが200以外の場合、失敗
	            if (httpResponse.getStatusLine().getStatusCode() == 200) {
	                // 取得結果
	                String majinResult = EntityUtils.toString(httpResponse.getEntity(), "Shift-JIS");
	                // リザルト取得
	                JSONObject json = new JSONObject(majinResult);
	                // Only a "comp" value of exactly "ok" counts as success; a missing "comp" key
	                // throws and is caught below as a failure.
	                if ("ok".equals(json.getString("comp"))) {
	                	result = false;
	                } else {
	                	result = true;
	                }
	                // サーバーに正常に送信出来たことをフラグをセット
	                PreferencesUtil.setPreference(
	    					context
	    					, PreferencesUtil.getResourseString(context, R.string.KEY_MAJIN_SET_SERVER)
	    					, "");
	                // プッシュフラグをセット
                    if (pushFlg != null) {
                    	// After any 200 response, including one whose comp is not "ok", the server
                    	// flag is cleared to "" and the push state is saved, so a later call stops
                    	// forcing PUSH_ON.
                    	LogUtil.d("DeviceRegistrarUtil.java , pushFlg set : " + pushFlg);
                        //プッシュの状態を設定
    					PreferencesUtil.setPreference(
    							context
    							, PreferencesUtil.getResourseString(context
    									, R.string.KEY_MAJIN_SET_PUSH)
    							, pushFlg);
                    }
	            } else {
	                // エラー
	                result = true;
	            }
	        }
	        catch (Exception e) {
	            // A network, parse or JSON error leaves both preferences unchanged and reports
	            // failure.
	            result = true;
	        }
        }

		// Unregistration always passes false here, so only register calls broadcast a result.
		if (isUiUpdate) {
	        // 通知画面のアップデート設定
	        updateUi(context, result);
		}
        return;
	}

	/**
	 * UIアップデート。
	 *
	 * @param context コンテキスト
	 * @param isAuthError 認証フラグ
	 */
	private static void updateUi(Context context, boolean isAuthError) {
		// The broadcast action string must match the receiver that refreshes the notification
		// screen.
		Intent updateUiIntent = new Intent("com.google.ctp.UPDATE_UI");
		if (isAuthError) {
			updateUiIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
		} else{
			updateUiIntent.putExtra(STATUS_EXTRA, REGISTERED_STATUS);
		}
		// The broadcast is sent even when the server was never contacted, so receivers cannot tell
		// a skipped call from a failed one.
		context.sendBroadcast(updateUiIntent);
	}

	/**
	 * ハトプラ登録解除。
	 *
	 * @param context コンテキスト
	 * @param registrationID デバイス登録ID
	 */
	public static void unregisterWithServer(Context context, String registrationID) {
		// Unregistering never broadcasts a UI update, because both branches below pass isUiUpdate
		// as false.
		LogUtil.d("unregisterWithServer , deviceRegistrationID : " + registrationID);

		// Push設定(OS機能)を取得
		String pushflg = PreferencesUtil.getPreference(
				context
				, PreferencesUtil.getResourseString(context, R.string.KEY_MAJIN_SET_PUSH)
		);
		// With push enabled or paused, the ID is kept on the server and marked PUSH_STOP rather
		// than removed.
		if (PUSH_ON.equals(pushflg)
		 || PUSH_STOP.equals(pushflg)) {
			// プッシュ機能が有効またはPushを一時停止中の場合、
			//   サーバーから解除しない。
			setRegistrationId(context, registrationID, PUSH_STOP, false);
		} else {
			// Otherwise a null ID with PUSH_OFF is sent, releasing the registration.
			setRegistrationId(context, null, PUSH_OFF, false);
		}

		return;
	}

	/**
	 *エラーダイアログ設定。
	 *
	 * @param context コンテキスト
	 * @param body メッセージ
	 */
	private static void showErrorDialog(Context context, String body) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle("通知設定エラー");
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setCancelable(false);
		alert.setMessage(body);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		alert.create().show();
	}

	/**
	 *エラーダイアログと設定画面設定。
	 *
	 * @param context コンテキスト
	 * @param body メッセージ
	 */
	private static void showErrorDialogAndSetting(final Context context, String body) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle("通知設定エラー");
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setCancelable(false);
		alert.setMessage(body);
		alert.setPositiveButton("設定する", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				((Activity) context).startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
				dialog.dismiss();
			}
		});
		alert.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		alert.create().show();
	}

}
