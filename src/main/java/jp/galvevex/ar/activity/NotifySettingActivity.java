/*
 * Shows the push-notification settings as a preference screen loaded from R.xml.notify_setting,
 * under a custom title bar with a back button. Tapping the "push" entry stores the menu URL in the
 * application object, returns RESULT_OK with the extra "close" set to true, and finishes. The
 * ringtone entry's summary shows the chosen sound's title. It falls back to サイレント when the stored
 * value is empty or RingtoneManager cannot resolve it. Both onCreate and the change listener apply
 * that rule through setRingtoneSummary.
 */
package jp.galvevex.ar.activity;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexPreferenceActivity;
import jp.galvevex.ar.util.PreferencesUtil;

/**
 * プッシュ通知設定画面.
 */
public class NotifySettingActivity extends GalveVexPreferenceActivity  {

	/** サイレントの時のラベル */
	private static final CharSequence RINGTONE_DEFALT_SUMMARY = "サイレント";

	/**
	 * {@inheritDoc}
	 * @param savedInstanceState 保存された状態
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_common_pref);
		//画面タイトルの設定
		final TextView settingTitleTextView = (TextView)findViewById(R.id.textSettingTitle_pref) ;
		final String settingTitle = "プッシュ通知設定";
		settingTitleTextView.setText(settingTitle);
		
		Button btnSettingBack = (Button)findViewById(R.id.btnSettingBack_pref);
		btnSettingBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 履歴通知設定画面を終了する。
				finish();
			}
		});
		
		// Must run before findPreference below, because the "push" and ringtone entries exist only
		// after the XML is inflated.
		this.addPreferencesFromResource(R.xml.notify_setting);

		// 「Push 通知設定」を押下した場合(WebView へ遷移)
		PreferenceScreen screen = (PreferenceScreen)this.findPreference("push");
		screen.setOnPreferenceClickListener(this.onPreferenceClickListener);
		
		// 着信音
		RingtonePreference ringtonePreference = (RingtonePreference)findPreference(PreferencesUtil.getResourseString(this,  R.string.KEY_MAJIN_SET_RINGTONE));
		// The summary is set here from the stored value, because the change listener runs only on
		// later changes.
		String ringtone = PreferencesUtil.getPreference(this, PreferencesUtil.getResourseString(this,  R.string.KEY_MAJIN_SET_RINGTONE));
		if (ringtone == null || "".equals(ringtone)) {
			ringtonePreference.setSummary(RINGTONE_DEFALT_SUMMARY);
		}
		else {
			setRingtoneSummary(ringtone, ringtonePreference);
		}

		// Each later pick updates the summary through the same empty-or-title rule used above.
		ringtonePreference.setOnPreferenceChangeListener(ringtonePreference_OnPreferenceChangeListener);
	}

	/**
	 * アクティビティの再開処理.<br/>
	 * Firebase Analytics 画面ビューの送信。
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Firebase Analytics - プッシュ通知設定のスクリーンビューを送信します
		ScreenViewTracker.logScreenView("screen_name","プッシュ通知設定",FirebaseAnalytics.getInstance(this),"screen_view");
	}
	
	/**
	 * 通知音リスナー.<br/>
	 * 選択された着信音を表示する
	 */
	private Preference.OnPreferenceChangeListener ringtonePreference_OnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		/**
		 * OnPreferenceChange リスナー.<br/>
		 * プリファレンスが変更された場合.<br/>
		 * @return 常にtrue
		 */
		public boolean onPreferenceChange(Preference preference, Object value) {
			// The new value is the picked sound's URI string; an empty string means silent was
			// picked.
			String ringtone = (String) value;
			if (ringtone == null || "".equals(ringtone)) {
				preference.setSummary(RINGTONE_DEFALT_SUMMARY);
			}
			else {
				setRingtoneSummary(ringtone, preference);
			}
			// Returning true lets the preference save the new value.
			return true;
		}
	};

	/**
	 * 通知音を表示する.<br/>
	 * @param ringtone　通知音指定文字列
	 * @param preference プリファレンス
	 */
	private void setRingtoneSummary(final String ringtone, Preference preference) {
		// getRingtone returns null when the URI cannot be resolved, and the summary then falls
		// back to the silent label.
		Ringtone notificationSound = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
		if (notificationSound == null || "".equals(notificationSound)) {
			preference.setSummary(RINGTONE_DEFALT_SUMMARY);
		}
		else {
			// The title comes from the resolved Ringtone, not from the stored URI string.
			preference.setSummary(notificationSound.getTitle(this));
		}
	}
	
	/**
	 * プッシュ通知受信リスナー.<br/>
	 * Webviewでプッシュ受信設定について表示するためリスナーに登録する
	 */
	private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		/**
		 * メニューURLを読み込み対象に設定し、結果を返して画面を閉じる.<br/>
		 * @param preference 押下されたプリファレンス
		 */
		public boolean onPreferenceClick(Preference preference) {
			final GalveVexApplication appBean = (GalveVexApplication)getApplication();
			// The URL is stored in the shared application object, so whatever reads the load URL
			// next can open the push settings page.
			appBean.setLoadUrl(appBean.getMajinMenuUrl());

			Intent intent = new Intent();
			// The "close" extra tells the caller, through onActivityResult, that a URL was queued
			// and this screen closed itself.
			intent.putExtra("close", true);
			setResult(RESULT_OK,intent);
			finish();
			
			// Returning true marks the click as handled.
			return true;
		}
	};

}
