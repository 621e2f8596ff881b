/*
 * Activity that shows the Sign in with Apple authorization page in an embedded WebView and returns
 * the resulting id token to its caller. onCreate builds the authorize URL from stored settings,
 * creates the WebView, places it as the only child of the webLayout container and wires the close
 * button. Pages stay in the WebView only while their host is appleid.apple.com; any other URL is
 * handed to an external viewer. Page script ends the flow by calling GALVEVEX.doFinish, which sets
 * RESULT_OK with the token under "id_token" and finishes; the close button finishes without
 * setting a result.
 */
package jp.galvevex.ar.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexWebChromeClient;
import jp.galvevex.ar.common.GalveVexWebView;
import jp.galvevex.ar.common.GalveVexWebViewClient;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.PreferencesUtil;

/**
 * Apple&reg;
 *
 * ログイン処理のための WebActivity。<br>
 */
public class AppleLoginActivity extends GalveVexActivity {

  private AppleLoginWebView activeView;

  private ImageView webSslIcon;

  // 閉じるボタン押下時の処理を呼び出す
  public static void handleCloseClick(AppleLoginActivity activity, View view) {
    activity.onCloseButtonClick(view);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.apple_login_browser);

    // The URL is built here at creation, so the state parameter carries the creation time.
    activeView = new AppleLoginWebView(AppleLoginActivity.this, getAppleSignInUrl());
    final ViewGroup newsLayout = (LinearLayout) findViewById(R.id.webLayout);
    // Without a webLayout container the WebView is still created and loads its URL, but it is
    // never attached.
    if (newsLayout != null) {
      final ViewGroup parentView = (ViewGroup) activeView.getParent();
      if (parentView != null) {
        parentView.removeAllViews();
      }

      // Emptying the container makes the WebView its only child, sized to fill it.
      newsLayout.removeAllViews();

      newsLayout.addView(activeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    webSslIcon = (ImageView) findViewById(R.id.WebSslIcon);
    final Button webCloseButton = (Button) findViewById(R.id.appleLoginBrowserCloseButton);
    webCloseButton.setOnClickListener(new ClickDispatcher(this, 0));

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  @Override
  public void onDestroy() {
    // Only the reference is dropped here; the view itself is not destroyed in this method.
    activeView = null;
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    ScreenViewTracker.logEvent("screen_name", "Appleでサインインブラウザ", FirebaseAnalytics.getInstance(AppleLoginActivity.this), "screen_view");

    // activeView is dereferenced without a null check, so this relies on onCreate having set it.
    activeView.requestFocus();
    // The SSL icon is only ever made visible, never hidden again, so one https original URL keeps
    // it shown.
    if (activeView.getOriginalUrl() != null && activeView.getOriginalUrl().startsWith("https")) {
      this.webSslIcon.setVisibility(View.VISIBLE);
    }
  }

  private void onCloseButtonClick(View v) {
    finish();
  }

  private String getAppleSignInUrl() {
    String authorize = PreferencesUtil.getSetting(getApplicationContext(), "apple_oauth2_authorize_url");
    String clientId = PreferencesUtil.getSetting(getApplicationContext(), "apple_oauth2_web_client_id");
    String redirectUri = PreferencesUtil.getSetting(getApplicationContext(), "apple_oauth2_redirect_uri");

    // appendQueryParameter encodes each value, so the space in "code id_token" is sent encoded.
    // The state is "apple_transfer_" plus the current millisecond time; a clock reading of 1234
    // ms, for example, gives apple_transfer_1234.
    return Uri.parse(authorize).buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("response_mode", "form_post")
            .appendQueryParameter("state", "apple_transfer_" + new Date().getTime())
            .appendQueryParameter("scope", "name email")
            .build().toString();
  }

  public class AppleLoginWebViewClient extends GalveVexWebViewClient {
    public AppleLoginWebViewClient() {
      super(AppleLoginActivity.this);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Hands page start to onLoad and does not call the superclass onPageStarted.
      onLoad(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // パラメータがnullの場合は何も実行しないようにする
      if (url == null) {
        return false;
      }

      Uri uri = Uri.parse(url);
      if ("appleid.apple.com".equalsIgnoreCase(uri.getHost())) {
        // Appleのサインインページはそのまま表示
        return false;

      } else {
        // それ以外のURLは外部ブラウザで開く
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Returning true after starting the external viewer tells the WebView not to load the URL
        // itself.
        startActivity(intent);
        return true;
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Only connect, timeout and host-lookup failures get the asset error page; any other code
      // goes to the superclass handler.
      if (
              errorCode == WebViewClient.ERROR_CONNECT ||
                      errorCode == WebViewClient.ERROR_TIMEOUT ||
                      errorCode == WebViewClient.ERROR_HOST_LOOKUP
      ) {
        // 接続エラー
        final String errorHtml = FileUtil.getAssetFile(AppleLoginActivity.this, "network_error.html");
        // replaceAll treats "%TOP_PAGE_URL%" as a regex, in which % has no special meaning, so the
        // placeholder is matched literally. The asset base URL lets the page reference other
        // assets, and "networkError" is recorded as its history URL.
        view.loadDataWithBaseURL("file:///android_asset/", errorHtml.replaceAll("%TOP_PAGE_URL%", appBean.getTopPageUrl()), "text/html", "utf-8", "networkError");
      } else {
        // その他のエラー
        super.onReceivedError(view, errorCode, description, failingUrl);
      }
    }

  }

  public class AppleLoginWebView extends GalveVexWebView {

    public AppleLoginWebView(Context context, String loginUrl) {
      super(context);

      this.getSettings().setBuiltInZoomControls(false);
      // Script may open windows, and multiple windows are enabled; handling them is left to the
      // chrome client.
      this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.getSettings().setSupportMultipleWindows(true);
      this.getSettings().setUserAgentString(appBean.getUserAgent());

      this.setWebViewClient(new AppleLoginWebViewClient());
      this.setWebChromeClient(new GalveVexWebChromeClient(AppleLoginActivity.this));

      // Exposed to page script as the global object GALVEVEX.
      this.addJavascriptInterface(new Object() {
        @JavascriptInterface
        public void doFinish(String id_token) {
          LogUtil.d("AppleLoginActivity.doFinish: " + id_token);

          Intent data = new Intent();
          data.putExtra("id_token", id_token);

          AppleLoginActivity.this.setResult(Activity.RESULT_OK, data);
          AppleLoginActivity.this.finish();
        }
      }, "GALVEVEX");

      // Cookies are synced before the login URL is loaded.
      CookieSyncManager.getInstance().sync();

      this.loadUrl(loginUrl);
    }
  }

}
