/*
 * Shows the net-betting settings screen (subscriber number, P-ARS number and PIN), built from the
 * ipat_setting preference XML inside the shared setting layout. onCreate loads the preferences,
 * applies a length to each of the three entry fields and brings the "save PIN" checkbox value in
 * line with where the PIN is held. It then calls setDisp, which uses the launch Intent's data
 * string, the "origin" extra and the application's working mode to choose which preferences stay
 * and which annotation text is shown. When the checkbox is kept, its listener moves the PIN
 * between the persisted preferences and the in-memory copy on the application object. The launch
 * data string is kept in a static field that other code reads through getIpatSettingDataString.
 */
package jp.galvevex.ar.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexPreferenceActivity;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * IpatSettingの確認・設定画面
 */
public class IpatSettingActivity extends GalveVexPreferenceActivity {

    /** ネット投票の加入者番号の桁数 */
    public static final int SUBSCRIBER_ID = 8;

    /** ネット投票のP-ARSの桁数 */
    public static final int P_ARS_LENGTH = 4;

    /** ネット投票の暗証番号の桁数 */
    public static final int IPAT_PASSWORD_ID = 4;

    /** IPAT設定画面の起動元を渡すIntentのキー */
    public static final String INTENT_EXTRA_ORIGIN = "origin";

    /** IPAT設定画面起動元がBETTINGの場合の値 */
    public static final String INTENT_EXTRA_ORIGIN_BETTING = "1";

    /** IPAT設定画面起動元がREFERの場合の値 */
    public static final String INTENT_EXTRA_ORIGIN_REFER = "0";

    /** IPAT設定画面の表題_google */
    private static final String IPAT_ANNOTATION_GOOGLE_FROM_SETTING = "JRAが運営するネット投票サイトへ接続する場合は、加入者番号・P-ARS番号を設定する必要があります。\n"
                                                          + "加入者番号・P-ARS番号は本アプリに保存されます。\n"
                                                          + "ネット投票連携を実施する場合は、暗証番号の入力は別途必要になります。";

    /** IPAT設定画面の表題_google_REFER */
    private static final String IPAT_ANNOTATION_GOOGLE_FROM_REFER = "JRAが運営するネット投票サイトへ接続する場合は、加入者番号・P-ARS番号を設定する必要があります。\n"
                                                          + "加入者番号・P-ARS番号は本アプリに保存されます。\n"
                                                          + "ネット投票連携を実施する場合は、暗証番号の入力は別途必要になります。";

    /** IPAT設定画面の表題_google_FROM_BETTING */
    private static final String IPAT_ANNOTATION_GOOGLE_FROM_BETTING = "JRAが運営するネット投票サイトへ接続する場合は、加入者番号・P-ARS番号を設定する必要があります。\n"
                                                          + "加入者番号・P-ARS番号は本アプリに保存されます。\n"
                                                          + "ネット投票連携を実施する場合は、暗証番号の入力は別途必要になります。";

    /** IPAT設定画面の表題（暗証番号保存チェックボックスあり） */
    private static final String IPAT_ANNOTATION_WITH_SAVECHECKBOX = "本アプリからネット投票へ接続するには加入者番号・P-ARS番号・暗証番号を設定いただく必要があります。\n"
                                                          + "加入者番号・P-ARS番号は一度設定いただくと本アプリ内に保存されます。"
                                                          + "暗証番号は本アプリを終了すると消去されます。（アプリ起動中のみ保持されます。）\n"
                                                          + "暗証番号を保存する場合には「暗証番号を保存する」にチェックを入れてください。";

    /** IPAT設定画面の表題（暗証番号保存チェックボックスなし） */
    private static final String IPAT_ANNOTATION_WITHOUT_SAVECHECKBOX = "本アプリからネット投票へ接続するには加入者番号・P-ARS番号・暗証番号を設定いただく必要があります。\n"
                                                          + "暗証番号についてはアプリ内に保存したくない場合にはこの画面では設定しないでください。（ただし、ネット投票接続時に毎回入力する必要があります。）";

    /** 起動IntentのDataString */
    private static String ipatSettingDataString;

    /**
     * JRA-VANアプリケーションBean
     */
    private GalveVexApplication appBean;

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object holds the in-memory PIN and the working mode, and every later
        // step in onCreate and setDisp reads it, so it must be assigned first.
        this.appBean = (GalveVexApplication) getApplication();

        setContentView(R.layout.setting_common_pref);

        // タイトルを設定
        TextView textViewTitle = (TextView) findViewById(R.id.textSettingTitle_pref);
        textViewTitle.setText("ネット投票関連設定");

        // 戻るボタン
        Button buttonBack = (Button) findViewById(R.id.btnSettingBack_pref);
        // The on-screen back button closes only this activity, the same as the system back key.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                IpatSettingActivity.this.finish();
            }
        });

        // Must run before any findPreference call here or in setDisp, because those lookups return
        // null until the preference hierarchy is loaded.
        addPreferencesFromResource(R.xml.ipat_setting);

        // 加入者番号の独自入力設定
        setInputFilterFocus(PreferencesUtil.getResourseString(IpatSettingActivity.this, R.string.KEY_SUBSCRIBER_ID), SUBSCRIBER_ID);

        // P-ARSの独自入力設定
        setInputFilterFocus(PreferencesUtil.getResourseString(IpatSettingActivity.this, R.string.KEY_P_ARS), P_ARS_LENGTH);

        // 暗証番号の独自入力設定
        final EditTextPreference chkIpatPassword = (EditTextPreference) setInputFilterFocus(PreferencesUtil.getResourseString(IpatSettingActivity.this,
                R.string.KEY_IPAT_PASSWORD), IPAT_PASSWORD_ID);
        // Writes the checkbox preference before it is read on the next line. It is turned on when
        // a non-blank PIN is persisted and off when only the in-memory copy is non-blank. When
        // both are blank it is left unchanged, so its earlier stored value decides the next step.
        setChkboxIpatPassword();

        // With saving off, the field and its summary show the in-memory PIN, so the user sees the
        // value held for this run of the app.
        if (!PreferencesUtil.getChkboxIpatPassword(appBean)) {
            chkIpatPassword.setText(appBean.getIpatPassword()); // 値を保持
            // setText also stores the value, so the stored copy is blanked again.
            changeSaveFieldToMemoryIpatPassword(appBean, appBean.getIpatPassword());
            setSummary(PreferencesUtil.getResourseString(appBean, R.string.KEY_IPAT_PASSWORD), appBean.getIpatPassword());
        }

        // メンバ変数にセット
        ipatSettingDataString = getIntent().getDataString();
        // The data string was stored in the static field just above. The origin extra is null when
        // the Intent does not carry it, and setDisp then treats the launch as not coming from
        // REFER.
        String origin = getIntent().getStringExtra(INTENT_EXTRA_ORIGIN);
        setDisp(ipatSettingDataString, origin);
    }

    /**
     * GA(スクリーンビュー)を送信
     */
    @Override
    public void onResume() {
        super.onResume();
        ScreenViewTracker.logScreenView(
                "screen_name", "IPAT注意事項", FirebaseAnalytics.getInstance(this), "screen_view");
    }

    /**
     * 暗証番号の保存有無に応じて保存チェックボックスの値を設定する
     */
    private void setChkboxIpatPassword() {
        // 暗証番号が保存されている場合
        if (!ValidateUtil.isNullOrEmptyWithTrim(PreferencesUtil.getIpatPassword(IpatSettingActivity.this))) {
            // 保存チェックボックスをオン
            PreferencesUtil.setChkboxPreference(IpatSettingActivity.this, PreferencesUtil.getResourseString(IpatSettingActivity.this,
                    R.string.KEY_CHECKBOX_IPAT_PASSWORD), true);
        }

        // 暗証番号が保存されてない(且つ)メモリ上の暗証番号がnot空白の場合
        else if (!ValidateUtil.isNullOrEmptyWithTrim(appBean.getIpatPassword())) {
            // 保存チェックボックスをオフ
            PreferencesUtil.setChkboxPreference(IpatSettingActivity.this, PreferencesUtil.getResourseString(IpatSettingActivity.this,
                    R.string.KEY_CHECKBOX_IPAT_PASSWORD), false);
        }
    }

    /**
     * 暗証番号保存チェックボックスのリスナ
     */
    private Preference.OnPreferenceChangeListener OnPreferenceChangeListenerCheckBox = new Preference.OnPreferenceChangeListener() {

        // Returning true lets the checkbox store its new value. Turning it on hands the in-memory
        // PIN to the persisted side. Turning it off reads the persisted PIN and hands it to the
        // in-memory side, so the PIN follows the checkbox in both directions.
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // チェックON　prefsに保存
            if ((Boolean) newValue) {
                changeSaveFieldToPreferenceIpatPassword(appBean, appBean.getIpatPassword());
            }
            // チェックOFF　メモリに保持
            else {
                String ipatPassword = PreferencesUtil.getPreference(appBean,
                        PreferencesUtil.getResourseString(appBean, R.string.KEY_IPAT_PASSWORD));
                changeSaveFieldToMemoryIpatPassword(appBean, ipatPassword);
            }
            return true;
        }
    };

    /**
     * 画面表示 IPAT設定フラグと起動元による表示制御
     *
     * @param ipatSettingFlag IPAT設定フラグ
     * @param origin IPAT設定画面の起動元
     */
    private void setDisp(String ipatSettingFlag, String origin) {

        final CheckBoxPreference chkboxIpatPassword = (CheckBoxPreference) findPreference(PreferencesUtil.getResourseString(IpatSettingActivity.this,
                R.string.KEY_CHECKBOX_IPAT_PASSWORD));
        final PreferenceScreen annotation = (PreferenceScreen) findPreference(PreferencesUtil.getResourseString(IpatSettingActivity.this,
                R.string.KEY_IPAT_ANNOTATION));
        // Working mode "1" selects the betting variants of the annotation. Any other value,
        // including null, takes the non-betting branches.
        boolean betting = "1".equals(appBean.getWorkingMode());
        // The PIN field and the checkbox are removed through this category, so both must be its
        // direct children in ipat_setting, or the removals do nothing.
        PreferenceCategory p = (PreferenceCategory) findPreference("ipatSettingCategory");

        // IPAT設定情報無し
        if ("0".equals(ipatSettingFlag)) { // チェックボックスの削除
            // A data string of "0" means no IPAT settings exist. Only the checkbox is removed and
            // the PIN field stays. Any other value, including null when the Intent has no data,
            // goes to the else branch.
            p.removePreference(chkboxIpatPassword);
            annotation.setTitle(betting ? IPAT_ANNOTATION_GOOGLE_FROM_SETTING : IPAT_ANNOTATION_WITHOUT_SAVECHECKBOX);
            return;
        } else {
            Preference ispat = (EditTextPreference) findPreference(PreferencesUtil.getResourseString(IpatSettingActivity.this, R.string.KEY_IPAT_PASSWORD));
            // IPAT設定情報有り
            if (betting) {

                // 起動元がREFERの場合
                if(INTENT_EXTRA_ORIGIN_REFER.equals(origin)){

                    // Launched from REFER (origin "0") in betting mode: the PIN field and checkbox
                    // both stay. The field is marked as required, and the checkbox is set to match
                    // the flag written earlier in onCreate.
                    ispat.setTitle("暗証番号（必須）");
                    // The listener is attached only in branches that keep the checkbox. Removed
                    // preferences never receive changes.
                    chkboxIpatPassword
                            .setOnPreferenceChangeListener(OnPreferenceChangeListenerCheckBox); // リスナ設定

                    // 暗証番号の保存チェックボックスの値がONの場合
                    if (PreferencesUtil.getChkboxIpatPassword(appBean)) {
                        // チェックボックスをオン
                        chkboxIpatPassword.setChecked(true);
                    } else {
                        // 暗証番号の保存チェックボックスの値がOFFの場合
                        // 保存チェックボックスをオフ
                        chkboxIpatPassword.setChecked(false);
                    }

                    annotation.setTitle(IPAT_ANNOTATION_GOOGLE_FROM_REFER);

                } else {

                    // Any origin other than "0", such as "1" for BETTING or no extra at all,
                    // removes both the PIN field and the checkbox, leaving only the subscriber and
                    // P-ARS fields.
                    p.removePreference(ispat);
                    p.removePreference(chkboxIpatPassword);

                    annotation.setTitle(IPAT_ANNOTATION_GOOGLE_FROM_BETTING);

                }

            } else {
                ispat.setTitle("暗証番号（必須）");
                chkboxIpatPassword
                        .setOnPreferenceChangeListener(OnPreferenceChangeListenerCheckBox); // リスナ設定

                // 暗証番号の保存チェックボックスの値がONの場合
                if (PreferencesUtil.getChkboxIpatPassword(appBean)) {
                    // チェックボックスをオン
                    chkboxIpatPassword.setChecked(true);
                } else {
                    // 暗証番号の保存チェックボックスの値がOFFの場合
                    // 保存チェックボックスをオフ
                    chkboxIpatPassword.setChecked(false);
                }

                annotation.setTitle(IPAT_ANNOTATION_WITH_SAVECHECKBOX);
            }
        }
    }

    /**
     * 起動IntentのDataStringを返す
     *
     * @return 起動IntentのDataString
     */
    public static String getIpatSettingDataString() {
        // Returns the data string from the most recent onCreate of any instance. It is null if no
        // instance has been created yet or the Intent had no data.
        return ipatSettingDataString;
    }
}
