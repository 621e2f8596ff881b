/*
 * Hosts the net-voting pages in a WebView whose main page is loaded from the intent's url, by GET
 * or by a POST of its param, and keeps at most one pop-up window beside it. Each
 * GalveVexIpatWebView registers itself in webViews through addWindow. onResume takes the last
 * entry and puts it alone into webLayout; it is called by the system, by closeWindow and by the
 * handler. The chrome client creates and closes pop-ups and posts to the handler so the layout is
 * refreshed, and the view client keeps only links to the IPAT host inside. The back, menu and
 * close paths end in showCloseDialog, or in finish with a result intent carrying terminate or
 * add_balance.
 */
package jp.galvevex.ar.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexWebChromeClient;
import jp.galvevex.ar.common.GalveVexWebView;
import jp.galvevex.ar.common.GalveVexWebViewClient;
import jp.galvevex.ar.util.LogUtil;

/**
 * ネット投票ボタン押下時のブラウザ表示タブ.
 * @see GalveVexActivity
 */
public class IpatBrowserActivity extends GalveVexActivity {

    /**
     * Intent extra keys read in onCreate. isReturn defaults to true when absent, so a caller must
     * pass false explicitly to suppress the add_balance result.
     */
    public static final String INTENT_IS_RETURN = "isReturn";
    public static final String INTENT_PARAM = "param";
    public static final String INTENT_URL = "url";
    
    /** 遷移先 URL. */
    private String url = null;
    
    /** URL 遷移時のポストデータ. */
    private String param = null;

    /** 閉じる時に残高更新の結果を返すかどうか. */
    private boolean isReturn;

    /** 現在表示中の WebView. */
    private GalveVexIpatWebView activeView;

    /**
     * Open windows in creation order, with the main page at index 0. addWindow never lets the list
     * exceed two entries, so at most one pop-up exists at a time. The list is created lazily by
     * the first addWindow call, which the main view's constructor makes during onCreate.
     */
    private List<GalveVexIpatWebView> webViews;
    /**
     * Index of the window being shown. addWindow and closeWindow both set it to the last index, so
     * the newest window is always the active one.
     */
    private int activePosition = 0;

    /** JRA-VANサービス Application Bean. */
    private GalveVexApplication appBean;
    
    /**
     * onResume makes this visible when the active page's original URL starts with https; it is
     * only ever made visible here.
     */
    private ImageView webSslIcon;
    
    /**
     * Runs onResume from the message loop, so a window created or closed inside a WebView callback
     * is laid out after that callback has returned.
     */
    private Handler handler;
    /**
     * 画面生成時の処理.
     * インテントから取り出したURLパラメータを元に、コンテンツ取得後の画面を作成します。
     * @param savedInstanceState 保存された状態
     * @see jp.galvevex.ar.common.GalveVexActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        setContentView(R.layout.ipat_browser);
        
        Intent intent = getIntent();
        appBean = (GalveVexApplication) getApplication();
        url = intent.getStringExtra(INTENT_URL);
        param = intent.getStringExtra(INTENT_PARAM);
        // With the default of true, closing through the dialog reports add_balance to the caller.
        isReturn = intent.getBooleanExtra(INTENT_IS_RETURN, true);
        
        // The constructor starts loading the page and calls addWindow, so webViews already holds
        // this view at index 0 by the next line.
        activeView = new GalveVexIpatWebView(this, url, param, isReturn);
        
        /* xmlではなく、JAVAで動的にLayoutを定義する */
        LinearLayout webLayout = (LinearLayout) findViewById(R.id.webLayout);
        if (webLayout != null) {                
            // A view can have only one parent, so it is detached from any previous container
            // before being added; onResume repeats the same steps.
            ViewGroup webContainer = (ViewGroup) activeView.getParent();
            if (webContainer != null) {
                webContainer.removeAllViews();                
            }                
            webLayout.removeAllViews();
            webLayout.addView(activeView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, 
                    LinearLayout.LayoutParams.FILL_PARENT));
        }
        webSslIcon = (ImageView)findViewById(R.id.WebSslIcon);
        
        
        Button closeButton = (Button) findViewById(R.id.IpatCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showCloseDialog();
            }
            
        });
        
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onResume();
            }
        };
        // Keeps the soft keyboard from opening automatically when this window gains focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        
    }
    
    /**
     * Registers a new window and makes it active. When two windows are already held, the active
     * pop-up is closed first. For example, with [main, A] a new B makes closeWindow leave [main],
     * after which the list becomes [main, B] with activePosition 1.
     */
    private void addWindow(GalveVexIpatWebView webView) {
        if( null == webViews ) {
            webViews = new ArrayList<GalveVexIpatWebView>();
        }
        if( 2 == webViews.size() ) {
            /* ここで閉じる */
            closeWindow();
        }
        webViews.add(webView);
        activePosition = webViews.size() - 1;
    }
    
    /**
     * Removes the active window, makes the last remaining one active and lays it out again. With
     * one entry nothing is removed, so the main page stays active.
     */
    private void closeWindow() {
        if (webViews.size() <= 1) {
            return;
        }
        // activePosition is always the last index, so the entry removed is the newest pop-up and
        // the main page at index 0 is kept.
        webViews.remove(activePosition);
        activePosition = webViews.size() - 1;
        this.onResume();
    }
    
    private GalveVexIpatWebView getActiveView() {
        // Requires webViews to hold at least one entry. The main view's constructor ensures this
        // during onCreate, before the first onResume.
        return webViews.get(activePosition);
    }
    
    /* (非 Javadoc)
     * Androidが標準で定義するMenuを作成し、プッシュ受信可能な場合は通知メニューを表示する。 
     *@see Activity#onCreateOptionsMenu(android.view.Menu)
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        
        /* Option Menu作成 */
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.ipat_option_menu, menu);
        
        // The notify item is only made visible here, when pushReceivable returns true; otherwise
        // it keeps the visibility set in the menu resource.
        if (appBean.pushReceivable()) {
            menu.findItem(R.id.menu_item_ipat_notify).setVisible(true);
        }
        
        return true;
    }

    /* (非 Javadoc)
     * Optionが選択された時にメニューに対して下記の処理を行う
     * @see Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* 戻るボタン押下時 */
        if (item.getItemId() == R.id.menu_item_ipat_back) {
            // Menu items reuse the button handlers with a null view, which none of those handlers
            // reads.
            onClickBack(null);
            return true;
        }
        /* 履歴進むボタン押下時 */
        else if (item.getItemId() == R.id.menu_item_ipat_forward) {
            onClickForward(null);
            return true;
        }
        /* 再読込ボタン押下時 */
        else if (item.getItemId() == R.id.menu_item_ipat_reload) {
            onClickReload(null);
            return true;
        }
        /* 設定ボタン押下時 */
        else if (item.getItemId() == R.id.menu_item_ipat_settings) {
            onClickSettings(null);
            return true;
        }
        /* 中止ボタン押下時 */
        else if (item.getItemId() == R.id.menu_item_ipat_stop) {
            onClickStop(null);
            return true;
        }
        /* キャッシュクリアボタン押下時 */
        else if (item.getItemId() == R.id.menu_item_ipat_clear_cache) {
            onClickClearCache(null);
            return true;
        }
        /* 終了ボタン押下時 */
        else if (item.getItemId() == R.id.menu_item_ipat_terminate) {
            onClickTerminate(null);
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /* (非 Javadoc)
     * Options Menu 表示前の処理
     * 履歴の有無に応じて戻る・進むメニューの活性を切り替えます。
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* 履歴戻ボタン活性制御 */
        if (activeView.canGoBack()) {
            // This runs each time the menu is about to be shown, so back and forward reflect the
            // active window's current history. The enabled state and the on/off icon are set
            // together so that the look matches the state.
            menu.findItem(R.id.menu_item_ipat_back).setEnabled(true);
           
            menu.findItem(R.id.menu_item_ipat_back).setIcon(R.drawable.ic_option_back_on);
        }
        else {
            menu.findItem(R.id.menu_item_ipat_back).setEnabled(false);
            menu.findItem(R.id.menu_item_ipat_back).setIcon(R.drawable.ic_option_back_off);
        }
        
        /* 履歴進ボタン活性制御 */
        if (activeView.canGoForward()) {
            menu.findItem(R.id.menu_item_ipat_forward).setEnabled(true);
            menu.findItem(R.id.menu_item_ipat_forward).setIcon(R.drawable.ic_option_forward_on);
        }
        else {
            menu.findItem(R.id.menu_item_ipat_forward).setEnabled(false);
            menu.findItem(R.id.menu_item_ipat_forward).setIcon(R.drawable.ic_option_forward_off);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /* (非 Javadoc)
     * Activity再開時処理
     * 現在のウィンドウの WebView をレイアウトに配置し直します。
     * @see GalveVexActivity#onResume()
     */
    @Override
    public void onResume() {
        // Besides the lifecycle calls, onResume is called directly by closeWindow and by the
        // handler, so it also serves as the routine that shows the active window. Each of those
        // calls sends another screen_view event.
        super.onResume();
        
        // 画面表示のトラッキング
        String analyticsScreenName = "ネット投票ブラウザ";
        ScreenViewTracker.track("screen_name", analyticsScreenName,
        		FirebaseAnalytics.getInstance(this),"screen_view");
        
        // The active entry is read again because a pop-up may have been added or closed since the
        // last layout.
        activeView = getActiveView();
        
        /* xmlではなく、JAVAで動的にLayoutを定義する */
        LinearLayout webLayout = (LinearLayout) findViewById(R.id.webLayout);
        if (webLayout != null) {                
            ViewGroup webContainer = (ViewGroup) activeView.getParent();
            if (webContainer != null) {
                webContainer.removeAllViews();                
            }                
            webLayout.removeAllViews();
            webLayout.addView(activeView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, 
                    LinearLayout.LayoutParams.FILL_PARENT));
        }
        activeView.requestFocus();
        // getOriginalUrl can be null before a page has loaded, hence the check before startsWith.
        if (activeView.getOriginalUrl() != null) {
            if (activeView.getOriginalUrl().startsWith("https")) {
                this.webSslIcon.setVisibility(ImageView.VISIBLE);
            }
        }
        // The toolbar back button may be absent from the layout, so it is updated only when found,
        // and it follows the active window's history.
        ImageButton imageButtonBack = (ImageButton)findViewById(R.id.BrowserButton_back);
        if (imageButtonBack != null) {
            if (activeView.canGoBack()) {
                imageButtonBack.setEnabled(true);
            }
            else {
                imageButtonBack.setEnabled(false);
            }
        }
        
    }
    
    /* (非 Javadoc)
     * 画面破棄時の処理
     * 保持している全ての WebView を破棄します。
     */
    @Override
    public void onDestroy() {
        // Destroys every window still in the list, main page and pop-up alike, then drops the
        // references before the superclass teardown.
        Iterator<GalveVexIpatWebView> itr = webViews.iterator();
        while(itr.hasNext()){
            GalveVexIpatWebView view = itr.next();
            if( null != view ) {
                view.destroy();
            }
        }
        activeView = null;
        appBean = null;
        webViews = null;
        super.onDestroy();
    }

    /**
     * 更新ボタンクリック時に表示中のページを再読み込みします。
     * @param button 
     */
    public void onClickReload(View button) {
        activeView.reload();
    }

    /**
     * 履歴戻ボタンクリック時の処理.
     */
    public void onClickBack(View button) {
        // The order matters: the active window's history comes first, then closing a pop-up, and
        // the close dialog appears only for the main page with no history left.
        if( activeView.canGoBack() ) {
            activeView.goBack();
        }
        /* 履歴がなく複数ウィンドウがある場合は現在のウィンドウを閉じる */
        else if( webViews != null && webViews.size() != 1) {
            closeWindow();
        }
        else {
            showCloseDialog();
        }
    }

    /**
     * 履歴進ボタンクリック時の処理.
     */
    public void onClickForward(View button) {
        if( activeView.canGoForward() ) {
            activeView.goForward();
        }
    }

    /**
     * 中止ボタンクリック時の処理.
     * 現在遷移中のページを中止します。
     * @param button 
     */
    public void onClickStop(View button) {
        activeView.stopLoading();
    }

    /**
     * キャシュクリアボタンクリック時の処理.
     */
    public void onClickClearCache(View button) {
        // Passing true also removes the cached files on disk, not only the in-memory cache.
        activeView.clearCache(true);
    }

    /**
     * 終了ボタンクリック時の処理.
     */
    public void onClickTerminate(View button) {
        // Returns RESULT_OK with terminate set. Unlike the dialog path, this sends no add_balance,
        // even when isReturn is true.
        Intent intent = new Intent ();
        intent.putExtra("terminate", true);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    public void onClickSettings(View button) {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    /* (非 Javadoc)
     * 戻るキー押下時の処理
     * @see Activity#onKeyDown(int, KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never reaches super, so it always goes through onClickBack instead of
        // finishing the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClickBack(null);
            return false;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    private void showCloseDialog() {
        String returnTarget = "";
        // The dialog names the screen to return to: the purchase plan screen when
        // PurchasePlanActivity started this one for a result, otherwise the browser screen.
        if (PurchasePlanActivity.class.getName().equals(getCallingActivity().getClassName())) {
            returnTarget = "購入予定";
        }
        else {
            returnTarget = "JRA-VAN ブラウザ画面";
        }
        
		AlertDialog.Builder albBuilder = new AlertDialog.Builder(this);
		albBuilder.setTitle("ウィンドウを閉じる");
		albBuilder.setMessage("このウィンドウを閉じて" + returnTarget + "に戻ります。\n\nよろしいですか？");
		albBuilder.setIcon(android.R.drawable.ic_dialog_info);

		albBuilder.setPositiveButton("閉じる",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        /* Activity 終了 */
                        if (isReturn) {
                            // When isReturn is false no result is set, so the caller receives
                            // RESULT_CANCELED.
                            Intent intent = new Intent();
                            intent.putExtra("add_balance", true);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
					}
				});
		albBuilder.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					// Cancel only dismisses the dialog and leaves the window open.
					public void onClick(DialogInterface dialog, int id) {
					}
				});
        albBuilder.create().show();
	}
    
    /**
     * A WebView for one window that registers itself with the activity in its constructor, so
     * creating one is enough to make it the active window.
     */
    public class GalveVexIpatWebView extends GalveVexWebView {
            
            /**
             * The pop-up constructor, used by onCreateWindow. JavaScript is enabled, but scripts
             * cannot open further windows without a user gesture, and the page arrives later
             * through the WebViewTransport.
             */
            public GalveVexIpatWebView(Context context) {
                super(context);
                getSettings().setBuiltInZoomControls(false);
                getSettings().setJavaScriptEnabled(true);
                getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                getSettings().setSupportMultipleWindows(true);
                setWebViewClient(new IpatWebViewClient());
                setWebChromeClient(new IpatWebChromeClient());
                // Pushes the in-memory cookies to persistent storage before the view starts
                // loading.
                CookieSyncManager.getInstance().sync();
                /* ここで生成された場合は activeView として登録する */
                addWindow(this);
            }
            /**
             * コンストラクタ.
             * @param context Activity Context
             * @param url 遷移先ＵＲＬ
             * @param param URL 遷移時のポストパラメータ
             */
            public GalveVexIpatWebView(Context context, String url,
                    String param, boolean isReturn) {
                super(context);
                getSettings().setBuiltInZoomControls(false);
                // The main page may open pop-ups from script without a user gesture, and each one
                // arrives in onCreateWindow.
                getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                getSettings().setSupportMultipleWindows(true);
                setWebViewClient(new IpatWebViewClient());
                setWebChromeClient(new IpatWebChromeClient());
                CookieSyncManager.getInstance().sync();
                if (param != null) {
                    // With a param, the page is requested by POST, using the bytes of param in the
                    // platform default charset; otherwise it is loaded by GET.
                    postUrl(url, param.getBytes());
                }
                else {
                    loadUrl(url);
                }
                /* url 読み込んだので activeView として設定する */
                addWindow(this);
            }
    }

    public class IpatWebChromeClient extends GalveVexWebChromeClient {
        /**
         * コンストラクタ.
         */
        public IpatWebChromeClient() {
            super(IpatBrowserActivity.this);
        }
        @Override
        public void onCloseWindow(WebView window) {
            LogUtil.d("onCloseWindow");
            // Drops the pop-up from the list, then queues an onResume so the layout is refreshed
            // again once this callback has returned.
            closeWindow();
            Message resultMsg = new Message();
            resultMsg.setData(new Bundle());
            handler.sendMessage(resultMsg);
        }
        
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                boolean isUserGesture, Message resultMsg) {
            // The constructor already registers the new view as the active window.
            GalveVexIpatWebView newWebView = new GalveVexIpatWebView(IpatBrowserActivity.this);
            newWebView.setVisibility(View.VISIBLE);
            // Handing the view to the transport and sending the message lets the opener load the
            // requested page into it. Returning true reports that a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            LogUtil.d("from the chrome client");
            addWindow(newWebView);
            
            Message resultMsg2 = new Message();
            resultMsg2.setData(new Bundle());
            // Lays out the new window from the message loop rather than inside this callback.
            handler.sendMessage(resultMsg2);
            return true;
        }
    }
    
    public class IpatWebViewClient extends GalveVexWebViewClient {


        public IpatWebViewClient() {
            super(IpatBrowserActivity.this);
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets this WebView load the URL itself, so null and about:blank stay
			// inside.
			if (url == null) return false;
			if ("about:blank".equals(url)) return false;
			
			String host = Uri.parse(url).getHost();
			// Only an exact host match with getIpatDomain stays in the WebView. A subdomain or any
			// other host is handed to an external app through ACTION_VIEW, and returning true
			// stops this WebView from loading it.
			if (host != null && host.equals(appBean.getIpatDomain())) {
					// This is my web site, so do not override; let my WebView
					// load the page
					return false;
			}
			// Otherwise, the link is not for a page on my site, so launch
			// another Activity that handles URLs
			Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
			return true;
		}
    }

}
