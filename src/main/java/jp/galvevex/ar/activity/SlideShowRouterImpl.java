/*
 * Forwards a JavaScript routing call to the slideshow web client's shouldOverrideUrlLoading, using
 * the activity's slideshow WebView, so the string is handled like a navigated URL.
 */
package jp.galvevex.ar.activity;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import jp.galvevex.ar.R;

class SlideShowRouterImpl implements SlideShowActivity.Router {
	final SlideShowActivity activity;

	public SlideShowRouterImpl(SlideShowActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	@Override
	public void routing(String fragmentString) {
		WebView webView = (WebView) activity.findViewById(R.id.WebView_slide_show);
		activity.mWebClient.shouldOverrideUrlLoading(webView, fragmentString);
	}

}
