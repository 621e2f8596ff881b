/*
 * Shows a slideshow page in a WebView, choosing the slide list by working mode and passing whether
 * the last slide was seen before. SlideShowWebClient intercepts navigation. mailto and tel URLs go
 * to system apps. Own-host URLs have their fragment mapped to a SlideShowEvent: last-slide records
 * a preference, start stores the newest term versions and opens BrowserActivity, and exit finishes
 * and terminates the app. Other hosts trigger a prompt to open a browser. Load errors swap in a
 * bundled error page with a retry dialog, and the back key asks before closing.
 */
package jp.galvevex.ar.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.JavaScriptEntryPoint;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexWebView;
import jp.galvevex.ar.common.GalveVexWebViewClient;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.ValidateUtil;

/*
 * スライドショーを表示します。
 *
 */
public class SlideShowActivity extends GalveVexActivity {
	/** ダイアログ定数 */
	private static final int APP_FINISH_DIALOG_ID = 1;
	/** ダイアログ定数 */
	private static final int NETWORK_ERROR_DIALOG_ID = 2;
	/**
	 * WebView from the slide_show layout; it shows the slides and, after a load error, the bundled
	 * error page.
	 */
	private GalveVexWebView webView;
	
	/**
	 * Package-visible so that SlideShowRouterImpl can pass strings to its
	 * shouldOverrideUrlLoading.
	 */
	SlideShowWebClient mWebClient;
	private Router mRouter;

	public static interface Router {
		@JavascriptInterface
		public void routing(String fragmentString);
	}

	/**
	 * スライドショーページ表示打に発生しうるイベントの種類を定義します。
	 */
	public enum SlideShowEvent {
		LAST_SLIDE("last-slide"),
		START("start"),
		EXIT("exit"),
		UNDEFINED("");
		
		private String fragmentValue;
		
		private SlideShowEvent(String fragmentValue) {
			this.fragmentValue = fragmentValue;
		}

		/**
		 * Exact, case-sensitive match on the fragment. Null or unknown values such as "Start" give
		 * UNDEFINED, while "start" gives START.
		 */
		public static SlideShowEvent ofEvent(String fragmentValue) {
			if (fragmentValue == null) return UNDEFINED;
			else {
				for (SlideShowEvent slideShowEvent : SlideShowEvent.values()) {
					if (fragmentValue.equals(slideShowEvent.fragmentValue)) {
						return slideShowEvent;
					}
				}
				return UNDEFINED;
			}
		}
	}

	public class SlideShowWebClient extends GalveVexWebViewClient {
		public SlideShowWebClient() {
			super(SlideShowActivity.this);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);

			// Each visited URL with a non-empty fragment is also run through
			// shouldOverrideUrlLoading, so fragment events fire on history updates; the returned
			// boolean is discarded.
			Uri uri = Uri.parse(url);
			String fragment = uri.getFragment();
			if (fragment != null && !fragment.equals("")) {
				shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			// ネットワークエラー時の動作
			view.stopLoading();
			// Stops the failed load and replaces it with the bundled error page and the retry
			// dialog.
			showNetworkError();
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			final Uri uri = Uri.parse(url);
			SlideShowEvent event;
			// mailto: / dial 
			if (url.contains("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			} else if (url.contains("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);			
				startActivity(intent);
				return true;
			} else if (uri.getHost() == null) {
				// With no host, returning false lets the WebView load the URL itself.
				return false;
			} else if (uri.getHost().equals(appBean.getHost()) || (appBean.isDebugMode() && uri.getHost().startsWith("ts"))) { // 自サーバ内 / デバッグ時のテストサーバ内
				event = SlideShowEvent.ofEvent(uri.getFragment());
				switch (event) {
				case LAST_SLIDE:
					// Records that the last slide was reached; showSlidePage reads this value on
					// its next load.
					PreferencesUtil.setPreference(appBean,
							PreferencesUtil.getResourseString(appBean, R.string.KEY_IS_SHOW_LAST_SLIDE), "1");
					return true;
				case START:
					// Stores the newest term and personal-info versions as accepted, then opens
					// BrowserActivity and closes the slideshow.
					PreferencesUtil.setPreference(appBean,
							PreferencesUtil.getResourseString(appBean, R.string.KEY_TERM_VERSION),
							appBean.getNewestTermVersion());
					PreferencesUtil.setPreference(appBean,
							PreferencesUtil.getResourseString(appBean, R.string.KEY_PERSONALINFO_VERSION),
							appBean.getNewestPersonalInfoVersion());
					Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					// <- あえてURLは指定しない
					startActivity(intent);
					finish();
					return true;
				case EXIT:
					// Closes this screen and calls the application's onTerminate.
					finish();
					appBean.onTerminate();
					return false;
				default:
					// UNDEFINED or a missing fragment returns false, so the WebView loads the URL
					// normally.
					return false;
				}
			} else { // 外部サイト
				((GalveVexWebView)view).confirmOpenBrowser(SlideShowActivity.this, url, false);
				return true;
			}
		}
	}

	/**
	 * アプリ終了確認ダイアログを生成する
	 */
	private Dialog showApplicationFinishDialog() {
		AlertDialog.Builder appFinishDialog = new AlertDialog.Builder(this);
		// タイトル
		appFinishDialog.setTitle("アプリ終了");
		// メッセージ
		appFinishDialog.setMessage(R.string.MSG_ALERT_SLIDE_SHOW_APP_FINISH);
		// アイコン
		appFinishDialog.setIcon(android.R.drawable.ic_dialog_info);
		// 終了ボタン
		appFinishDialog.setPositiveButton("終了する",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog,
					final int which) {
				// The guard avoids calling finish again on an activity that is already finishing.
				if (!isFinishing()) {
					finish();
				}
			}
		});
		// キャンセルボタン
		appFinishDialog.setNeutralButton("キャンセル",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog,
					final int which) {
			}
		});
		return appFinishDialog.create();
	}

	/**
	 * ネットワークエラー発生時のページ表示
	 */
	private void showNetworkError() {
		String html = FileUtil.getAssetFile(
				getApplicationContext(), "network_error.html");
		// Every %TOP_PAGE_URL% placeholder in the asset page is replaced with the top page URL.
		html = html.replaceAll("%TOP_PAGE_URL%", appBean.getTopPageUrl());
		// The asset base URL lets relative references in the error page resolve to bundled assets.
		webView.loadDataWithBaseURL("file:///android_asset",
				html, "text/html", "UTF-8", "networkError");
		// Managed dialog ID 2, which onCreateDialog builds through showNetworkErrorDialog.
		showDialog(NETWORK_ERROR_DIALOG_ID);
	}

	/**
	 * ネットワークエラーダイアログを生成する
	 */
	private Dialog showNetworkErrorDialog() {
		AlertDialog.Builder networkErrorDialog = new AlertDialog.Builder(this);
		// タイトル
		networkErrorDialog.setTitle("サーバに接続できません");
		// アイコン
		networkErrorDialog.setIcon(android.R.drawable.ic_dialog_info);
		// Non-cancelable, so the user must pick either reconnect or quit.
		networkErrorDialog.setCancelable(false);
		networkErrorDialog.setMessage("サーバに接続できませんでした。再接続しますか？");
		// 再接続/終了ボタン
		networkErrorDialog.setPositiveButton("再接続",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Reconnect rebuilds the slideshow URL from the current preferences and mode, then
				// loads it.
				showSlidePage();
				dialog.dismiss();
			}
		});
		networkErrorDialog.setNegativeButton("終了する",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				finish();
			}
		});
		return networkErrorDialog.create();
	}

	private void showSlidePage() {
		String pictureUrlFile;
		boolean isShowLastSlide;
		String isShowLastSlidePref = PreferencesUtil.getPreference(getApplicationContext(),
				PreferencesUtil.getResourseString(getApplicationContext(),
						R.string.KEY_IS_SHOW_LAST_SLIDE));
		// A null or blank preference counts as "0"; only exactly "1" sets isShowLastSlide to true.
		if (!"1".equals((ValidateUtil.isNullOrEmptyWithTrim(isShowLastSlidePref)) ? "0"
				: isShowLastSlidePref)) {
			isShowLastSlide = false;
		} else {
			isShowLastSlide = true;
		}
		// Working mode "1" selects the demonstration slide list; any other value selects the
		// normal one.
		if ("1".equals(appBean.getWorkingMode())) { // デモンストレーションモード
			pictureUrlFile = "g_rri1001.txt";
		} else { // 通常
			pictureUrlFile = "rri0001.txt";
		}
		String url = appBean.getSlideshowUrl(pictureUrlFile, isShowLastSlide);
		webView.loadUrl(url);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_show);
		appBean = (GalveVexApplication)getApplication();

		webView = (GalveVexWebView)findViewById(R.id.WebView_slide_show);

		mWebClient = new SlideShowWebClient();
		// The client is attached before the first load so that events and errors from that load
		// are intercepted.
		webView.setWebViewClient(mWebClient);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString(appBean.getUserAgent());
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		// Exposes a JavaScriptEntryPoint to page scripts as the global object GALVEVEX.
		webView.addJavascriptInterface(new JavaScriptEntryPoint(this), "GALVEVEX");
		
		showSlidePage();
	}

	@Override
	public Dialog onCreateDialog(final int id) {
		// IDs other than the two known ones fall back to the superclass result.
		Dialog dialog = super.onCreateDialog(id);

		switch (id) {
		case APP_FINISH_DIALOG_ID:
			return showApplicationFinishDialog();
		case NETWORK_ERROR_DIALOG_ID:
			return showNetworkErrorDialog();

		default:
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back never closes the slideshow directly; it opens the exit confirmation and
			// consumes the key.
			showDialog(APP_FINISH_DIALOG_ID);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
