/*
 * Applies the app's startup status. getJsonValue copies the required url, login, app_version and
 * setting_version objects, and the optional hamburger, oshirase_pop, review, working_mode and
 * arti_update_time entries, into fields. perform then applies them to GalveVexApplication in
 * order: it records the auth status and working mode, and stops after opening ExclusiveActivity
 * when login_status is "2". Next it refreshes settings, updates the oshirase pop flags and may
 * start VersionUpActivity. It then stores the update time, signals the browser handler, starts a
 * background menu download, and stores the review texts. versionUpFlg and exclusiveFlg, set during
 * perform, decide whether the closing dialogs open.
 */
package jp.galvevex.ar.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.ExclusiveActivity;
import jp.galvevex.ar.activity.VersionUpActivity;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexUnupdatableChecker;
import jp.galvevex.ar.util.DateUtil;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.StringUtil;
import jp.galvevex.ar.util.ValidateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetInit extends JavaScript {
	private static final String KEY_APP_URL = "status";
	private static final String KEY_APP_LOGIN_STATUS = "login_status";
	private static final String KEY_APP_CURRENT_VERSION = "current_version";
	private static final String KEY_APP_MIN_VERSION = "min_version";
	/**
	 * Same key name as KEY_APP_CURRENT_VERSION, but it is read from the setting_version object.
	 */
	private static final String KEY_APP_SETTING_VERSION = "current_version";
	private static final String KEY_APP_AUTH_STATUS = "auth_status";
	private static final String KEY_APP_WORKING_MODE = "working_mode";
	private static final String KEY_APP_ARTI_UPDATE_TIME = "arti_update_time";
	private static final String KEY_APP_REVIEW_ID = "review_id";
	private static final String KEY_APP_REVIEW1_TITLE = "review1_title";
	private static final String KEY_APP_REVIEW1_MSG = "review1_msg";
	private static final String KEY_APP_REVIEW2_TITLE = "review2_title";
	private static final String KEY_APP_REVIEW2_MSG = "review2_msg";
	private static final String KEY_APP_REVIEW3_TITLE = "review3_title";
	private static final String KEY_APP_REVIEW3_MSG = "review3_msg";
	private static final String KEY_HAMBURGER_FILE_NAME = "hamburger_file_name";

	private static final String KEY_VERSION_UP_TEXT_FILE = "versionUp.txt";

	private String appUrl = null;
	private String appLoginStatus = null;
	private String appCurrentVersion = null;
	private String appMinVersion = null;
	private String appSettingVersion = null;
	private String appAuthStatus = null;
	private String appWorkingMode = null;
	private String appArtiUpdateTime = null;
	private String reviewId = null;
	private String review1Title = null;
	private String review1Msg = null;
	private String review2Title = null;
	private String review2Msg = null;
	private String review3Title = null;
	private String review3Msg = null;
	/**
	 * Both flags are only ever set to true in this class.
	 */
	private boolean exclusiveFlg = false;
	private boolean versionUpFlg = false;
	private String appHamburgerFileName = null;
	private String appOshirasePopFileName = null;

    private GalveVexApplication appBean;

    @Override
	public void getJsonValue(String jsonStr) {

		// Declared outside the try so the second try can read auth_status from the login object
		// the first block parsed.
		JSONObject jsonLogin;
		try {
			JSONObject json = new JSONObject(jsonStr);
			JSONObject jsonUrl = json.getJSONObject("url");

			jsonLogin = json.getJSONObject("login");

			JSONObject jsonApp = json.getJSONObject("app_version");

			JSONObject jsonSetting = json.getJSONObject("setting_version");

			JSONObject jsonHamburger = null;
			if(json.has("hamburger")) {
				jsonHamburger = json.getJSONObject("hamburger");
			}

			JSONObject jsonOshiraPop = null;
			if(json.has("oshirase_pop")) {
				jsonOshiraPop = json.getJSONObject("oshirase_pop");
			}

			JSONObject jsonReview = null;
			if(json.has("review")) {
				jsonReview = json.getJSONObject("review");
			}

			appUrl = jsonUrl.getString(KEY_APP_URL);
			appLoginStatus = jsonLogin.getString(KEY_APP_LOGIN_STATUS);
			appCurrentVersion = jsonApp.getString(KEY_APP_CURRENT_VERSION);
			appMinVersion = jsonApp.getString(KEY_APP_MIN_VERSION);

			appSettingVersion = jsonSetting.getString(KEY_APP_SETTING_VERSION);

			if (jsonHamburger != null) {
				appHamburgerFileName = jsonHamburger.getString(KEY_HAMBURGER_FILE_NAME);
			}
			
			if (jsonOshiraPop != null) {
				appOshirasePopFileName = jsonOshiraPop.getString("oshirase_pop_file_name");
			}

			if(json.has("working_mode")) {
				appWorkingMode = json.getString(KEY_APP_WORKING_MODE);
			}
			if(json.has("arti_update_time")) {
				appArtiUpdateTime = json.getString(KEY_APP_ARTI_UPDATE_TIME);
			}
			if (jsonReview != null) {
				reviewId = jsonReview.getString(KEY_APP_REVIEW_ID);
				review1Title = jsonReview.getString(KEY_APP_REVIEW1_TITLE);
				review1Msg = jsonReview.getString(KEY_APP_REVIEW1_MSG);
				review2Title = jsonReview.getString(KEY_APP_REVIEW2_TITLE);
				review2Msg = jsonReview.getString(KEY_APP_REVIEW2_MSG);
				review3Title = jsonReview.getString(KEY_APP_REVIEW3_TITLE);
				review3Msg = jsonReview.getString(KEY_APP_REVIEW3_MSG);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		// auth_status may be absent; any failure here leaves appAuthStatus as it was, which is
		// null on a new object.
		try {
			appAuthStatus = jsonLogin.getString(KEY_APP_AUTH_STATUS);
		} catch (Exception e) {
			// authStatus が無い場合がある
		}
	}

	@Override
	public Object perform(Context context, String jsessionId) {
		Activity activity = (Activity)context;
		this.appBean = (GalveVexApplication)activity.getApplication();
		BrowserActivity activityB = null;
		if (context instanceof BrowserActivity) {
			activityB = (BrowserActivity)context;
		}
		// Stored even when null.
		this.appBean.setAuthStatus(appAuthStatus);
		if(!ValidateUtil.isNullOrEmptyWithTrim(appWorkingMode)) {
			this.appBean.updateWorkingMode(appWorkingMode);
		}
		// Login status "2" ends processing: the exclusive screen starts and this activity
		// finishes, so no later step runs.
		if ("2".equals(appLoginStatus)) {
			intentExclusive(context, activity);
			return null;
		}
		// checkSettingVersion always returns true, so this branch never stops perform.
		if (this.appSettingVersion != null && ValidateUtil.doubleCheck(this.appSettingVersion)) {
			if(!this.checkSettingVersion(context)) {
				return null;
			}
		}
		// A non-empty name marks the pop file as present. If it differs from the stored name, the
		// new name is saved and the shown flag is cleared, so the dialog can appear again.
		if (!ValidateUtil.isNullOrEmptyWithTrim(appOshirasePopFileName)) {
			appBean.setOshiraseFileExistsFlg(true);
			
			if (isUpdatedForOshiraseFile()) {
				appBean.setOshiraseShowedFlg(false);
			}
		} else {
			appBean.setOshiraseFileExistsFlg(false);
		}

		if (this.appMinVersion != null && this.appCurrentVersion != null
				&& ValidateUtil.doubleCheck(this.appMinVersion)
				&& ValidateUtil.doubleCheck(this.appCurrentVersion)) {
			// checkVersionUp always returns true; whether VersionUpActivity started is carried by
			// versionUpFlg instead.
			if(!this.checkVersionUp(context, activity)) {
				return null;
			}
		}
		if (!ValidateUtil.isNullOrEmptyWithTrim(appArtiUpdateTime)) {
			if (ValidateUtil.doubleCheck(appArtiUpdateTime)) {
				// 桁数をチェック。12 でなければ何もしない。
				byte[] arti = appArtiUpdateTime.getBytes();
				// Only a 12-byte value is stored: a 12-digit string passes, while an 8-digit one
				// is ignored. For ASCII digits, the byte length equals the character count.
				if (arti.length == 12) {
					this.appBean.setArtiNewUpdateTime(appArtiUpdateTime);
				}
			}
		}
		// Saves the last update time with flag "1" and sends message what=2 to the browser's
		// handler.
		if (activityB != null && this.appBean.isChangeNewsIcon()) {
			this.appBean.saveNewsPreferences(
					this.appBean.getArtiLastUpdateTime(),
					"1");
			Message msg = new Message();
			msg.what = 2;
			Bundle bundle = new Bundle();
			msg.setData(bundle);
			activityB.handler.sendMessage(msg);
		}
		if (!ValidateUtil.isNullOrEmptyWithTrim(appHamburgerFileName)) {
			this.checkHamburgerUpdate(context);
		}
		HashMap<String, String> map = new HashMap<String, String>();
		// All six texts pass through decodeBase64toString and are stored with reviewId even when
		// no review object was sent.
		map.put(KEY_APP_REVIEW1_TITLE, StringUtil.decodeBase64toString(review1Title));
		map.put(KEY_APP_REVIEW1_MSG, StringUtil.decodeBase64toString(review1Msg));
		map.put(KEY_APP_REVIEW2_TITLE, StringUtil.decodeBase64toString(review2Title));
		map.put(KEY_APP_REVIEW2_MSG, StringUtil.decodeBase64toString(review2Msg));
		map.put(KEY_APP_REVIEW3_TITLE, StringUtil.decodeBase64toString(review3Title));
		map.put(KEY_APP_REVIEW3_MSG, StringUtil.decodeBase64toString(review3Msg));
		this.appBean.setReviewID(reviewId);
		this.appBean.setReviewInfo(map);
		boolean reviewFlg = true;
		// Only reviewId and the first message are checked before the dialog is allowed.
		if (ValidateUtil.isNullOrEmptyWithTrim(reviewId) || ValidateUtil.isNullOrEmptyWithTrim(review1Msg)) {
			reviewFlg = false;
		}
		// The review dialog is not opened when this call started the exclusive or version-up
		// screen.
		if (activityB != null && reviewFlg && !exclusiveFlg && !versionUpFlg) {
			activityB.startReviewDialog();
		}
		if (activityB != null && !versionUpFlg) {
			activityB.startOshiraseDialog();
		}
		return null;
	}

	@Override
	public boolean validate() {
		return true;
	}

	/**
	 * Passes exclusiveErrorType "1" and finishes the calling activity after starting the exclusive
	 * screen.
	 */
	private void intentExclusive(Context context, Activity activity) {
		Intent intent = new Intent(context, ExclusiveActivity.class);
		exclusiveFlg = true;
		intent.putExtra("exclusiveErrorType", "1");
		context.startActivity(intent);
		activity.finish();
	}
	private boolean checkSettingVersion(Context context) {
		// 設定ファイルのバージョンを比較し、異なっていたらデータを更新する
		if (this.appBean.getSettingVersion() != Double.valueOf(this.appSettingVersion)) {
			String settingUrl = this.appBean.getSettingUrl();
			String encode = "Shift_JIS";
			String fileName = "settings.txt";
			FileUtil.getSettingFile(context.getApplicationContext(), settingUrl, encode, fileName, this.appBean.getSettingVersion());
			this.appBean.loadSetting();
		}
		return true;
	}

	private boolean checkVersionUp(Context context, Activity activity) {
		// バージョンアップが必要か判断（ローカルのバージョンとサーバーのバージョンを比較）
		boolean result = true;
		GalveVexApplication appBean = (GalveVexApplication)activity.getApplication();
		this.appBean = appBean;
		// Versions are compared as doubles. Local 10 with min 12 forces an update. Local 11 with
		// min 10 and current 12 offers an optional update only if the version name is not
		// unupdatable and showVersionUpDialog agrees. Local 12 with current 12 does nothing.
		double localVersion = Double.valueOf(appBean.getVersionCode());

		// バージョンアップが必要な場合
		Intent intent = new Intent(context, VersionUpActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// Forced path: mustUpdateFlg true, request code 4, with no timing or unupdatable check.
		if (localVersion < Double.valueOf(this.appMinVersion)) {
			versionUpFlg = true;
			intent.putExtra("mustUpdateFlg", true);
			activity.startActivityForResult(intent, 4);
		} else if (localVersion < Double.valueOf(this.appCurrentVersion)) {
			if (!new GalveVexUnupdatableChecker(
					appBean.getUnUpdatableVersions(), appBean.getVersionName()).isUnupdatable()) {
				// バージョンアップダイアログを出すかどうか判断する
				if (this.showVersionUpDialog(context)) {
					versionUpFlg = true;
					intent.putExtra("mustUpdateFlg", false);
					activity.startActivityForResult(intent, 4);
				}
			}
		}
		return result;
	}

	private boolean checkHamburgerUpdate(Context context) {
		boolean result = true;

		String fileName = PreferencesUtil.getPreference(context,
				PreferencesUtil.getResourseString(context, R.string.KEY_HAMBURGER_FILE_NAME));

		// A null stored name (first run) or a different name triggers the download. The server's
		// name is stored on appBean before the task starts.
		if (fileName == null || !fileName.equals(this.appHamburgerFileName)) {
			this.appBean.setServerHamburgerFileName(this.appHamburgerFileName);
			updateHamburgerTask = new UpdateHamburgerTask(context);
			updateHamburgerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		return result;
	}

	private UpdateHamburgerTask updateHamburgerTask;
	/**
	 * Downloads the menu zip off the UI thread. The preference is updated only on success, so
	 * after a failure the names still differ and a later SetInit tries again.
	 */
	public class UpdateHamburgerTask extends AsyncTask<String, String, Boolean> {
		// ハンバーガーメニューファイルの取得をサブスレッドで行う
		private Context context;

		public UpdateHamburgerTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		public Boolean doInBackground(String... url) {
			Boolean ret = FileUtil.getHamburgerZipFile(this.context.getApplicationContext());
			if (ret) {
				// ダウンロード成功
				PreferencesUtil.setPreference(this.context,
						PreferencesUtil.getResourseString(this.context, R.string.KEY_HAMBURGER_FILE_NAME),
						appHamburgerFileName);
			}
			return ret;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// Runs on the UI thread; on success, message what=4 goes to a BrowserActivity's
			// handler, and other contexts get no message.
			if (result) {
				Message msg = new Message();
				msg.what = 4;
				Bundle bundle = new Bundle();
				msg.setData(bundle);
				if (this.context instanceof BrowserActivity) {
					BrowserActivity activityB = (BrowserActivity) this.context;
					activityB.handler.sendMessage(msg);
				}
			}
		}

	}

	/**
	 * Limits the optional prompt using a time saved in versionUp.txt in the files directory. With
	 * no file, it shows. With a readable time T, it shows only once now is past T plus
	 * getVersionUpHour hours, and then deletes the file: T 10:00 plus 24 hours shows from 10:00
	 * the next day. With an unreadable time, the file is deleted and the base becomes now, so the
	 * prompt is not shown this time.
	 */
	private boolean showVersionUpDialog(Context context) {
		boolean result = false;

		StringBuffer sb = new StringBuffer();
		sb.append(context.getFilesDir().getPath()).append("/").append(KEY_VERSION_UP_TEXT_FILE);
		File file = new File(sb.toString());

		if(file.exists()) {
			try {
				String dbDate = FileUtil.loadText(context,KEY_VERSION_UP_TEXT_FILE);
				Date updateDate = DateUtil.convertYYYYMMDDHHMMSSToDate(dbDate);
				Date currentDate = DateUtil.getCurrentDate();
				Calendar cal = new GregorianCalendar();
				if(updateDate != null) {
					cal.setTime(updateDate);
				} else {
					context.deleteFile(KEY_VERSION_UP_TEXT_FILE);
					cal.setTime(currentDate);
				}
				cal.add(Calendar.HOUR, appBean.getVersionUpHour());
				if(currentDate.compareTo(cal.getTime()) > 0) {
					result = true;
					context.deleteFile(KEY_VERSION_UP_TEXT_FILE);
				}
			} catch (IOException e) {
				// A failed read of the file is rethrown unchecked.
				throw new RuntimeException(e);
			}
		} else {
			// ファイルが存在しない場合は表示する
			result = true;
		}

		return result;
	}
	
	private boolean isUpdatedForOshiraseFile() {
		// ファイルが更新されたら true を返す
		if (!appOshirasePopFileName.equals(appBean.getOshirasePopFileName())) {
			appBean.setOshirasePopFileName(appOshirasePopFileName);
			return true;
			
		} else {
			return false;
		}
	}
}
