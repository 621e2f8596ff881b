/*
 * Settings screen built from the R.xml.setting preference tree, with a title bar and a back
 * button. onCreate removes categories the device or build should not show: notification settings
 * appear only when push can be received, and debug items only in debug mode or debuggable builds.
 * It also wires the handlers for app notification settings, the login settings screen, cache
 * clearing and re-authentication. onResume refreshes the login summary and adds or removes the
 * re-authentication item to match whether a stored login ID exists. Results from the login
 * settings screen decide whether to show an alert, keep this screen open, or finish.
 */
package jp.galvevex.ar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexPreferenceActivity;
import jp.galvevex.ar.util.ApplicationUtil;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.StringUtil;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * 設定画面クラス
 */
public class SettingActivity extends GalveVexPreferenceActivity {

	/**
	 * Request codes matched in onActivityResult; SHOW_LOGIN_SETTING is the one passed when opening
	 * LoginSettingActivity.
	 */
	private static final int SHOW_NOTIFY_SETTING = 0; // 通知設定画面
	private static final int SHOW_LOGIN_SETTING = 1; // JRA-VAN ID画面
	/**
	 * Extra keys read from returned Intents: disp keeps this screen open, close and finish close
	 * it, icon and message feed the alert, and carrier adds the account-change button.
	 */
	public static final String RESULT_DISP = "disp";
	public static final String RESULT_INTENT_CLOSE = "close";
	public static final String RESULT_DIALOG_ICON = "icon";
	public static final String RESULT_DIALOG_MESSAGE = "message";
	public static final String RESULT_DIALOG_FINISH = "finish";
	public static final String RESULT_DIALOG_CARRIER = "carrier"; // アカウント変更リダイレクトフラグ
	/**
	 * Spinner shown while AuthTask runs. It is shared by onPreExecute, onPostExecute and
	 * authDialogDismiss, and each dismissal sets it to null, so whichever runs second finds
	 * nothing to close.
	 */
	private ProgressDialog authDialog;
	/**
	 * Created lazily on the first re-auth click, on the UI thread, so the delayed dismiss also
	 * runs on that thread.
	 */
	private Handler authDelayHandler = null;
	/**
	 * Timeout backstop posted 60 seconds after each re-auth start; it closes the spinner if the
	 * task has not already done so.
	 */
	private final Runnable authDialogDismiss = new Runnable() {
		@Override
		public void run() {
			if (authDialog != null && authDialog.isShowing()) {
				authDialog.dismiss();
				authDialog = null;
			}
		}
	};
	/**
	 * Most recent re-auth task, checked so that a new one starts only when none is running.
	 */
	private AuthTask authTask;
	/**
	 * Application object set in onCreate; it supplies the version, host, URLs, mode flags and the
	 * active WebView.
	 */
	private GalveVexApplication appBean;

	/**
	 * ALERTダイアログを表示する
	 * 
	 * @param icon アイコンID
	 * @param message メッセージ
	 * @param data 遷移データ
	 * @param carrier アカウント変更フラグ
	 */
	private void dispAlertDialog(int icon, String message, Intent data, boolean carrier) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("アカウント設定");
		// The message is passed through StringUtil.editDialogMessageForOver9 before display; the
		// title is fixed.
		alert.setMessage(StringUtil.editDialogMessageForOver9(message));
		
		alert.setIcon(icon);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			// OKボタンをクリックした時の処理
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// OK closes this settings screen only if the returned Intent carried finish=true;
				// otherwise the screen stays.
				if (data.getBooleanExtra(RESULT_DIALOG_FINISH, false)) {
					finish();
				}
			}
		});
		// アカウント変更ボタン
		if (carrier) {
			// This button is added only when the carrier flag is set. It stores the
			// change-password URL as the application's URL to load, then closes settings.
			alert.setNegativeButton("アカウント変更", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					appBean.setLoadUrl(appBean.getChangePasswordUrl());
					finish();
				}
			});
		}
		alert.create().show();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Result from the notification screen: the screen closes only when close is true, and a
		// null Intent leaves it open.
		if (requestCode == SHOW_NOTIFY_SETTING) {
			if (data != null) {
				if (data.getBooleanExtra(RESULT_INTENT_CLOSE, false)) {
					finish();
				}
			}		
		} else if (requestCode == SHOW_LOGIN_SETTING) {
			// JRA-VAN ID設定画面から戻ってきたとき
			if (data != null) {
				// 端末データ削除の場合
				if (data.getBooleanExtra("terminate", false)) {
					// Terminal-data deletion: the same Intent goes back to whoever started this
					// screen, with RESULT_OK and terminate=true, and settings closes without any
					// alert.
					data.putExtra("terminate", true);
					setResult(RESULT_OK, data);
					finish();
					return;
				}
				String message = null;
				int icon = -1;
				// An alert needs both a positive icon resource ID and a non-blank message. For
				// example, icon -1 (extra missing) skips the alert, and the screen then finishes
				// unless disp is true.
				icon = data.getIntExtra(RESULT_DIALOG_ICON, -1);
				message = data.getStringExtra(RESULT_DIALOG_MESSAGE);
				// 表示するメッセージがある場合
				if (icon > 0
						&& !ValidateUtil.isNullOrEmptyWithTrim(message)) {
					boolean carrier = data.getBooleanExtra(RESULT_DIALOG_CARRIER, false);
					dispAlertDialog(icon, message, data, carrier);
				} else if (!data.getBooleanExtra(RESULT_DISP, false)) {
					// 画面に留まらない場合
					finish();
				}
			}
		} 
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_common_pref);

		TextView mTextView = (TextView)findViewById(R.id.textSettingTitle_pref);
		mTextView.setText("設定");
		Button backBtn = (Button)findViewById(R.id.btnSettingBack_pref);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});		
		
		// Inflates the preference tree into the list inside the custom layout; every
		// findPreference call below depends on this having run after setContentView.
		addPreferencesFromResource(R.xml.setting);

		appBean = (GalveVexApplication)getApplication();
		PreferenceScreen screen = (PreferenceScreen)findPreference("version");
		// The version item shows the application's version name as its summary.
		screen.setSummary(appBean.getVersionName());

		// プッシュ通知を受信できる場合
		if (appBean.pushReceivable()) {
			// 通知設定画面へ
			Preference notifyMajin = (Preference)findPreference("majinSet");
			// Opens the system notification settings page for this package, in a new task that is
			// kept out of the recents list.
			notifyMajin.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
					
					// Returning false tells the framework the click was not consumed, so the
					// preference's default click handling still runs.
					return false;
				}
			});
			
		} else {
			// PreferenceCategory category から削除の方法
			PreferenceCategory category = (PreferenceCategory)findPreference("majinCategory");
			PreferenceScreen parent = (PreferenceScreen)findPreference("settingParent");
			// Without push support, the whole notification category is removed from the root
			// screen.
			parent.removePreference(category);
		}

		// デバッグ用
		if (appBean.isDebugMode() || ApplicationUtil.getInstance().isDebuggable()) {
			// クッキー削除
			Preference preferenceCookie = findPreference("deleteCookie");
			preferenceCookie.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// Debug-only item that deletes cookies through AuthUtil; the server item below
					// displays the current host.
					AuthUtil.removeCookie(getApplicationContext());
					return false;
				}
			});
			Preference server = findPreference("server");
			server.setSummary(appBean.getHost());
		} else {
			// 公開モードではデバッグ設定画面は表示しない
			PreferenceCategory category = (PreferenceCategory)findPreference("testCategory");
			PreferenceScreen parent = (PreferenceScreen)findPreference("settingParent");
			parent.removePreference(category);
		}

		final Preference loginSetting = (Preference)findPreference("loginSet");
		final Preference deleteCache = (Preference)findPreference("deleteCache");
		final Preference reAuth = findPreference("reAuth");
		// Held for the anonymous listener below, which casts it back to SettingActivity to call
		// startActivityForResult.
		final Context context = this;
		// JRA-VAN ID設定画面へ遷移
		loginSetting.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(final Preference preference) {
				Activity ctx = (SettingActivity)context;
				Intent intent = new Intent(ctx, LoginSettingActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				// The data string is "0" for a launch from this menu item; the direct path below
				// passes "1" and also forwards reload.
				intent.setData(Uri.parse("0"));
				ctx.startActivityForResult(intent, SHOW_LOGIN_SETTING);
				return false;
			}
		});
		// JRA-VAN ID設定画面への直通処理
		if ("1".equals(getIntent().getDataString())) {
			// Runs when this screen was itself started with data "1": it opens
			// LoginSettingActivity at once and forwards the caller's reload extra (false when
			// absent). The result returns to onActivityResult just like a menu launch.
			Intent intent = new Intent(this, LoginSettingActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("1"));
			intent.putExtra("reload", getIntent().getBooleanExtra("reload", false));
			this.startActivityForResult(intent, SHOW_LOGIN_SETTING);
		}
		// キャッシュクリア
		deleteCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				// Clears the WebView the application reports as active, including its disk cache,
				// history and form data, and also deletes all Web Storage data.
				WebView browser = appBean.getActiveView();
				browser.clearCache(true);
				browser.clearHistory();
				browser.clearFormData();
				WebStorage.getInstance().deleteAllData();

				return false;
			}
		});
		reAuth.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				// A tap while the task is RUNNING does nothing. A finished or never-started task
				// is replaced, because an AsyncTask instance can execute only once.
				if (authTask == null || !Status.RUNNING.equals(authTask.getStatus())) {
					authTask = null;
					authTask = new AuthTask();
					// Android 3.0 によってデフォルトの非同期処理動きが変更されため、
					// 並列処理を実現するには executeOnExecutor()を使う
					authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
					if (authDelayHandler == null) {
						authDelayHandler = new Handler();
					}
					// 60000 ms is a 60-second timeout, after which authDialogDismiss closes the
					// spinner even if authentication is still running.
					authDelayHandler.postDelayed(authDialogDismiss, 60000);
					// 表示中のWebViewをリロードさせる
					appBean.setReload(true);
				}
				return false;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		////Google Analytics
		analytics.ScreenViewTracker.logScreenView("screen_name",
				"設定", FirebaseAnalytics.getInstance(this), FirebaseAnalytics.Event.SCREEN_VIEW);
		
		// The login item's summary is refreshed on every resume, so a change made in
		// LoginSettingActivity shows when the user returns.
		Preference screen = findPreference("loginSet");
		String galveVexIdKey = PreferencesUtil.getResourseString(this, R.string.KEY_JRA_VAN_ID);
		screen.setSummary(PreferencesUtil.getPreferenceSammary(this, galveVexIdKey));
		String loginId = PreferencesUtil.getGalveVexId(getApplicationContext());
		PreferenceCategory pCategory = (PreferenceCategory)findPreference("appSettingCategory");
		Preference reAuthPrefence = findPreference("reAuth");
		// Keeps the re-auth item in step with the stored login ID. It is removed when the ID is
		// blank, and recreated with the same key, title and handler when an ID exists but the item
		// was removed earlier; otherwise nothing changes.
		if (ValidateUtil.isNullOrEmptyWithTrim(loginId) && reAuthPrefence != null) {
			pCategory.removePreference(reAuthPrefence);
		} else if (!ValidateUtil.isNullOrEmptyWithTrim(loginId) && reAuthPrefence == null) {
			reAuthPrefence = new Preference(getApplicationContext());
			reAuthPrefence.setKey("reAuth");
			reAuthPrefence.setTitle("アカウントを再認証");
			pCategory.addPreference(reAuthPrefence);
			reAuthPrefence.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// Same start rule and 60-second timeout as the handler attached in onCreate.
					if (authTask == null || !Status.RUNNING.equals(authTask.getStatus())) {
						authTask = null;
						authTask = new AuthTask();
						// Android 3.0 によってデフォルトの非同期処理動きが変更されため、
						// 並列処理を実現するには executeOnExecutor()を使う
						authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
						if (authDelayHandler == null) {
							authDelayHandler = new Handler();
						}
						authDelayHandler.postDelayed(authDialogDismiss, 60000);
						// 表示中のWebViewをリロードさせる
						appBean.setReload(true);
					}
					return false;
				}
			});
		}
	}
	// 再認証タスク
	public class AuthTask extends AsyncTask<Boolean, Integer, Boolean> {
		@Override
		public Boolean doInBackground(final Boolean... arg0) {
			// Runs off the UI thread: it authenticates, then returns AuthUtil.isAuth for the top
			// page URL; the Boolean parameters are not read.
			AuthUtil.auth(getApplicationContext());
			return AuthUtil.isAuth(appBean.getTopPageUrl());
		}

		/*
		 * (非 Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		public void onPostExecute(final Boolean result) {
			// ダイアログを消す
			if (authDialog != null && authDialog.isShowing()) {
				// Runs on the UI thread after the background work and closes the spinner
				// regardless of the returned value.
				authDialog.dismiss();
				authDialog = null;
			}
		}

		@Override
		public void onPreExecute() {
			// Shows a non-cancelable spinner on the UI thread before the background work starts;
			// only task completion or the timeout can close it.
			authDialog = new ProgressDialog(SettingActivity.this);
			authDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			authDialog.setMessage("認証中です...");
			authDialog.setCancelable(false);
			authDialog.show();
		}
	}
}
