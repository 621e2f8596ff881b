/*
 * Chrome callbacks that keep the hosting activity's progress bars and SSL icons, in both the
 * normal and Land variants, in step with page loading. The views are looked up once in the
 * constructor, so the context must be an Activity whose layout is already set. Any view that is
 * not found stays null and is skipped.
 */
package jp.galvevex.ar.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.galvevex.ar.R;

public class GalveVexWebChromeClient extends WebChromeClient {
	/** 進捗バー **/
	private ProgressBar    progressBar;
	private ProgressBar	   progressBarLand;
	/** sslのアイコン表示するもの **/
	private ImageView webSslIcon;
	private ImageView webSslIconLand;
	
	public GalveVexWebChromeClient(Context context) {
		Activity activity = (Activity) context;
		progressBar         = (ProgressBar)activity.findViewById(R.id.WebProgressBar);
		progressBarLand     = (ProgressBar)activity.findViewById(R.id.WebProgressBarLand);
		webSslIcon = (ImageView) activity.findViewById(R.id.WebSslIcon);
		webSslIconLand = (ImageView) activity.findViewById(R.id.WebSslIconLand);
	}
	
	/**
	 * Checks only the scheme prefix of the URL. A null URL counts as not https.
	 */
	public boolean checkSslIcon(String url) {
		if (url != null && url.startsWith("https")) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
		long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		// 5MBまでの設定にする
		long quota = 1024 * 1024 * 5;
		// Grants 5 MB (1024 * 1024 * 5 = 5,242,880 bytes) whatever size was requested.
		quotaUpdater.updateQuota(quota);
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		// Runs on every progress update, so the icon follows the original URL of the page
		// currently loading.
		if (checkSslIcon(view.getOriginalUrl())) {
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
		
		// The bars are hidden only at exactly 100. Any lower value shows them again.
		if (progress == 100) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (progressBarLand != null) {
				progressBarLand.setVisibility(View.GONE);
			}
		} else {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);

			}
			if (progressBarLand != null) {
				progressBarLand.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onRequestFocus(WebView view){
		super.onRequestFocus(view);
	}
}
