/*
 * Starts a Google login from a script call and reports the outcome to the page in the active web
 * view. perform wraps that view in a success consumer (action 0) and an error consumer (action 1)
 * and hands both to AuthUtil. Each consumer posts a WebViewActionRunnable with action 2 or 3, and
 * that runnable calls the evaluate methods here, which run the page's onGoogleLoginSuccess or
 * onGoogleLoginError.
 */
package jp.galvevex.ar.js;

import android.app.Activity;
import android.content.Context;

import java.util.function.Consumer;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.AuthUtil;

import org.json.JSONObject;

/**
 * Googleログインを開始する
 */
public class StartGoogleLogin extends JavaScript {
    @Override
    public Boolean perform(Context context, String value) {
        // Any other context returns false without starting a login.
        if (context instanceof BrowserActivity) {
            // The view captured here receives the result, even if another view is active when the
            // result arrives.
            BrowserActivity.BrowserWebView activeWebView = ((GalveVexApplication)((Activity) context).getApplication()).getActiveView();
            Consumer<String> success = new LoginResultConsumer(activeWebView, 0);
            Consumer<String> onError = new LoginResultConsumer(activeWebView, 1);
            AuthUtil.startGoogleLogin(context, success, onError);
            return true;
        }
        return false;
    }

    @Override
    public void getJsonValue(String json) {}

    @Override
    public boolean validate() { return true; }

    public static void evaluateGoogleLoginError(BrowserActivity.BrowserWebView webView, String errorString) {
        // 文字列はJSのリテラルとしてエスケープして渡す
        String jsStatement = "onGoogleLoginError(" + JSONObject.quote(String.valueOf(errorString)) + ")";
        // String.valueOf turns a null argument into the text null before quoting, so the page
        // receives "null". The evaluateJavascript result callback is not used.
        webView.evaluateJavascript(jsStatement, null);
    }

    public static void postGoogleLoginError(BrowserActivity.BrowserWebView webView, String errorString) {
        WebViewActionRunnable runnable = new WebViewActionRunnable(webView, errorString, 3);
        webView.post(runnable);
    }

    public static void postGoogleLoginSuccess(BrowserActivity.BrowserWebView webView, String token) {
        WebViewActionRunnable runnable = new WebViewActionRunnable(webView, token, 2);
        webView.post(runnable);
    }

    public static void evaluateGoogleLoginSuccess(BrowserActivity.BrowserWebView webView, String token) {
        // 文字列はJSのリテラルとしてエスケープして渡す
        String jsStatement = "onGoogleLoginSuccess(" + JSONObject.quote(String.valueOf(token)) + ")";
        webView.evaluateJavascript(jsStatement, null);
    }
}
