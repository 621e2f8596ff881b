/*
 * Carries one login result to a web view and dispatches on action when run. Action 0 calls the
 * Apple success evaluator and action 1 the Apple error evaluator. Action 2 calls the Google
 * success evaluator, and every other value calls the Google error evaluator.
 */
package jp.galvevex.ar.js;

import jp.galvevex.ar.activity.BrowserActivity;

public final class WebViewActionRunnable implements Runnable {

    public final int action;
    public final BrowserActivity.BrowserWebView webView;
    public final String message;

    public WebViewActionRunnable(BrowserActivity.BrowserWebView webView, String message, int action) {
        this.action = action;
        this.webView = webView;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                StartAppleLogin.evaluateAppleLoginSuccess(webView, message);
                return;
            case 1:
                StartAppleLogin.evaluateAppleLoginError(webView, message);
                return;
            case 2:
                StartGoogleLogin.evaluateGoogleLoginSuccess(webView, message);
                return;
            // The default case covers 3, the code postGoogleLoginError uses, and also any code not
            // listed.
            default:
                StartGoogleLogin.evaluateGoogleLoginError(webView, message);
                return;
        }
    }
}
