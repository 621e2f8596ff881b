/*
 * Shows the personal information policy and records whether the user agrees to it. Each onResume
 * logs a screen view, disables zooming and starts GetPersonalInfoTask. The task shows a blocking
 * spinner, fetches the policy HTML off the main thread through FileUtil, loads it into the WebView
 * and then dismisses the spinner. Accepting stores the newest policy version in preferences when
 * the application reports the file as loaded, then opens BrowserActivity and closes this screen.
 * Rejecting closes the screen and calls the application's onTerminate.
 */
package jp.galvevex.ar.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.PreferencesUtil;

public class PersonalInfoActivity extends GalveVexActivity {

	private WebView webView;
	/**
	 * This spinner is shared by onPreExecute and onPostExecute, and it is set back to null once it
	 * is dismissed after loading.
	 */
	private ProgressDialog personalInfoDialog; 
	LinearLayout setting_common_linear;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.personal_info);
		webView = (WebView) findViewById(R.id.WebView_PersonalInfo);
		
		setting_common_linear = (LinearLayout) findViewById(R.id.settingCommonLinearLayout);
		// The common settings header is part of this layout but is hidden on this screen.
		setting_common_linear.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

        // FirebaseAnalytics
        {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle_firebase = new Bundle();
            bundle_firebase.putString("screen_name","個人情報規約");
            mFirebaseAnalytics.logEvent("screen_view", bundle_firebase);
        }

		// ステータスクラス取得
		final GalveVexApplication appBean = (GalveVexApplication) getApplication();

		// WebViewのズーム無効
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);

		Intent intent = getIntent();
		String dataText = intent.getDataString();
		String dataType = intent.getType();
		
		
		GetPersonalInfoTask personalInfoTask = new GetPersonalInfoTask();
		// The task starts on every resume, so coming back to this screen fetches and reloads the
		// policy again. The thread pool executor lets it run alongside other AsyncTasks instead of
		// waiting in the serial queue.
		personalInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		webView.clearCache(true);
		webView.clearHistory();
		webView.clearFormData();
			
		
		Button btnPersonalInfoAccept = (Button) findViewById(R.id.personal_info_accept);
		btnPersonalInfoAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// 同意の場合 バージョンを保持
				if (appBean.isPersonalInfoFileLoaded()) {
					PreferencesUtil.setPreference(appBean,
							PreferencesUtil.getResourseString(appBean, R.string.KEY_PERSONALINFO_VERSION),
							appBean.getNewestPersonalInfoVersion());
				}
				
				// ブラウザ画面を表示
				Intent  browseIntent = new Intent(view.getContext(),BrowserActivity.class);
				browseIntent.setAction(Intent.ACTION_VIEW);
				startActivity(browseIntent);
				finish();

			}
		});

		Button btnPersonalInfoReject = (Button) findViewById(R.id.personal_info_reject);
		btnPersonalInfoReject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
				appBean.onTerminate();
			}
		});
	}
	
	// 個人情報規約ファイルを取得して表示
	public class GetPersonalInfoTask extends
	AsyncTask<String, String, String> {
		
		@Override
		public String doInBackground(String... paramss) {
			return FileUtil.getPersonalInfoFileFromUrl(getApplicationContext());
		}

		@Override
		public void onPostExecute(String result) {
			// The asset folder is used as the base URL, so relative links in the fetched HTML
			// resolve against the app's bundled assets.
			webView.loadDataWithBaseURL("file:///android_asset/", result, "text/html",
			"utf8", null);

			if(personalInfoDialog != null && personalInfoDialog.isShowing()){
				personalInfoDialog.dismiss();
				personalInfoDialog = null;
			}
		}

		@Override
		public void onPreExecute() {
			// A spinner left over from an earlier run is dismissed before it is replaced, so only
			// the newest one stays on screen.
			if(personalInfoDialog != null && personalInfoDialog.isShowing()){
				personalInfoDialog.dismiss();
			}
			personalInfoDialog = new ProgressDialog(PersonalInfoActivity.this);
			personalInfoDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			personalInfoDialog.setMessage("読み込み中...");
			// The spinner cannot be cancelled, so the user waits until onPostExecute dismisses it.
			personalInfoDialog.setCancelable(false);
			personalInfoDialog.show();

		}

	} 
	

}
