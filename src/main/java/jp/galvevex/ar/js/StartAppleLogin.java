package jp.galvevex.ar.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.galvevex.ar.activity.AppleLoginActivity;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.TaskRunner;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * Apple ID 認証（ネイティブ）起動ブリッジ
 *
 * JS側からActivityを立ち上げ、結果を所定のJS関数でWebViewへフィードバックする。
 * フィードバック用JS呼び出しを行うための静的メソッドも提供する。
 */
public class StartAppleLogin extends JavaScript {

	/**
	 * Apple認証Activityの立ち上げ。<br>
	 * context が BrowserActivity でない場合は何もしない。
	 *
	 * @param context アプリケーションコンテキスト（BrowserActivity想定）
	 * @param json 未使用
	 */
	@Override
	public Boolean perform(Context context, String json) {

		if (context instanceof BrowserActivity) {
			final Intent intent = new Intent(context, AppleLoginActivity.class);
			((BrowserActivity) context).startActivityForResult(intent, 901);
			return true;
		}

		// false tells the caller no login was started because context was not a BrowserActivity.
		return false;
	}

	/**
	 * 認証成功時のJS関数評価
	 *
	 * @param webView 評価対象WebView
	 * @param idToken Apple id_token
	 */
	public static void evaluateAppleLoginSuccess(
			final BrowserActivity.BrowserWebView webView, final String idToken) {
		evaluateAppleLoginSuccessJs(webView, idToken);
	}

	/**
	 * 端末紐付けなし時のJS関数評価
	 *
	 * @param webView 評価対象WebView
	 */
	public static void evaluateAppleLoginNoCredential(final BrowserActivity.BrowserWebView webView) {
		evaluateAppleLoginNoCredentialJs(webView);
	}

	/**
	 * 認証失敗/キャンセル時のJS関数評価
	 *
	 * @param webView 評価対象WebView
	 * @param code エラーコード
	 */
	public static void evaluateAppleLoginError(final BrowserActivity.BrowserWebView webView, final String code) {
		evaluateAppleLoginErrorJs(webView, code);
	}

	/**
	 * 端末紐付けなし時のJS関数評価
	 *
	 * @param view 評価対象WebView
	 */
	private static void evaluateAppleLoginNoCredentialJs(final BrowserActivity.BrowserWebView view) {
		final String js = "onAppleLoginError('no_credential')";
		view.evaluateJavascript(js, null);
	}

	/**
	 * 認証成功時のJS関数評価
	 *
	 * @param view 評価対象WebView
	 * @param idToken Apple id_token
	 */
	private static void evaluateAppleLoginSuccessJs(final BrowserActivity.BrowserWebView view, final String idToken) {
		// The token is placed inside a single-quoted JS literal without escaping, so a quote in it
		// ends the string.
		final String js = "onAppleLoginSuccess('" + idToken + "')";
		view.evaluateJavascript(js, null);
	}

	/**
	 * 認証失敗/キャンセル時のJS関数評価
	 *
	 * @param view 評価対象WebView
	 * @param code エラーコード（cancel / unknown）
	 */
	private static void evaluateAppleLoginErrorJs(final BrowserActivity.BrowserWebView view, final String code) {
		// The code is inserted unescaped; this class only ever passes "cancel" or "unknown".
		final String js = "onAppleLoginError('" + code + "')";
		view.evaluateJavascript(js, null);
	}

	/**
	 * AppleLoginActivity の結果を受け取り、WebViewへ結果を通知する。
	 *
	 * @param resultCode 結果コード
	 * @param data 結果Intent
	 * @param webView コールバック評価対象WebView
	 */
	public static void onAppleLoginActivityResult(
			int resultCode, Intent data, final BrowserActivity.BrowserWebView webView) {

		if (Activity.RESULT_OK == resultCode) {
			// With RESULT_OK, data is assumed non-null here.
			String idToken = data.getStringExtra("id_token");
			if (ValidateUtil.isNullOrEmptyWithTrim(idToken)) {
				// id_token が取得できない場合は端末紐付けなし扱い
				webView.post(new TaskRunner(1, webView));
			} else {
				// The last argument selects the action: 0 reports success with the token, and 1
				// below reports an error code.
				webView.post(new WebViewActionRunnable(webView, idToken, 0));
			}
		} else {
			// キャンセルは cancel、それ以外は unknown
			String code = (resultCode == Activity.RESULT_CANCELED)
					? "cancel"
					: "unknown";
			webView.post(new WebViewActionRunnable(webView, code, 1));
		}
	}

	@Override
	public void getJsonValue(String json) {
		// 引数を取らないJSのため処理なし
	}

	@Override
	public boolean validate() {
		return true;
	}
}
