/*
 * Routes a login result string to StartGoogleLogin: an instance built with action 0 posts it as a
 * success, and any other action posts it as an error.
 */
package jp.galvevex.ar.js;

import java.util.function.Consumer;

import jp.galvevex.ar.activity.BrowserActivity;

public final class LoginResultConsumer implements Consumer {

    public final int action;
    public final BrowserActivity.BrowserWebView webView;

    public LoginResultConsumer(BrowserActivity.BrowserWebView webView, int action) {
        this.action = action;
        this.webView = webView;
    }

    @Override
    public final void accept(Object message) {
        // The message is cast to String, so a non-String value throws ClassCastException.
        switch (action) {
            case 0:
                StartGoogleLogin.postGoogleLoginSuccess(webView, (String) message);
                return;
            default:
                StartGoogleLogin.postGoogleLoginError(webView, (String) message);
                return;
        }
    }
}
