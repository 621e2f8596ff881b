/*
 * Shows the legal-notice screen. onCreate sets the title text, turns off zoom on the WebView,
 * wires the back button to finish(), and starts GetLicenseTask. The task shows a non-cancelable
 * spinner in onPreExecute and reads the asset file "license.txt" off the UI thread. onPostExecute
 * then loads that text into the WebView as HTML and closes the spinner. The licenseDialog field is
 * the state the task's callbacks share, and onResume logs a screen view.
 */
package jp.galvevex.ar.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.util.FileUtil;

/**
 * 法的表示画面.
 */
public class LicenseActivity extends GalveVexActivity {
	
	/** 共通設定レイアウト */
	LinearLayout setting_common_linear;
	
	/** WebView */
	private WebView webView;
	
	/** 進捗ダイアログ */
	private ProgressDialog licenseDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_license);
		webView = (WebView)findViewById(R.id.WebView_License);
		
		//画面タイトルの設定
		TextView settingTitleTextView = (TextView)findViewById(R.id.textSettingTitle_linear) ;
		String settingTitle = "法的表示";
		settingTitleTextView.setText(settingTitle);
		
		setting_common_linear = (LinearLayout) this.findViewById(R.id.settingCommonLinearLayout);
		setting_common_linear.setVisibility(View.GONE);
		
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		
		// THREAD_POOL_EXECUTOR runs the task beside other AsyncTasks instead of queueing it on the
		// default serial executor. onPreExecute runs at once on this UI thread, so the spinner is
		// already up before onCreate returns.
		new GetLicenseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		setting_common_linear.setVisibility(View.VISIBLE);

		Button btnSettingBack = (Button)findViewById(R.id.btnSettingBack_linear);
		btnSettingBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		ScreenViewTracker.logScreenView("screen_name","法的表示",FirebaseAnalytics.getInstance(this),"screen_view");
	}
	
	public class GetLicenseTask extends AsyncTask<String,String,String> {

		/**
		 * バックグラウンド処理.<br/>
		 * アセットのライセンスファイルを読み込み結果を返す
		 * @return ライセンスファイルの内容
		 */
		@Override
		public String doInBackground(String... params) {
			// ライセンスファイル
			return FileUtil.getAssetFile(getApplicationContext(), "license.txt");
		}

		/**
		 * 正常終了後処理.<br/>
		 * doInBackgroundの戻り値をWebViewにセットする
		 * @param str 処理結果
		 */
		@Override
		public void onPostExecute(String str) {
			// WebView にHTMLをセットする
			webView.loadDataWithBaseURL( "file:///android_asset/", str, "text/html", "utf8", null);
			// The base URL passed just above lets relative references inside license.txt resolve
			// against bundled assets. The field is set to null after dismissing so a later check
			// cannot dismiss the same dialog twice.
			if (licenseDialog != null && licenseDialog.isShowing()) {
				licenseDialog.dismiss();
				licenseDialog = null;
			}
		}
		
		/**
		 * 事前処理.<br/>
		 * ダイアログの表示
		 */
		@Override
		public void onPreExecute() {
			// The dialog is non-cancelable, so the user cannot close it before the content has
			// loaded.
			licenseDialog = new ProgressDialog(LicenseActivity.this);
			licenseDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			licenseDialog.setMessage("読み込み中...");
			licenseDialog.setCancelable(false);
			licenseDialog.show();
		}
	}
}
