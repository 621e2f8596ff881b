/*
 * Decides whether the device is a docomo phone on mobile data and fetches its SUID by loading a
 * page in a hidden WebView, whose JavaScript alert carries the value after "SUID=". A single
 * shared instance owns that WebView and its clients; each result, error or unexpected page is
 * reported to the most recent caller's Handler as an empty message 0, so the caller must read the
 * SUID from the application object afterwards. Static flags let concurrent callers of
 * isDocomoAndMobileNetwork wait for one running check and share its result. The carrier ID is
 * taken from the application object or, when unknown, fetched from the server and stored back.
 */
package jp.galvevex.ar.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.galvevex.ar.common.GalveVexApplication;

import org.json.JSONObject;

/**
 * docomo用のSUID取得処理
 */
public class DocomoUtil {
	/**
	 * Milliseconds a waiting caller sleeps between checks of isExecuteCheck.
	 */
	private static final int waitTime = 2000;

	private static DocomoUtil instance = new DocomoUtil();
	/**
	 * True while one thread runs the network check; other callers poll it and then read result.
	 */
	private static boolean  isExecuteCheck = false;
	private static boolean  result = false;
	/**
	 * Set when a page load starts and cleared when it finishes or fails, so a new request does not
	 * restart a load in progress.
	 */
	private boolean isLoadUrl = false;

	/**
	 * SUIDを取得するURL側の妥当性チェック
	 * @param url URL
	 * @param appBean appBean
	 * @return 妥当性チェックの結果
	 */
	public static boolean chkSuidUrl(String url, GalveVexApplication appBean) {
		String suidUrl = appBean.getSuidRedirectUrl();

		if (url == null || suidUrl == null) {
			return false;
		}
		// The first segment of the SUID URL before any "/" marks a SUID-site page; such a URL must
		// also contain the full SUID URL, "return_to" and the app host, and every URL must contain
		// the app host to pass.
		if (url.contains(suidUrl.split("/")[0])) {
			if (!(url.contains(suidUrl)
			 && url.contains("return_to")
			 && url.contains(appBean.getHost()))) {
				return false;
			}
		}
		if (!url.contains(appBean.getHost())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * キャリア種別を取得する
	 * @param appBean アプリケーションBean
	 * @return キャリア種別Id
	 */
	private static String getCarrier(GalveVexApplication appBean) {
		// The carrier ID response is read as EUC-JP.
		String result = HttpUtil.httpGet(
				appBean.getCarrierIdUrl()
				, "EUC-JP"
				, appBean.getUserAgent());
		if (ValidateUtil.isNullOrEmptyWithTrim(result)) {
			// 通信障害時は、通常未認証と同じキャリア判定ロジック
			return null;
		}
		try {
			// 改行をはずして繋げる
			result=result.replace("\r\n", "");
			// CRLF pairs are dropped and remaining bare LFs become "|||", so the body is parsed as
			// one JSON line.
			result=result.replace("\n", "|||");
			// リザルト取得
			JSONObject json = new JSONObject(result);
			result = json.getString("carrierId");
		} catch (Exception e) {
			// 解析できない場合、エラー
			return null;
		}
		if (ValidateUtil.isNullOrEmptyWithTrim(result)) {
			// エラーなどの場合、通常未認証と同じキャリア判定ロジック
			return null;
		}
		// Only a single digit 1, 2 or 3 is accepted; anything else is treated as an unknown
		// carrier and returns null.
		if (!result.matches("[1-3]")) {
			// 想定外な場合、通常未認証と同じキャリア判定ロジック
			return null;
		}
		return result;
	}


	/**
	 * DOCOMOの場合はSUIDを取得する
	 *
	 * @param handler ハンドラ
	 * @param appBean appBean
	 */
	public static void getSuid(Handler handler, GalveVexApplication appBean) {
		// An already stored SUID ends the call at once, and the handler is not notified.
		if (!ValidateUtil.isNullOrEmptyWithTrim(appBean.getSuid())) {
			return;
		}

		instance.getSuidWebView(handler, appBean);
	}

	// ワークで使用するWebViewインスタンス
	private WebView workView = null;

	private WebViewClient client = null;
	private WebChromeClient chromeClient = null;
	// 完了通知先のハンドラ（最後に要求した呼出し元）
	private Handler suidHandler = null;

	/**
	 * WebView を利用してSUIDを取得する。
	 *   WebViewは初回のみ生成し、以降は同じインスタンスを使用する。
	 *   読み込み中の場合は再読み込みしない。
	 *
	 * @param handler
	 *            完了通知先のハンドラ
	 * @param appBean appBean
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private synchronized void getSuidWebView(final Handler handler,
			final GalveVexApplication appBean) {
		Thread t = Thread.currentThread();
		LogUtil.d("--- DocomoUtil.getSuid Start --- " + t.getName());
		// The handler is replaced on every call, and the WebView clients read this field when they
		// fire, so only the latest caller is notified.
		suidHandler = handler;

		// The WebView and both clients are created once and reused for every later request.
		if(workView == null){
			LogUtil.d("--- DocomoUtil.getSuid WebView create. ---");
			client = new WebViewClient(){
				@Override
				public void onPageFinished(WebView view, String url) {
					// ページの表示(レンダリング)だけが終わったタイミングの処理
					if (!chkSuidUrl(url, appBean)) {
						LogUtil.d("--- DocomoUtil.getSuid WebView UrlError. ---");
						// 想定外のページに遷移した場合はエラーとして通知する
						suidHandler.sendEmptyMessage(0);
					}
					// A finished page always clears the loading flag, even when an error was just
					// reported for it.
					isLoadUrl = false;
				}
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					isLoadUrl = true;
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					LogUtil.d("--- DocomoUtil.getSuid WebView onReceivedError. ---");
					suidHandler.sendEmptyMessage(0);
					isLoadUrl = false;
				}
			};
			chromeClient = new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message,
						JsResult result) {
					// Alerts without "SUID=" are ignored; cancelling the result and returning true
					// suppresses the dialog for every alert.
					if (message != null && message.contains("SUID=")) {
						LogUtil.d("--- DocomoUtil.getSuid WebView onJsAlert. ---");
						setSuid(message, appBean);
						suidHandler.sendEmptyMessage(0);
					}
					result.cancel();
					return true;
				}
			};

			@SuppressWarnings("deprecation")
			WebView wWrk = new WebView(appBean){
				// Guards against a second destroy call running the teardown again.
				boolean destroy = false;
				@Override
				public void destroy() {
					// ２回呼ばれた場合は処理をしない
					if (!destroy) {
						LogUtil.d("--- DocomoUtil.getSuid WebView destroy. ---");
						setWebChromeClient(null);
						setWebViewClient(null);
						super.destroy();
					}
					destroy = true;
				}
			};
			workView = wWrk;
			workView.getSettings().setJavaScriptEnabled(true);
			workView.setWebViewClient(client);
			workView.setWebChromeClient(chromeClient);
		}
		// While a load is in progress the request is not repeated; the new handler still gets that
		// load's outcome.
		if (workView != null && !isLoadUrl) {
			LogUtil.d("--- DocomoUtil.getSuid WebView loadUrl. ---");
			workView.loadUrl(appBean.getSuidUrl());
		} else {
			LogUtil.d("!!! DocomoUtil.getSuid WebView alrady loading. !!!");
		}
		LogUtil.d("--- DocomoUtil.getSuid End --- " + t.getName());
	}

	/**
	 * docomo携帯のモバイルネットワークかどうか確認する。
	 *
	 * @param appBean AppBean
	 * @return チェック結果
	 */
	public static boolean isDocomoAndMobileNetwork(GalveVexApplication appBean){
		Thread t = Thread.currentThread();
		LogUtil.d("--- DocomoUtil.isDocomoAndMobileNetwork Start --- " + t.getName());
		// The first caller runs the check; later callers sleep until it clears the flag and then
		// return the shared result.
		if( !isExecuteCheck ){
			isExecuteCheck = true;
			result = instance.performIsDocomoAndMobileNetwork( appBean );
		}else{
			while( isExecuteCheck ){
				try {
					LogUtil.d("    !!!!!!!!!!     DocomoUtil.isDocomoAndMobileNetwork Sleep " + t.getName());
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		LogUtil.d("--- DocomoUtil.isDocomoAndMobileNetwork End --- " + t.getName() + " => " + String.valueOf(result));
		// The flag is cleared on every exit, which releases the waiting callers.
		isExecuteCheck = false;
		return result;
	}

	/**
	 * docomo携帯のモバイルネットワークかどうか確認する。
	 *
	 * @param appBean AppBean
	 * @return チェック結果
	 */
	private synchronized boolean performIsDocomoAndMobileNetwork(GalveVexApplication appBean) {
		// キャリアIDチェック
		String wCarrierId = "";
		String wMnc = "";  // SIM事業者コードの先頭3桁

		TelephonyManager tm = (TelephonyManager)appBean.getSystemService(Context.TELEPHONY_SERVICE);
		String wCode = tm.getSimOperator();
		if (!ValidateUtil.isNullOrEmptyWithTrim(wCode)) {
			// The first three characters of the SIM operator code are compared below; a blank code
			// leaves this as "" and the check returns false.
			wMnc = wCode.substring(0,3);
		}
		if ("440".equals(wMnc) || "441".equals(wMnc)) {
	    	//　ネットワーク種別を取得
	    	String wType = null;
	    	ConnectivityManager manager = (ConnectivityManager)appBean.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	if (manager != null) {
	    		NetworkInfo info = manager.getActiveNetworkInfo();
	    		if (info != null) {
	    			// The active network type is compared as a string with TYPE_MOBILE, so no
	    			// active network or Wi-Fi returns false.
	    			wType = Integer.toString(info.getType());
	    		}
	    	}
			String strNetWorkType = Integer.toString( ConnectivityManager.TYPE_MOBILE );
			if(!strNetWorkType.equals(wType)) {
				return false;
			}

			//認証済みならなにもしない
			if (!ValidateUtil.isNullOrEmptyWithTrim(appBean.getSuid())) {
				// A stored SUID makes this check return false, so no new SUID fetch is needed.
				return false;
			}

			// Carrierを取得
			wCarrierId = appBean.getCarrierId();
			// Carrier "1" passes on, "2" or "3" return false, and any other stored value triggers
			// a server lookup.
			if ("1".equals(wCarrierId)) {
				// Docomoの場合
			} else if ("2".equals(wCarrierId) || "3".equals(wCarrierId)) {
				// AU又はSoftbank
				return false;
			} else{
				// キャリア未取得の場合はサーバーから取得する。
				// 取得できなかった場合
				wCarrierId = getCarrier(appBean);
				if (ValidateUtil.isNullOrEmptyWithTrim(wCarrierId)) {
					return false;
				} else {
					// キャリアＩＤを設定。
					appBean.setCarrierId(wCarrierId);
					// A fetched carrier ID is stored even when it is not "1", so later checks skip
					// the server lookup.
					if ("1".equals(wCarrierId)) {
						// Docomoの場合
					} else {
						return false;
					}
				}
			}
		} else {
			// 国内事業者以外
			return false;
		}
		// True only when the operator code, mobile network, missing SUID and carrier "1" checks
		// all pass.
		return true;
	}

	/**
	 * SUIDを取得する
	 *
	 * @param suidData SUIDを含むデータ
	 * @param appBean AppBean
	 */
	public static void setSuid(String suidData, GalveVexApplication appBean) {
		// SUIDデータの解析
		String parsedSuid = null;
		if (!ValidateUtil.isNullOrEmptyWithTrim(suidData)) {
			int wStart = suidData.indexOf("SUID=");
			// indexOf gives -1 when "SUID=" is absent, so the first test only checks that it was
			// found; the second needs 29 characters after it, e.g. a match at index 0 needs a
			// string of at least 34 characters.
			if (wStart+5 >= 5 && suidData.length() >= wStart+5+29) {
	            parsedSuid = suidData.substring(wStart+5, wStart+5+29);
			}
		}
		if (!ValidateUtil.isNullOrEmptyWithTrim(parsedSuid)
		&& ValidateUtil.isSingleAlphaNum(parsedSuid)) {
			String encodedSuid = null;
			if (parsedSuid != null) {
				 // The 29 characters are stored only if they pass the alphanumeric check above,
				 // and only in encoded form.
				 encodedSuid = Base64Util.encodeToString(parsedSuid.getBytes(), 10);
			}
			// The user agent is rebuilt right after storing the SUID so later requests carry the
			// new value.
			appBean.setSuid(encodedSuid);
			// SUIDが取得出来たのでUAの再セット
			appBean.setUserAgent();
		}
		LogUtil.d("--- DocomoUtil.setSuid --- => " + String.valueOf(appBean.getSuid()));
	}
}
