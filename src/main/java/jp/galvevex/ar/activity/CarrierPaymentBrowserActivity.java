/*
 * Runs an in-app browser for a carrier payment flow. It starts from a URL, an optional POST body,
 * a title and a carrier id taken from the intent, shows one WebView at a time and reports the
 * outcome to the caller through setResult. webViews holds the first page and at most one popup,
 * activePosition marks the one shown, and onResume remounts that view into webLayout and refreshes
 * the SSL icon and back button; the handler re-runs onResume after a popup opens or closes.
 * CarrierPaymentWebViewClient decides, link by link, whether navigation stays in the view, goes to
 * another app or becomes a return-to-caller dialog. The result carries terminate=true from the
 * terminate menu item, or terminate=false with an optional url and param from the dialogs or the
 * page's GALVEVEX bridge.
 */
package jp.galvevex.ar.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexWebChromeClient;
import jp.galvevex.ar.common.GalveVexWebView;
import jp.galvevex.ar.common.GalveVexWebViewClient;
import jp.galvevex.ar.util.CarrierCommonUtil;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.ValidateUtil;

import org.json.JSONObject;

public class CarrierPaymentBrowserActivity extends GalveVexActivity {

	private String url;
	/** リクエストパラメータ */
	private String param;
	private String title;
	private String carrierId;
	/**
	 * Open windows in creation order, the intent's page first; addWindow keeps at most two, and
	 * the list stays null until the first web view constructor runs, so getActiveView and
	 * onDestroy depend on onCreate having built a view.
	 */
	private List<GalveVexCarrierPaymentWebView> webViews;
	/**
	 * Index in webViews of the shown window; addWindow and closeWindow set it to the last index,
	 * onCloseWindow to the index of the closing window.
	 */
	private int activePosition = 0;
	private GalveVexCarrierPaymentWebView activeView;
	// SSLアイコン
	private ImageView webSslIcon;
	private GalveVexApplication appBean;
	/**
	 * Any message makes it call onResume, so a window switch is mounted after the current WebView
	 * callback has returned.
	 */
	private Handler handler;
	public static final String INTENT_URL = "requestUrl";
	public static final String INTENT_PARAM = "postParam";
	public static final String INTENT_TITLE = "browserTitle";
	public static final String INTENT_CARRIER_ID = "carrierId";
	public static final String INTENT_IS_RETURN = "isReturn";

	/**
	 * Title and message shared by the close, own-host link and bridge exit dialogs.
	 */
	private String dialogTitle = "JRA-VANｻｰﾋﾞｽへ戻る";
	private String dialogMessage = "この画面を閉じて、JRA-VAN サービス画面へ戻ります。";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carrier_payment_browser);
		// Intentでの呼び出し元からパラメータ取得
		Intent intent = getIntent();

		// Must be set before the web view is built, because its constructor reads the user agent
		// from appBean.
		appBean = (GalveVexApplication) getApplication();


		url = intent.getStringExtra(INTENT_URL);
		param = intent.getStringExtra(INTENT_PARAM);
		title = intent.getStringExtra(INTENT_TITLE);
		carrierId = intent.getStringExtra(INTENT_CARRIER_ID);
		// The constructor registers itself through addWindow, so webViews is already [this view]
		// with activePosition 0 before the layout is touched.
		activeView = new GalveVexCarrierPaymentWebView(this, url, param);
		// タイトル設定
		TextView titleView = (TextView) findViewById(R.id.carrierPaymentBrowserTitle);
		if (!ValidateUtil.isNullOrEmptyWithTrim(title)) {
			titleView.setText(title);
		}

		LinearLayout webLayout = (LinearLayout) findViewById(R.id.webLayout);
		if (webLayout != null) {
			// A view can have only one parent, so it is detached from any earlier parent before
			// being added to webLayout.
			ViewGroup parent = (ViewGroup) activeView.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
			webLayout.removeAllViews();
			webLayout.addView(activeView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// SSLアイコン
		webSslIcon = (ImageView) findViewById(R.id.WebSslIcon);

		// 閉じるボタン
		Button btnClose = (Button) findViewById(R.id.browserCloseButton);

		btnClose.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showCloseDialog();
			}

		});
		// A Handler built without a looper binds to the creating thread, here the UI thread, so
		// handleMessage runs there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onResume();
			}
		};
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}
	@Override
	public void onResume() {
		super.onResume();

		ScreenViewTracker.trackScreen("screen_name", "キャリアブラウザ", FirebaseAnalytics.getInstance(this), "screen_view");

		// Picks up whichever window addWindow or closeWindow made active, then remounts it so the
		// switch becomes visible.
		activeView = getActiveView();

		LinearLayout webLayout = (LinearLayout) findViewById(R.id.webLayout);
		if (webLayout != null) {
			ViewGroup parent = (ViewGroup) activeView.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
			webLayout.removeAllViews();
			webLayout.addView(activeView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		activeView.requestFocus();

		// This method only ever shows the icon; it does not hide it when the active page is plain
		// http.
		if(activeView.getOriginalUrl() != null && activeView.getOriginalUrl().startsWith("https")){
			webSslIcon.setVisibility(View.VISIBLE);
		}

		ImageButton back = (ImageButton)findViewById(R.id.BrowserButton_back);

		if(back!=null){
			// The button mirrors the active view's history; Back from the key or the menu still
			// reaches onClickBack when it is disabled.
			if(activeView.canGoBack()){
				back.setEnabled(true);
			}else{
				back.setEnabled(false);
			}
		}


	}

    @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Destroys each window still in the list; a window already removed by closeWindow is not
		// reached here.
		for (GalveVexCarrierPaymentWebView wv : webViews) {
			if (wv != null) {
				wv.destroy();
			}
		}
		activeView = null;
		appBean = null;
		webViews = null;
		super.onDestroy();
	}

	/**
	 * Fallback order: page history first, then with a single window ask to leave the activity,
	 * otherwise drop the active popup. Example: [A, B] with B lacking history becomes [A] and A is
	 * shown.
	 */
	public void onClickBack(View v){
		if(activeView.canGoBack()){
			activeView.goBack();
		}else{
			if(webViews==null || webViews.size()==1){
				showCloseDialog();
			}else{
				closeWindow();
			}
		}
	}

	public void onClickForward(View v){
		if(activeView.canGoForward()){
			activeView.goForward();
		}
	}

	public void onClickReload(View v){
		activeView.reload();
	}

	public void onClickClearCache(View v){
		activeView.clearCache(true);
	}

	public void onClickStop(View v){
		activeView.stopLoading();
	}

	public void onClickSettings(View v){
		Intent intent = new Intent(this,SettingActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	/**
	 * The only path that returns terminate=true.
	 */
	public void onClickTerminate(View v){
		Intent intent = new Intent();
		intent.putExtra("terminate", true);
		setResult(RESULT_OK,intent);

		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onClickBack(null);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.carrier_payment_option_menu, menu);
		// The notify item is only ever made visible here, when the application reports it can
		// receive push.
		if(appBean.pushReceivable()){
			MenuItem item = menu.findItem(R.id.menu_item_carrier_payment_notify);
			item.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each menu display, so enablement and on/off icons follow the active view's
		// history at that moment.
		if(activeView.canGoBack()){
			menu.findItem(R.id.menu_item_carrier_payment_back).setEnabled(true);
			menu.findItem(R.id.menu_item_carrier_payment_back).setIcon(R.drawable.ic_option_back_on);
		}else{
			menu.findItem(R.id.menu_item_carrier_payment_back).setEnabled(false);
			menu.findItem(R.id.menu_item_carrier_payment_back).setIcon(R.drawable.ic_option_back_off);
		}
		if(activeView.canGoForward()){
			menu.findItem(R.id.menu_item_carrier_payment_forward).setEnabled(true);
			menu.findItem(R.id.menu_item_carrier_payment_forward).setIcon(R.drawable.ic_option_forward_on);
		}else{
			menu.findItem(R.id.menu_item_carrier_payment_forward).setEnabled(false);
			menu.findItem(R.id.menu_item_carrier_payment_forward).setIcon(R.drawable.ic_option_forward_off);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.menu_item_carrier_payment_back){
			onClickBack(null);
			return true;
		}else if(item.getItemId()==R.id.menu_item_carrier_payment_forward){
			onClickForward(null);
			return true;
		}else if(item.getItemId()==R.id.menu_item_carrier_payment_reload){
			onClickReload(null);
			return true;
		}else if(item.getItemId()==R.id.menu_item_carrier_payment_stop){
			onClickStop(null);
			return true;
		}else if(item.getItemId()==R.id.menu_item_carrier_payment_clear_cache){
			onClickClearCache(null);
			return true;
		}else if(item.getItemId()==R.id.menu_item_carrier_payment_terminate){
			onClickTerminate(null);
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fails if webViews is null or activePosition is outside the list; addWindow and closeWindow
	 * keep the index inside it.
	 */
	private GalveVexCarrierPaymentWebView getActiveView() {
		return webViews.get(activePosition);
	}

	private void addWindow(GalveVexCarrierPaymentWebView wv) {
		if (webViews == null) {
			webViews = new ArrayList<GalveVexCarrierPaymentWebView>();
			
		}
		// Caps the list at two: with [A, B] and B active, adding C first closes B, leaving [A],
		// then appends C to give [A, C] with activePosition 1.
		if (webViews.size() == 2) {
			closeWindow();
		}
		webViews.add(wv);
		activePosition = webViews.size() - 1;
		
	}

	private void closeWindow() {
		// The first window is never removed, so the list does not drop below one entry.
		if (webViews.size() <= 1) {
			return;
		}
		// Removes the active window, which is not always the last, then activates the last
		// remaining one and remounts it through onResume.
		webViews.remove(activePosition);
		activePosition = webViews.size() - 1;
		onResume();
	}

	public class GalveVexCarrierPaymentWebView extends GalveVexWebView {

		/**
		 * Popup constructor used by onCreateWindow: it loads nothing itself because the
		 * WebViewTransport supplies the content, and it gets neither the bridge nor the app user
		 * agent.
		 */
		public GalveVexCarrierPaymentWebView(Context context) {
			super(context);
			getSettings().setBuiltInZoomControls(false);
			getSettings().setJavaScriptEnabled(true);
			getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			getSettings().setSupportMultipleWindows(true);
			setWebViewClient(new CarrierPaymentWebViewClient());
			setWebChromeClient(new CarrierPaymentWebChromeClient());
			CookieSyncManager.getInstance().sync();
			// Registering here makes the popup the active window as soon as it is built.
			addWindow(this);
			
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		public GalveVexCarrierPaymentWebView(Context context, String _url, String postData) {
			super(context);
			getSettings().setBuiltInZoomControls(false);
			getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			getSettings().setSupportMultipleWindows(true);

			getSettings().setUserAgentString(appBean.getUserAgent());

			setWebViewClient(new CarrierPaymentWebViewClient());
			setWebChromeClient(new CarrierPaymentWebChromeClient());

			addJavascriptInterface(new GalveVex(CarrierPaymentBrowserActivity.this),"GALVEVEX");

			CookieSyncManager.getInstance().sync();

			// A non-blank body is sent as a POST of its bytes in the default charset, which is
			// UTF-8 on Android; otherwise the URL is fetched with GET.
			if(!ValidateUtil.isNullOrEmptyWithTrim(postData)){
				postUrl(_url,postData.getBytes());
			}else{
				loadUrl(_url);
			}
			addWindow(this);
		}


	}

	public class CarrierPaymentWebViewClient extends GalveVexWebViewClient {

		public CarrierPaymentWebViewClient() {
			super(CarrierPaymentBrowserActivity.this);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// super is not called; page-start handling is left to onLoad.
			onLoad(view);
		}

		/**遷移のインターセプト*/
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the URL itself; true means this method has
			// dealt with it.
			if(url==null){
				return false;
			}
			// The checks use contains, so the scheme text anywhere in the URL, not only at its
			// start, sends it to the mail or dialer app.
			if (url.contains("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}else if(url.contains("tel:")){
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(intent);
				return true;
			}
			// The order below decides where a link opens: allow-listed carrier URLs and the member
			// path stay in this view, the app's own host or domain asks to return to the caller,
			// and anything else goes to an external ACTION_VIEW handler. carrierId "1" uses the sp
			// mode list, "3" the au list, and any other value passes null.
			String host = Uri.parse(url).getHost();
			Uri fun_uri = Uri.parse(url);
			String fun_path = Uri.parse(url).getPath();

			// キャリアIDに応じた許可URLで判定
			if(CarrierCommonUtil.isCarrierPaymentValidUrl(url, host,
					"1".equals(carrierId) ? appBean.getSpModeValidUrls()
					: "3".equals(carrierId) ? appBean.getAuPaymentValidUrls() : null)){
				return false;
			}

			if(fun_path!=null && fun_path.contains("/ArMember/WAAlC2Van0001.do")){
				return false;
			}

			// equals is called on the app's values, so a URL without a host (null) gives false and
			// falls through to the external intent.
			if(appBean.getHost().equals(host) || appBean.getDomain().equals(host)){
				confirmOpenBrowser(url);
				return true;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, fun_uri);
			startActivity(intent);
			return true;
		}

	}

	public class CarrierPaymentWebChromeClient extends GalveVexWebChromeClient {
		public CarrierPaymentWebChromeClient() {
			super(CarrierPaymentBrowserActivity.this);
		}
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			CarrierPaymentBrowserActivity stringBrowserActivity = CarrierPaymentBrowserActivity.this;
			GalveVexCarrierPaymentWebView browser = new GalveVexCarrierPaymentWebView(CarrierPaymentBrowserActivity.this);
			browser.setVisibility(View.VISIBLE);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			// Handing the new view to the transport and sending resultMsg is how WebView loads the
			// popup's content into it.
			transport.setWebView(browser);
			resultMsg.sendToTarget();
			LogUtil.d("from the chrome client");			
			// The constructor already added browser; with [A, browser] this call closes browser,
			// leaving [A], then appends it again, ending at [A, browser] with activePosition 1.
			stringBrowserActivity.addWindow(browser);

			Message msg2 = new Message();
			msg2.setData(new Bundle());
			// Mounting is deferred through the handler so onResume runs after this callback
			// returns.
			handler.sendMessage(msg2);
			return true;
		}
	    // SSL通信かどうかの判定
	    @Override
	    public boolean checkSslIcon(String url) {
	    	// True only for a non-null string beginning with "https".
	    	boolean sslFlag = false;
	    	if(url != null && url.startsWith("https")){
	    		sslFlag = true;
	    	}
			return sslFlag;
		}
	    @Override
		public void onCloseWindow(WebView windows){
			LogUtil.d("onCloseWindow");
			// The window that asks to close is the one removed; one already dropped from the list is
			// left alone.
			if (webViews.indexOf(windows) >= 0) {
				activePosition = webViews.indexOf(windows);
				closeWindow();
			}
			// The remount runs even when the window was not in the list.
			Message msg2 = new Message();
			msg2.setData(new Bundle());
			handler.sendMessage(msg2);
		}
	}
	
	public class GalveVex {
		private Context context;

		public GalveVex(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void showExitNotifyDialog(final String value) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					CarrierPaymentBrowserActivity.this);
			dialog.setTitle(dialogTitle);
			dialog.setMessage(dialogMessage);
			dialog.setIcon(R.drawable.icon);
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// A parse failure or missing member is swallowed, so OK then just closes
						// the dialog and the activity stays open.
						JSONObject json = new JSONObject(value);
						String url = json.getString("url");
						String postParam = json.getString("param");

						Intent intent = new Intent();
						// terminate=false plus url and param tells the caller where to continue.
						intent.putExtra("terminate", false);
						intent.putExtra("url", url);
						intent.putExtra("param", postParam);
						setResult(RESULT_OK,intent);

						finish();
					} catch (Exception e) {
					}
				}
			});
			dialog.setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			// Bridge methods run on the WebView's background thread, so the dialog is made and shown
			// on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.create().show();
				}
			});
		}
	}

	/**
	 * 確認ダイアログ
	 */
	private void showCloseDialog() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(
				CarrierPaymentBrowserActivity.this);
		dialog.setTitle(dialogTitle);
		dialog.setMessage(dialogMessage);
		dialog.setIcon(R.drawable.icon);
		dialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						Intent intent = new Intent();
						intent.putExtra("terminate", false);
						// Only this exit sets the application's reload flag, and its result
						// carries no url.
						appBean.setReload(true);
						setResult(RESULT_OK,intent);

						finish();
					}
				});
		dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		dialog.create().show();

		return;
	}

	/**
	 * Shown for links to the app's own host or domain; OK returns that url without a param, and
	 * Cancel leaves the current page, since shouldOverrideUrlLoading already returned true and the
	 * WebView did not load the link.
	 */
	private void confirmOpenBrowser(final String url){
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				CarrierPaymentBrowserActivity.this);
		dialog.setTitle(dialogTitle);
		dialog.setMessage(dialogMessage);
		dialog.setIcon(R.drawable.icon);
		dialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						intent.putExtra("terminate", false);
						intent.putExtra("url", url);
						setResult(RESULT_OK,intent);

						finish();
					}
				});
		dialog.setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		dialog.create().show();
	}
}
