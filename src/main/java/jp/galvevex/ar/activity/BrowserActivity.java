package jp.galvevex.ar.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.adjust.sdk.webbridge.AdjustBridge;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.Constants;
import jp.galvevex.ar.common.CustomWebView;
import jp.galvevex.ar.common.JavaScriptEntryPoint;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexWebChromeClient;
import jp.galvevex.ar.common.GalveVexWebView;
import jp.galvevex.ar.common.GalveVexWebViewClient;
import jp.galvevex.ar.dao.YosoDao;
import jp.galvevex.ar.js.StartAppleLogin;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.DateUtil;
import jp.galvevex.ar.util.DeviceRegistrarUtil;
import jp.galvevex.ar.util.DocomoUtil;
import jp.galvevex.ar.util.FCMUtil;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.HighQualityVideoUtil;
import jp.galvevex.ar.util.HttpUtil;
import jp.galvevex.ar.util.IabHelper;
import jp.galvevex.ar.util.IabResult;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.StringUtil;
import jp.galvevex.ar.util.UIThreadUtil;
import jp.galvevex.ar.util.ValidateUtil;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserActivity extends GalveVexActivity {

    /**
     * Message codes read by handler's switch in onCreate; HANDLE_MSG_DEFAULT (0) is also the what
     * of every bare new Message() sent in this class, so those messages all rerun onResume.
     */
    public static final int HANDLE_MSG_DEFAULT = 0;
    public static final int HANDLE_MSG_AUTH = 1;
    public static final int HANDLE_NEWS_ICON = 2;

    /**
     * Request codes for startActivityForResult, branched on in onActivityResult; they are compared
     * only there, so sharing values with the handler codes (both groups start at 0) does not mix
     * them up.
     */
    public static final int SHOW_SETTING = 0;
    public static final int SHOW_WINDOW_LIST = 1;
    public static final int SHOW_PURCHASE_LIST = 3;
    public static final int SHOW_VERSION_UP = 4;
    public static final int OPEN_CARRIER_PAYMENT_BROWSER = 5;
    public static final int SHOW_DIALOG_BROWSER = 6;
    public static final int SHOW_GET_ACCOUNTS = 7;

    /**
     * Request code of the GET_ACCOUNTS permission prompt, matched in onRequestPermissionsResult.
     */
    public static final int GET_ACCOUNT_PERMISSION = 12;

    // Appleログイン画面からの戻り値
    public static final int SHOW_APPLE_LOGIN = 901;

    /**
     * Further handler message codes: drawer close, menu reload and the notice popup, the last one
     * sent by startOshiraseDialog.
     */
    public static final int CLOSE_HAMBURGER_MENU_ID = 3;
    public static final int RELOAD_HAMBURGER_MENU_ID = 4;
    public static final int SHOW_OSHIRASE_DIALOG_ID = 5;

    /**
     * Action that mUpdateUIReceiver is registered for; the broadcast carries the push-registration
     * result in its Status extra.
     */
    public static final String UPDATE_UI_ACTION_PUSH = "com.google.ctp.UPDATE_UI";

    // レビューダイアログ
    public static final String ALTER_REVIEW_DIALOG_STATUS_1 = "1";
    /**
     * Button values written by reviewSaveSend: "1" when a review dialog is shown, "2" for its
     * positive button and "3" for its negative one; dialog 3's later button writes the literal
     * "4".
     */
    public static final String ALTER_REVIEW_DIALOG_STATUS_2 = "2";
    public static final String ALTER_REVIEW_DIALOG_STATUS_3 = "3";
    public static final int REVIEW_DIALOG_NO_1 = 1;
    public static final int REVIEW_DIALOG_NO_2 = 2;
    public static final int REVIEW_DIALOG_NO_3 = 3;
    public static final int REVIEW_DIALOG_STATUS_0 = 0;
    public static final int REVIEW_DIALOG_STATUS_1 = 1;
    public static final int REVIEW_DIALOG_STATUS_2 = 2;
    public static final int REVIEW_DIALOG_STATUS_3 = 3;
    public static final int REVIEW_DIALOG_STATUS_4 = 4;
    public static final String REVIEW_DIALOG_TEXT_TYPE_MSG = "msg";
    public static final String REVIEW_DIALOG_TEXT_TYPE_TITLE = "title";

    /**
     * Application object holding the window list, login state, URLs and flags shared with other
     * activities; set in onCreate and nulled in onDestroy.
     */
    private GalveVexApplication appBean = null;
    /**
     * Main-thread handler that routes messages by what; any code it does not list, including 0
     * from new Message(), reruns onResume.
     */
    public Handler handler = null;
    /**
     * The link-open dialog, kept so its own item click listener can dismiss it.
     */
    private AlertDialog alertDialogBuilder;

    /**
     * Review state loaded by startReviewDialog: reviewId keys the stored preferences, reviewInfo
     * supplies dialog titles and messages, and reviewPreferences is updated and saved by
     * reviewSaveSend.
     */
    private String reviewId = "";
    private Map<String, String> reviewInfo = null;
    Map<String, String> reviewPreferences = null;

    // 通知設定ダイアログ
    private static final int NOTIFICATION_DIALOG_ID = 1;

    // ネットワークエラー表示
    private static final int NETWORK_ERROR_DIALOG_ID = 2;

    /**
     * Each delay handler posts the matching dismiss runnable below, so a spinner is taken down
     * even if its task never reports back.
     */
    private Handler suidDelayHandler;
    private Handler authDelayHandler;
    private Handler majinDelayHandler;
    private Handler billingDelayHandler;
    /**
     * Spinners for the SUID lookup, login, push registration and purchase; each is nulled when
     * dismissed so later checks see it as gone.
     */
    private ProgressDialog suidDialog;
    private ProgressDialog authDialog;
    private ProgressDialog pushDialog;
    private ProgressDialog billingDialog;
    private CustomWebView hamburgerWebView;

    /**
     * majinStart is true only between majinProcess and handleConnectingUpdate, so broadcasts
     * outside that span are ignored; the three has*Dialog flags hold back the notice and review
     * popups while those dialogs are up.
     */
    private boolean majinStart = false;
    private boolean hasGcmShiftErrorDialog = false;
    private boolean hasNetworkErrorDialog = false;
    private boolean hasMajinSettingDialog = false;

    /**
     * True only while the loading URL contains /ArKeiba/Mena1002Tran.do; startOshiraseDialog fires
     * only then.
     */
    private boolean isTopPage = false;

    // ウィンドウリスト保存準備
    private List<String[]> preferenceWindowList = null;

    /**
     * URL AuthTask opens after a successful login; null means reload the current page or open the
     * top page.
     */
    private String authAfterUrl = null;

    /**
     * Set by createWindow when a saved window URL qualifies for restoring, or restored from saved
     * state; onResume clears it once it has restored the windows.
     */
    private boolean isRestoreWindow = false;

    /**
     * Latest instance of each background task; auth reads authTask's status to refuse a second
     * concurrent login.
     */
    private GetSuidTask suidTask;
    private AuthTask authTask;
    private SendTask sendTask;
    private SyncTask syncTask;

    /**
     * True when onCreate ran without saved state; onResume uses it to choose between a fresh top
     * page and restoring saved windows.
     */
    private boolean firstBoot = false;

    // フッターメニュー
    private ImageButton btn_Footer_Scroll_Left;
    /**
     * Arrow buttons that jump the wide and race footers to their left or right page.
     */
    private ImageButton btn_Footer_Scroll_Left_race;
    private ImageButton btn_Footer_Scroll_Right;
    private ImageButton btn_Footer_Scroll_Right_race;
    private HorizontalScrollView browserMenuScrollView;
    private HorizontalScrollView browserMenuScrollViewRace;

    /**
     * Shared by both footer scroll views: the first DOWN or MOVE of a gesture records startScrollX
     * and clears the flag, and UP, CANCEL or OUTSIDE sets it again.
     */
    private boolean startScrollFlg = true; // フッターメニューのスクロール開始フラグ
    private float startScrollX = 0; // 開始X座標
    private float endScrollX = 0; // 終了X座標

    // 画面回転対応
    private boolean bLandScape = false;

    // 画面回転対応(横持ち用)
    private LinearLayout browserMenuLayout;
    /**
     * Portrait and landscape variants of the wide and race footers; setBrowserLayoutVisiBility
     * keeps exactly one of the four visible, or none on the ID login page.
     */
    private LinearLayout browserMenuLandLayout;
    private LinearLayout browserMenuRaceLayout;
    private LinearLayout browserMenuLandRaceLayout;
    /**
     * Purchase and ticket buttons in all four footers; setPurchaseVisibility shows one kind and
     * hides the other according to the working mode.
     */
    private ImageButton btnPurchase;
    private ImageButton btnPurchaseRace;
    private ImageButton btnHorseTicket;
    private ImageButton btnHorseTicketRace;
    private ImageButton btnPurchaseLand;
    private ImageButton btnPurchaseLandRace;
    private ImageButton btnHorseTicketLand;
    private ImageButton btnHorseTicketLandRace;

    // フッターメニュー対応
    private BrowserWebView webView;
    /**
     * Kind of the page now loading, recomputed by analyzeUrlForFooter in onPageStarted and stored
     * on each window; footerMenuChangedKind lets setFirstPageForRaceFooter reset the scroll only
     * when the kind flips.
     */
    private int footerMenuKind = 0; // 0:ワイド, 1:レース
    private int footerMenuChangedKind = 0; // 切替判定用に前回の種別を保持

    // ヘッダーメニュー対応
    private ImageView imgViewHanburgerButton;
    /**
     * Menu toggle icons of the portrait and landscape headers; both call showHamburger.
     */
    private ImageView imgViewHanburgerLandButton;
    private LinearLayout shortcutMenuLayout;
    private LinearLayout shortcutMenuLandLayout;

    /**
     * Set in doUpdateVisitedHistory; while true the footer and shortcut layouts stay GONE and
     * LOCK_MODE_LOCKED_CLOSED is passed to mDrawerLayout for the menu view.
     */
    private boolean isIdLoginPage = false; // JRAIDログインページの時だけはハンバーガーメニューを使わせない

    private DrawerLayout mDrawerLayout;


    /**
     * Builds the screen once: registers the push receiver, restarts from SplashActivity if a
     * recreated activity lost its login, creates the message handler, wires footer, header and
     * menu views and starts billing setup. Windows themselves are created later, in onResume
     * through createWindow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        appBean = (GalveVexApplication) getApplication();

        // Delivers push-registration results to handleConnectingUpdate; onDestroy unregisters it.
        registerReceiver(mUpdateUIReceiver, new IntentFilter(UPDATE_UI_ACTION_PUSH),
                Context.RECEIVER_EXPORTED);

        if (savedInstanceState == null) {
            firstBoot = true;
        } else {
            firstBoot = false;
        }
        // The saved auth flag says the user was logged in before recreation; if AuthUtil.isAuth
        // now fails for the top page, the app restarts from SplashActivity instead of showing a
        // logged-out browser.
        if (savedInstanceState != null && savedInstanceState.getBoolean("auth")) {
            if (!AuthUtil.isAuth(appBean.getTopPageUrl())) {
                Intent intent = new Intent(BrowserActivity.this, SplashActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
                finish();
                return;
            }
        }
        // Runs on the main thread, so work posted here may touch views; unlisted codes fall to
        // onResume, which re-attaches the active window after a change.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLE_MSG_AUTH:
                        auth(null);
                        break;
                    case HANDLE_MSG_DEFAULT:
                        onResume();
                        break;
                    case SHOW_OSHIRASE_DIALOG_ID:
                        showOshiraseDialog();
                        break;
                    case CLOSE_HAMBURGER_MENU_ID:
                        closeHamburgerMenu();
                        break;
                    case RELOAD_HAMBURGER_MENU_ID:
                        loadHamburgerUrl();
                        break;
                    case HANDLE_NEWS_ICON:
                        changeNewsIcon();
                        break;
                    default:
                        onResume();
                        break;
                }
            }
        };

        // フッター関連追加（画面回転対応）
        initFooterMenu();

        // Header views exist in portrait and landscape copies, and each setting below is applied
        // to both.
        webSslIcon = (ImageView) findViewById(R.id.WebSslIcon);
        webSslIconLand = (ImageView) findViewById(R.id.WebSslIconLand);

        backButton = (ImageButton) findViewById(R.id.BrowserButton_back);
        backButtonLand = (ImageButton) findViewById(R.id.BrowserButton_back_land);

        newsButton = (ImageButton) findViewById(R.id.BrowserButton_newslist);
        newsButtonLand = (ImageButton) findViewById(R.id.BrowserButton_newslist_land);

        // Back stays disabled until onResume finds history in the active window.
        backButton.setEnabled(false);
        backButtonLand.setEnabled(false);

        // ヘッダーメニュー対応
        shortcutMenuLayout = (LinearLayout) findViewById(R.id.shortcut_menu);
        shortcutMenuLandLayout = (LinearLayout) findViewById(R.id.shortcut_menu_land);

        // Keeps the soft keyboard hidden when the window first gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // When push is receivable the dummy notify button becomes INVISIBLE, which keeps its space
        // in the layout.
        if (appBean.pushReceivable()) {
            ImageButton buttonBakenDummyNotify = (ImageButton) findViewById(R.id.BrowserButton_baken_dummy_notify);
            buttonBakenDummyNotify.setVisibility(View.INVISIBLE);
        }

        // Billing helper obtained with the application; startSetup runs here so confirmPurchase
        // and startPurchase can use it, and onDestroy disposes it.
        mHelper = IabHelper.getInstance(getApplication());
        mHelper.startSetup();

        // Only the opened event matters here: it refreshes the sync mark in the menu page.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                checkYosoSynchronized();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        hamburgerWebView = (CustomWebView) findViewById(R.id.hamburger_link);
        hamburgerWebView.getSettings().setAllowFileAccess(true);
        hamburgerWebView.setHorizontalScrollBarEnabled(false);
        // Every touch state change rechecks the sync mark. During ACTION_MOVE the drawer is told
        // not to intercept touches and LOCK_MODE_LOCKED_OPEN is passed for the menu view, so
        // scrolling inside the menu is not taken by the drawer; any other event passes
        // LOCK_MODE_UNLOCKED again.
        hamburgerWebView.setmOnTouchEventCallback(new CustomWebView.OnTouchEventCallback() {
            @Override
            public void onTouchStateChanged(int event) {
                // ユーザーがタッチしたらA-FRSの同期をチェック
                checkYosoSynchronized();
                if (event != MotionEvent.ACTION_MOVE) {
                    mDrawerLayout.requestDisallowInterceptTouchEvent(false);
                    mDrawerLayout.n(hamburgerWebView, DrawerLayout.LOCK_MODE_UNLOCKED);
                } else {
                    // 移動中はドロワーを開いたまま固定する
                    mDrawerLayout.requestDisallowInterceptTouchEvent(true);
                    mDrawerLayout.n(hamburgerWebView, DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                }
            }
        });
        hamburgerWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes a JavaScriptEntryPoint to the menu page under the name GALVEVEX, the same name
        // the browser windows use.
        hamburgerWebView.addJavascriptInterface(new JavaScriptEntryPoint(this), "GALVEVEX");
        hamburgerWebView.setWebChromeClient(new WebChromeClient());
        // The menu view never navigates itself: every non-null URL either loads in the main window
        // or goes to the active window's confirmOpenBrowser, and true is returned.
        hamburgerWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url == null) {
                    return false;
                }
                StringBuffer strBuf = new StringBuffer("https://");
                if (url.startsWith("file://")) {
                    strBuf.append(appBean.getDomain()).append(url.substring("file://".length()));
                    loadUrl(strBuf.toString());
                    closeHamburgerMenu();
                    return true;
                }

                // While logged in, links to the pog path and the world, paddock and shop domains
                // are replaced by URLs from getPogLoginUrl or getWebSsoLoginUrl; the checks run in
                // order, so a later one tests the already rewritten URL.
                if (url.contains("jra-van.jp/pog/")
                        && AuthUtil.isAuth(appBean.getLoginUrl())) {
                    url = appBean.getPogLoginUrl();
                }
                if (url.contains(appBean.getWorldDomain())
                        && AuthUtil.isAuth(appBean.getLoginUrl())) {
                    url = appBean.getWebSsoLoginUrl(url);
                }
                if (url.contains(appBean.getPaddockSSODomain())
                        && AuthUtil.isAuth(appBean.getLoginUrl())) {
                    url = appBean.getWebSsoLoginUrl(url);
                }
                if (url.contains(appBean.getShopSSODomain())
                        && AuthUtil.isAuth(appBean.getLoginUrl())) {
                    url = appBean.getWebSsoLoginUrl(url);
                }

                //メインWebViewでブラウザ起動
                BrowserWebView activeWebView = appBean.getActiveView();
                activeWebView.confirmOpenBrowser(BrowserActivity.this, url, false);
                // WebView で発生した他ドメインへのリンクは他アプリで開く
                return true;
            }
        });
        // First load of the menu page; a RELOAD_HAMBURGER_MENU_ID message repeats it.
        loadHamburgerUrl();

        imgViewHanburgerButton = (ImageView) findViewById(R.id.ic_hamburger);
        imgViewHanburgerButton.setOnClickListener(hamburgerButtonOnClickListener);
        imgViewHanburgerLandButton = (ImageView) findViewById(R.id.ic_hamburger_land);
        imgViewHanburgerLandButton.setOnClickListener(hamburgerButtonOnClickListener);

        // Sized here and again on every configuration change.
        setDrawerWidth();
    }

    /**
     * Restores the application-level state written by onSaveInstanceState; keys must match those
     * used there. A true restoreWindow makes onResume rebuild the saved windows.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        appBean.setReload(savedInstanceState.getBoolean("reload"));
        appBean.setWindowsListReload(savedInstanceState.getBoolean("windowsListReload"));
        appBean.setLoadUrl(savedInstanceState.getString("loadUrl"));
        appBean.setSuid(savedInstanceState.getString("suid"));
        appBean.setAuthStatus(savedInstanceState.getString("authStatus"));
        appBean.setCarrierId(savedInstanceState.getString("carrierId"));
        appBean.setArtiNewUpdateTime(savedInstanceState.getString("artiNewUpdateTime"));
        appBean.setArtiLastUpdateTime(savedInstanceState.getString("artiLastUpdateTime"));
        appBean.setArtiUpdateFlg(savedInstanceState.getString("artiUpdateFlg"));
        appBean.setHttpStatus(savedInstanceState.getInt("httpStatus"));
        appBean.setResponseBody(savedInstanceState.getString("responseBody"));
        isRestoreWindow = savedInstanceState.getBoolean("restoreWindow");
    }

    /**
     * Writes the keys that onRestoreInstanceState reads back; auth is the exception and is read in
     * onCreate, before the handler and views exist.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("auth", appBean.getAuth());
        outState.putBoolean("reload", appBean.isReload());
        outState.putBoolean("windowsListReload", appBean.isWindowsListReload());
        outState.putString("loadUrl", appBean.getLoadUrl());
        outState.putString("suid", appBean.getSuid());
        outState.putString("authStatus", appBean.getAuthStatus());
        outState.putString("carrierId", appBean.getCarrierId());
        outState.putString("artiNewUpdateTime", appBean.getArtiNewUpdateTime());
        outState.putString("artiLastUpdateTime", appBean.getArtiLastUpdateTime());
        outState.putString("artiUpdateFlg", appBean.getArtiUpdateFlg());
        outState.putInt("httpStatus", appBean.getHttpStatus());
        outState.putString("responseBody", appBean.getResponseBody());
        outState.putBoolean("restoreWindow", isRestoreWindow);
    }

    /**
     * Maps the two private dialog IDs to their builders and leaves other IDs to the base activity;
     * showNotifiSettingDialog returns null when no prompt is needed.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            case NOTIFICATION_DIALOG_ID:
                dialog = showNotifiSettingDialog();
                break;
            case NETWORK_ERROR_DIALOG_ID:
                dialog = showNetworkErrorDialog();
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Runs on every return to the screen and on each default handler message: makes sure windows
     * exist, attaches the active window to webLayout, loads any pending URL and refreshes the lock
     * icon, back buttons and news icon before the SUID check.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Does nothing once the window list exists; only the first resume after the list was
        // cleared builds it.
        createWindow();
        // The analytics bridge is added to whichever window is active, again on each resume.
        webView = appBean.getActiveView();
        // Analytics Web Interfaceをwebviewに登録
        webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
        // The footer kind follows the attached window, so switching windows switches footers on
        // the next setBrowserLayoutVisiBility call.
        footerMenuKind = webView.getFooterMenuKind();

        // Skipped while startNotify or startBillingNotify is set; startActivity and onPause clear
        // startNotify.
        if (!appBean.isStartNotify() && !appBean.isStartBillingNotify()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String noticeSetting = preferences.getString(PreferencesUtil.getResourseString(
                    getApplicationContext(), R.string.KEY_MAJIN_SET_PUSH), "0");
            boolean dialogShowed = preferences.getBoolean(PreferencesUtil.getResourseString(
                    getApplicationContext(), R.string.KEY_MAJIN_SET_DIALOG_SHOWED), false);
            // The push prompt appears once: showNotifiSettingDialog records
            // KEY_MAJIN_SET_DIALOG_SHOWED, so dialogShowed is true afterwards.
            if (AuthUtil.isAuth(appBean.getTopPageUrl())) {
                if (appBean.pushReceivable() && !dialogShowed) {
                    showDialog(NOTIFICATION_DIALOG_ID);
                }
            }

            // 元の画面に戻す
            if (AuthUtil.isAuth(appBean.getTopPageUrl()) && isRestoreWindow) {
                // Cleared first so this restore happens once per flag.
                isRestoreWindow = false;
                // onCreate 時のみの処理
                if (appBean.getLoadUrl() == null && firstBoot) {
                    // First boot without a pending URL: discard all windows, load the top page,
                    // make window 0 active and post a default message so onResume runs again with
                    // that state.
                    appBean.removeAllWindow();
                    webView.loadUrl(appBean.getTopPageUrl());
                    appBean.setActivePosition(0);
                    Message msg = new Message();
                    msg.setData(new Bundle());
                    handler.sendMessage(msg);
                } else {
                    // Otherwise rebuild the windows from preferenceWindowList and pick up the
                    // restored active one.
                    restoreWindow(false);
                    webView = appBean.getActiveView();
                }
            }

        }

        // A view can have only one parent, so the window is detached from any previous parent and
        // the container emptied before the window is added at full size.
        LinearLayout webLayout = (LinearLayout) findViewById(R.id.webLayout);
        if (webLayout != null) {
            ViewGroup viewGroup = (ViewGroup) webView.getParent();
            if (viewGroup != null) {
                viewGroup.removeAllViews();
            }
            webLayout.removeAllViews();
            webLayout.addView(webView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }

        webView.requestFocus();
        // A pending URL from another screen or from saved state is loaded once and then cleared.
        if (!ValidateUtil.isNullOrEmptyWithTrim(appBean.getLoadUrl())) {
            webView.loadUrl(appBean.getLoadUrl());
            appBean.setLoadUrl(null);
        }

        // Lock icon rule, shared with BrowserWebChromeClient.checkSslIcon: any /ArMember/ page, or
        // an /ArKeiba/ page whose URL contains Ssl.do.
        if (webView.getOriginalUrl() != null
                && (webView.getOriginalUrl().contains("/ArMember/")
                || (webView.getOriginalUrl().contains("/ArKeiba/")
                && webView.getOriginalUrl().contains("Ssl.do")))) {
            if (webSslIcon != null) {
                webSslIcon.setVisibility(View.VISIBLE);
            }
            if (webSslIconLand != null) {
                webSslIconLand.setVisibility(View.VISIBLE);
            }
        } else {
            if (webSslIcon != null) {
                webSslIcon.setVisibility(View.GONE);
            }
            if (webSslIconLand != null) {
                webSslIconLand.setVisibility(View.GONE);
            }
        }

        // Back is enabled only when the active window has history; the hardware back key still
        // reaches onClickBack, which then offers to close the window or quit.
        if (backButton != null) {
            if (webView.canGoBack()) {
                backButton.setEnabled(true);
            } else {
                backButton.setEnabled(false);
            }
        }
        if (backButtonLand != null) {
            if (webView.canGoBack()) {
                backButtonLand.setEnabled(true);
            } else {
                backButtonLand.setEnabled(false);
            }
        }

        // ニュース表示チェック
        changeNewsIcon();

        // Starts a SUID lookup without a spinner when none is stored yet.
        getSuid(false);
    }

    /**
     * Handles rotation in place: switches header and footer variants, redraws the news icon from
     * the stored flag ("1" selects the highlighted icon) and resizes the menu.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        changeOrientationSettings(newConfig.orientation, isIdLoginPage);

        // 画面変わったに伴いニュースアイコンも一応更新
        if ("1".equals(appBean.getArtiUpdateFlg())) {
            // 本文UP：赤
            changeNewsButtonToUp();
        } else {
            // 本文なし：黒
            changeNewsButtonToNoUp();
        }

        setDrawerWidth();

    }

    /**
     * Reapplies the orientation layout on every focus change as well.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        changeOrientationSettings(getResources().getConfiguration().orientation, isIdLoginPage);
    }

    // 画面回転時の表示切替制御
    private void changeOrientationSettings(int orientation, boolean isIdLoginPage) {

        // The portrait branch calls moveToFirstPage before clearing bLandScape, because
        // moveToFirstPage only scrolls while bLandScape is still true; the footers therefore snap
        // back to their first page only on a landscape-to-portrait switch.
        int orientationLandscape = Configuration.ORIENTATION_LANDSCAPE;
        if (orientation == orientationLandscape) {
            bLandScape = true;
            setShortcutMenuLayoutVisiBility(isIdLoginPage);
            setBrowserLayoutVisiBility(isIdLoginPage);
        } else {
            moveToFirstPage();
            bLandScape = false;
            setShortcutMenuLayoutVisiBility(isIdLoginPage);
            setBrowserLayoutVisiBility(isIdLoginPage);
        }
    }


    /**
     * Marks KEY_YOSO_SET_DIALOG_SHOWED, disposes billing, saves and destroys every window, frees
     * the shared bitmap and drops references; since removeWindowList leaves the application's
     * window list null, the next instance rebuilds windows from preferences.
     */
    @Override
    public void onDestroy() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PreferencesUtil.getResourseString(this,
                R.string.KEY_YOSO_SET_DIALOG_SHOWED), true);
        editor.commit();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        if (appBean != null) {
            if (appBean.pushReceivable()) {
                try {
                    unregisterReceiver(mUpdateUIReceiver);
                } catch (IllegalArgumentException e) {
                    // レシーバーが登録されていない場合の処理（何もしない）
                }
            }
        }

        // IABヘルパーの解放
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
        // Saves each window's URL and screenshot before destroying it.
        removeWindowList();

        // mDummyBitmap is the fallback thumbnail shared by every window's getBitmap and is
        // recycled once here.
        if (mDummyBitmap != null && !mDummyBitmap.isRecycled()) {
            mDummyBitmap.recycle();
            mDummyBitmap = null;
        }

        alertDialogBuilder = null;
        authDelayHandler = null;
        majinDelayHandler = null;
        pushDialog = null;
        authDialog = null;
        preferenceWindowList = null;
        authTask = null;
        handler = null;
        webView = null;
        appBean = null;
        // The finish override ignores calls while already finishing, so calling it here does not
        // finish twice.
        finish();
        // Pairs with AdjustBridge.registerAndGetInstance in each BrowserWebView constructor.
        AdjustBridge.unregister();
        super.onDestroy();
    }

    /**
     * Handles a URL handed to the running activity: http or https URLs on the app's host, or in
     * debug mode on hosts starting with ts, load in the active window; other web hosts go to
     * openBrowser; anything else, such as another scheme or a URL without host, is dropped.
     * Without a URL, a true terminate extra ends the app.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newUrl = intent.getStringExtra("url");
        if (newUrl != null) {
            Uri uri = Uri.parse(newUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (host != null && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
                if (host.equals(appBean.getHost()) || (appBean.isDebugMode() && host.startsWith("ts"))) {
                    webView.loadUrl(newUrl);
                } else {
                    // 他ドメインのURLは他アプリで開く
                    webView.openBrowser(BrowserActivity.this, newUrl);
                }
            }
        } else if (intent.getBooleanExtra("terminate", false)) {
            onClickTerminate(null);
        }
    }

    /**
     * Re-entered after the GET_ACCOUNTS prompt; the current permission state decides: granted
     * opens the account chooser, denied with rationale allowed asks to tap again, denied without
     * rationale points to system settings. An empty grantResults does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case GET_ACCOUNT_PERMISSION: {
                // パーミッションの取得ができたかの判定
                int accountsParmission = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
                if (grantResults.length > 0) {
                    if (accountsParmission == PackageManager.PERMISSION_GRANTED) {
                        // パーミッションがOKの場合
                        getGoogleAccountForVersion8(SHOW_GET_ACCOUNTS);
                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                        // パーミッションがNGの場合で、１度拒否している場合、もっかいお願いアラートを出す
                        alertMessage("本機能を使用するためには、「連絡先へのアクセス」の許可が必要となります。\nお手数ですが、再度ボタンをタップしていただき、権限の許可をお願い致します。");
                    } else {
                        // 禁止ボタンを選択し、「今後は表示しない」がチェックされた場合のみ、
                        // ここに飛ばされるようなのでパーミッション変えて、ってアラートを出す
                        alertMessage("本機能を使用するためには、「連絡先へのアクセス」の許可が必要となります。\nお手数ですが、端末の設定画面＞アプリ＞JRA-VANと進み、権限の許可をお願い致します。");
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Non-cancelable OK-only alert used for the permission messages.
     */
    private void alertMessage(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setTitle("権限エラー");
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setPositiveButton("OK", null);
        alert.show();
    }

    // Googleアカウント選択画面を表示
    private void getGoogleAccountForVersion8(int requestCode) {
        AccountManager.get(this);
        // Opens the system account chooser limited to accounts of type com.google; the picked name
        // returns as SHOW_GET_ACCOUNTS and is handed to the page's setGmailAccount.
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true,
                null, null, null, null), requestCode);
    }

    /**
     * デバイストークン再取得
     */
    private void majinProcess() {
        // majinStart is set before registering so the receiver accepts the result; the spinner
        // cannot be cancelled and closes through handleConnectingUpdate or the timeout.
        majinStart = true;
        pushDialog = new ProgressDialog(this);
        pushDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pushDialog.setMessage("通知設定中...");
        pushDialog.setCancelable(false);
        pushDialog.show();
        FCMUtil.asyncRegisterWithServer(this);
        if (majinDelayHandler == null) {
            majinDelayHandler = new Handler();
        }
        // After 60 000 ms majinDialogDismiss treats a still-showing spinner as failure, status 4.
        majinDelayHandler.postDelayed(majinDialogDismiss, 60 * 1000);
    }

    // サーバからメッセージを受け取るためのReceiver
    private final BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        // A missing Status extra reads as 4, the failure status, so a broadcast without it during
        // registration shows the error dialog.
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("BrowserActivity, mUpdateUIReceiver#onReceive, majinStart : " + majinStart
                    + ", status : " + intent.getIntExtra("Status", 4));
            if (majinStart) {
                handleConnectingUpdate(intent.getIntExtra("Status", 4));
            }
        }
    };

    // 通知設定登録状態更新
    private void handleConnectingUpdate(int state) {
        // Clears majinStart and the spinner first so later broadcasts and the pending timeout find
        // nothing to act on. Status 1 opens getMajinSelectUrl in the active window, status 4
        // resets the stored registration id and shows an error, and any other value only closes
        // the spinner.
        majinStart = false;
        if (pushDialog != null) {
            pushDialog.dismiss();
            pushDialog = null;
        }
        if (state == 1) {
            webView.loadUrl(appBean.getMajinSelectUrl());
        }
        if (state == 4) {
            DeviceRegistrarUtil.setRegistrationId(this, null, "0", false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("通知設定エラー");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(true);
            builder.setMessage("通知設定中にエラーが発生しました。\n\n※端末を圏内で使用していて、データ接続が可能なことを確認してください。");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Timeout for the SUID spinner, posted 30 s after getSuid; does nothing if the lookup already
     * closed it.
     */
    private final Runnable suidDialogDismiss = new Runnable() {
        @Override
        public void run() {

            if (suidDialog != null && suidDialog.isShowing()) {
                suidDialog.dismiss();
                suidDialog = null;
            }
        }
    };

    /**
     * Timeout for the login spinner, posted 60 s after auth starts AuthTask.
     */
    private final Runnable authDialogDismiss = new Runnable() {
        @Override
        public void run() {

            if (authDialog != null && authDialog.isShowing()) {
                authDialog.dismiss();
                authDialog = null;
            }
        }
    };

    /**
     * Registration timeout; it reports failure only if the spinner is still up, because
     * handleConnectingUpdate nulls pushDialog when a result arrived first.
     */
    private final Runnable majinDialogDismiss = new Runnable() {
        @Override
        public void run() {

            if (pushDialog != null && pushDialog.isShowing()) {
                pushDialog.dismiss();
                pushDialog = null;
                // pushDialog is already null here, so handleConnectingUpdate skips its own dismiss
                // and goes straight to the error dialog.
                handleConnectingUpdate(4);
            }
        }
    };

    /**
     * Timeout for the purchase spinner; setWaitScreen reposts it on each start.
     */
    private final Runnable billingDialogDismiss = new Runnable() {
        @Override
        public void run() {

            if (billingDialog != null && billingDialog.isShowing()) {
                billingDialog.dismiss();
                billingDialog = null;
            }
        }
    };

    /**
     * Builds the first window list only when the application has none. Unregistered users get one
     * window on the login-continue page, or the top page if the skip flag is set. For registered
     * users, saved windows are collected into preferenceWindowList, then the first window is
     * chosen from the login and HTTP state: the server's response body, a local network error page
     * with a retry dialog, or a logged-in window that loads the top page unless windows will be
     * restored.
     */
    private void createWindow() {
        LogUtil.d("BrowserActivity::createWindow");
        LogUtil.d("BrowserActivity::createWindow -> appBean     = " + appBean.toString());
        LogUtil.d("BrowserActivity::createWindow -> coockie     = " + AuthUtil.isAuth(appBean.getTopPageUrl()));

        if (appBean.getWebViewList() == null) {
            appBean.setWebViewList(new ArrayList<BrowserWebView>());

            // 認証していない場合
            if (!AuthUtil.isRegisted(getApplicationContext())) {

                // JVANIDの問い合わせか、スキップの場合はJRAーVANトップを開く
                String loginSkip = appBean.getMymenuContinueChkUrl();
                // Boolean.valueOf gives false for null or any text other than true (ignoring
                // case), so a missing flag means no skip.
                Boolean skipFlg = Boolean.valueOf(PreferencesUtil.getPreference(getApplicationContext(), R.string.LOGIN_SKIP_FLG));
                if (skipFlg == true) {
                    // スキップの場合はJRA-VAN　TOPを開く
                    loginSkip = appBean.getTopPageUrl();
                }
                BrowserWebView browserWebView = new BrowserWebView(this, loginSkip, 0, null, null, null, null);
                addWindow(browserWebView);
            } else {
                LogUtil.d("BrowserActivity::createWindow -> http status = " + appBean.getHttpStatus());

                // Reads up to 8 saved windows, keys W0000..W0007 for URLs and T0000..T0007 for
                // titles, matching what saveWindowList writes for positions 0 to 7.
                List<String[]> list = new ArrayList<String[]>();
                for (int i = 0; i < 8; i++) {
                    String url = PreferencesUtil.getPreference(getApplicationContext(), "W000" + String.valueOf(i));
                    String title = PreferencesUtil.getPreference(getApplicationContext(), "T000" + String.valueOf(i));
                    if (url != null) {
                        String[] _host = url.split("/");
                        if (_host.length >= 4) {

                            // ログイン系以外のページなら復元対象
                            if (!"ArMember".equals(_host[3]) && !url.contains("/ArMember/WAAlAth0001.do")
                                    && !url.contains("/ArKeiba/Mena1002Tran.do") && !url.equals(appBean.getInfoUrl())) {
                                // One restorable URL makes the whole list restorable; login-type
                                // URLs stay in the list but are replaced by the top page.
                                isRestoreWindow = true;
                            } else {
                                // 保存しようとしたのがログイン系だった場合は開き直し
                                url = appBean.getTopPageUrl();
                            }
                            String[] param = {
                                    url, title
                            };
                            list.add(param);
                        }
                    }
                }
                // Kept for restoreWindow; skipped entries leave no gaps, so restored positions are
                // renumbered from 0.
                preferenceWindowList = list;


                // Not logged in: the stored HTTP status and response body choose the first page.
                if (!AuthUtil.isAuth(appBean.getTopPageUrl())) {
                    // 503エラーの場合、メンテナンスのページが表示されているので、再接続ボタンは表示しない
                    if (appBean.getHttpStatus() == 503) {
                        // 503 shows the response body itself with the site as base URL; loginError
                        // is the history marker that onPageStarted turns back into this content.
                        BrowserWebView browserWebView = new BrowserWebView(this, null, 0, null, "https://" + appBean.getDomain(), appBean.getResponseBody(), "loginError");
                        addWindow(browserWebView);
                    } else if (appBean.getHttpStatus() == 503 || appBean.getHttpStatus() == 200) {
                        // ログイン不可の場合
                        if (AuthUtil.isAuth(appBean.getTopPageUrl())) {
                            BrowserWebView browserWebView = new BrowserWebView(this, appBean.getTopPageUrl(), 0, null, null, null, null);
                            addWindow(browserWebView);
                        } else {
                            // Empty or JSON bodies lead to the local error page and retry dialog;
                            // any other body is shown as HTML after the stored login is cleared.
                            if (ValidateUtil.isNullOrEmptyWithTrim(appBean.getResponseBody())
                                    || ValidateUtil.isJsonObject(appBean.getResponseBody())) {
                                // %TOP_PAGE_URL% in the asset is replaced with the top page URL
                                // before display.
                                String html = FileUtil.getAssetFile(this, "network_error.html");
                                html = html.replaceAll("%TOP_PAGE_URL%", appBean.getTopPageUrl());
                                // The asset folder is the base URL for the local error page, and
                                // networkError is its history marker.
                                BrowserWebView browserWebView = new BrowserWebView(this, null, 0, null, "file:///android_asset/", html, "networkError");
                                addWindow(browserWebView);
                                showDialog(NETWORK_ERROR_DIALOG_ID);
                            } else {
                                appBean.clearAuth();
                                BrowserWebView browserWebView = new BrowserWebView(this, null, 0, null, "https://" + appBean.getDomain(), appBean.getResponseBody(), "loginError");
                                addWindow(browserWebView);
                            }
                        }
                    } else {
                        // ネットワークエラーまたは通信エラーの場合
                        String html = FileUtil.getAssetFile(this, "network_error.html");
                        html = html.replaceAll("%TOP_PAGE_URL%", appBean.getTopPageUrl());
                        BrowserWebView browserWebView = new BrowserWebView(this, null, 0, null, "file:///android_asset/", html, "networkError");
                        addWindow(browserWebView);
                        showDialog(NETWORK_ERROR_DIALOG_ID);
                    }
                } else {
                    // Logged in: record the login with the stored ID. The window starts empty;
                    // when saved windows will be restored onResume fills them, otherwise the top
                    // page loads now.
                    appBean.setAuth(true, PreferencesUtil.getGalveVexId(getApplicationContext())); // jravanidを渡す
                    BrowserWebView browserWebView = new BrowserWebView(this, null, 0, null, null, null, null);
                    addWindow(browserWebView);
                    if (!isRestoreWindow) {
                        webView = (BrowserWebView) appBean.getActiveView();
                        webView.loadUrl(appBean.getTopPageUrl());
                    }
                }
            }
        }
    }

    /**
     * Windows live in the application's list, so they outlive this activity instance until
     * removeWindowList clears it.
     */
    public void addWindow(BrowserWebView webView) {
        appBean.getWebViewList().add(webView);
    }

    /**
     * Index into the application's list; windows added in this class take the list size as their
     * position.
     */
    public BrowserWebView get(int position) {
        return (BrowserWebView) appBean.getWebViewList().get(position);
    }

    public int getWindowSize() {
        return appBean.getWebViewList().size();
    }

    /**
     * Opens the top page in a new window.
     */
    public void onClickAddWindow(View v) {
        onClickAddWindow(v, appBean.getTopPageUrl());
    }

    /**
     * Adds a window only while fewer than getMaxWindow exist, otherwise does nothing. A null URL
     * duplicates the active window through clone. The new window becomes active and a default
     * message reruns onResume to show it.
     */
    public void onClickAddWindow(View v, String url) {
        if (appBean.getMaxWindow() > appBean.getWebViewList().size()) {
            // The new index is the current size, e.g. with 3 windows the new one is 3.
            int position = appBean.getWebViewList().size();
            if (url != null) {
                addWindow(new BrowserWebView(this, url, position, null, null, null, null));
            } else {
                // The clone source is the window at the active position.
                BrowserWebView currentWebView = (BrowserWebView) appBean.getWebViewList().get(appBean.getActivePosition());
                addWindow(currentWebView.clone(currentWebView, position));
            }
            appBean.setActivePosition(position);

            Message msg = new Message();
            msg.setData(new Bundle());
            handler.sendMessage(msg);
        }
    }

    /**
     * Back order: page history first, then closing the window when more than one is open, then
     * quitting the app; closing and quitting each ask first.
     */
    public void onClickBack(View v) {
        closeHamburgerMenu();
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (appBean.getWebViewList().size() > 1) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("ウィンドウを閉じる");
            dialog.setMessage(R.string.MSG_ALERT_BROWSER_WINDOW_CLOSE);
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Removes the active window by its position and reruns onResume so the
                    // remaining active window is attached.
                    appBean.removeWindow(webView.getPosition());
                    onResume();
                }
            });
            // キャンセルを追加
            dialog.setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.create().show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("アプリ終了");
            dialog.setMessage(R.string.MSG_ALERT_BROWSER_APP_FINISH);
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.setPositiveButton("終了する", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // isFinishing stops a second tap from acting after finish has started.
                    if (!isFinishing()) {
                        appBean.removeAllWindow();
                        finish();
                        onClickTerminate(null);
                    }
                }
            });
            // キャンセルを追加
            dialog.setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.create().show();
        }
    }

    public void onClickForward(View v) {
        closeHamburgerMenu();
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    /**
     * If checkAndAuth starts a login nothing reloads here; AuthTask reloads or opens the page when
     * done.
     */
    public void onClickReload(View v) {
        closeHamburgerMenu();
        if (!checkAndAuth(null)) {
            String url = webView.getOriginalUrl();

            // ログイン関連ページの場合はトップを開き直す
            boolean contains = url != null && (url.contains("/ArMember/WAAlAth0001.do")
                    || url.contains("/ArMember/WAAlMem0005.do")
                    || url.contains("/ArMember/WAAlAth0005.do")
                    || url.contains("/ArMember/WAAlLgn0012.do")
                    || url.contains("/ArMember/WAAlMem0004.do"));

            // While logged in, reloading one of the listed member pages opens the top page
            // instead; about:blank is never reloaded.
            if (contains && AuthUtil.isAuth(appBean.getTopPageUrl())) {
                webView.loadUrl(appBean.getTopPageUrl());
            } else {
                if (!"about:blank".equals(webView.getOriginalUrl())) {
                    webView.reload();
                }
            }
        }
    }

    /**
     * Only cookies are cleared; the windows keep their pages.
     */
    public void onClickClearCookie(View v) {
        closeHamburgerMenu();
        AuthUtil.removeCookie(getApplicationContext());
    }

    /**
     * Clears cache, history and form data of the active window only, but WebStorage data for all
     * origins.
     */
    public void onClickClearCache(View v) {
        closeHamburgerMenu();
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * Recycles every window's cached thumbnails before opening the window list, so only newly
     * decoded ones stay in memory.
     */
    public void onClickWindowList(View v) {
        closeHamburgerMenu();
        for (BrowserWebView appBean_webView : appBean.getWebViewList()) {
            if (appBean_webView.mOldBitmap != null && !appBean_webView.mOldBitmap.isRecycled()) {
                appBean_webView.mOldBitmap.recycle();
                appBean_webView.mOldBitmap = null;
            }
            if (appBean_webView.mNewBitmap != null && !appBean_webView.mNewBitmap.isRecycled()) {
                appBean_webView.mNewBitmap.recycle();
                appBean_webView.mNewBitmap = null;
            }
        }
        Intent intent = new Intent(this, WindowListActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        startActivityForResult(intent, SHOW_WINDOW_LIST);
    }

    public void onClickBalanceMenu(View v) {
        Intent intent = new Intent(this, BalanceMenuActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    /**
     * Settings results return as SHOW_SETTING: a terminate extra ends the app, a reload request
     * reloads the page.
     */
    public void onClickSettings(View v) {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        startActivityForResult(intent, SHOW_SETTING);
    }

    /**
     * Closes the menu before the base class handles the notify button.
     */
    @Override
    public void onClickNotify(View v) {
        closeHamburgerMenu();
        super.onClickNotify(null);
    }

    /**
     * Saves every window's URL, title and screenshot so the next start can restore them, then
     * closes the menu.
     */
    @Override
    public void onPause() {
        LogUtil.d("BrowserActivity::onPause -> appBean     = " + appBean.toString());
        LogUtil.d("BrowserActivity::onPause -> coockie     = " + AuthUtil.isAuth(appBean.getTopPageUrl()));

        // Clearing startNotify lets onResume run its prompts on the next resume.
        appBean.setStartNotify(false);
        appBean.setStartUrlScheme(false);
        appBean.setActivePosition(appBean.getActivePosition());

        if (appBean != null && appBean.getWebViewList() != null) {
            for (BrowserWebView bwv : appBean.getWebViewList()) {
                if (bwv != null) {
                    saveWindowList(bwv, bwv.getOriginalUrl());
                }
            }
        }
        closeHamburgerMenu();
        super.onPause();
    }

    /**
     * Shortcut buttons load their fixed URLs through loadUrl, which checks the login and adds the
     * custom headers.
     */
    public void onClickShutuba(View v) {
        loadUrl(appBean.getShutubaUrl());
    }

    public void onClickOdds(View v) {
        loadUrl(appBean.getOddsUrl());
    }

    public void onClickRaceAnalysis(View v) {
        loadUrl(appBean.getRaceAnalysisUrl());
    }

    public void onClickPurchaseList(View v) {
        Intent intent = new Intent(this, PurchasePlanActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        startActivityForResult(intent, SHOW_PURCHASE_LIST);
    }

    public void onClickStop(View v) {
        closeHamburgerMenu();
        webView.stopLoading();
    }

    /**
     * Finishes this activity and then calls the application's onTerminate.
     */
    public void onClickTerminate(View v) {
        finish();
        appBean.onTerminate();
    }

    /**
     * Makes finish idempotent: calls while already finishing are ignored.
     */
    @Override
    public void finish() {
        if (!isFinishing()) {
            super.finish();
        }
    }

    /**
     * Unlike the shortcut buttons, this closes the menu first.
     */
    public void onClickTop(View v) {
        closeHamburgerMenu();
        webView.loadUrl(appBean.getTopPageUrl());
    }

    /**
     * じぶんのお知らせボタン処理
     *
     * @param v
     */
    public void onClickOshirase(View v) {
        loadUrl(appBean.getOshiraseUrl());
    }

    /**
     * MY注目馬ボタン処理
     *
     * @param v
     */
    public void onClickMyChumokuba(View v) {
        loadUrl(appBean.getMyChumokubaUrl());
    }

    /**
     * レース一覧　
     */
    public void onClickRaceList(View v) {
        // Shows the race list in DialogBrowserActivity with the current page as refererUrl; a link
        // chosen there comes back as SHOW_DIALOG_BROWSER.
        closeHamburgerMenu();
        Intent intent = new Intent(this, DialogBrowserActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // CLEAR_TOP with SINGLE_TOP reuses an existing DialogBrowserActivity instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", appBean.getShortCutRaceUrl());
        intent.putExtra("title", "今週のレース");
        intent.putExtra("refererUrl", webView.getOriginalUrl());
        startActivityForResult(intent, SHOW_DIALOG_BROWSER);
    }

    /**
     * 機能一覧表示
     *
     * @param v
     */
    public void onClickMenuList(View v) {
        Intent intent = new Intent(this, DialogBrowserActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", appBean.getShortCutMenuUrl());
        intent.putExtra("title", "機能一覧");
        startActivityForResult(intent, SHOW_DIALOG_BROWSER);
    }

    /**
     * ニュース一覧
     *
     * @param v
     */
    public void onClickNewsList(View v) {
        // 一覧見たのでボタン戻す
        appBean.saveNewsPreferences(appBean.getArtiNewUpdateTime(), "0");
        // ニュース表示チェック
        changeNewsIcon();
        // ニュース・コラムを表示
        loadUrl(appBean.getNewsAndColumnURL());
    }

    /**
     * Sets hasNetworkErrorDialog so the notice and review popups wait; AuthTask clears it after a
     * successful login. Retry reruns auth with the last pending URL, quit finishes the activity.
     */
    private Dialog showNetworkErrorDialog() {
        hasNetworkErrorDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("サーバに接続できません");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(false);
        builder.setMessage("サーバに接続できませんでした。再接続しますか？");
        builder.setPositiveButton("再接続", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                auth(authAfterUrl);
            }
        });
        builder.setNegativeButton("終了する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        return builder.create();
    }

    /**
     * プッシュ通知設定お勧めダイアログ
     */
    private Dialog showNotifiSettingDialog() {

        // Builds a prompt only when logged in and KEY_MAJIN_SET_PUSH is still "0", which is also
        // its value when unset.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String noticeSetting = preferences.getString(PreferencesUtil.getResourseString(
                getApplicationContext(), R.string.KEY_MAJIN_SET_PUSH), "0");

        // プッシュ通知設定がまだなら
        if (AuthUtil.isAuth(appBean.getTopPageUrl()) && "0".equals(noticeSetting)) {
            // Records the prompt as shown before building it, so onResume never asks again,
            // whichever button is pressed.
            SharedPreferences.Editor shownDialogFlg = preferences.edit();
            shownDialogFlg.putBoolean(PreferencesUtil.getResourseString(
                    getApplicationContext(), R.string.KEY_MAJIN_SET_DIALOG_SHOWED), true);
            shownDialogFlg.commit();

            // Holds back the notice popup until a button is pressed; Cancel then offers it.
            hasMajinSettingDialog = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("プッシュ通知設定");
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setCancelable(false);
            builder.setMessage("プッシュ通知（馬迅View通知）が設定されていません。設定しますか？\n\n" +
                    "※プッシュ通知でレース結果やMy注目馬情報などが通知されます。");
            // 設定するボタン
            builder.setPositiveButton("設定する", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    webView.loadUrl(appBean.getMajinMenuUrl());
                    hasMajinSettingDialog = false;
                }
            });
            // 設定しないボタン
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hasMajinSettingDialog = false;
                    // キャンセル時
                    startOshiraseDialog();
                }
            });
            return builder.create();
        } else {
            return null;
        }
    }

    /**
     * When the check on the menu view is true, the key only closes the menu; otherwise back goes
     * to onClickBack. Both paths return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (DrawerLayout.j(hamburgerWebView)) {
            closeHamburgerMenu();
            return false;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onClickBack(null);
                return false;
            }
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Routes results by request code. Several screens can end the app through a terminate extra;
     * window-list and dialog-browser results may open a URL, possibly in a new window; carrier
     * payment can hand back a URL to load or post.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHOW_SETTING && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("terminate", false)) {
            onClickTerminate(null);
            return;
        }
        // Settings asked for a reload: reload once and clear the flag.
        if (requestCode == SHOW_SETTING && appBean.isReload()) {
            onClickReload(null);
            appBean.setReload(false);
            return;
        }
        // Thumbnails decoded for the window list are recycled on return whatever the result;
        // RESULT_OK carries a URL to open in a new window.
        if (requestCode == SHOW_WINDOW_LIST) {
            if (appBean != null && appBean.getWebViewList() != null) {
                for (BrowserWebView appBean_webView : appBean.getWebViewList()) {
                    if (appBean_webView.mOldBitmap != null && !appBean_webView.mOldBitmap.isRecycled()) {
                        appBean_webView.mOldBitmap.recycle();
                        appBean_webView.mOldBitmap = null;
                    }
                    if (appBean_webView.mNewBitmap != null && !appBean_webView.mNewBitmap.isRecycled()) {
                        appBean_webView.mNewBitmap.recycle();
                        appBean_webView.mNewBitmap = null;
                    }
                }
            }
            if (resultCode == RESULT_OK) {
                onClickAddWindow(null, data.getStringExtra("url"));
                return;
            }
        } else if (requestCode == SHOW_PURCHASE_LIST && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("terminate", false)) {
                onClickTerminate(null);
                return;
            }
        } else if (requestCode == SHOW_VERSION_UP && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("terminate", false)) {
                onClickTerminate(null);
                return;
            }
            // After a version-up screen closes without terminating, the notice popup gets its
            // turn.
            startOshiraseDialog();
        } else if (requestCode == OPEN_CARRIER_PAYMENT_BROWSER && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("terminate", false)) {
                onClickTerminate(null);
                return;
            }
            if (data.getStringExtra("url") != null) {
                if (data.getStringExtra("param") != null) {
                    // A param extra makes the load a POST whose body is the param string's bytes
                    // in the platform default charset.
                    webView.postUrl(data.getStringExtra("url"), (data.getStringExtra("param")).getBytes());
                } else {
                    webView.loadUrl(data.getStringExtra("url"));
                }
            } else {
                if (appBean.isReload()) {
                    webView.reload();
                    return;
                }
            }
        } else if (requestCode == SHOW_DIALOG_BROWSER && resultCode == RESULT_OK) {
            // A non-zero int param, read as 0 when missing, asks for a new window; otherwise the
            // URL loads in the active one.
            if (data.getIntExtra("param", 0) != 0) {
                onClickAddWindow(null, data.getStringExtra("url"));
            } else {
                webView.loadUrl(data.getStringExtra("url"));
            }
        } else if (requestCode == SHOW_GET_ACCOUNTS) {
            super.onActivityResult(requestCode, resultCode, data);
            // The account name is placed between quotes in a javascript: URL calling
            // setGmailAccount; null data sends nothing.
            if (data != null) {
                // JSへGoogleアカウントを返す
                loadUrl("javascript:setGmailAccount(\"" + data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) + "\")");
            }
        } else if (requestCode == SHOW_APPLE_LOGIN) {
            // StartAppleLogin handles the result against the active window.
            StartAppleLogin.onAppleLoginActivityResult(resultCode, data, webView);
        }
    }

    /**
     * ブラウザウィンドウ用クラス
     */
    public class BrowserWebView extends GalveVexWebView {

        /**
         * Set to position + ".png"; getBitmap and saveScreenShot build the same name from the
         * position directly.
         */
        private String imageFileName;
        private int position;
        private View.OnLongClickListener longClickListener;
        private String title = null;
        /**
         * Value captured by analyzeUrlForFooter, stored with its last four characters masked by
         * setYParam.
         */
        private String yParam;
        private int footerMenuKind;// フッター切り替え用
        /**
         * Kept so isPageLoading can read the client's flag.
         */
        private final BrowserWebViewClient browserWebViewClient;
        /**
         * Thumbnails for the window list: getBitmap moves the previous mNewBitmap to mOldBitmap
         * before decoding, and callers recycle both.
         */
        private Bitmap mNewBitmap;
        private Bitmap mOldBitmap;
        /**
         * Deferred local content, set by the constructor when html is given and used on the first
         * onDraw.
         */
        private String baseUrl;
        private String html;
        private String type;

        private Map<String, String> raceInfo;

        /**
         * Creates one browser window: zoomable, with the app's user agent, the GALVEVEX bridge,
         * AdjustBridge registration and long-press link handling. When a login is needed the URL
         * is not loaded here; checkAndAuth keeps it as authAfterUrl and AuthTask loads it later.
         */
        public BrowserWebView(Context context, String url, int position,
                              String title, String baseUrl, String html, String type) {
            super(context);
            this.position = position;

            final WebSettings settings = this.getSettings();
            // onPageFinished sets the user agent again after every load.
            settings.setUserAgentString(appBean.getUserAgent());

            // 指もしくはキーボードで拡大・縮小ができるように変更
            settings.setBuiltInZoomControls(true);
            // ピンチイン・ピンチアウトで拡大・縮小できる
            settings.setSupportZoom(true);
            // Pinch zoom stays on while the on-screen zoom buttons are hidden.
            settings.setDisplayZoomControls(false);
            // Thumbnail name from the position, e.g. window 3 uses 3.png.
            this.imageFileName = position + ".png";
            this.title = title;
            this.addJavascriptInterface(new JavaScriptEntryPoint(BrowserActivity.this), "GALVEVEX");

            browserWebViewClient = new BrowserWebViewClient();
            setWebViewClient(browserWebViewClient);
            setWebChromeClient(new BrowserWebChromeClient());
            getSettings().setJavaScriptEnabled(true);

            // AdjustBridge.unregister in onDestroy pairs with this registration.
            AdjustBridge.registerAndGetInstance(BrowserActivity.this.getApplication(), this);

            // Returning false leaves every touch to the WebView.
            this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // リンクの長押しで開き方を選ぶ
            longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    HitTestResult hit = getHitTestResult();
                    return hit != null && hit.getType() == HitTestResult.SRC_ANCHOR_TYPE && showLongClickDialog(hit.getExtra());
                }
            };
            setOnLongClickListener(longClickListener);

            if (checkAndAuth(url)) {
                return;
            }

            // html takes precedence over url; its content loads later, in onDraw.
            if (html != null) {
                // ローカルファイルを読み込む場合はOnDrawのタイミングでする必要あるみたい
                this.baseUrl = baseUrl;
                this.html = html;
                this.type = type;
            } else {
                // Goes through the overridden loadUrl, which checks the login again and adds the
                // headers.
                this.loadUrl(url);
            }
        }


        //通常リンクの処理: リンクの種類によってwebViewの動作決定
        private boolean showLongClickDialog(String url) {
            // Returns true only when it shows the open-in dialog, consuming the long press. Null,
            // video, push-start, fragment-ending and host-less links return false; links to
            // another host go to confirmOpenBrowser and still return false.
            if (url == null) {
                return false;
            }
            if (url.contains("/ArKeiba/Mvid")) {
                return false;
            }
            if (url.contains("/android/MajinStart.html")) {
                return false;
            }
            if (url.contains("ArMember/#") || url.contains("ArKeiba/#") || url.endsWith("#")) {
                return false;
            }
            String host = Uri.parse(url).getHost();
            if (host == null) {
                return false;
            }
            // Same host test as onNewIntent: the app's host, or in debug mode any host starting
            // with ts.
            if (!host.equals(appBean.getHost()) && !(appBean.isDebugMode() && host.startsWith("ts"))) {
                confirmOpenBrowser(BrowserActivity.this, url,false);
                return false;
            } else {
                showWindowOpenDialog(url);
                return true;
            }
        }

        /**
         * Offers two choices from WindowOpenAdapter: item 0 loads the link in the active window,
         * item 1 adds a window at the end, makes it active and reruns onResume.
         */
        private void showWindowOpenDialog(final String url) {
            ListView listView = new ListView(BrowserActivity.this);
            WindowOpenAdapter adapter = new WindowOpenAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        appBean.getActiveView().loadUrl(url);
                    } else if (position == 1) {
                        int newPosition = appBean.getWebViewList().size();
                        addWindow(new BrowserWebView(BrowserActivity.this, url, newPosition, null, null, null, null));
                        appBean.setActivePosition(newPosition);
                        Message msg = new Message();
                        msg.setData(new Bundle());
                        handler.sendMessage(msg);
                    }
                    // alertDialogBuilder is assigned after this listener is created, but before
                    // any click, so it can be dismissed here.
                    alertDialogBuilder.dismiss();
                    alertDialogBuilder = null;
                }
            });
            alertDialogBuilder = new AlertDialog.Builder(BrowserActivity.this).setTitle("リンクを開く").setView(listView).create();
            alertDialogBuilder.show();

        }

        /**
         * Detaches clients and the long-click listener before the WebView is destroyed.
         */
        @Override
        public void destroy() {
            setWebChromeClient(null);
            setWebViewClient(null);
            setWebChromeClient(null);
            setOnLongClickListener(null);
            longClickListener = null;
            super.destroy();
        }

        /**
         * Copies only URL and title into a new window at the given position; back and forward
         * history is not carried over.
         */
        public BrowserWebView clone(BrowserWebView webView, int position) {
            return new BrowserWebView(BrowserActivity.this, webView.getOriginalUrl(), position, webView.getTitle(), null, null, null);
        }

        /**
         * Returns this window's thumbnail: decodes <position>.png from the app data path with
         * ARGB_4444 preferred, otherwise the shared dummy drawable. The earlier decode moves to
         * mOldBitmap so callers can recycle it.
         */
        public Bitmap getBitmap() {
            Bitmap srcBitmap = null;
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.ARGB_4444;
            option.outHeight = webView.getHeight() / 2;
            option.outWidth = webView.getWidth() / 2;
            File file = new File(FileUtil.getDataFilePath(getPackageName(),
                    this.getPosition() + ".png"));

            if (file.exists()) {
                mOldBitmap = mNewBitmap;

                srcBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
                mNewBitmap = srcBitmap;
                // Zero row bytes means no usable image, so the dummy is returned instead.
                if (mNewBitmap.getRowBytes() != 0) {
                    return mNewBitmap;
                }
            }

            // Decoded once and shared by every window until onDestroy recycles it.
            if (mDummyBitmap == null) {
                mDummyBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.dummy, option);
            }
            return mDummyBitmap;
        }

        public int getFooterMenuKind() {
            return footerMenuKind;
        }

        public String getImageFileName() {
            return imageFileName;
        }

        public int getPosition() {
            return position;
        }

        public Map<String, String> getRaceInfo() {
            return raceInfo;
        }

        /**
         * Falls back to the title given at creation, such as a saved T000n value, while the page
         * has none.
         */
        @Override
        public String getTitle() {
            if (super.getTitle() != null && !"".equals(super.getTitle())) {
                return super.getTitle();
            } else {
                return title;
            }
        }

        public String getYParam() {
            return yParam;
        }

        /**
         * Reads the client's volatile flag, set in onPageStarted and cleared in onPageFinished or
         * onReceivedError.
         */
        public boolean isPageLoading() {
            return browserWebViewClient.isPageLoading;
        }

        /**
         * Every load in a window passes here. If a login is needed the URL waits in authAfterUrl.
         * Otherwise three headers built from preferences are refreshed in the shared header map
         * and the load is posted to the UI thread with that map.
         */
        @Override
        public void loadUrl(final String url) {
            if (!checkAndAuth(url)) {
                if (url == null) {
                    return;
                }

                // Rebuilt on every load, so a changed setting applies to the next page.
                setEastWestKbn(); // 競馬場選択の設定
                setL3fHighlight(); // 上がり３ハロン
                setPaceDispFlg(); // ペース表示フラグ
                UIThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BrowserWebView.super.loadUrl(url, appBean.getHttpReqHeader());
                    }
                });
            }
        }

        /**
         * Loads deferred HTML on the first draw, then clears the fields so later draws do nothing;
         * type is passed as the history URL, which onPageStarted recognises for loginError and
         * networkError.
         */
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (html != null) {
                loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", type);
                html = null;
                baseUrl = null;
                type = null;
            }
        }

        public void setFooterMenuKind(int footerMenuKind) {
            this.footerMenuKind = footerMenuKind;
        }

        public void setImageFileName(String imageFileName) {
            this.imageFileName = imageFileName;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setRaceInfo(Map<String, String> raceInfo) {
            this.raceInfo = raceInfo;
        }

        /**
         * Keeps an 18-character value with its last four characters replaced: the first 14 plus
         * ----, still 18 long. Any other length or null clears it.
         */
        public void setYParam(String yParam) {
            if (yParam != null && 18 == yParam.length()) {
                this.yParam = yParam.substring(0, 14) + "----";
            } else {
                this.yParam = null;
            }
        }

    }

    /**
     * Page callbacks for every browser window: tracks loading, updates header, footer and menu
     * state for each page, saves the window after each load, and decides in
     * shouldOverrideUrlLoading which URLs stay in the WebView, are reloaded with headers, or leave
     * the app.
     */
    public class BrowserWebViewClient extends GalveVexWebViewClient {
        private volatile boolean isPageLoading = false;

        public BrowserWebViewClient() {
            super(BrowserActivity.this);
        }

        /**
         * Runs for each history entry, including back and forward. URLs containing WAAlSta0001 or
         * WAAlAth0001 set isIdLoginPage, hide the shortcut and footer layouts and pass
         * LOCK_MODE_LOCKED_CLOSED for the menu view; any other URL clears the flag and passes
         * LOCK_MODE_UNLOCKED.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (url.contains("WAAlSta0001") || url.contains("WAAlAth0001")) {
                isIdLoginPage = true;
                // ドローバーロックさせるからハンバーガードローバー隠す
                mDrawerLayout.n(hamburgerWebView, DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                shortcutMenuLayout.setVisibility(View.GONE);
                shortcutMenuLandLayout.setVisibility(View.GONE);
                browserMenuLayout.setVisibility(View.GONE);
                browserMenuLandLayout.setVisibility(View.GONE);
                browserMenuRaceLayout.setVisibility(View.GONE);
                browserMenuLandRaceLayout.setVisibility(View.GONE);
            } else {
                isIdLoginPage = false;
                mDrawerLayout.n(hamburgerWebView, DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            super.doUpdateVisitedHistory(view, url, isReload);
        }


        /**
         * Refreshes buttons and bars for the loaded page, resets the footer scroll if its kind
         * changed and saves the window, then clears isPageLoading.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            setPurchaseVisibility();
            setBrowserLayoutVisiBility(isIdLoginPage);
            setShortcutMenuLayoutVisiBility(isIdLoginPage);
            setFirstPageForRaceFooter();
            saveWindowList((BrowserWebView) view, url);

            // UserAgentを再割り当て
            view.getSettings().setUserAgentString(appBean.getUserAgent());
            isPageLoading = false;
        }

        /**
         * The loginError and networkError markers are turned back into their content: the stored
         * response body, or the network error asset. For other URLs isTopPage and the footer kind
         * are set before the base class runs.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            isPageLoading = true;
            if ("loginError".equals(url)) {
                view.loadDataWithBaseURL("https://" + appBean.getDomain(), appBean.getResponseBody(), "text/html", "utf-8", "loginError");
            } else if ("networkError".equals(url)) {
                String html = FileUtil.getAssetFile(BrowserActivity.this, "network_error.html");
                html = html.replaceAll("%TOP_PAGE_URL%", appBean.getTopPageUrl());
                view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "networkError");
            } else {
                // isTopPage holds only while the loading URL contains /ArKeiba/Mena1002Tran.do.
                if (!ValidateUtil.isNullOrEmptyWithTrim(url) && url.contains("/ArKeiba/Mena1002Tran.do")) {
                    isTopPage = true;
                } else {
                    isTopPage = false;
                }
                // Also stored on the window, so onResume can restore this footer when windows
                // switch.
                footerMenuKind = analyzeUrlForFooter(url);
                ((BrowserWebView) view).setFooterMenuKind(footerMenuKind);
                super.onPageStarted(view, url, icon);
            }
        }

        /**
         * Replaces a failed load with the error asset, filled with the top page URL and the
         * description the WebView reported.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onLoad(view);
            view.stopLoading();
            String html = FileUtil.getAssetFile(BrowserActivity.this, "error.html");
            html = html.replaceAll("%TOP_PAGE_URL%", appBean.getTopPageUrl());
            // %ERROR_MESSAGE% becomes the reported description text.
            html = html.replaceAll("%ERROR_MESSAGE%", description);
            view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
            isPageLoading = false;
        }

        /**
         * Checks run in order and the first match decides: mail and phone links go to other apps;
         * matching video URLs go to HighQualityVideoUtil.playVideo; MajinStart starts push
         * registration; the Arti pages reset the news flag; bare /ArKeiba/ or /ArMember/ roots
         * only check the login; same-host pages may be reloaded with headers; other hosts are
         * rewritten and opened outside. true means the WebView must not load the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url == null) {
                return false;
            }

            // contains, not startsWith, so mailto: anywhere in the URL matches; the same holds for
            // tel: below.
            if (url.contains("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }

            if (url.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            if (HighQualityVideoUtil.isTargetUrl(url)) {
                HighQualityVideoUtil.playVideo(BrowserActivity.this, url);
                return true;
            }

            // Starts registration only when no login is needed and none is running; the URL itself
            // is never loaded.
            if (url.endsWith("/android/MajinStart.html")) {
                if (!checkAndAuth(null)) {
                    if (majinStart == false) {
                        majinProcess();
                    }
                }
                return true;
            } else if (url.contains("/ArKeiba/Arti0005.do") || url.contains("/ArKeiba/Arti0001.do")) {
                // A login comes first when needed; otherwise the news flag is saved as "0" and a
                // default message reruns onResume, whose changeNewsIcon redraws the button, while
                // the page loads normally.
                if (checkAndAuth(null)) {
                    return true;
                }
                // 本文未読/確認の表示切替
                appBean.saveNewsPreferences(appBean.getArtiNewUpdateTime(), "0");
                Message msg = new Message();
                msg.setData(new Bundle());
                handler.sendMessage(msg);
                return false;
            } else if (url.endsWith("ArKeiba/") || url.endsWith("ArKeiba/#") || url.endsWith("ArMember/") || url.endsWith("ArMember/#")) {
                // These roots are never loaded; the result of the login check is ignored.
                checkAndAuth(null);
                return true;
            } else if (url.contains(appBean.getKeitaiPictureDomain())) {
                // Picture-domain URLs reach the final return false and load in the WebView unless
                // a login starts.
                if (checkAndAuth(url)) {
                    return true;
                }
            } else {

                // Relative or host-less URLs load normally unless a login starts.
                if (Uri.parse(url).getHost() == null) {
                    if (checkAndAuth(url)) {
                        return true;
                    }
                } else if (url.contains("/android/send_complete.html")) {
                    // send_complete.html is reopened with five query values: arg1 the time zone
                    // display name encoded as Shift_JIS, arg2 the current time string, arg3 the
                    // app host, arg4 how many cookie parts contain JVAND, arg5 1 when a password
                    // is registered, else 0.
                    String timeZone = "";
                    int galvevexSelector = 0;
                    int smartPhonePass = 0;
                    TimeZone tz = null;

                    try {
                        // An unsupported encoding leaves arg1 empty.
                        tz = Calendar.getInstance().getTimeZone();
                        if (tz != null) {
                            timeZone = URLEncoder.encode(tz.getDisplayName(), "Shift_JIS");
                        }
                    } catch (UnsupportedEncodingException e) {
                        // IGNORE
                    }
                    // galvevexId参照
                    if (!ValidateUtil.isNullOrEmptyWithTrim(AuthUtil.getCookie(appBean.getTopPageUrl()))) {
                        String jvandStr = AuthUtil.getCookie(appBean.getTopPageUrl());
                        // For a cookie string a=1; JVAND=x; b=2 the split gives three parts, one
                        // containing JVAND, so arg4 is 1.
                        String[] jvandArr = jvandStr.split(";");
                        for (String jvandArrStr : jvandArr) {
                            if (jvandArrStr != null && jvandArrStr.contains("JVAND")) {
                                galvevexSelector++;
                            }
                        }
                    }
                    // パスワード登録有無参照
                    if (AuthUtil.isPasswordRegisted(BrowserActivity.this) == true) {
                        smartPhonePass = 1;
                    }
                    StringBuffer strBuf = new StringBuffer(url).append("?arg1=").append(timeZone).append("&arg2=")
                            .append(StringUtil.encodeUrl(new Date().toString())).append("&arg3=")
                            .append(StringUtil.encodeUrl(appBean.getHost())).append("&arg4=")
                            .append(galvevexSelector).append("&arg5=")
                            .append(smartPhonePass);
                    loadUrl(strBuf.toString());
                    return true;
                } else if (Uri.parse(url).getHost().equals(appBean.getHost())) {
                    if (checkAndAuth(url)) {
                        return true;
                    } else {
                        // When headers must be sent the load is redone through loadUrl so they go
                        // out; returning false would let the WebView load without them.
                        if (appBean.isEnableSendHeader()) {
                            loadUrl(url);
                            return true;
                        }
                    }
                    return false;
                } else {
                    // Rewrites run in sequence, so a later check sees the URL an earlier one
                    // produced.
                    if (url.contains("jra-van.jp/pog/") && AuthUtil.isAuth(appBean.getLoginUrl())) {
                        url = appBean.getPogLoginUrl();
                    }

                    if (url.contains(appBean.getWorldDomain()) && AuthUtil.isAuth(appBean.getLoginUrl())) {
                        url = appBean.getWebSsoLoginUrl(url);
                    }
                    if (url.contains(appBean.getPaddockSSODomain()) && AuthUtil.isAuth(appBean.getLoginUrl())) {
                        url = appBean.getWebSsoLoginUrl(url);
                    }
                    if (url.contains(appBean.getShopSSODomain()) && AuthUtil.isAuth(appBean.getLoginUrl())) {
                        url = appBean.getWebSsoLoginUrl(url);
                    }

                    // In debug mode, hosts starting with ts stay in the WebView.
                    if (appBean.isDebugMode() && Uri.parse(url).getHost().startsWith("ts")) {
                        if (checkAndAuth(url)) {
                            return true;
                        }
                        return false;
                    }
                    // WebView で発生した他ドメインへのリンクは他アプリで開く
                    ((BrowserWebView) webView).openBrowser(BrowserActivity.this, url);
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * 自動ログイン
     *
     * @param url
     */
    private void auth(String url) {
        // authAfterUrl is replaced on every call, even while a login runs, so the running AuthTask
        // opens the latest URL. A new task starts only when no login spinner shows and authTask is
        // not RUNNING; each start posts the 60-second spinner timeout.
        authAfterUrl = url;
        if (authDialog == null || !authDialog.isShowing()) {
            // すでに処理中の場合は何もしない
            if (authTask != null && AsyncTask.Status.RUNNING.equals(authTask.getStatus())) {
                return;
            }
            authTask = null;
            authTask = new AuthTask();
            authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (authDelayHandler == null) {
                authDelayHandler = new Handler();
            }
            authDelayHandler.postDelayed(authDialogDismiss, 60 * 1000);
        }
    }

    // 登録済みで未認証なら自動ログインを行う
    private boolean checkAndAuth(String url) {
        // Returns true only when the app is registered, the application still records a login and
        // AuthUtil.isAuth fails for the top page; it then starts auth with url as the page to open
        // afterwards. false tells callers to carry on normally.
        if (AuthUtil.isRegisted(getApplicationContext())) {
            if (appBean.getAuth() && !AuthUtil.isAuth(appBean.getTopPageUrl())) {
                auth(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing until onCreate has set mDrawerLayout; most button handlers call it before
     * acting.
     */
    private void closeHamburgerMenu() {
        if (mDrawerLayout != null) {
            mDrawerLayout.n(hamburgerWebView, DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerLayout.c(false);
        }
    }

    /**
     * Picks the window-count icon for 1 to 8 windows; any other count uses the single-window icon.
     */
    private int getWindowOptionResource() {
        switch (appBean.getWebViewList().size()) {
            case 1:
                return R.drawable.ic_option_window_on;
            case 2:
                return R.drawable.ic_option_window_on_2;
            case 3:
                return R.drawable.ic_option_window_on_3;
            case 4:
                return R.drawable.ic_option_window_on_4;
            case 5:
                return R.drawable.ic_option_window_on_5;
            case 6:
                return R.drawable.ic_option_window_on_6;
            case 7:
                return R.drawable.ic_option_window_on_7;
            case 8:
                return R.drawable.ic_option_window_on_8;
            default:
                return R.drawable.ic_option_window_on;

        }
    }

    // フッター位置を初期値に
    private void moveToFirstPage() {
        // 縦持ちに変更になったら最左に戻しておく
        if (bLandScape == true) {
            // Scrolls both footers back to their first page; runs only while bLandScape is still
            // true, see changeOrientationSettings.
            if (browserMenuScrollViewRace != null) {
                browserMenuScrollViewRace.scrollTo(0, 0);
            }
            if (browserMenuScrollView != null) {
                browserMenuScrollView.scrollTo(0, 0);
            }
        }

    }

    // フッターメニューのタブ表示制御
    private int analyzeUrlForFooter(String url) {
        // Returns 1 (race footer) only for an /ArKeiba/ or /ArMember/ URL carrying an 18-character
        // y= value whose first two characters are a key of Constants.JO and whose year is 1995 or
        // later, and then stores that value on the active window. Empty URLs and other paths keep
        // the current footerMenuKind; everything else returns 0.
        if (ValidateUtil.isNullOrEmptyWithTrim(url)) {
            return footerMenuKind;
        }

        if (url.contains("/ArKeiba/") || url.contains("/ArMember/")) {
            // Fodd100 pages always use the wide footer.
            if (url.contains("Fodd100")) {
                return 0;
            }
        } else {
            return footerMenuKind;
        }

        // index points at y, so the value runs from index + 2 to index + 20; a shorter URL returns
        // 0.
        int index = url.indexOf("y=");
        if (index < 0) {
            return 0;
        }
        // y= の後ろに18桁のパラメータがなければレース用にしない
        if (url.length() < index + 20) {
            return 0;
        }

        try {
            // The character at index + 10, the ninth of the value, must be a digit, otherwise the
            // wide footer is used.
            Integer.parseInt(url.substring(index + 10, index + 11));
        } catch (NumberFormatException nfe) {
            return 0;
        }

        index = index + 2;
        String param = url.substring(index, index + 18);

        // 先頭2桁が競馬場コード、続く2桁が年
        String datePart = param.substring(2, 4);

        // 年を西暦に変換
        StringBuffer yearBuf = new StringBuffer();
        // The two-digit year is windowed: 35 to 99 become 19xx and 00 to 34 become 20xx, e.g. 23
        // gives 2023 and 98 gives 1998; for two digits the string comparison matches numeric
        // order.
        if (datePart.compareTo("35") >= 0) {
            datePart = yearBuf.append("19").append(datePart).toString();
        } else {
            datePart = yearBuf.append("20").append(datePart).toString();
        }

        // With that windowing, 95 to 99 and 00 to 34 pass the 1995 cutoff, while 35 to 94 fail it.
        if (Constants.JO.containsKey(param.substring(0, 2))
                && datePart.compareTo("1995") >= 0) {
            appBean.getActiveView().setYParam(param);
            return 1;
        }
        return 0;
    }

    /**
     * Runs AuthUtil.auth off the main thread and reports whether the top page is logged in
     * afterwards, with a spinner meanwhile. Success opens authAfterUrl or reloads or opens the top
     * page and reruns onResume; failure shows the retry dialog or the server's HTML, depending on
     * the stored login and HTTP state.
     */
    public class AuthTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        public Boolean doInBackground(Boolean... arg0) {
            AuthUtil.auth(getApplicationContext());
            return AuthUtil.isAuth(appBean.getTopPageUrl());
        }

        @Override
        public void onPreExecute() {
            authDialog = new ProgressDialog(BrowserActivity.this);
            authDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            authDialog.setMessage("認証中です...");
            authDialog.setCancelable(false);
            authDialog.show();
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result) {
                if (authAfterUrl != null) {
                    webView.loadUrl(authAfterUrl);
                } else {
                    // Only an http(s) page is reloaded; any other URL is replaced by the top page.
                    if (webView.getOriginalUrl() != null && webView.getOriginalUrl().startsWith("http")) {
                        webView.reload();
                    } else {
                        webView.loadUrl(appBean.getTopPageUrl());
                    }
                }
                // Cleared first so startOshiraseDialog can run now.
                hasNetworkErrorDialog = false;
                startOshiraseDialog();
                Message msg = new Message();
                msg.setData(new Bundle());
                handler.sendMessage(msg);
            } else {
                // If the application still records a login, a failed re-login is treated as a
                // connection problem.
                if (appBean.getAuth() == true) {
                    showDialog(NETWORK_ERROR_DIALOG_ID);
                } else if (appBean.getHttpStatus() == 503 || appBean.getHttpStatus() == 200) {
                    // Same body rule as createWindow: empty or JSON bodies show the retry dialog,
                    // any other body is shown as HTML with the loginError marker.
                    if (ValidateUtil.isNullOrEmptyWithTrim(appBean.getResponseBody())
                            || ValidateUtil.isJsonObject(appBean.getResponseBody())) {
                        showDialog(NETWORK_ERROR_DIALOG_ID);
                    } else {
                        webView.loadDataWithBaseURL("https://" + appBean.getDomain(), appBean.getResponseBody(), "text/html", "UTF-8", "loginError");
                    }

                } else {
                    // JVAN-ID不正、ネットワーク接続エラーの場合
                    showDialog(NETWORK_ERROR_DIALOG_ID);
                }
            }
            // The spinner closes on both outcomes; the 60-second timeout covers a task that never
            // finishes.
            if (authDialog != null && authDialog.isShowing()) {
                authDialog.dismiss();
                authDialog = null;
            }
        }

    }

    /**
     * Sends SHOW_OSHIRASE_DIALOG_ID only on the top page, when a notice file exists, it has not
     * been shown, and no push-error, network-error or push-setting dialog is up.
     */
    public void startOshiraseDialog() {
        if (isTopPage
                && appBean.isOshiraseFileExists()
                && !appBean.isOshiraseShowed()
                && !hasGcmShiftErrorDialog
                && !hasNetworkErrorDialog
                && !hasMajinSettingDialog) {
            Message msg = new Message();
            msg.what = SHOW_OSHIRASE_DIALOG_ID;
            msg.setData(new Bundle());
            handler.sendMessage(msg);
            // Marked shown when queued, before the popup opens, so it is sent once until the flag
            // is reset.
            appBean.setOshiraseShowedFlg(true);
        }
    }

    // お知らせ画面表示
    private void showOshiraseDialog() {
        // Shows the notice file in DialogBrowserActivity; a link picked there returns as
        // SHOW_DIALOG_BROWSER.
        Intent intent = new Intent(this, DialogBrowserActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", appBean.getOshirasePopFileUrl());
        intent.putExtra("title", "お知らせ");
        startActivityForResult(intent, SHOW_DIALOG_BROWSER);
    }

    /**
     * Every launch clears startNotify, so onResume's prompts run on return.
     */
    @Override
    public void startActivity(Intent intent) {
        appBean.setStartNotify(false);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        appBean.setStartNotify(false);
        super.startActivityForResult(intent, requestCode);
    }

    private void changeNewsButtonToNoUp() {
        if (newsButton != null) {
            newsButton.setImageResource(R.xml.ic_menu_news_selector);
        }
        if (newsButtonLand != null) {
            newsButtonLand.setImageResource(R.xml.ic_menu_news_land_selector);
        }
    }

    private void changeNewsButtonToUp() {
        if (newsButton != null) {
            newsButton.setImageResource(R.xml.ic_menu_news_up_selector);
        }
        if (newsButtonLand != null) {
            newsButtonLand.setImageResource(R.xml.ic_menu_news_up_land_selector);
        }
    }

    /**
     * Draws both news buttons from isChangeNewsIcon and stores that state ("1" highlighted, "0"
     * plain) with the last update time.
     */
    private void changeNewsIcon() {
        if (appBean.isChangeNewsIcon()) {
            // 本文UP：赤
            changeNewsButtonToUp();
            appBean.saveNewsPreferences(appBean.getArtiLastUpdateTime(), "1");
        } else {
            // 本文なし：黒
            changeNewsButtonToNoUp();
            appBean.saveNewsPreferences(appBean.getArtiLastUpdateTime(), "0");
        }
    }


    /**
     * Set in onCreate; onResume and the news-icon methods null-check them before use.
     */
    private ImageView webSslIcon;
    private ImageView webSslIconLand;
    private ImageButton backButton;
    private ImageButton backButtonLand;
    private ImageButton newsButton;
    private ImageButton newsButtonLand;

    /**
     * Decides in the background whether a SUID request is needed (no SUID stored and the
     * mobile-network check on appBean passes); if so, handlerGetSuid is handed to the SUID
     * request, otherwise it is signalled directly. handlerGetSuid closes the optional spinner and
     * reloads the page when a SUID is now stored.
     */
    public class GetSuidTask extends AsyncTask<String, Integer, Boolean> {
        private boolean showProgress = false;

        /**
         * Constructor
         *
         * @param bool true / false
         */
        public GetSuidTask(boolean bool) {
            this.showProgress = bool;
        }

        /**
         * Created with the task, which getSuid builds on the main thread, so its messages run
         * there.
         */
        private Handler handlerGetSuid = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogUtil.d("BrowserActivity::handlerGetSuid");

                // May arrive after onDestroy nulled appBean; then nothing is done.
                if (appBean == null) {
                    LogUtil.d("GetSuidTask handlerGetSuid : appBean is null");
                    return;
                }
                // キャンセル
                if (suidTask != null && !suidTask.isCancelled()) {
                    suidTask.cancel(true);
                }

                if (suidDialog != null && suidDialog.isShowing()) {
                    suidDialog.dismiss();
                    suidDialog = null;
                    // Reloads only when the spinner was still showing, meaning the lookup beat the
                    // 30-second timeout, and a SUID is now stored.
                    if (!ValidateUtil.isNullOrEmptyWithTrim(appBean.getSuid())) {
                        webView.reload();
                    }
                }
                // suidDelayHandler was created in getSuid right after the task started, before any
                // result could arrive.
                suidDelayHandler.sendEmptyMessage(0);
            }
        };

        @Override
        public Boolean doInBackground(String... params) {
            if (ValidateUtil.isNullOrEmptyWithTrim(appBean.getSuid())
                    && DocomoUtil.isDocomoAndMobileNetwork(appBean)) {
                return true;
            }
            return false;

        }

        @Override
        public void onPreExecute() {
            // getSuid(false) from onResume never shows this spinner.
            if (this.showProgress) {
                suidDialog = new ProgressDialog(BrowserActivity.this);
                suidDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                suidDialog.setMessage("設定情報取得中です...");
                suidDialog.setCancelable(false);
                suidDialog.show();
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            LogUtil.d("BrowserActivity GetSuid::onPostExecute start");
            if (result) {
                DocomoUtil.getSuid(handlerGetSuid, appBean);
            } else {
                handlerGetSuid.sendEmptyMessage(0);
            }
            LogUtil.d("BrowserActivity GetSuid::onPostExecute end");
        }

    }

    /**
     * Chrome callbacks for browser windows: a page's window.open creates a new window,
     * window.close removes one, and JavaScript alert and confirm use native dialogs that close
     * only through their buttons.
     */
    public class BrowserWebChromeClient extends GalveVexWebChromeClient {
        public BrowserWebChromeClient() {
            super(BrowserActivity.this);
        }

        /**
         * The new window is placed in the WebView transport and resultMsg is sent so the opener's
         * request loads into it; it is then appended, made active and shown through onResume.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // 新しいwebView
            final int newWebViewPosition = appBean.getWebViewList().size();
            // Empty URL: the content arrives through the transport.
            BrowserWebView newWebView = new BrowserWebView(BrowserActivity.this, "", newWebViewPosition, null, null, null, null);
            newWebView.setVisibility(View.VISIBLE);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            addWindow(newWebView);
            appBean.setActivePosition(newWebViewPosition);

            Message msg = new Message();
            msg.setData(new Bundle());
            handler.sendMessage(msg);
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Removes the closing window by its own position, then reruns onResume to show the
            // next active window.
            appBean.removeWindow(((BrowserWebView) window).getPosition());

            Message msg = new Message();
            msg.setData(new Bundle());
            handler.sendMessage(msg);
        }


        /**
         * Non-cancelable, so result.confirm is reached through OK and the page's script resumes.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            message = StringUtil.editDialogMessageForOver9(message);
            new AlertDialog.Builder(BrowserActivity.this)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return true;
        }

        /**
         * はい confirms and いいえ cancels; the dialog cannot be cancelled otherwise.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            message = StringUtil.editDialogMessageForOver9(message);
            new AlertDialog.Builder(BrowserActivity.this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .show();
            return true;
        }

        /**
         * Same rule as the lock icon in onResume; a null URL never shows it.
         */
        @Override
        public boolean checkSslIcon(String url) {
            return (url != null) ? (url.contains("/ArMember/") || (url.contains("/ArKeiba/") && url.contains("Ssl.do"))) : false;
        }


    }

    /**
     * Fallback thumbnail shared by all windows; see getBitmap and onDestroy.
     */
    private Bitmap mDummyBitmap;

    /**
     * Saves a window under its position: URL and title only when AuthUtil.isAuth accepts the URL,
     * e.g. position 2 writes W0002 and T0002, and a screenshot whenever a drawing cache exists. A
     * null URL saves nothing.
     */
    public void saveWindowList(BrowserWebView bwv, String url) {
        if (url != null) {
            if (AuthUtil.isAuth(url)) {
                PreferencesUtil.setPreference(getApplicationContext(), "W000" + bwv.getPosition(), url);
                PreferencesUtil.setPreference(getApplicationContext(), "T000" + bwv.getPosition(), bwv.getTitle());
            }
            if (bwv.getDrawingCache() != null) {
                saveScreenShot(bwv);
            }
        }
    }

    /**
     * Copies the drawing cache and writes it as <position>.png in private app storage; a
     * zero-sized bitmap writes nothing. A written file sets windowsListReload. I/O errors are
     * ignored.
     */
    private void saveScreenShot(BrowserWebView bwv) {
        FileOutputStream out = null;
        Bitmap bmp = null;
        try {
            String filePath = bwv.getPosition() + ".png";
            bmp = Bitmap.createBitmap(bwv.getDrawingCache());
            if (bmp.getHeight() > 0 && bmp.getWidth() > 0) {
                out = openFileOutput(filePath, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.PNG, 50, out);
                out.flush();
                out.close();
                appBean.setWindowsListReload(true);
            }
            bmp.recycle();
        } catch (IOException e) {
        }
    }

    /**
     * Ends every window: saves it, recycles its thumbnails, destroys it, and finally nulls the
     * application's list so createWindow rebuilds it.
     */
    private void removeWindowList() {
        if (appBean != null) {
            if (appBean.getWebViewList() != null) {
                for (BrowserWebView bwv : appBean.getWebViewList()) {
                    if (bwv != null) {
                        saveWindowList(bwv, bwv.getOriginalUrl());
                        if (bwv.mOldBitmap != null && !bwv.mOldBitmap.isRecycled()) {
                            bwv.mOldBitmap.recycle();
                            bwv.mOldBitmap = null;
                        }
                        if (bwv.mNewBitmap != null && !bwv.mNewBitmap.isRecycled()) {
                            bwv.mNewBitmap.recycle();
                            bwv.mNewBitmap = null;
                        }
                        bwv.destroy();
                    }
                }
                appBean.setWebViewList(null);
            }
        }
    }

    /**
     * Loads into the active window that onResume attached.
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Rebuilds the window list from preferenceWindowList in saved order with positions 0, 1, 2 and
     * so on, each with its saved title. The active index comes from the WActive preference, which
     * must parse as an integer. isBoot true also reruns onResume.
     */
    private void restoreWindow(boolean isBoot) {
        appBean.setWebViewList(new ArrayList<BrowserWebView>());
        int count = 0;
        for (String[] url : preferenceWindowList) {
            BrowserWebView browserWebView = new BrowserWebView(this, url[0], count, url[1], null, null, null);
            addWindow(browserWebView);
            count++;
        }
        String activePosition = PreferencesUtil.getPreference(getApplicationContext(),
                "WActive");
        if (activePosition != null) {
            appBean.setActivePosition(Integer.valueOf(activePosition));

        }

        if (isBoot) {
            Message msg = new Message();
            msg.setData(new Bundle());
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private static final String TAG = "AnalyticsWebInterface";

    /**
     * JavaScript bridge added to the active window as AnalyticsWebInterface; pages call logEvent
     * or logScreen with parameters as a JSON object string, which are forwarded to Firebase
     * Analytics.
     */
    public static class AnalyticsWebInterface {
        public static final String TAG = "AnalyticsWebInterface";
        private FirebaseAnalytics analytics;
        private Activity activity;

     public AnalyticsWebInterface(Activity activity) {
         this.analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
         this.activity = activity;
     }

     /**
      * Copies only top-level values that parse as String or Integer, e.g.
      * {"a":"x","n":3,"f":1.5,"b":true} gives a and n; malformed JSON is logged and gives an empty
      * Bundle.
      */
     private Bundle bundleFromJson(String json) {
         Bundle bundle = new Bundle();
         try {
             JSONObject jsonObject = new JSONObject(json);
             Iterator iter = jsonObject.keys();
             while (iter.hasNext()) {
                 String key = (String)iter.next();
                 if (jsonObject.get(key) instanceof String) {
                     bundle.putString(key, jsonObject.getString(key));
                 } else if (jsonObject.get(key) instanceof Integer) {
                     bundle.putInt(key, jsonObject.getInt(key));
                 }
             }
         } catch (JSONException e) {
             e.printStackTrace();
         }
         return bundle;
     }

     @JavascriptInterface
     public void logEvent(String event, String paramsJsonStr) {
         Bundle bundle = bundleFromJson(paramsJsonStr);
         analytics.logEvent(event, bundle);
     }

     /**
      * Screen name and class are put after the JSON values, so they override same-named keys sent
      * by the page.
      */
     @JavascriptInterface
     public void logScreen(String screenName, String screenClass, String paramsJsonStr) {
         Bundle bundle = bundleFromJson(paramsJsonStr);
         bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
         bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
         analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
     }
 }

    /* IAB起動 + 購入処理 ここから */
    IabHelper.OnIabPurchaseFinishedListener mGetPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Both listeners close the purchase spinner and show the result, success included, through
        // showBillingErrorDialog.
        @Override
        public void onIabPurchaseFinished(IabResult result) {
            setWaitScreen(false);
            showBillingErrorDialog(result);
        }
    };

    /**
     * Set up in onCreate and disposed in onDestroy; the purchase methods use it without a null
     * check.
     */
    IabHelper mHelper;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result) {
            setWaitScreen(false);
            showBillingErrorDialog(result);
        }
    };

    /**
     * Shows the spinner and queries existing purchases; the result arrives in
     * mGetPurchaseFinishedListener.
     */
    public void confirmPurchase() {
        setWaitScreen(true);
        mHelper.queryPurchasesAsync(mGetPurchaseFinishedListener);
    }

    /**
     * Buys subscription code: first asks the server for a developer payload, then starts the
     * billing flow with it. No response, a server code other than "0", an empty payload or
     * unparsable JSON each end in an error dialog without a purchase.
     */
    public void startPurchase(String code) {

        if (mHelper.subscriptionsSupported()) {
            setWaitScreen(true);

            List nvps = new ArrayList<BasicNameValuePair>(3);
            nvps.add(new BasicNameValuePair("subscription_id", code));

            String developerPayload = null;
            try {
                // The request returns its body as a String, so this call waits for the server
                // before continuing.
                String response = HttpUtil.httpPost(appBean.getGoogleDeveloperPayloadUrl(), nvps, "SHIFT-JIS", appBean.getUserAgent(), appBean);
                if (response == null) {
                    setWaitScreen(false);
                    showBillingErrorDialog(new IabResult(12, "購入処理でエラーが発生しました。しばらく経ってからやり直してください。"));
                    return;
                }
                // Line breaks are handled before parsing: CRLF pairs are removed, then each
                // remaining LF becomes |||, e.g. a\nb becomes a|||b.
                response = response.replace("\r\n", "").replace("\n", "|||");
                JSONObject r = new JSONObject(response);
                if (!"0".equals(r.getString("code"))) {
                    setWaitScreen(false);
                    showBillingErrorDialog(new IabResult(response));
                    return;
                }
                developerPayload = r.getString("developer_payload");
                if (ValidateUtil.isNullOrEmptyWithTrim(developerPayload)) {
                    setWaitScreen(false);
                    showBillingErrorDialog(new IabResult(5));
                    return;
                }

            } catch (JSONException e) {
                LogUtil.w("JSON exception: ", e);
                setWaitScreen(false);
                showBillingErrorDialog(new IabResult(5));
                return;
            }
            mHelper.launchPurchaseFlow(this, code, mPurchaseFinishedListener, developerPayload);
        } else {
            // Unsupported subscriptions show the helper's own support result.
            setWaitScreen(false);
            showBillingErrorDialog(mHelper.getSubscriptionsSupportResult());
        }
    }

    /**
     * Review prompts wait until any notice popup has been shown and no flagged dialog is up. No
     * stored review state starts with dialog 1; dialog 1 answered yes (status "2") leads to dialog
     * 3, whose own rules decide; any other state shows nothing.
     */
    public void startReviewDialog() {
        if (!appBean.isOshiraseFileExists()
                || (appBean.isOshiraseFileExists() && appBean.isOshiraseShowed())) {
            if (!hasGcmShiftErrorDialog && !hasNetworkErrorDialog && !hasMajinSettingDialog) {

                reviewId = appBean.getReviewID();
                reviewInfo = appBean.getReviewInfo();

                reviewPreferences = PreferencesUtil.getReviewPreferences(this, reviewId);

                if (reviewPreferences.size() == 0) {
                    showReviewDialog1();
                } else {
                    String reviewDialog1Status = reviewPreferences.get("review_dialog1_status");
                    if ("2".equals(reviewDialog1Status)) {
                        showReviewDialog3();
                    }
                }
            }
        }
    }

    /**
     * First question: showing records status 1, yes records 2 and opens dialog 3, no records 3 and
     * opens dialog 2.
     */
    private void showReviewDialog1() {

        reviewSaveSend("1", ALTER_REVIEW_DIALOG_STATUS_1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(reviewInfo.get("review1_title"));
        builder.setMessage(StringUtil.editDialogMessageForOver9(reviewInfo.get("review1_msg")));
        builder.setCancelable(false);
        // はいボタン
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                reviewSaveSend("1", ALTER_REVIEW_DIALOG_STATUS_2);
                showReviewDialog3();
            }
        });

        // いいえボタン
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reviewSaveSend("1", ALTER_REVIEW_DIALOG_STATUS_3);
                showReviewDialog2();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Follow-up after a no: yes records 2 and opens the feedback URL in another app, no records 3.
     */
    private void showReviewDialog2() {

        reviewSaveSend("2", ALTER_REVIEW_DIALOG_STATUS_1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(reviewInfo.get("review2_title"));
        builder.setMessage(StringUtil.editDialogMessageForOver9(reviewInfo.get("review2_msg")));
        builder.setCancelable(false);
        // はいボタン
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                reviewSaveSend("2", ALTER_REVIEW_DIALOG_STATUS_2);

                // 意見・その他に遷移
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appBean
                        .getReviewFeedbackUrl()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // いいえボタン
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reviewSaveSend("2", ALTER_REVIEW_DIALOG_STATUS_3);

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown only when dialog 3 has no status, "0" or "4". For "4" it waits until
     * review_dialog_date_time plus getReviewRedisplayHour hours: with 10:00 stored and 24 hours, a
     * check at 09:00 the next day returns early and one at 10:00 or later shows it.
     */
    private void showReviewDialog3() {

        String status = reviewPreferences.get("review_dialog3_status");
        if (ValidateUtil.isNullOrEmptyWithTrim(status) || status.equals("0")
                || status.equals("4")) {
            // レビューのみ再表示制御
            if ("4".equals(status)) {
                Date confirmDate = DateUtil.convertYYYYMMDDHHMMSSToDate(reviewPreferences
                        .get("review_dialog_date_time"));
                Calendar cal = new GregorianCalendar();
                cal.setTime(confirmDate);
                cal.add(Calendar.HOUR, appBean.getReviewRedisplayHour());
                if (DateUtil.getCurrentDate().compareTo(cal.getTime()) < 0) {
                    // 現在日時が格納日時+再表示達した日時より小さい場合は表示しない
                    return;
                }

            }
            // Showing writes status 1 and a new timestamp; the buttons then write 2 (rate, opening
            // the store URL), 4 (later, whose timestamp starts the wait) or 3 (never).
            reviewSaveSend("3", ALTER_REVIEW_DIALOG_STATUS_1);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(reviewInfo.get("review3_title"));
            builder.setMessage(StringUtil.editDialogMessageForOver9(reviewInfo.get("review3_msg")));
            builder.setCancelable(false);
            // 評価するボタン
            builder.setPositiveButton("評価する", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reviewSaveSend("3", ALTER_REVIEW_DIALOG_STATUS_2);
                    // GooglePlayに遷移
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appBean
                            .getDownloadUrlGoogleGmode()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            // あとでするボタン
            builder.setNeutralButton("あとでする", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reviewSaveSend("3", "4");
                }
            });
            // 評価しないボタン
            builder.setNegativeButton("評価しない", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reviewSaveSend("3", ALTER_REVIEW_DIALOG_STATUS_3);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * IAB処理エラーダイアログ
     *
     * @param result
     */
    private void showBillingErrorDialog(IabResult result) {

        // Builds the purchase result dialog from IabResult: info icon for code "0", alert icon
        // otherwise; a default title and message when empty; any support code appended as
        // [エラーコード=…]. OK opens the result URL unless a help button is offered, help opens it in
        // another app, and a mail address adds a contact button prefilled with subject and body.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(true);
        if ("0".equals(result.getCode())) {
            b.setIcon(android.R.drawable.ic_dialog_info);
        } else {
            b.setIcon(android.R.drawable.ic_dialog_alert);
        }
        if (ValidateUtil.isNullOrEmptyWithTrim(result.getTitle())) {
            b.setTitle("購入手続きエラー");
        } else {
            b.setTitle(result.getTitle());
        }
        String msg;
        if (!ValidateUtil.isNullOrEmptyWithTrim(result.getMessage())) {
            msg = result.getMessage();
        } else {
            msg = "購入処理でエラーが発生しました。サポートデスクへお問い合わせください。";
        }
        if (!ValidateUtil.isNullOrEmptyWithTrim(result.getSupportErrorCode())) {
            b.setMessage(StringUtil.editDialogMessageForOver9(msg + "\n[エラーコード=" + result.getSupportErrorCode() + "]"));
        } else {
            b.setMessage(StringUtil.editDialogMessageForOver9(msg));
        }
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                if (!ValidateUtil.isNullOrEmptyWithTrim(result.getUrl()) && !result.isShowHelp()) {
                    webView.loadUrl(result.getUrl());
                }
            }
        });

        // ヘルプボタン表示判定
        if (result.isShowHelp()) {
            b.setNeutralButton("ヘルプ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Uri uri = Uri.parse(result.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }
        if (!ValidateUtil.isNullOrEmptyWithTrim(result.getMailTo())) {
            b.setNegativeButton("お問い合わせ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    send.putExtra(Intent.EXTRA_EMAIL, new String[]{result
                            .getMailTo()});
                    send.putExtra(Intent.EXTRA_SUBJECT, result.getSubject());
                    send.putExtra(Intent.EXTRA_TEXT, result.getBody());
                    send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(send);
                }
            });

        }
        b.create().show();
        // Also closes any purchase spinner, whichever path led here.
        setWaitScreen(false);
    }

    /**
     * ProgressDialog に表示
     *
     * @param bool true / false
     */
    public void setWaitScreen(boolean bool) {
        // true shows a new spinner and restarts the 60-second timeout, with removeCallbacks
        // keeping a single pending one; false closes the current spinner if it is showing.
        if (bool) {
            this.billingDialog = new ProgressDialog(this);
            this.billingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.billingDialog.setMessage("購入準備中...");
            this.billingDialog.setCancelable(false);
            this.billingDialog.show();

            if (billingDelayHandler == null) {
                billingDelayHandler = new Handler();
            }
            billingDelayHandler.removeCallbacks(billingDialogDismiss);
            billingDelayHandler.postDelayed(billingDialogDismiss, 60 * 1000);
        } else {
            if (billingDialog != null && billingDialog.isShowing()) {
                billingDialog.dismiss();
                billingDialog = null;
            }
        }
    }

    /**
     * Maps dialog "1" and "2" to their status keys and any other value to dialog 3's, stamps
     * review_dialog_date_time as yyyyMMddHHmmss, saves the map under reviewId and reports the pair
     * to the server in the background.
     */
    private void reviewSaveSend(String dialogNo, String button) {
        String statusKey = null;
        if ("1".equals(dialogNo)) {
            statusKey = "review_dialog1_status";
        } else if ("2".equals(dialogNo)) {
            statusKey = "review_dialog2_status";
        } else {
            statusKey = "review_dialog3_status";
        }
        reviewPreferences.put("review_dialog_date_time", DateUtil.getCurrDateTimeFormatted
                ("yyyyMMddHHmmss"));
        reviewPreferences.put(statusKey, button);
        PreferencesUtil.setReviewPreferences(this, reviewId,
                reviewPreferences);

        // A new SendTask per call; earlier ones keep running.
        sendTask = new SendTask(dialogNo, button);
        sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class SendTask extends AsyncTask<String, Integer, String> {
        private String dialog;
        private String button;

        public SendTask(String dialog, String button) {
            this.dialog = dialog;
            this.button = button;
        }

        @Override
        public String doInBackground(String... params) {
            // GET with review_id_reg (encoded), dialog and button; a missing or non-200 reply is
            // only logged and nothing is retried.
            StringBuffer url = new StringBuffer(appBean.getSaveReviewInfoUrl())
                    .append("?review_id_reg=").append(HttpUtil.encode(reviewId)).append("&dialog=")
                    .append(dialog).append("&button=").append(button);

            HttpResponse response = HttpUtil.get(url.toString(), "Shift-JIS",
                    appBean.getUserAgent());
            // 通信失敗なら何もしなくても良さそう
            if (response == null) {
                LogUtil.d("BrowserActivity " + ",SendTask:" + url + ",送信失敗");
            } else {
                int status = response.getStatusLine().getStatusCode();
                if (status != 200) {
                    LogUtil.d("BrowserActivity " + ",SendTask:" + url + ",送信失敗");
                }
            }
            return null;
        }
    }

    /**
     * Runs only while no SUID is stored; each call removes the pending 30-second spinner timeout
     * before posting a new one.
     */
    public void getSuid(boolean showDialog) {
        if (ValidateUtil.isNullOrEmptyWithTrim(appBean.getSuid())) {
            suidTask = new GetSuidTask(showDialog);
            suidTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
            if (suidDelayHandler == null) {
                suidDelayHandler = new Handler();
            }
            suidDelayHandler.removeCallbacks(suidDialogDismiss);
            suidDelayHandler.postDelayed(suidDialogDismiss, 30 * 1000);
        }
    }

    /**
     * Reads the sync flag from YosoDao off the main thread and sets the menu's sync mark: 1 for
     * any result other than "0", null included.
     */
    public class SyncTask extends AsyncTask<String, Integer, String> {

        @Override
        public String doInBackground(String... params) {
            YosoDao yosoDao = new YosoDao(BrowserActivity.this);
            return yosoDao.getNotSynchronizedFlg();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(String result) {
            if (!"0".equals(result)) {
                hamburgerWebView.loadUrl("javascript:changeSyncMark(1)");
            } else {
                hamburgerWebView.loadUrl("javascript:changeSyncMark(0)");
            }
        }
    }

    /**
     * No auth status: nothing. Status "0": mark 0 at once without database access. Anything else:
     * SyncTask decides.
     */
    private void checkYosoSynchronized() {
        String authStatus = appBean.getAuthStatus();
        if (ValidateUtil.isNullOrEmptyWithTrim(authStatus)) {
            return;
        }

        if ("0".equals(authStatus)) {
            hamburgerWebView.loadUrl("javascript:changeSyncMark(0)");
        } else {
            syncTask = new SyncTask();
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /* IAB起動 + 購入処理 ここまで */

    View.OnClickListener scrollLeftRightButtonListener = new View.OnClickListener() {

        // Left arrows scroll a footer to x 0, right arrows to its own width, the second page of
        // its double-width content.
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.footer_Scroll_Left) {
                //左に追従させるボタン
                browserMenuScrollView.smoothScrollTo(0, 0);
                LogUtil.d("Scroll by Button To 0");
            } else if (v.getId() == R.id.footer_Scroll_Left_race) {
                //左に追従させるボタン
                browserMenuScrollViewRace.smoothScrollTo(0, 0);
                LogUtil.d("Scroll by Button To 0");
            } else if (v.getId() == R.id.footer_Scroll_Right) {
                //右に追従させるボタン
                int scrollWidth = browserMenuScrollView.getWidth();
                browserMenuScrollView.smoothScrollTo(scrollWidth, 0);
                LogUtil.d("Scroll by Button To " + String.valueOf(scrollWidth));
            } else if (v.getId() == R.id.footer_Scroll_Right_race) {
                //右に追従させるボタン
                int scrollWidth = browserMenuScrollViewRace.getWidth();
                browserMenuScrollViewRace.smoothScrollTo(scrollWidth, 0);
                LogUtil.d("Scroll by Button To " + String.valueOf(scrollWidth));
            }
        }

    };

    /**
     * Turns a swipe on either footer into a jump between its two pages: a finger moving right goes
     * to page one, left to page two, and no movement stays put. It returns true for every event,
     * so the scroll view's own dragging never runs. E.g. start 300 and end 120 give -180, which
     * scrolls to the width.
     */
    View.OnTouchListener scrollViewOnTouchListener = new View.OnTouchListener() {

		// Recomputed on each touch from the touched view: one screen of footer.
		int scrollWidth = 0;

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Touches on any other view are consumed without effect.
			if (!(view instanceof HorizontalScrollView)) {
				return true;
			}

			// スクロール幅を取得(1画面分の幅を指す)
			scrollWidth = view.getWidth();

			HorizontalScrollView mHScrollView = (HorizontalScrollView) view;

			// データタッチされた時
			if (MotionEvent.ACTION_DOWN == motionEvent.getAction() || MotionEvent.ACTION_MOVE == motionEvent.getAction()) {
				// 指にふれた時には、scroll x位置を取得する
				if (startScrollFlg == true) {
					// Only the first DOWN or MOVE of a gesture sets the start; the flag is shared
					// by both footers.
					startScrollX = motionEvent.getX();
					LogUtil.d("startScrollX:" + startScrollX);
					startScrollFlg = false;
				}
			}
            else if (MotionEvent.ACTION_UP == motionEvent.getAction() || MotionEvent.ACTION_CANCEL == motionEvent.getAction()
                    || MotionEvent.ACTION_OUTSIDE == motionEvent.getAction()) {
				// Lifting, cancelling or leaving ends the gesture and re-arms the start capture.
				startScrollFlg = true;

				endScrollX = motionEvent.getX();
				LogUtil.d("endScrollX:" + endScrollX);

				float moveX = endScrollX - startScrollX;
				if (moveX > 0) {
					// 右スクロール(左端移動)
					LogUtil.d("scroll:" + moveX);
					mHScrollView.smoothScrollTo(0, 0);
				} else if (moveX < 0) {
					// 左スクロール(右端移動)
					mHScrollView.smoothScrollTo(scrollWidth, 0);
					LogUtil.d("-scroll:" + moveX);
				}
			}
			return true;
		}

	};

    /**
     * isIdLoginPage hides all four footers; otherwise exactly one shows: orientation picks
     * portrait or landscape, footerMenuKind 0 the wide set and 1 the race set.
     */
    private void setBrowserLayoutVisiBility(boolean isIdLoginPage) {
        if (isIdLoginPage == true) {
            // ハンバーガードローバーをロックさせたなら画面の方も切り替える
            mDrawerLayout.n(hamburgerWebView, DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            browserMenuLayout.setVisibility(View.GONE);
            browserMenuLandLayout.setVisibility(View.GONE);
            browserMenuRaceLayout.setVisibility(View.GONE);
            browserMenuLandRaceLayout.setVisibility(View.GONE);
            return;
        }

        if (bLandScape == true) {
            if (footerMenuKind == 0) {
                browserMenuLayout.setVisibility(View.GONE);
                browserMenuLandLayout.setVisibility(View.VISIBLE);
                browserMenuRaceLayout.setVisibility(View.GONE);
                browserMenuLandRaceLayout.setVisibility(View.GONE);
            } else {
                browserMenuLayout.setVisibility(View.GONE);
                browserMenuLandLayout.setVisibility(View.GONE);
                browserMenuRaceLayout.setVisibility(View.GONE);
                browserMenuLandRaceLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (footerMenuKind == 0) {
                browserMenuLayout.setVisibility(View.VISIBLE);
                browserMenuLandLayout.setVisibility(View.GONE);
                browserMenuRaceLayout.setVisibility(View.GONE);
                browserMenuLandRaceLayout.setVisibility(View.GONE);
            } else {
                browserMenuLayout.setVisibility(View.GONE);
                browserMenuLandLayout.setVisibility(View.GONE);
                browserMenuRaceLayout.setVisibility(View.VISIBLE);
                browserMenuLandRaceLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same scheme for the two shortcut bars: none on the ID login page, otherwise the one for the
     * current orientation.
     */
    private void setShortcutMenuLayoutVisiBility(boolean isIdLoginPage){
        if(isIdLoginPage == true){
            // ハンバーガードローバーをロックさせたなら画面の方も切り替える
            mDrawerLayout.n(hamburgerWebView, DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            shortcutMenuLandLayout.setVisibility(View.GONE);
            shortcutMenuLayout.setVisibility(View.GONE);
            return;
        }

        if(bLandScape == true){
            shortcutMenuLandLayout.setVisibility(View.VISIBLE);
            shortcutMenuLayout.setVisibility(View.GONE);
        }
        else{
            shortcutMenuLandLayout.setVisibility(View.GONE);
            shortcutMenuLayout.setVisibility(View.VISIBLE);
        }
    }

    //　画面回転対応追加（フッター画面初期化）
    private void initFooterMenu() {

        // フッター関連追加（画面回転対応）
        browserMenuLayout = (LinearLayout) findViewById(R.id.browser_menu);
        // Each footer gets a HorizontalScrollView made in code, added to its layout and filled by
        // inflating the contents layout into it.
        browserMenuLandLayout = (LinearLayout) findViewById(R.id.browser_menu_land);

        browserMenuRaceLayout = (LinearLayout) findViewById(R.id.browser_menu_race);
        browserMenuLandRaceLayout = (LinearLayout) findViewById(R.id.browser_menu_land_race);

        WindowManager.LayoutParams layoutParams;
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        browserMenuScrollView = new HorizontalScrollView(this);
        browserMenuLayout.addView(browserMenuScrollView, layoutParams);
        browserMenuScrollView.setHorizontalFadingEdgeEnabled(false);
        browserMenuScrollView.setHorizontalScrollBarEnabled(false);
        LayoutInflater.from(this).inflate(R.layout.browser_menu_contents, browserMenuScrollView);

        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        browserMenuScrollViewRace = new HorizontalScrollView(this);
        browserMenuRaceLayout.addView(browserMenuScrollViewRace, layoutParams);
        browserMenuScrollViewRace.setHorizontalFadingEdgeEnabled(false);
        browserMenuScrollViewRace.setHorizontalScrollBarEnabled(false);
        LayoutInflater.from(this).inflate(R.layout.browser_menu_race_contents, browserMenuScrollViewRace);

        // The arrow buttons live in the inflated contents, so they are looked up only after
        // inflating.
        btn_Footer_Scroll_Left = (ImageButton) findViewById(R.id.footer_Scroll_Left);
        btn_Footer_Scroll_Left_race = (ImageButton) findViewById(R.id.footer_Scroll_Left_race);
        btn_Footer_Scroll_Right = (ImageButton) findViewById(R.id.footer_Scroll_Right);
        btn_Footer_Scroll_Right_race = (ImageButton) findViewById(R.id.footer_Scroll_Right_race);

        browserMenuScrollView.setOnTouchListener(scrollViewOnTouchListener);
        browserMenuScrollViewRace.setOnTouchListener(scrollViewOnTouchListener);

        btn_Footer_Scroll_Left.setOnClickListener(scrollLeftRightButtonListener);
        btn_Footer_Scroll_Left_race.setOnClickListener(scrollLeftRightButtonListener);
        btn_Footer_Scroll_Right.setOnClickListener(scrollLeftRightButtonListener);
        btn_Footer_Scroll_Right_race.setOnClickListener(scrollLeftRightButtonListener);

        // 購入ボタン参照追加
        btnPurchase = (ImageButton) findViewById(R.id.BrowserButton_purchasePlan);
        btnPurchaseRace = (ImageButton) findViewById(R.id.BrowserButton_purchase_race);
        btnHorseTicket = (ImageButton) findViewById(R.id.BrowserButton_baken);
        btnHorseTicketRace = (ImageButton) findViewById(R.id.BrowserButton_baken_race);

        btnPurchaseLand = (ImageButton) findViewById(R.id.BrowserButton_purchase_land);
        btnPurchaseLandRace = (ImageButton) findViewById(R.id.BrowserButton_purchase_land_race);
        btnHorseTicketLand = (ImageButton) findViewById(R.id.BrowserButton_baken_land);
        btnHorseTicketLandRace = (ImageButton) findViewById(R.id.BrowserButton_baken_land_race);

        // 購入ボタンの表示／非表示設定
        setPurchaseVisibility();
        // Widths are fixed once here from the display size; onConfigurationChanged does not call
        // this again.
        setHorizontalScrollViewWidth();
    }

    //フッターメニューの幅を画面幅に合わせる
    private void setHorizontalScrollViewWidth(){
        // Landscape (orientation value 2) takes the display's y size, portrait its x size; a 1080
        // × 1920 portrait display and the same device turned to 1920 × 1080 both give 1080.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int oKind = getResources().getConfiguration().orientation;
        Point outSize = new Point();
        int iWidth = 0;
        if ((oKind == 2)) {
            display.getSize(outSize);
            iWidth = outSize.y;  //幅を取得する
        }
        else{
            display.getSize(outSize);
            iWidth = outSize.x;  //幅を取得する
        }

        // Scrollの幅を設定。画面全体に表示させたいので全部
        ViewGroup.LayoutParams layoutParamsScroll;
        layoutParamsScroll = browserMenuScrollView.getLayoutParams();
        layoutParamsScroll.width = iWidth;
        LogUtil.d("ScrollView set width=" + String.valueOf(layoutParamsScroll.width));
        browserMenuScrollView.setLayoutParams(layoutParamsScroll);
        // LinearLayoutの幅を設定
        LinearLayout ll = (LinearLayout)findViewById(R.id.brouser_menu_footer);
        ViewGroup.LayoutParams layoutParams;
        layoutParams = ll.getLayoutParams();
        LogUtil.d("ll  width=" + String.valueOf(layoutParams.width));
        // Content is twice the viewport, e.g. 1080 gives 2160, forming the two pages that
        // scrolling to 0 or to the width selects.
        layoutParams.width = layoutParamsScroll.width * 2;
        ll.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParamsScroll_Race;
        layoutParamsScroll_Race = browserMenuScrollViewRace.getLayoutParams();
        layoutParamsScroll_Race.width = iWidth;
        LogUtil.d("ScrollView set width=" + String.valueOf(layoutParamsScroll_Race.width));
        browserMenuScrollViewRace.setLayoutParams(layoutParamsScroll_Race);
        LinearLayout ll_Race = (LinearLayout)findViewById(R.id.brouser_menu_footer_race);
        ViewGroup.LayoutParams layoutParams_Race;
        layoutParams_Race = ll_Race.getLayoutParams();
        LogUtil.d("ll  width=" + String.valueOf(layoutParams_Race.width));
        layoutParams_Race.width = layoutParamsScroll_Race.width * 2;
        ll_Race.setLayoutParams(layoutParams_Race);

    }
    //　フッターメニュー用にページ先頭に戻す　追加
    private void setFirstPageForRaceFooter() {
        // フッター表示が切り替わったかどうかを判定
        if (footerMenuKind != footerMenuChangedKind) {
            // Resets only the footer being switched to, and only when the kind changed since the
            // last page.
            footerMenuChangedKind = footerMenuKind;

            if (footerMenuKind == 1) {
                if (browserMenuScrollViewRace != null) {
                    browserMenuScrollViewRace.scrollTo(0, 0);
                }
            } else {
                if (browserMenuScrollView != null) {
                    browserMenuScrollView.scrollTo(0, 0);
                }
            }
        }
    }

    //購入ボタンの表示／非表示設定
    private void setPurchaseVisibility() {
        // 動作モード未設定なら何もしない
        if (ValidateUtil.isNullOrEmptyWithTrim(appBean.getWorkingMode()))  {
            // No working mode yet: buttons stay as the layout defines them.
            return;
        }
        // 動作モードが1なら購入ボタンを表示
        if ("1".equals(appBean.getWorkingMode())) {
            // Mode "1" shows purchase buttons and hides ticket buttons; any other mode does the
            // reverse.
            btnPurchase.setVisibility(View.VISIBLE);
            btnPurchaseRace.setVisibility(View.VISIBLE);
            btnPurchaseLand.setVisibility(View.VISIBLE);
            btnPurchaseLandRace.setVisibility(View.VISIBLE);

            btnHorseTicket.setVisibility(View.GONE);
            btnHorseTicketRace.setVisibility(View.GONE);
            btnHorseTicketLand.setVisibility(View.GONE);
            btnHorseTicketLandRace.setVisibility(View.GONE);
        }
        else {
            btnPurchase.setVisibility(View.GONE);
            btnPurchaseRace.setVisibility(View.GONE);
            btnPurchaseLand.setVisibility(View.GONE);
            btnPurchaseLandRace.setVisibility(View.GONE);
            btnHorseTicket.setVisibility(View.VISIBLE);
            btnHorseTicketRace.setVisibility(View.VISIBLE);
            btnHorseTicketLand.setVisibility(View.VISIBLE);
            btnHorseTicketLandRace.setVisibility(View.VISIBLE);
        }
    }

    //競馬場設定
    private void setEastWestKbn() {
        // Race-course choice sent as the EastWestKbn header; empty or unset means "1".
        String eastWestKbn = PreferencesUtil.getPreference(getApplicationContext(), PreferencesUtil.getResourseString(
                getApplicationContext(), R.string.KEY_RACE_JO_SELECT));
        // 初期値は1
        if (ValidateUtil.isNullOrEmptyWithTrim(eastWestKbn)) {
            eastWestKbn = "1";
        }
        // Written into the shared header map in place, creating it on first use, so every later
        // load carries the value.
        if (appBean.getHttpReqHeader() != null) {
            appBean.getHttpReqHeader().put("EastWestKbn", eastWestKbn);
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("EastWestKbn", eastWestKbn);
            appBean.setHttpReqHeader(map);
        }
    }

    //上がりハイライトの設定
    private void setL3fHighlight() {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this);
        // Defaults to on when unset; sent as "1" or "0" in L3fHighlight.
        boolean l3fHighlight = mPref.getBoolean(PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_L3F_HIGHLIGHT), true);
        String l3f = "0";
        if (l3fHighlight) {
            l3f = "1";
        }
        if (appBean.getHttpReqHeader() != null) {
            appBean.getHttpReqHeader().put("L3fHighlight", l3f);
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("L3fHighlight", l3f);
            appBean.setHttpReqHeader(map);
        }
    }

    // ペース表示の設定
    private void setPaceDispFlg() {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this);
        // デフォルトでは表示する
        boolean paceDispFlg = mPref.getBoolean(PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_PACE_DISP_FLG), true);
        // Defaults to on when unset; sent as "1" or "0" in PaceDispFlg.
        String paceKubun = "0";
        if (paceDispFlg) {
            paceKubun = "1";
        }
        if (appBean.getHttpReqHeader() != null) {
            appBean.getHttpReqHeader().put("PaceDispFlg", paceKubun);
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("PaceDispFlg", paceKubun);
            appBean.setHttpReqHeader(map);
        }
    }

    // ハンバーガーメニューのメニューボタンを押した際の処理
    View.OnClickListener hamburgerButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showHamburger();
        }
    };

    /**
     * ハンバーガーメニューを開く/閉じる
     */
    private void showHamburger() {
        // When the check on the menu view is true the menu is closed; otherwise the view that d
        // returns for Gravity.LEFT is passed to l, and a null view throws
        // IllegalArgumentException.
        if (DrawerLayout.j(hamburgerWebView)) {
            closeHamburgerMenu();
        } else {
            View drawerView = mDrawerLayout.d(Gravity.LEFT);
            if (drawerView != null) {
                mDrawerLayout.l(drawerView);
            } else {
                throw new IllegalArgumentException("No drawer view found with gravity "
                        + "LEFT");
            }
        }
    }

    /**
     * Loads the menu page from the application's local menu URL; RELOAD_HAMBURGER_MENU_ID repeats
     * this.
     */
    private void loadHamburgerUrl() {
        hamburgerWebView.loadUrl(appBean.getLocalHamburgerUrl());
    }

    /**
     * The menu is three quarters of the screen width in portrait and half in landscape, e.g. 1080
     * px gives 810 and 1920 px gives 960.
     */
    public void setDrawerWidth() {
        final ViewGroup.LayoutParams params = hamburgerWebView.getLayoutParams();
        Configuration configuration = getResources().getConfiguration();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = 3 * screenWidth / 4;
        } else {
            params.width = screenWidth / 2;
        }
        hamburgerWebView.setLayoutParams(params);

    }
}
