/*
 * A WebView preconfigured for in-app browsing. The constructor enables JavaScript, pop-up windows,
 * DOM storage, a database under the cache directory, zoom and file access. It also sizes the view
 * to share a LinearLayout's height by weight. Helper methods open a URL in an external app through
 * ACTION_VIEW, either directly or after a confirmation dialog, and destroy detaches the clients
 * and listeners.
 */
package jp.galvevex.ar.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.File;

import jp.galvevex.ar.R;

public class GalveVexWebView extends WebView {

	public GalveVexWebView(Context context) {
		// Both shorter constructors pass the platform's webViewStyle attribute id as the default
		// style, so every construction path applies the same settings.
		this(context, null,
			Resources.getSystem().getIdentifier("webViewStyle", "attr", "android"));
	}
	
	public GalveVexWebView(Context context, AttributeSet attrs) {
		this(context, attrs,
			Resources.getSystem().getIdentifier("webViewStyle", "attr", "android"));
	}
	
	public GalveVexWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final WebSettings settings = this.getSettings();
		
		// Webviewで使うJavascriptを使用できるようにする
		settings.setJavaScriptEnabled(true);
		
		// JavaScriptからのポップアップを許可する
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// ポップアップ表示時の自動フォーカス取得無効
		settings.setSupportMultipleWindows(true);
		settings.setNeedInitialFocus(false);
		
		// HTML5のlocalStrageを使用できるようにする
		settings.setDomStorageEnabled(true);
		
		//ローカルデータベースのクォータ更新処理を効くようにする
		settings.setDatabaseEnabled(true);
		
		// Databaseのパスを設定する。
		settings.setDatabasePath(new File(context.getCacheDir(),"app_database").toString());
		
		// File、Content、ResourceのURLアクセスを許可するようにする
		settings.setAllowFileAccess(true);
		
		// ズーム機能のON/OFF設定
		settings.setSupportZoom(true);
		
		// WebView上のズームイン、アウト機能を使えるようにする
		settings.setBuiltInZoomControls(true);
		
		// キャッシュモードをデフォルトに設定する
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		// 入力したフォーム情報を保存するかどうか
		settings.setSaveFormData(false);
		
		// パスワードを保存するかどうか
		settings.setSavePassword(false);
		
		// 画像を自動で読み込むかどうか
		settings.setLoadsImagesAutomatically(true);
		
		settings.setLightTouchEnabled(true);
		
		// webview の横幅調整
		settings.setUseWideViewPort(true);
		
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		// WebView レイアウトパラメータ設定
		this.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			0, 1));

		// スクロールバーをコンテンツ上に重ねて表示する
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	
	public void openBrowser(final Activity activity, final String url) {
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Throws ActivityNotFoundException if no app can handle the URI, and nothing here catches
		// it.
		activity.startActivity(intent);
	}
	
	public void confirmOpenBrowser(final Activity activity, final String url, final boolean isFinish) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("外部サイトに接続します。");
		builder.setMessage("外部ブラウザでリンク先を開きますか？");
		//ダイアログのアイコンを設定します
		builder.setIcon(R.drawable.icon);
		builder.setPositiveButton("開く", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int arg1) {
				
				// finish() only schedules teardown, so the startActivity below still runs from the
				// same activity.
				if (isFinish){
					// 終了処理
					activity.finish();	
				}
				
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			}
		});
		builder.setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int arg1) {
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	
	@Override
	public void destroy() {
		// The clients and the long-click listener are detached before the platform destroy, so
		// this view no longer holds references to them.
		setWebChromeClient(null);
		setWebViewClient(null);
		setWebChromeClient(null);
		setOnLongClickListener(null);
		super.destroy();
	}

}
