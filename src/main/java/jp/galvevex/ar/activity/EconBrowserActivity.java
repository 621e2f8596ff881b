/*
 * Runs a payment flow in a WebView that opens the intent's openUrl and checks each page start
 * against the comma-separated allow list from appBean.getEconValidUrls(). A URL not on the list
 * whose host differs from both the app host and the app domain goes to confirmOpenBrowser. A
 * disallowed own-site URL closes the browser, unless its path is one of the six bridge paths. Back
 * and the close button both end in closeEconBrowser, which returns terminate=false and a URL as
 * the result. Back first walks the page history.
 */
package jp.galvevex.ar.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexWebChromeClient;
import jp.galvevex.ar.common.GalveVexWebView;
import jp.galvevex.ar.common.GalveVexWebViewClient;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * 決済用ブラウザ画面です。
 */

public class EconBrowserActivity extends Activity {

  /** WebView. (ブラウザ) */
  private EconWebView view;
  /** URL. */
  private String openUrl;
  /** 戻るボタン押下時のページ. */
  private String closeUrl;
  /** サービスID. */
  private String siteId;
  /** タイトル. */
  private String title;
  /** SSLアイコン. */
  private ImageView webSslIcon;
  
  /** アプリケーション共有プロパティ. */
  private GalveVexApplication appBean;

  /**
   * Intent extra keys read in onCreate; siteId is stored but not read anywhere in this class.
   */
  static final private String KEY_SITE_ID = "siteId";
  static final private String KEY_TITLE = "title";
  /** インテント メンバー名（開くURL）. */
  static final private String KEY_OPEN_URL = "openUrl";
  /** インテント メンバー名（閉じるURL）. */
  static final private String KEY_CLOSE_URL = "closeUrl"; 

  /** 終了ダイアログ メッセージ. */
  private static final String dialogMessage = "この画面を閉じて、TurfNet サービス画面へ戻ります。";
  /** 終了ダイアログ タイトル. */
  private static final String dialogTitle = "TurfNetｻｰﾋﾞｽへ戻る";
  /** GMOクレジットカード登録前ページ. */
  private String beforeGMORegistUrl = "/ArMember/WAAlKcr0005.do"; 
  /** GMOクレジットカード登録後ページ. */  
  private String afterGMORegistUrl = "/ArMember/WAAlKcr0008.do";
  /** GMOクレジットカード変更前ページ. */
  private String beforeGMOChangeUrl = "/ArMember/WAAlKcr0015.do";
  /** GMOクレジットカード変更後ページ. */
  private String afterGMOChangeUrl = "/ArMember/WAAlKcr0017.do"; 
  /** Androidアプリ内購入前ページ. */
  private String beforeAndroBuyUrl = "/ArMember/WAAlAnd0004.do";
  /** Androidアプリ内購入後ページ. */
  private String afterAndroBuyUrl = "/ArMember/WAAlKcr0008_andrbuy.do";
  
  /**
   * Compares only the URL path, and the comparison is exact. For example,
   * ".../ArMember/WAAlKcr0008.do?x=1" has path "/ArMember/WAAlKcr0008.do", so it counts as a
   * bridge page and this returns false.
   */
  private boolean isNotGMOBridgePage(String url) {
    Uri originUri = Uri.parse(url);
    String urlPath = originUri.getPath();
  
    // 判定
    return (!urlPath.equals(beforeGMORegistUrl)
        && !urlPath.equals(afterGMORegistUrl)
        && !urlPath.equals(beforeGMOChangeUrl)
        && !urlPath.equals(afterGMOChangeUrl)
        && !urlPath.equals(beforeAndroBuyUrl)
        && !urlPath.equals(afterAndroBuyUrl));
  }
  
  /**
   * URLチェック
   * 
   * @param url 遷移先URL
   * @param host 遷移先ホスト
   * @param validUrls 許可されたURL・ホスト・ドメインの","区切り文字列
   * @return URLがvalidUrlsのいずれかに一致すればtrue, それ以外はfalse
   */
  private boolean isValidUrl(String url, String host, String validUrls) {
    // An empty or null allow list rejects every URL.
    if (ValidateUtil.isNullOrEmptyWithTrim(validUrls)) {
      return false;
    }
    // Entries are not trimmed, so " a.b" with a leading space never equals host "a.b", and blank
    // entries are skipped.
    String[] arrUrls = validUrls.split(",");
    for (String validUrl : arrUrls) {
      // ここでの validUrl は "{ドメイン名 | ホスト | URL}" の文字列。
      if (!ValidateUtil.isNullOrEmptyWithTrim(validUrl)) {
        // The form of an entry picks the test. With a "/" it is a substring match on the whole
        // URL. With a leading "." it is a suffix match on the host, so ".b.c" matches "a.b.c".
        // Otherwise the host must be equal. When host is null, only "/" entries can match.
        if (validUrl.indexOf("/") >= 0) {
          // URLが部分一致するかを判定
          if (url.indexOf(validUrl) >= 0) return true;
        } else if (validUrl.startsWith(".")) {
          // ドメインが後方一致するかを判定
          if (host != null && host.endsWith(validUrl)) return true;
        } else {
          // ホストが一致するかを判定
          if (validUrl.equals(host)) return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Sets the result and finishes; the same path is used for the close button, Back with no
   * history, and disallowed own-site pages.
   */
  public void closeEconBrowser(String url) {
    Intent intent = new Intent();
    intent.putExtra("terminate", false);
    intent.putExtra("url", url);
    setResult(RESULT_OK, intent);
    finish();
  }
  
  /** WebView拡張。オーバーライドメソッドなど実装。 */
  public class EconWebView extends GalveVexWebView {

    /**
     * コンストラクタ
     */
    public EconWebView() {
      // appBean is read below, so onCreate must assign appBean before it constructs this view.
      super(EconBrowserActivity.this);

      // ズームコントローラ非表示
      getSettings().setBuiltInZoomControls(false);
      
      // JavaScript runs, but it cannot open windows on its own. Multiple windows are supported for
      // windows opened otherwise.
      getSettings().setJavaScriptEnabled(true);
      getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

      getSettings().setSupportMultipleWindows(true);

      //UserAgent設定
      getSettings().setUserAgentString(appBean.getUserAgent());
      
      // WebViewClient/WebChromeClient設定
      setWebViewClient(new EconWebViewClient());
      setWebChromeClient(new EconWebChromeClient());
      
      // CookieをSync
      CookieSyncManager.getInstance().sync();
    }
  }
  
  /** WebChromeClient拡張。 */
  public class EconWebChromeClient extends GalveVexWebChromeClient {

    /**
     * コンストラクタ.
     */
    public EconWebChromeClient() {
      super(EconBrowserActivity.this);
    }    
  }
  
  /** EconWebViewClient拡張。オーバーライドメソッドなど実装。 */
  public class EconWebViewClient extends GalveVexWebViewClient {

    /**
     * コンストラクタ.
     */
    public EconWebViewClient() {
      super(EconBrowserActivity.this);
    }

    /** ※開始時点で終了処理。 */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The check runs when a page starts loading, so a disallowed page has already begun to load
      // when the browser is handed off or closed.
      super.onPageStarted(view, url, favicon);
      if (url != null) {
        // A URL without a host yields null. It fails both equality checks below and is sent to
        // confirmOpenBrowser.
        String targetHost = Uri.parse(url).getHost();

        // URLs that match the allow list load normally with no further checks.
        if (!isValidUrl(url, targetHost, appBean.getEconValidUrls())) {

          // 許可されていないURLへの遷移
          if (!appBean.getHost().equals(targetHost) && !appBean.getDomain().equals(targetHost)) {
            // 自サイト以外はシステムブラウザで表示
            ((GalveVexWebView) view).confirmOpenBrowser(EconBrowserActivity.this, url, false);
          } else if (isNotGMOBridgePage(url)) {
            // 自サイトの中継ページ以外なら閉じる
            closeEconBrowser(url);
          }
        }
      }
    }
  }

  /**
   * 戻る
   */
  public void onClickBack() {
    // Called by the Back key; with no history the result URL is closeUrl from the intent.
    if (view.canGoBack()) {
      view.goBack();
    } else {
      closeEconBrowser(closeUrl);
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);    
    setContentView(R.layout.econ_browser);
    // インテントを取得
    Intent i = getIntent();
    // アプリケーション共有プロパティの取得
    appBean = (GalveVexApplication) this.getApplication();
    // メンバー変数
    siteId = i.getStringExtra(KEY_SITE_ID);
    title = i.getStringExtra(KEY_TITLE);
    openUrl = i.getStringExtra(KEY_OPEN_URL);
    // appBean is set above, before the EconWebView is created, because the view's constructor
    // reads the user agent from it.
    closeUrl = i.getStringExtra(KEY_CLOSE_URL);
    // Webインスタンスの作成
    view = new EconWebView();
    final Button econBrowserCloseButton = (Button) findViewById(R.id.browserCloseButton);
    econBrowserCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          closeEconBrowser(closeUrl);
      }
    });

    // タイトルを設定
    TextView econBrowserTitle = (TextView) findViewById(R.id.econBrowserTitle);
    if (!ValidateUtil.isNullOrEmptyWithTrim(title)) {
      econBrowserTitle.setText(title);
    }
    // webLayoutにWebViewを追加
    LinearLayout webLayout = (LinearLayout) findViewById(R.id.webLayout);
    // The WebView fills webLayout in both directions.
    webLayout.addView(view, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT));
    // 指定のURLを開く
    view.loadUrl(openUrl);
    // SSLアイコン
    webSslIcon =(ImageView)findViewById(R.id.WebSslIcon);
  }
  
  /** {@inheritDoc} */
  @Override
  public void onDestroy() {
    // The fields are only dropped here; the WebView itself is not destroyed.
    view = null;
    appBean = null;
    super.onDestroy();
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // 戻るキーのオーバーライド
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back is always consumed, so it never falls through to the default finish.
      onClickBack();
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  /** {@inheritDoc} */
  @Override
  public void onPause() {
    super.onPause();
  }
  
  /** {@inheritDoc} */
  @Override
  public void onResume() {
    super.onResume();
    ScreenViewTracker.logEvent("screen_name", "イーコンテクスト用ブラウザ",
        FirebaseAnalytics.getInstance(this), "screen_view");
    // The SSL icon is made visible only when the original URL starts with "https"; nothing here
    // hides it again.
    if (view.getOriginalUrl() != null) {
      if (view.getOriginalUrl().startsWith("https")) {
        webSslIcon.setVisibility(View.VISIBLE);
      }
    }
  }
}
