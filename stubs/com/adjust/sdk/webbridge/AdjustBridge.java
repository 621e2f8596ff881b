// Stand-in for the Adjust web bridge (not served here): remembers the WebViews registered with it.
package com.adjust.sdk.webbridge;

import android.app.Application;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public final class AdjustBridge {

    private static AdjustBridge instance;
    final List<WebView> webViews = new ArrayList<WebView>();

    public static synchronized AdjustBridge registerAndGetInstance(Application application, WebView webView) {
        if (instance == null) {
            instance = new AdjustBridge();
        }
        instance.webViews.add(webView);
        return instance;
    }

    public static synchronized void unregister() {
        instance = null;
    }
}
