/*
 * Builds the UMACA settings screen from two preference XML resources, then adds input limits,
 * dynamic summaries and change listeners for the card number, birthday, password and option
 * checkboxes. Card number and birthday listeners enable the two option checkboxes once both values
 * have the required lengths, and they save an enabled flag so later checks succeed at once.
 * setDisp then picks the annotation text and removes password items based on the intent data
 * string, the origin extra and the application's working mode. The password checkbox listener
 * moves the password between stored preferences and the application object.
 */
package jp.galvevex.ar.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexEditTextPreference;
import jp.galvevex.ar.common.GalveVexPreferenceActivity;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * UMACAカードの登録・設定画面
 */
public class UmacaSettingActivity extends GalveVexPreferenceActivity {

	/** 必ずこれをキーにして値をセットすること。*/
	public static final String INTENT_EXTRA_ORIGIN = "origin";
	/** 遷移元がREFERの場合。*/
	public static final String INTENT_EXTRA_ORIGIN_REFER = "0";
	/** 遷移元がBETTINGの場合。*/
	public static final String INTENT_EXTRA_ORIGIN_BETTING = "1";
	
	/**
	 * Exact card number length: checkInputCardIdAndBirthday compares against it, and onCreate
	 * passes it to setInputFilterFocus.
	 */
	public static final int UMACA_CARDNO = 12;
	/**
	 * Exact birthday length, eight digits such as 19800130 per the error dialog, used the same two
	 * ways as the card number length.
	 */
	public static final int UMACA_BIRTHDAY = 8;
	/**
	 * Passed to setInputFilterFocus for the password field, the same way as the two lengths above.
	 */
	public static final int UMACA_PASSWORD_ID  = 4;
	/** チェックボックス有効。*/
	public static final String CHKBOX_ENABLED  = "1";

	/** 遷移元がREFERの場合の注意書き。*/
	private static final String UMACA_ANNOTATION_GOOGLE_FROM_REFER 
						= "JRAが運営するUMACAスマート投票サイトへ接続する場合は、UMACAカード番号・生年月日を設定する必要があります。\n"
						+ "UMACAカード番号・生年月日は本アプリに保存されます。\n"
						+ "UMACAスマート投票連携を実施する場合は、暗証番号の入力は別途必要になります。";

	/** 遷移元がBETTINGの場合の注意書き。*/
	private static final String UMACA_ANNOTATION_GOOGLE_FROM_BETTING 
						= "JRAが運営するUMACAスマート投票サイトへ接続する場合は、UMACAカード番号・生年月日を設定する必要があります。\n"
						+ "UMACAカード番号・生年月日は本アプリに保存されます。\n"
						+ "UMACAスマート投票連携を実施する場合は、暗証番号の入力は別途必要になります。";

	/** 設定画面からの遷移時の注意書き。*/
	private static final String UMACA_ANNOTATION_GOOGLE_FROM_SETTING 
						= "JRAが運営するUMACAスマート投票サイトへ接続する場合は、UMACAカード番号・生年月日を設定する必要があります。\n"
						+ "UMACAカード番号・生年月日は本アプリに保存されます。\n"
						+ "UMACAスマート投票連携を実施する場合は、暗証番号の入力は別途必要になります。";


	/**
	 * Annotation used when the data string is "0" and the working mode is not "1"; the save
	 * checkbox is removed in that case.
	 */
	private static final String UMACA_ANNOTATION_WITHOUT_SAVECHECKBOX
						= "本アプリからUMACAスマート投票へ接続するにはUMACAカード番号・生年月日・暗証番号を設定いただく必要があります。\n"
						+ "暗証番号についてはアプリ内に保存したくない場合にはこの画面では設定しないでください。"
						+ "（ただし、UMACAスマート投票接続時に毎回入力する必要があります。）";

	/**
	 * Annotation used when the data string is not "0" and the working mode is not "1"; the save
	 * checkbox stays and gets its listener.
	 */
	private static final String UMACA_ANNOTATION_WITH_SAVECHECKBOX 
						= "本アプリからUMACAスマート投票へ接続するにはUMACAカード番号・生年月日・暗証番号を設定いただく必要があります。\n"
						+ "UMACAカード番号・生年月日は一度設定いただくと本アプリ内に保存されます。暗証番号は本アプリを終了すると消去されます。（アプリ起動中のみ保持されます。）\n"
						+ "暗証番号を保存する場合には「暗証番号を保存する」にチェックを入れてください。";

	/** 起動時のIntentのデータ文字列。*/
	private static String umacaSettingDataString;
	
    /**
     * Application object that holds the password in memory whenever it is not saved to
     * preferences.
     */
    private GalveVexApplication appBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before setChkboxUmacaPassword, the listeners and setDisp, which all
        // read appBean.
        appBean = (GalveVexApplication)getApplication();
        setContentView(R.layout.setting_umaca_pref);
        
        // タイトル設定。
        TextView textSettingTitle = (TextView) findViewById(R.id.textSettingTitle_pref);
        textSettingTitle.setText("UMACAスマート関連設定");
        
        // 戻るリンク作成。
        Button btnSettingBack = (Button) findViewById(R.id.btnSettingBack_pref);
        btnSettingBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        // Both resources must be loaded before any findPreference call below; a key missing from
        // them makes findPreference return null and the later calls fail.
        addPreferencesFromResource(R.xml.umaca_setting);
        addPreferencesFromResource(R.xml.umaca_setting_chk);
        
        // Preferenceの初期化。
        // 各項目の許容フォーカスを設定。

        // 注意：第1引数にはres→xml→umaca_setting.xml → umaca_settingに記述されている"key"を指定すること！
        //			そうしないと新しくpreferenceのキー登録処理を書くことになる。
        setInputFilterFocus(PreferencesUtil.getResourseString(this, R.string.KEY_UMACA_CARDNO), UMACA_CARDNO);
        // The password call below casts setInputFilterFocus's result to EditTextPreference so the
        // field can be filled from memory.
        setInputFilterFocus(PreferencesUtil.getResourseString(this, R.string.KEY_UMACA_BIRTHDAY), UMACA_BIRTHDAY);

        // 暗証番号系の処理
        EditTextPreference editText_password = (EditTextPreference) setInputFilterFocus(PreferencesUtil.getResourseString(this, R.string.KEY_UMACA_PASSWORD), UMACA_PASSWORD_ID);

        // 暗証番号保存チェックボックス
        setChkboxUmacaPassword();
        // setChkboxUmacaPassword has just updated the save flag from where the password currently
        // lives, so this check reads the fresh value; with the flag off the field shows the
        // in-memory password.
        if (!PreferencesUtil.getChkboxUmacaPassword(appBean)) {
        	editText_password.setText(appBean.getUmacaPassword());
        	// setText also stores the value, so the stored copy is blanked again.
        	changeSaveFieldToMemoryUmacaPassword(appBean, appBean.getUmacaPassword());
        	// The summary also comes from the application object, because the stored password copy
        	// is blank in this state.
        	setSummary(PreferencesUtil.getResourseString(appBean, R.string.KEY_UMACA_PASSWORD), appBean.getUmacaPassword());
        }

        EditTextPreference editText_cardno = getEditTextPreference(R.string.KEY_UMACA_CARDNO);
        GalveVexEditTextPreference editText_birthday = (GalveVexEditTextPreference) getEditTextPreference(R.string.KEY_UMACA_BIRTHDAY);
        // Each cast assumes the key maps to that preference type in the loaded XML.
        CheckBoxPreference checkBox_priority = getCheckedBoxPreference(R.string.KEY_UMACA_CHECKBOX_UMACA_PRIORITY);

        // サマリ文字列の動的変更
        checkBox_priority.setSummary(Html.fromHtml("<font color=\"red\">※UMACAスマートのみ利用時は、この設定を必ずONにしてください</font><br>"
        										+"※ネット投票連携を優先する場合は、この設定をOFFにしてください"));
        CheckBoxPreference checkBox_everytime = getCheckedBoxPreference(R.string.KEY_UMACA_CHECKBOX_SELECT_EVERYTIME);
        
        // Runs before the new value is stored, so newValue is checked together with the birthday
        // already in its field; it always returns true, so the card number is kept whether or not
        // the checkboxes get enabled.
        editText_cardno.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				EditTextPreference editText_birthday = getEditTextPreference(R.string.KEY_UMACA_BIRTHDAY);

				// Example: a 12-character card number with birthday "19800130" enables both
				// checkboxes and saves CHKBOX_ENABLED; an 11-character number changes nothing
				// unless the flag is already saved.
				if (checkInputCardIdAndBirthday((String)newValue, editText_birthday.getText())) {
					checkBox_priority.setEnabled(true);
					checkBox_priority.setSelectable(true);

					checkBox_everytime.setEnabled(true);
					checkBox_everytime.setSelectable(true);
					// 動的チェックボックスの有効状態をプリファレンスに保存。
					PreferencesUtil.setPreference(getApplicationContext(),
							PreferencesUtil.getResourseString(getApplicationContext(),R.string.KEY_UMACA_CHECKBOX_ENABLE), CHKBOX_ENABLED);
				}
				return true;
			}
		});

        editText_birthday.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String newVal = (String)newValue;
				// The error dialog rejects the value: the listener returns false, so an invalid
				// birthday is not stored and the dialog then reopens the editor.
				if (!ValidateUtil.isBirthday(newVal)) {
					// ダイアログ表示。
					AlertDialog.Builder dialog = new AlertDialog.Builder(UmacaSettingActivity.this);
					dialog.setTitle("エラー");
					dialog.setIcon(android.R.drawable.ic_dialog_alert);
					// Not cancelable, so the OK button is the only way out and the birthday editor
					// always reopens.
					dialog.setCancelable(false);
					dialog.setMessage("生年月日は半角数字8文字で入力してください。\n例：1980/01/30→19800130");

					// OKボタン押下時に処理
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The cast to GalveVexEditTextPreference above is what provides this
							// show method.
							editText_birthday.show(new Bundle());
						}
					});

					AlertDialog alertDialog = dialog.create();
					alertDialog.show();
					return false;
				}
			
				// The card number is read from its stored field, while the birthday is the
				// not-yet-stored newVal.
				EditTextPreference editText_cardno = getEditTextPreference(R.string.KEY_UMACA_CARDNO);
				if (checkInputCardIdAndBirthday(editText_cardno.getText(), newVal)) {
					checkBox_priority.setEnabled(true);
					checkBox_priority.setSelectable(true);

					checkBox_everytime.setEnabled(true);
					checkBox_everytime.setSelectable(true);
					// 動的チェックボックスの有効状態をプリファレンスに保存。
					PreferencesUtil.setPreference(
							getApplicationContext(),
							PreferencesUtil.getResourseString(getApplicationContext(),R.string.KEY_UMACA_CHECKBOX_ENABLE), CHKBOX_ENABLED);
				}

				return true;
			}
		});

        // 起動時にチェック
        if (checkInputCardIdAndBirthday(editText_cardno.getText(), editText_birthday.getText())) {
			// Enables the checkboxes on startup without writing the flag; if the check fails they
			// keep whatever state the XML gives them.
			checkBox_priority.setEnabled(true);
			checkBox_priority.setSelectable(true);
			checkBox_everytime.setEnabled(true);
			checkBox_everytime.setSelectable(true);
        }

        // 画面構成部分。
		umacaSettingDataString = getIntent().getDataString();
		// 遷移元を取得。
		String origin = (String)getIntent().getStringExtra(INTENT_EXTRA_ORIGIN);
		// Called last because it may remove the password field and checkbox that the steps above
		// still look up and change.
		setDisp(umacaSettingDataString, origin);
    }
    
	/**
	 * アクセス解析用。
	 */
	@Override
	public void onResume () {
		// Logs the screen view on each resume, not only on creation.
		super.onResume();
		
        /* 画面情報を記録させたい時の処理 */
		//スクリーン画面用のトラッカーを取得する
        FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(this);
        //画面名を設定する
        ScreenViewTracker.trackScreen(
                "screen_name",
                "UMACAスマート関連設定",
                tracker,
                FirebaseAnalytics.Event.SCREEN_VIEW);
	}
	
	/**
	 * Returns null if the key is absent, and throws ClassCastException if the key maps to another
	 * preference type.
	 */
	private EditTextPreference getEditTextPreference(int id) {
		return (EditTextPreference) findPreference(PreferencesUtil.getResourseString(this, id));
	}

	private CheckBoxPreference getCheckedBoxPreference(int id) {
		return (CheckBoxPreference) findPreference(PreferencesUtil.getResourseString(this, id));
	}

	/**
	 * 引数とworkingModeをもとに、注意書きと暗証番号関連項目の表示を切り替える。
	 * 
	 * @param dataStr 起動時のIntentのデータ文字列。"0"の場合は暗証番号保存チェックボックスを表示しない。
	 * @param origin 遷移元を表す文字列。
	 */
	private void setDisp(String dataStr, String origin) {
		CheckBoxPreference checkbox = (CheckBoxPreference)findPreference(PreferencesUtil.getResourseString(this, R.string.KEY_UMACA_CHECKBOX_UMACA_PASSWORD));
		PreferenceScreen prefScreen = (PreferenceScreen)findPreference(PreferencesUtil.getResourseString(this, R.string.KEY_UMACA_ANNOTATION));
		// A null working mode counts as not "1", because "1".equals(null) is false.
		boolean bProceedWorkingMode = "1".equals(appBean.getWorkingMode());

		PreferenceCategory category = (PreferenceCategory)findPreference("umacaSettingCategory");
		
		// Cases: data "0" removes the checkbox; otherwise mode "1" with origin "0" and any mode
		// other than "1" keep a required password and the checkbox, while mode "1" with any other
		// origin, including null, removes both.
		if ("0".equals(dataStr)) {
			category.removePreference(checkbox);
			prefScreen.setTitle(!bProceedWorkingMode ? UMACA_ANNOTATION_WITHOUT_SAVECHECKBOX : UMACA_ANNOTATION_GOOGLE_FROM_SETTING);
		} else {
			EditTextPreference editText_password = (EditTextPreference)findPreference(PreferencesUtil.getResourseString(this, R.string.KEY_UMACA_PASSWORD));

			if (bProceedWorkingMode) {
				if ("0".equals(origin)) {
					editText_password.setTitle("暗証番号（必須）");
					// The listener is attached only in the branches where the checkbox stays on
					// screen.
					checkbox.setOnPreferenceChangeListener(OnPreferenceChangeListenerCheckBox);
					// プリファレンスのチェックボックス保存値に切り替える
					if (PreferencesUtil.getChkboxUmacaPassword(appBean)) {
						// setChecked only mirrors the stored flag; it does not run the change
						// listener, so no password is moved here.
						checkbox.setChecked(true);
					} else {
						checkbox.setChecked(false);
					}

					prefScreen.setTitle(UMACA_ANNOTATION_GOOGLE_FROM_REFER);
				} else {
					// 暗証番号の入力欄と保存チェックボックスを表示しない。
					category.removePreference(editText_password);
					category.removePreference(checkbox);
					prefScreen.setTitle(UMACA_ANNOTATION_GOOGLE_FROM_BETTING);
				}
			} else {
				editText_password.setTitle("暗証番号（必須）");
				checkbox.setOnPreferenceChangeListener(OnPreferenceChangeListenerCheckBox);
				// プリファレンスのチェックボックス保存値に切り替える
				if (PreferencesUtil.getChkboxUmacaPassword(appBean)) {
					checkbox.setChecked(true);
				} else {
					checkbox.setChecked(false);
				}

				prefScreen.setTitle(UMACA_ANNOTATION_WITH_SAVECHECKBOX);				
			}
		}
	}

	/**
	 * A non-blank stored password sets the flag on; otherwise a non-blank in-memory password sets
	 * it off; if both are blank the flag is left as it was.
	 */
	private void setChkboxUmacaPassword () {
        // プリファレンスに保存済みの場合はチェックボックスOn、
        // メモリ上にのみ保持している場合はチェックボックスOffとする。
        if (!ValidateUtil.isNullOrEmptyWithTrim(PreferencesUtil.getUmacaPassword(this))) {
        	PreferencesUtil.setChkboxPreference(
        			this,
        			PreferencesUtil.getResourseString(this, R.string.KEY_UMACA_CHECKBOX_UMACA_PASSWORD), true);
        } else if (!ValidateUtil.isNullOrEmptyWithTrim(appBean.getUmacaPassword())) {
        	// GalveVexApplicationの値を見ます。
        	PreferencesUtil.setChkboxPreference(
        			this,
        			PreferencesUtil.getResourseString(this, R.string.KEY_UMACA_CHECKBOX_UMACA_PASSWORD), false);
        }
	}
	
	
	/**
	 * Once CHKBOX_ENABLED is saved this returns true for any input, so later clearing a field does
	 * not disable the checkboxes.
	 */
	private boolean checkInputCardIdAndBirthday(String cardNo, String birthday) {
		if (CHKBOX_ENABLED.equals(PreferencesUtil.getPreference(
							getApplicationContext(),
							PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_UMACA_CHECKBOX_ENABLE)))) {

			return true;
		}

		// The short-circuit order runs the length checks only after both blank checks pass;
		// lengths are untrimmed, so trailing spaces count toward 12 or 8.
		return !(ValidateUtil.isNullOrEmptyWithTrim(cardNo)
			  || ValidateUtil.isNullOrEmptyWithTrim(birthday)
			  || cardNo.length() != UMACA_CARDNO
			  || birthday.length() != UMACA_BIRTHDAY);
	}
	
	/**
	 * Returns the value set by the latest onCreate of any instance, or null before one has run.
	 */
	public static String getUmacaSettingDataString() {
		return umacaSettingDataString;
	}
	
	/**
	 * Returns true in both branches, so the new checkbox state is always stored.
	 */
	private Preference.OnPreferenceChangeListener OnPreferenceChangeListenerCheckBox = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// ONになったときと、OFFになった時で保存先を切り替える
			if ((Boolean)newValue) {
				// Turning the box on moves the in-memory password into preferences.
				changeSaveFieldToPreferenceUmacaPassword(appBean, appBean.getUmacaPassword());
			} else {
				// プリファレンスの暗証番号を読み込み、メモリ上の保持に切り替える
				String temp = PreferencesUtil.getPreference(
						appBean,
						PreferencesUtil.getResourseString(appBean, R.string.KEY_UMACA_PASSWORD));
				// The stored password is read first, because the call that moves it to memory may
				// clear the stored copy.
				changeSaveFieldToMemoryUmacaPassword(appBean, temp);
			}

			return true;
		}
	};
}
