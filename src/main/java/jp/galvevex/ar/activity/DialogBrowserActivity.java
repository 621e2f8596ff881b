/*
 * Shows one page in a dialog-style activity and sends same-host link choices back to the caller as
 * an activity result. The DialogBrowserWebView built in onCreate is stored in activeView, loads
 * the intent URL on its first draw, is attached to webLayout in onResume and is destroyed in
 * onDestroy. DialogBrowserWebViewClient and the long-press listener route each link the same way.
 * Links containing the pog path or pointing at another host go to confirmOpenBrowser. Same-host
 * top-page or trailing-"#" links are ignored, and any other same-host link is put in the result
 * intent under INTENT_URL before the activity finishes.
 */
package jp.galvevex.ar.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.JavaScriptEntryPoint;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexWebChromeClient;
import jp.galvevex.ar.common.GalveVexWebView;
import jp.galvevex.ar.common.GalveVexWebViewClient;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * ダイアログ型ブラウザクラスです。各サービス向けのページを表示可能です。
 */

public class DialogBrowserActivity extends GalveVexActivity {
  /** インテント メンバー名 (URL). */
  public static final String INTENT_URL = "url";
  /** インテント メンバー名 (タイトル). */
  public static final String INTENT_TITLE = "title";
  /** インテント メンバー名(リファラ). */
  public static final String INTENT_REFERER_URL = "refererUrl";

  // メンバ変数
  /** URL. */
  private String url;
  /** タイトル. */
  private String title;
  /** リファラURL. */
  private String refererUrl;
  /** ショートカットレースページ 判定フラグ. */
  private boolean isShortCutRace = false;
  /** 表示中のWebView. */
  private DialogBrowserWebView activeView;
  /** リンククリック時のアラートダイアログ. */
  private AlertDialog alertDialogBuilder;

  /**
   * Returns the INTENT_REFERER_URL extra read in onCreate, or null if the caller sent none.
   */
  public String getRefererUrl() {
    return refererUrl;
  }

  /** WebView拡張。オーバーライドメソッドなど実装。 */
  public class DialogBrowserWebView extends GalveVexWebView {
    /** ロングクリックリスナー. */
    private View.OnLongClickListener longClickListener;    
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public DialogBrowserWebView(Context context) {
      // The JavaScript bridge, the clients and the user agent are set up here, so every instance
      // behaves the same wherever it is created.
      super(context);
      // JavaScript埋め込み
      addJavascriptInterface(new JavaScriptEntryPoint(DialogBrowserActivity.this), "GALVEVEX");
      // ズームコントローラ非表示
      getSettings().setBuiltInZoomControls(false);
      // WebViewClient/WebChromeClient設定
      setWebViewClient(new DialogBrowserWebViewClient());
      setWebChromeClient(new DialogBrowserWebChromeClient());
      // UserAgent設定
      getSettings().setUserAgentString(appBean.getUserAgent());

      // CookieをSync
      CookieSyncManager.getInstance().sync();

      // Also set by onCreate to the same object, but assigning it here lets the long-press
      // handlers use activeView while the view is being set up.
      activeView = this;

      // リンクの長押しで開き方を選ぶ
      longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          HitTestResult hit = getHitTestResult();
          // Only anchor hits are handled, and true is returned only when the open-mode dialog was
          // shown, so other long presses keep their default handling.
          return hit != null && hit.getType() == HitTestResult.SRC_ANCHOR_TYPE && showLongClickDialog(hit.getExtra());
        }
      };
      setOnLongClickListener(longClickListener);
    }
    
    /**
     * ロングクリックで表示されるダイアログ
     * @param url URL
     * @return リンクの開き方ダイアログを表示した場合true
     */
    private boolean showLongClickDialog(String url) {
      // Follows the same routing as shouldOverrideUrlLoading, except that an allowed same-host
      // link opens the choice dialog here instead of returning at once.
      if (url != null) {
        if (url.contains("turfnet.example/pog/")) {
          // POG機能へ遷移時の処理
         String loginUrl = appBean.getLoginUrl();
          if (AuthUtil.isAuth(loginUrl)) {
            url = appBean.getPogLoginUrl();
          }
          // When AuthUtil.isAuth accepts the login URL, the pog login URL from appBean is offered
          // in place of the tapped link.
          activeView.confirmOpenBrowser(DialogBrowserActivity.this, url, true);
        } else {
          // 引数で渡されたURLのホストを取得
          String targetHost = Uri.parse(url).getHost();
          // getHost() returns null for a URL with no host, such as a relative or "about:" URL, and
          // such a URL is treated as outside this site.
          if (targetHost == null || !targetHost.equals(appBean.getHost())) {
            // 自サイト以外はシステムブラウザで表示
            activeView.confirmOpenBrowser(DialogBrowserActivity.this, url, true);
          } else if (!url.endsWith("ArKeiba/") && !url.endsWith("ArKeiba/#")
              && !url.endsWith("ArMember/") && !url.endsWith("ArMember/#")
              && !url.endsWith("#")) {
            // リンクの開き方を選ぶ
            showWindowOpenDialog(url);
            // Returning true consumes the long press because the dialog now handles it.
            return true;
          }
        }
      }
      // Reached for a null URL, for links sent to confirmOpenBrowser and for ignored top-page or
      // "#" links.
      return false;
    }
    
    /**
     * リンクの開き方を選ぶダイアログを表示する
     * 
     * @param url URL
     */
    private void showWindowOpenDialog(final String url) {
      // The list of open modes is shown inside an AlertDialog, and the chosen row position decides
      // what is returned.
      final ListView view = new ListView(DialogBrowserActivity.this);
      view.setAdapter(new WindowOpenAdapter());
      view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        /** {@inheritDoc} */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Intent intent = new Intent();
          intent.putExtra(INTENT_URL, url);
          // Both handled rows return the URL under INTENT_URL; row 1 also adds "param" = 1, which
          // lets the caller tell the two modes apart. Any other position returns nothing and only
          // closes the dialog.
          switch (position) {
          case 0:
            // 同一ウィンドウ：呼出元へURLを返す
            setResult(RESULT_OK, intent);
            finish();
            break;
          // For example, tapping the second row puts "param" = 1 in the intent before the activity
          // finishes.
          case 1:
            // 別ウィンドウ
            intent.putExtra("param", position);
            setResult(RESULT_OK, intent);
            finish();
            break;
          }
          // The field is cleared so a later long press builds a fresh dialog.
          alertDialogBuilder.dismiss();
          alertDialogBuilder = null;
        }
      });
      alertDialogBuilder = new AlertDialog.Builder(DialogBrowserActivity.this).setTitle("リンクを開く")
          .setView(view).create();
      alertDialogBuilder.show();
    }

    /** {@inheritDoc} */
    @Override
    public void destroy() {
      // The clients and the listener are removed before the WebView is torn down, so no callback
      // reaches the activity after that.
      setWebViewClient(null);
      setWebChromeClient(null);
      setOnLongClickListener(null);
      longClickListener = null;
      super.destroy();
    }

    /** {@inheritDoc} */
    @Override
    public void onDraw(Canvas canvas) {
      // The first load is delayed until drawing. While the WebView has no URL, each draw calls
      // loadUrl with the activity's url field taken from the intent.
      super.onDraw(canvas);
      // URLが空文字もしくはnullの場合、loadUrlを実行
      if (ValidateUtil.isNullOrEmptyWithTrim(getUrl())) {
        loadUrl(url);
      }
    }
  }

  /** WebChromeClient拡張。 */
  public class DialogBrowserWebChromeClient extends GalveVexWebChromeClient {

    /**
     * コンストラクタ.
     */
    public DialogBrowserWebChromeClient() {
      super(DialogBrowserActivity.this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean checkSslIcon(String url) {
      // Answers false for every URL and does not look at the argument.
      return false;
    }
  }

  /** WebViewClient拡張。オーバーライドメソッドなど実装。 */
  public class DialogBrowserWebViewClient extends GalveVexWebViewClient {

    /** {@inheritDoc} */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      onLoad(view);
      view.stopLoading();

      // エラーメッセージの出力
      view.loadDataWithBaseURL("file:///android_asset/", FileUtil.getAssetFile(
          DialogBrowserActivity.this, "error.html")
          .replaceAll("%TOP_PAGE_URL%", appBean.getTopPageUrl()).replaceAll("%ERROR_MESSAGE%",
              description), "text/html", "utf-8", null);
    }
    
    /**
     * コンストラクタ.
     */
    public DialogBrowserWebViewClient() {
      super(DialogBrowserActivity.this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url == null) {
        // Returning false lets the WebView load the URL itself. When the dialog was opened with
        // the shortcut race URL, loading that same URL again stays inside this view.
        return false;
      } else if (isShortCutRace && url.equals(appBean.getShortCutRaceUrl())) {

        // ---- ショートカットレースダイアログの処理 ----

        // 起動時と同じURLはそのまま読み込む
        return false;
      } else if (url.contains("turfnet.example/pog/")) {
        // POG機能へ遷移時の処理
        String loginUrl = appBean.getLoginUrl();
        if (AuthUtil.isAuth(loginUrl)) {
          url = appBean.getPogLoginUrl();
        }        
        ((DialogBrowserWebView)view).confirmOpenBrowser(DialogBrowserActivity.this, url, true);
        // True stops the WebView from loading the pog page, because confirmOpenBrowser now handles
        // it.
        return true;
      } else {
        // 引数で渡されたURLのホストを取得
        String targetHost = Uri.parse(url).getHost();

        // As in showLongClickDialog, a URL with no host makes getHost() null and is treated as
        // outside this site.
        if (targetHost == null || !targetHost.equals(appBean.getHost())) {
          // 自サイト以外はシステムブラウザで表示
          ((DialogBrowserWebView)view).confirmOpenBrowser(DialogBrowserActivity.this, url, true);
          // A null host, as in a relative or "about:" URL, also comes here.
          return true;
        } else if (url.endsWith("ArKeiba/") || url.endsWith("ArKeiba/#") || url.endsWith("ArMember/")
            || url.endsWith("ArMember/#") || url.endsWith("#")) {
          // 遷移先にトップページを指定された場合無視する
          return true;
        } else {
          // The result is set before finish, so the caller receives the tapped URL. False still
          // lets the WebView start loading it while the activity closes.
          Intent intent = new Intent();
          intent.putExtra(INTENT_URL, url);
          setResult(RESULT_OK, intent);
          finish();
          return false;
        }
      }
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // 戻るキーのオーバーライド
    if (keyCode == KeyEvent.KEYCODE_BACK && activeView.canGoBack()) {
      // Returning false here skips the default handling, so Back walks the page history and closes
      // the dialog only when no history is left.
      activeView.goBack();
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }  

  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // レイアウト設定
    setContentView(R.layout.dialog_browser);

    // ダイアログの幅・高さ設定
    WindowManager.LayoutParams attr = getWindow().getAttributes();
    // Makes the dialog-themed window fill the screen in both directions.
    attr.width = WindowManager.LayoutParams.FILL_PARENT;
    attr.height = WindowManager.LayoutParams.FILL_PARENT;
    getWindow().setAttributes(attr);

    // アプリケーションクラスを取得
    appBean = (GalveVexApplication) getApplicationContext();

    // Bundleからパラメータを取得
    Intent i = getIntent();
    // A missing extra leaves the field null. The title is then shown blank, and isShortCutRace
    // stays false.
    url = i.getStringExtra(INTENT_URL);
    title = i.getStringExtra(INTENT_TITLE);
    refererUrl = i.getStringExtra(INTENT_REFERER_URL); // リファラURL
      
    // WebView作成
    // レンダリング完了後、再度URLを読み直す
    activeView = this.new DialogBrowserWebView(this);
    // The constructor also sets activeView, and this assignment refers to the same instance.
    activeView.requestFocus();
    
    // ショートカットURLかを判定する
    if (url != null) {
      // This flag is computed once from the launch URL, so shouldOverrideUrlLoading can allow
      // reloads of that one URL.
      isShortCutRace = url.equals(appBean.getShortCutRaceUrl());
    }

    // タイトル設定
    ((TextView) findViewById(R.id.DialogBrowserTitle)).setText(title);
    // ボタンに対するイベント登録
    ((ImageButton) findViewById(R.id.DialogCloseButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  public void onDestroy() {
    // WebViewを非表示にする
    activeView.setVisibility(View.GONE);
    // WebViewを破棄する
    activeView.destroy();
    // Clearing the field drops the activity's reference to the destroyed view. Any later call
    // through activeView, such as a Back key, would find null.
    activeView = null;

    // メンバ破棄
    appBean = null;

    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    ScreenViewTracker.logEvent("screen_name", "ダイアログブラウザ",
        FirebaseAnalytics.getInstance(this), "screen_view");

    final ViewGroup webLayout = (LinearLayout) findViewById(R.id.webLayout);

    // The view is re-attached on every resume. It is first detached from any earlier parent,
    // because a View can have only one parent and addView would otherwise throw
    // IllegalStateException.
    if (webLayout != null) {

      // WebViewを挿入
      ViewGroup parent = (ViewGroup) activeView.getParent();
      if (parent != null) {
        parent.removeAllViews();
      }

      // Clears anything left in the container so only one WebView fills it.
      webLayout.removeAllViews();
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
      webLayout.addView(activeView, params);
    }
  }

}
