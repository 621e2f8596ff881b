package jp.galvevex.ar.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.galvevex.ar.common.GalveVexApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * キャリア共通Utilクラス。
 */
public class CarrierCommonUtil {

	/**
	 * 自動登録フラグ、ロックフラグ、メッセージ情報セット。
	 *
	 * @param context コンテキスト
	 * @param galvevexId JRA-VAN ID
	 * @param password パスワード
	 * @return 情報Map
	 */
	public static HashMap<String, String> authPaymentAndLockInfo(Context context, String galvevexId, String password){
		// Filled only after the JSON parses, so the caller gets either all four keys or null.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		GalveVexApplication appBean = null;
		// The app object may be passed directly; any other Context is resolved to its application
		// context, which this cast expects to be a GalveVexApplication.
		if (context instanceof GalveVexApplication) {
			appBean = (GalveVexApplication)context;
		} else {
			appBean = (GalveVexApplication)context.getApplicationContext();
		}
		// Blank or whitespace-only credentials return null before any network call.
		if (ValidateUtil.isNullOrEmptyWithTrim(galvevexId)
		 || ValidateUtil.isNullOrEmptyWithTrim(password)) {
			return null;
		}
		String result = AuthUtil.auth(context, appBean.getCarrierPaymentChkAndAuthUrl(), galvevexId, password);
		// A null reply from AuthUtil.auth is reported as null, the same result as a parse failure.
		if (result == null) {
			return null;
		}
		try {
			// 改行をはずして繋げる
			result = result.replace("\r\n", "");
			result = result.replace("\n", "|||");
			// リザルト取得
			JSONObject json = new JSONObject(result);
			// 自動登録フラグ
			hashMap.put("REGIST_FLG", json.getString("REGIST_FLG"));
			// ロックフラグ
			hashMap.put("ACCOUNT_LOCK", json.getString("ACCOUNT_LOCK"));
			// モード
			hashMap.put("MODE", json.getString("MODE"));
			// メッセージ
			hashMap.put("MESSAGE", json.getString("MESSAGE"));
		} catch (Exception e) {
			// A missing key or malformed JSON returns null rather than a partly filled map.
			return null;
		}
		return hashMap;
	}

	/**
	 * キャリア決済情報を取得する。
	 *
	 * @param appBean アプリケーションBean
	 * @return 決済情報Map
	 */
	public static HashMap<String, String> getCarrierPaymentInfo(GalveVexApplication appBean) {
		// Holds REGIST_FLG and MESSAGE only; there is no lock flag or mode here.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// 認証後のJRA-VAN IDを取得
		String galvevexId = PreferencesUtil.getGalveVexId(appBean);
		// 認証後のパスワードを取得
		String password = PreferencesUtil.getPassword(appBean);
		int expectedSize = 3;
		// Capacity for the two parameters added below.
		List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(expectedSize);
		nameValuePairList.add(new BasicNameValuePair("galvevex_id", galvevexId));
		nameValuePairList.add(new BasicNameValuePair("password", password));
		String result = null;
		result = HttpUtil.httpPost(appBean.getCarrierPaymentChkUrl()
				, nameValuePairList
				, "Shift-JIS"
				, appBean.getUserAgent()
				, appBean
		);
		// An empty or whitespace-only body is treated the same as a failed request.
		if (ValidateUtil.isNullOrEmptyWithTrim(result)) {
			return null;
		}
		try {
			// 改行をはずして繋げる
			result = result.replace("\r\n", "");
			result = result.replace("\n", "|||");
			// リザルト取得
			JSONObject json = new JSONObject(result);
			// 自動登録フラグ
			hashMap.put("REGIST_FLG", json.getString("REGIST_FLG"));
			// メッセージ
			hashMap.put("MESSAGE", json.getString("MESSAGE"));
		} catch (Exception e) {
			return null;
		}
		return hashMap;
	}

	/**
	 * キャリア決済のURL妥当性チェック。
	 * 妥当であればtrueが返る
	 * @param url URL
	 * @param host ホスト名
	 * @param strings 文字列
	 * @return 妥当性チェック結果
	 */
	public static boolean isCarrierPaymentValidUrl(
		String url, String host, String strings) {

		// Entries are recognised only when the list contains a comma, so a single entry without a
		// comma never matches.
		if (strings != null && strings.indexOf(",") >= 0) {
			// カンマで分割してループ

			String[] strArray = strings.split(",");

			for (String str : strArray) {
				if (str != null) {
					// An entry containing "/" may appear anywhere in the URL, from its first character
					// on.
					if (str.indexOf("/") >= 0) {
						// スラッシュが指定されてあったら、URLの途中に存在するか
						if (url.indexOf(str) >= 0) {
							return true;
						}
					} else if (str.startsWith(".")) {
						// An entry such as ".example.jp" matches any host ending with it.
						if (host != null && host.endsWith(str)) {
							// ドットで始まっていたら、末尾が一致しているか
							return true;
						}
					} else {
						// Any other entry must equal the host exactly, including case.
						if (str.equals(host)) {
							// 上記以外ならホスト名が一致しているか
							return true;
						}
					}
				}
			}
		}
		return false;
	}

}
