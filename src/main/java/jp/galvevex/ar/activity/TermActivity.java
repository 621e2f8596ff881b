/*
 * Shows the terms of use, fetched by GetTermTask, in a WebView, in a mode chosen by the launching
 * intent's data string. With "0" it is read-only: the agree and reject areas are hidden and a back
 * button just finishes. Otherwise accepting saves the newest terms version and moves on to
 * PersonalInfoActivity or BrowserActivity depending on the stored personal-info version. Rejecting
 * finishes and calls appBean.onTerminate.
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
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.ValidateUtil;

public class TermActivity extends GalveVexActivity {

	/** マジンプッシュからの起動であることを表すインテントのDATA */
	public static final String MAJIN_NOTIFY_START = "1";

	/** 課金通知からの起動であることを表すインテントのDATA */
	public static final String BILLING_NOTIFY_START = "2";

	private WebView webView;

	private ProgressDialog termDialog;

    /**
     * Hidden in onCreate and shown again only in read-only mode, where it holds the back button.
     */
    LinearLayout setting_common_linear;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.term);

		webView = (WebView)findViewById(R.id.WebView_Term);

        TextView textSettingTitle = (TextView)findViewById(R.id.textSettingTitle_linear);
        textSettingTitle.setText("利用規約");

        setting_common_linear = (LinearLayout) findViewById(R.id.settingCommonLinearLayout);
        setting_common_linear.setVisibility(View.GONE);
	}

	@Override
    public void onResume() {
        super.onResume();

		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString("screen_name", "利用規約");
		firebaseAnalytics.logEvent("screen_view", bundle);

		final GalveVexApplication appBean = (GalveVexApplication) this.getApplication();

        WebSettings webSettings = webView.getSettings();

        webSettings.setSupportZoom(false);

        webSettings.setBuiltInZoomControls(false);

        // Any data other than "0", including none, selects the agree/reject mode.
        String flg = getIntent().getDataString();
        getIntent().getType();
        if("0".equals(flg)) {
        	// 閲覧のみの表示（同意・拒否ボタンは非表示）

        	GetTermTask termTask = new GetTermTask();

        	// 規約取得
			termTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

			LinearLayout buttonArea = (LinearLayout) findViewById(R.id.term_caption);
			buttonArea.setVisibility(View.GONE);

			buttonArea = (LinearLayout) findViewById(R.id.term_button);
			buttonArea.setVisibility(View.GONE);

			setting_common_linear.setVisibility(View.VISIBLE);
			Button btnSettingBack = (Button) findViewById(R.id.btnSettingBack_linear);
			btnSettingBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});


        } else {

			GetTermTask termTask = new GetTermTask();

			// 規約取得
			termTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        	// In agree/reject mode the WebView's cache, history and form data are cleared.
        	webView.clearCache(true);

			webView.clearHistory();

			webView.clearFormData();

			Button term_accept = (Button) findViewById(R.id.term_accept);
			term_accept.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// 規約ファイルが読み込まれている場合、SharedPreferencesに書き込み（バージョン保存）
					if (appBean.isTermFileLoaded()) {
						PreferencesUtil.setPreference(appBean,
								PreferencesUtil.getResourseString(appBean, R.string.KEY_TERM_VERSION),
								appBean.getNewestTermVersion());
					}

					// 利用規約の同意が完了した場合
					String personalInfoVersionStr = PreferencesUtil.getPreference(getApplicationContext(),
							PreferencesUtil.getResourseString(getApplicationContext(),
									R.string.KEY_PERSONALINFO_VERSION));

					// Same -1 default as SplashActivity, so a missing value is always older than
					// any newest version of 0 or more.
					if (ValidateUtil.isNullOrEmptyWithTrim(personalInfoVersionStr)) {
						personalInfoVersionStr = "-1";
					}

					// 数値へ変換
					Integer personalInfoVersion = Integer.valueOf(personalInfoVersionStr);
					Integer newestPersonalInfoVersion = Integer.valueOf(appBean.getNewestPersonalInfoVersion());

					// This branch does not finish, so TermActivity stays on the back stack behind
					// PersonalInfoActivity.
					if (personalInfoVersion < newestPersonalInfoVersion) {
						Intent intent = new Intent(view.getContext(), PersonalInfoActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						startActivity(intent);

					} else {
						Intent intent = new Intent(view.getContext(), BrowserActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						startActivity(intent);

						finish();
					}
				}

			});

			Button term_reject = (Button) findViewById(R.id.term_reject);
			term_reject.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					finish();

					// 拒否時はアプリ終了
					appBean.onTerminate();
				}

			});

        }
    }

	/**
	 * A new task is started on every onResume, so each time the screen returns, the terms are
	 * fetched again and a new progress dialog replaces the one still shown.
	 */
	public class GetTermTask extends AsyncTask<String, String, String> {

		@Override
		public String doInBackground(String... params) {
			// Runs off the main thread; the returned HTML is handed to onPostExecute on the main
			// thread.
			String term = FileUtil.getTermFileFromUrl(getApplicationContext());

			return term;
		}

		@Override
		public void onPostExecute(String term) {
			// The bundled-asset base URL lets relative references in the terms HTML resolve to the
			// app's assets.
			webView.loadDataWithBaseURL("file:///android_asset/", term, "text/html", "utf8", null);

			if( termDialog != null && termDialog.isShowing() ) {
				termDialog.dismiss();
				termDialog = null;
			}
		}

		@Override
		public void onPreExecute() {
			// プロセスダイアログを表示
			if( termDialog != null && termDialog.isShowing() ) {
				termDialog.dismiss();
			}
			termDialog = new ProgressDialog(TermActivity.this);
			termDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			termDialog.setMessage("読み込み中...");
			termDialog.setCancelable(false);
			termDialog.show();
		}

	}

}
