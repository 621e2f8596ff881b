/*
 * Runs app startup: it secures the phone-state permission, and on Android 13 or later asks for
 * notification permission, then startProcess checks a timed lockout file, applies one-off
 * preference and web-storage resets, and starts GetSuidTask. The task fetches and loads settings,
 * then either asks DocomoUtil.getSuid to report to handlerGetSuid or signals it directly. That
 * handler starts runnable on a worker thread. runnable and the 60-second fallback runnableFinish
 * share the authCnt guard, and whichever passes it saves the push flag, authenticates and posts to
 * handler. handler picks the next screen from the stored terms and personal-info versions.
 */
package jp.galvevex.ar.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.webkit.WebStorage;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.DateUtil;
import jp.galvevex.ar.util.DocomoUtil;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.ValidateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends GalveVexActivity {

	/**
	 * Request code for the notification prompt; the phone-state prompt uses the literal 1 in
	 * requestPhonePermission and in onRequestPermissionsResult.
	 */
	public static final int GET_POST_NOTIFICATIONS_PERMISSION = 5;

	static boolean isFirstCalled = true;

	/**
	 * Guard shared by runnable and runnableFinish: each continues only while it is zero and
	 * increments it first, so the other returns early.
	 */
	private int authCnt = 0;

	private GalveVexApplication appBean = null;

	private Handler handlerDelay = new Handler();

	private GetSuidTask task = null;

	private SharedPreferences settings = null;

	/**
	 * Read from default SharedPreferences in startProcess (default "0") and written back under the
	 * same push key by requestGetRegId.
	 */
	private String pushFlg = null;

	/**
	 * Extra wait in milliseconds added by runnable; nothing here changes it, so it adds 0 ms.
	 */
	private int registrationSleep = 0;

	private ProgressDialog mProgressDialog;

	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {

			// Runs on the worker thread started by handlerGetSuid, so the sleeps below do not
			// block the UI; the screen switch is handed back to handler.
			if(authCnt > 0) {
				return;
			}
			authCnt++;

			try {
				requestGetRegId();

				boolean authTerminal = AuthUtil.auth(getApplicationContext());

				// A true result from AuthUtil.auth waits 500 ms, otherwise 1000 ms; with
				// registrationSleep at 0 the total is 500 or 1000 ms.
				int waitSleepTime = authTerminal ? 500 : 1000;

				Thread.sleep(waitSleepTime);
				Thread.sleep(registrationSleep);
			} catch (InterruptedException ie) {
				// An interrupt only cuts the wait short; the message below is still sent.
				;
			}

			handler.sendEmptyMessage(0);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Skips navigation when the activity is already finishing, for example after
			// startProcess called finish because WebViews already exist.
			if (isFinishing() == false) {

				// ProgressBarのダイアログを非表示
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					// Dismissing can throw if the window is already gone; the error is ignored and
					// the reference is cleared either way.
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
						;

					}

					mProgressDialog = null;
				}

				Intent intent = null;

				if (appBean.isStartNotify() || appBean.isStartBillingNotify()) {
					// プッシュ通知、または課金通知から起動した場合はメインWEBViewを表示
					intent = new Intent(getApplicationContext(), BrowserActivity.class);
				} else {
					// それ以外の場合は利用規約・個人情報の同意バージョンを確認する
					String termVersionStr = PreferencesUtil.getPreference(getApplicationContext(), PreferencesUtil
							.getResourseString(getApplicationContext(), R.string.KEY_TERM_VERSION));
					String personalInfoVersionStr = PreferencesUtil.getPreference(getApplicationContext(),
							PreferencesUtil.getResourseString(getApplicationContext(),
									R.string.KEY_PERSONALINFO_VERSION));
					// Missing stored versions become -1, so any newest version of 0 or more counts
					// as not yet agreed. Example: stored empty, newest "3", so -1 < 3 and the
					// terms flow opens.
					if (ValidateUtil.isNullOrEmptyWithTrim(termVersionStr)) {
						// 未設定の場合は-1とする
						termVersionStr = "-1";
					}
					if (ValidateUtil.isNullOrEmptyWithTrim(personalInfoVersionStr)) {
						personalInfoVersionStr = "-1";
					}

					// 数値へ変換
					Integer termVersion = Integer.valueOf(termVersionStr);
					Integer personalInfoVersion = Integer.valueOf(personalInfoVersionStr);

					Integer newestTermVersion = Integer.valueOf(appBean.getNewestTermVersion());
					Integer newestPersonalInfoVersion = Integer.valueOf(appBean.getNewestPersonalInfoVersion());

					// 利用規約同意済みかチェック
					if (termVersion < newestTermVersion) {

						// Outdated terms: URL-scheme starts always go to TermActivity; other
						// starts go there only when AuthUtil.isAuth accepts the top page URL,
						// otherwise to SlideShowActivity.
						if (appBean.isStartUrlScheme()) {
							intent = new Intent(getApplicationContext(), TermActivity.class);
						} else {

							boolean authTerminal = AuthUtil.isAuth(appBean.getTopPageUrl());

							// 認証済みの場合、または契約済の場合
							if (authTerminal) {
								intent = new Intent(getApplicationContext(), TermActivity.class);
							} else {
								// 未契約の場合イントロダクション表示
								intent = new Intent(getApplicationContext(), SlideShowActivity.class);
							}
						}
					} else {
						// Terms are current, so only an outdated personal-info agreement stops the
						// jump to the main browser.
						if (personalInfoVersion < newestPersonalInfoVersion) {
							intent = new Intent(getApplicationContext(), PersonalInfoActivity.class);
						} else {
							intent = new Intent(getApplicationContext(), BrowserActivity.class);
						}
					}
				}

				// Every branch above assigns intent, so it is non-null here; finish after starting
				// keeps Back from returning to the splash.
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				finish();
			}
		}

	};


	/**
	 * Reached either straight from onPostExecute or through DocomoUtil.getSuid, which receives
	 * this handler.
	 */
	private Handler handlerGetSuid = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// docomoのsuid取得後の処理
			new Thread(runnable).start();
		}
	};

	/**
	 * Posted on the main thread 60 s after startProcess. It cancels the task, allowing
	 * interruption, then repeats runnable's steps without the waits.
	 */
	private final Runnable runnableFinish = new Runnable() {
		@Override
		public void run() {
			task.cancel(true);

			if (authCnt > 0) {
				return;
			}
			authCnt++;
			requestGetRegId();

			AuthUtil.auth(getApplicationContext());

			handler.sendEmptyMessage(0);
		}
	};

	/**
	 * Runs the settings download and the suid decision off the main thread; the callbacks run on
	 * the main thread and drive the rest of startup.
	 */
	public class GetSuidTask extends AsyncTask<String, Integer, String> {

		@Override
		public String doInBackground(String... params) {

			// settings.txtファイルを取得
			FileUtil.getSettingFile(getApplicationContext(),
					appBean.getSettingUrl(), "Shift_JIS", "settings.txt", appBean
							.getSettingVersion());
			appBean.loadSetting();

			// "1" only for a device that is not yet registered and that DocomoUtil reports as
			// docomo on a mobile network; a registered device always skips the lookup.
			String docomoFlg = "0";
			// 端末認証済みの場合suidは取得しない
			if (AuthUtil.isRegisted(SplashActivity.this)) {
				docomoFlg = "0";
			} else {
				// suid取得判定（docomoかつモバイル回線）
				if (DocomoUtil.isDocomoAndMobileNetwork(appBean)) {
					// docomoかつモバイル回線の場合、suidを取得
					docomoFlg = "1";
				} else {
					docomoFlg = "0";
				}
			}
			return docomoFlg;
		}

		@Override
		public void onPostExecute(String docomoFlg) {

			if ("1".equals(docomoFlg)) {
				// suid取得（docomoフラグが立っている場合のみ）
				DocomoUtil.getSuid(handlerGetSuid, appBean);
			} else {
				// suid取得スキップする場合、直接自端末登録
				handlerGetSuid.sendEmptyMessage(0);
			}
		}

		/**
		 * Shows a non-cancelable spinner before the background work; handler dismisses it when
		 * navigating.
		 */
		@Override
		public void onPreExecute() {
			// プロセスダイアログを表示
			mProgressDialog = new ProgressDialog(SplashActivity.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("起動中です...");
			mProgressDialog.setCancelable(false);

			mProgressDialog.show();

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		appBean = (GalveVexApplication) getApplication();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		// When READ_PHONE_STATE is missing, startup waits: startProcess is then called from
		// onRequestPermissionsResult once the permission is granted.
		int phonePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
		if (phonePermission != PackageManager.PERMISSION_GRANTED) {
			// 電話権限未許可の場合は権限の許可を要求
			appBean.requestPhonePermission(this);
		} else {
			startProcess();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		ScreenViewTracker.trackScreen("screen_name", "アプリ起動", FirebaseAnalytics.getInstance(this), "screen_view");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LogUtil.d("SplashActivity#onDestroy start");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			// Matches the request code 1 used by requestPhonePermission.
			case 1: {
				int sdkInt = Build.VERSION.SDK_INT;

				// An empty grantResults, as with an interrupted request, takes no branch and
				// leaves the splash waiting.
				int phonePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

				// 電話権限取得結果制御
				if (grantResults.length > 0) {
					// After a grant the user agent is set; on API 33 or later with notifications
					// not yet allowed, startProcess is deferred to the notification result.
					if (phonePermission == PackageManager.PERMISSION_GRANTED ) {
						LogUtil.i("Permission_Phone： GRANTED");

						// UserAgentを設定
						appBean.setUserAgent();
						// 電話権限の承認が取れていれば、起動処理を折り返す
						if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
							if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
									!= PackageManager.PERMISSION_GRANTED) {
								// 通知権限（Android 13以降）
								requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, GET_POST_NOTIFICATIONS_PERMISSION);
							} else {
								// 通知権限が許可済みの場合はそのまま起動処理へ
								startProcess();
							}
						} else {
							startProcess();
						}
						// 電話権限が失敗した場合
					} else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
						// Denied but still askable: explain, then ask again from the dialog's OK
						// button.
						LogUtil.i("Permission_Phone： DENIED ");
						// 未承認。しかしユーザーが電話権限は「Never Ask Again」をなっていない場合:Rationale=true
						// カスタムアラートで権限付与を促す
						alertAndCheckPermission("本アプリでは、端末識別番号を利用するため、「電話の発信と管理」の許可が必要となります。\n本アプリから断りなく通話することはございません。\nお手数ですが、次の画面で許可をお願い致します。");

					} else {
						// Denied with no further prompt allowed: only the closing dialog remains.
						LogUtil.i("Permission_Phone： DENIED and 'Never Ask Again' is CHECKED");
						// 「今後表示しない」が選択されている場合はアプリを終了する
						terminateApp();
					}
				}
				break;
			}

			// Only requested on API 33 or later; both outcomes continue startup.
			case GET_POST_NOTIFICATIONS_PERMISSION: {
				int sdkInt = Build.VERSION.SDK_INT;
				// Startup continues whether or not notification permission is granted.
				if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
					if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
							== PackageManager.PERMISSION_GRANTED) {
						startProcess();
					} else {
						LogUtil.i("Permission_Notification： DENIED");
						startProcess();
					}
				}
			}
		}
	}

	/**
	 * Non-cancelable, so OK is the only exit; it asks again through appBean, and the answer comes
	 * back to case 1.
	 */
	private void alertAndCheckPermission(String message) {
		// 権限エラーアラートダイアログ
		AlertDialog.Builder dialog = new AlertDialog.Builder(SplashActivity.this);
		// Captured because inside the anonymous listener this refers to the listener.
		SplashActivity activity = this;
		dialog.setTitle("権限エラー");
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setMessage(message);
		dialog.setCancelable(false);

		dialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						appBean.requestPhonePermission(activity);
					}
				});

		dialog.show();
	}

	// 電話権限を要求する
	public void requestPhonePermission() {

		String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
		requestPermissions(permissions, 1);
	}
	/**
	 * Non-cancelable dialog whose OK finishes the activity and calls appBean.onTerminate.
	 */
	private void terminateApp() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("権限エラー");
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setMessage("本アプリでは、端末識別番号を利用するため、「電話の発信と管理」の許可が必要となります。\n"
				+ "本アプリから断りなく通話することはございません。\n"
				+ "お手数ですが、端末の設定画面＞アプリ＞RaceNaviと進み、権限の許可をお願い致します。");
		dialog.setCancelable(false);

		dialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						appBean.onTerminate();
					}
				});

		dialog.show();
	}

	/**
	 * Returns false after opening ExclusiveActivity while a lockout is active, true otherwise. The
	 * file holds a yyyyMMddHHmmss time and the lockout lasts exclusive_sec from settings.txt.
	 * Example: a stamp of 12:00:00 with 300 s blocks through 12:05:00.
	 */
	private boolean checkExclusiveFile() {

		StringBuffer path = new StringBuffer();
		path.append(getFilesDir().getPath());
		path.append("/exclusiveError.txt");

		File file = new File(path.toString());

		if (file.exists()) {
			// ファイル内の日付時刻(yyyyMMddHHmmss)を取得
			try {
				Date errorHappenTime = DateUtil
						.convertYYYYMMDDHHMMSSToDate(
								FileUtil.loadText(this, "exclusiveError.txt"));

				Date currentTime = DateUtil.getCurrentDate();
				Calendar calendar = new GregorianCalendar();

				if (errorHappenTime != null) {
					calendar.setTime(errorHappenTime);
				} else {
					deleteFile("exclusiveError.txt");
					// 無効な日付の場合、無効解除
					calendar.setTime(currentTime);
				}

				String settingText = FileUtil.loadText(getApplicationContext(),
						"settings.txt");
				JSONObject o = new JSONObject(settingText);
				// getInt throws JSONException if exclusive_sec is absent or not numeric.
				int exclusiveSec = o.getInt("exclusive_sec");
				calendar.add(Calendar.SECOND, exclusiveSec);

				// 排他処理の有効時間
				Date expireTime = calendar.getTime();
				// At or before the expiry instant the lockout still applies, because the
				// comparison uses <= 0.
				if (currentTime.compareTo(expireTime) <= 0) {
					// 無効時間内の場合、排他画面を表示

					Intent intent = new Intent(getApplicationContext(),
							ExclusiveActivity.class);
					intent.putExtra("exclusiveErrorType",
							"0");
					startActivity(intent);

					finish();

					return false;
				} else {
					// 無効期間外の場合、ファイル無効解除

					deleteFile("exclusiveError.txt");

				}

			} catch (IOException e) {
				// Read or parse failures are rethrown unchecked, which stops startup.
				LogUtil.e("TermActivity:errmsg", e);
				throw new RuntimeException(e);
			} catch (JSONException e) {
				LogUtil.e("TermActivity:errmsg", e);
				throw new RuntimeException(e);
			}
		}

		return true;
	}

	/**
	 * Only stores pushFlg under the push key; both runnable and runnableFinish call it before
	 * authenticating.
	 */
	private void requestGetRegId() {
		// プッシュ通知設定を保存
		PreferencesUtil.setPreference(getApplicationContext(),
				PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_MAJIN_SET_PUSH), pushFlg);

	}
	private void startProcess() {

		// 排他処理の判定
		boolean offExclusive = checkExclusiveFile();

		if (offExclusive == false) {
			return;
		}

		// プッシュ通知で起動した場合はWEBViewが既に存在する場合、必要ないアクティビティを破壊
		if (appBean.isStartNotify() || appBean.isStartBillingNotify() || appBean.isStartUrlScheme()) {
			// finish does not return, so the steps below still run; handler later skips navigation
			// because isFinishing is true.
			if (appBean.getWebViewList() != null && appBean.getWebViewList().size() > 0) {
				finish();
			}
		}

		// 旧バージョンから最新バージョンへ更新時に購入ダイアログを出すことを可能にする。
		String oldVersionStr = PreferencesUtil.getPreference(this, PreferencesUtil.getResourseString(this,
				R.string.KEY_CLEAR_PURCHASE_DIALOG));
		// One-time step: once the clear flag is "1", the purchase-dialog key is never reset to "0"
		// again.
		if (!"1".equals(oldVersionStr)) {
			// 購入ダイアログを表示できるようにする
			PreferencesUtil.setPreference(this, PreferencesUtil.getResourseString(this,
					R.string.KEY_ADD_PURCHASE_DIALOG), "0");
			PreferencesUtil.setPreference(this, PreferencesUtil.getResourseString(this,
					R.string.KEY_CLEAR_PURCHASE_DIALOG), "1");
		}
		// パッケージバージョン単位でWebStorage情報を全て削除する
		String packageFlagKey = "V" + appBean.getVersionCode();
		String packageFlagData = PreferencesUtil.getPreference(this, packageFlagKey);
		if (packageFlagData == null) {
			// 既存のWebStorage情報をクリアする
			WebStorage.getInstance().deleteAllData();

			PreferencesUtil.setPreference(this, packageFlagKey, appBean.getVersionCode());
		}

		// getDefaultSharedPreferences設定。
		this.settings = PreferenceManager.getDefaultSharedPreferences(appBean);

		// プッシュ通知有効・無効設定
		String pushChecked = settings.getString(PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_MAJIN_SET_PUSH), "0");
		this.pushFlg = pushChecked;

		task = new GetSuidTask();

		// Null params are fine because doInBackground ignores them.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);


		// 60秒経過しても完了しない場合は強制的に次へ進む
		handlerDelay.postDelayed(runnableFinish, 60 * 1000L);
	}
}
