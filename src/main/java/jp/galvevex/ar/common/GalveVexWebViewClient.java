/*
 * A WebView client that updates the enabled state of the navigation buttons it holds, using the
 * WebView's history at each page start and finish. It resubmits forms without asking. When a page
 * has an SSL certificate error, it asks the user in a dialog whether to continue. The constructor
 * takes its views and the application object from the context, which must be an Activity.
 */
package jp.galvevex.ar.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import jp.galvevex.ar.R;

public class GalveVexWebViewClient extends WebViewClient {

	/** 戻るボタン **/
	ImageButton backButton;
	ImageButton backButtonLand;
	
	/** 進むボタン **/
	ImageButton forwardButton;
	ImageButton forwardButtonLand;
	
	
	/** アプリケーションの共通処理クラス **/
	GalveVexApplication appBean;
	
	
	
	public GalveVexWebViewClient(Context context) {
		
		
		Activity activity = (Activity) context;
		
		// Bean取得 <-- Activityと同じＢｅａｎを参照
		appBean = (GalveVexApplication) activity.getApplication();
		
		// 戻るボタン
		backButton         = (ImageButton)activity.findViewById(R.id.BrowserButton_back);
		backButtonLand      = (ImageButton)activity.findViewById(R.id.BrowserButton_back_land);
		
	}

	@Override
	public void onFormResubmission(final WebView view, final Message dont, Message resend) {
		// Resends the form instead of taking the default of sending the dont message. A null
		// resend message is ignored.
		if (resend != null) {
			resend.sendToTarget();
		}
	}
	
	/**
	 * JRA VAN Webview用ロード処理
	 * @param	view	WebView	
	 */
	public void onLoad(WebView view) {

		// Each button is optional, and a null one, such as one missing from the current layout, is
		// skipped.
		if (backButton != null) {
			if (view.canGoBack() == true) {
				backButton.setEnabled(true);
			} else {
				backButton.setEnabled(false);
			}
		}
		
		if (forwardButton != null) {
			if (view.canGoForward() == true) {
				forwardButton.setEnabled(true);
			} else {
				forwardButton.setEnabled(false);
			}
		}
		
		if (backButtonLand != null) {
			if (view.canGoBack() == true) {
				backButtonLand.setEnabled(true);
			} else {
				backButtonLand.setEnabled(false);
			}
		}
		
		if (forwardButtonLand != null) {
			if (view.canGoForward() == true) {
				forwardButtonLand.setEnabled(true);
			} else {
				forwardButtonLand.setEnabled(false);
			}
		}
	}
	
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
		// Called at both start and finish, so the buttons reflect the history at each stage of a
		// load.
		onLoad(view);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		
		onLoad(view);
	}
	
	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle("証明書のエラー");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// The dialog is not cancelable, so the user must choose 接続 or キャンセル, and the handler
		// always receives either proceed or cancel.
		builder.setCancelable(false);

		StringBuilder messageBuilder = new StringBuilder("接続の安全性を確認できません。このまま接続しますか？\n");
		int primaryError = error.getPrimaryError();
		// Appends a code for the primary error, so SSL_EXPIRED becomes "(SSL_EXPIRED)". Any
		// unlisted code shows "(SSL_OTHERS)".
		switch (primaryError) {
			case SslError.SSL_NOTYETVALID:
				messageBuilder.append("(SSL_NOTYETVALID)");
				break;
			case SslError.SSL_EXPIRED:
				messageBuilder.append("(SSL_EXPIRED)");
				break;
			case SslError.SSL_IDMISMATCH:
				messageBuilder.append("(SSL_IDMISMATCH)");
				break;
			case SslError.SSL_UNTRUSTED:
				messageBuilder.append("(SSL_UNTRUSTED)");
				break;
			default:
				messageBuilder.append("(SSL_OTHERS)");
				break;
		}

		builder.setMessage(messageBuilder.toString());

		builder.setPositiveButton("接続", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// Continues loading this request despite the certificate error.
				handler.proceed();
			}
		});

		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
