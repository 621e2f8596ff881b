/*
 * Base settings screen that keeps each text field's summary in step with its value, limits field
 * length, and decides where the IPAT and UMACA passwords are kept. setInputFilter and
 * setInputFilterFocus set up one field each: password keys get their own change listeners, and
 * other keys get their summaries refreshed by onSharedPreferenceChanged. Each password is kept
 * either in SharedPreferences or in the GalveVexApplication object, and the other copy is cleared,
 * so only one copy is in use at a time. The shared-preference listener is active only between
 * onResume and onPause. onStart sends the user to BrowserActivity and closes this screen when the
 * application has no web views.
 */
package jp.galvevex.ar.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.IpatSettingActivity;
import jp.galvevex.ar.activity.UmacaSettingActivity;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * 設定画面の共通処理をまとめたクラス<br/>
 * 設定値が変更されるとサマリーを更新します。
 */
public class GalveVexPreferenceActivity extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * 値を変更したらサマリーに表示するように OnPreferenceChangeListener
     */
    private Preference.OnPreferenceChangeListener OnPreferenceChangeListenerIpatPassword = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The password goes to SharedPreferences when the save checkbox is on or the IPAT
            // setting string is "0". Otherwise it is kept only in the application object. For
            // example, with the checkbox off and the setting string "1", the memory branch runs
            // and the listener returns false.
            boolean PasswordSave = PreferencesUtil.getChkboxIpatPassword(getApplicationContext());
            String ipat = IpatSettingActivity.getIpatSettingDataString();
            if (PasswordSave||"0".equals(ipat)) {
                changeSaveFieldToPreferenceIpatPassword(getApplicationContext(), (String) newValue);
            } else {
                changeSaveFieldToMemoryIpatPassword(getApplicationContext(), (String) newValue);
            }
            // This runs after the store step, so the summary shows newValue even in the memory
            // branch, where the stored field has just been set to "".
            setSummary(PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_IPAT_PASSWORD),
                    newValue);
            // Returning true lets the framework also persist newValue under this key after the
            // listener returns, so only the preference branch returns true and the memory branch
            // keeps the cleared field.
            return PasswordSave||"0".equals(ipat);
        }
    };

    /**
     * 値を変更したらサマリーに表示するように OnPreferenceChangeListener
     */
    private Preference.OnPreferenceChangeListener OnPreferenceChangeListenerUmacaPassword = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Same routing as the IPAT listener, using the UMACA checkbox and the UMACA setting
            // string.
            boolean PasswordSave = PreferencesUtil.getChkboxUmacaPassword(getApplicationContext());
            String umaca = UmacaSettingActivity.getUmacaSettingDataString();
            if (PasswordSave||"0".equals(umaca)) {
                changeSaveFieldToPreferenceUmacaPassword(getApplicationContext(), (String) newValue);
            } else {
                changeSaveFieldToMemoryUmacaPassword(getApplicationContext(), (String) newValue);
            }
            setSummary(PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_UMACA_PASSWORD),
                    newValue);
            // As with IPAT, false stops the framework from writing the typed password into
            // preferences when it should stay in memory only.
            return PasswordSave||"0".equals(umaca);
        }
    };

    /**
     * 終了を示す結果インテントの値
     */
    public static final String RESULT_INTENT_TERMINATE = "terminate";

    /**
     * 個別にパスワードを保存した場合に
     * getDefaultSharedPreferences(getApplicationContext())の該当のフィールドを""（空文字）に設定する。<br/>
     *  呼び出し元
     * <ul>
     * <li>{@link GalveVexPreferenceActivity#OnPreferenceChangeListenerIpatPassword}</li>
     * </ul>
     *
     * @param context
     * @param newValue
     */
    public void changeSaveFieldToMemoryIpatPassword(Context context, String newValue){
        // The stored value is read first so that "" is written only when a non-blank password is
        // actually stored.
        String ipatPassword = PreferencesUtil.getPreference(context, PreferencesUtil.getResourseString(
                context, R.string.KEY_IPAT_PASSWORD));
        // A null value becomes "", so the in-memory password is never null.
        if(newValue==null)
            newValue="";
        // A blank or whitespace-only stored value counts as empty, so it is left as it is.
        if (!ValidateUtil.isNullOrEmptyWithTrim(ipatPassword)) {
            PreferencesUtil.setPreference(context, PreferencesUtil.getResourseString(context, R.string.KEY_IPAT_PASSWORD),
                    "");
        }
        ((GalveVexApplication) context).setIpatPassword(newValue);
        // The cast above works only when context is the application context; an Activity context
        // would throw ClassCastException.
        LogUtil.d("GalveVexPreferenceActivity changeSaveFieldToMemoryIpatPassword end");
    }

    /**
     * 個別にパスワードを保存した場合に
     * getDefaultSharedPreferences(getApplicationContext())の該当のフィールドを""（空文字）に設定する。<br/>
     *  呼び出し元
     * <ul>
     * <li>{@link GalveVexPreferenceActivity#OnPreferenceChangeListenerUmacaPassword}</li>
     * </ul>
     *
     * @param context
     * @param newValue
     */
    public void changeSaveFieldToMemoryUmacaPassword(Context context, String newValue){
        // Same steps as changeSaveFieldToMemoryIpatPassword, for the UMACA key and in-memory
        // field.
        String umacaPassword = PreferencesUtil.getPreference(context, PreferencesUtil.getResourseString(
                context, R.string.KEY_UMACA_PASSWORD));
        if(newValue==null)
            newValue="";
        if (!ValidateUtil.isNullOrEmptyWithTrim(umacaPassword)) {
            PreferencesUtil.setPreference(context, PreferencesUtil.getResourseString(context, R.string.KEY_UMACA_PASSWORD),
                    "");
        }
        ((GalveVexApplication) context).setUmacaPassword(newValue);
        LogUtil.d("GalveVexPreferenceActivity changeSaveFieldToMemoryUmacaPassword end");
    }

    /**
     * 個別に保存するのチェックを解除した場合に
     * ((GalveVexApplication)context)のIPATパスワードを""（空文字）に設定し、
     * プリファレンスに転記する。
     *  呼び出し元
     * <ul>
     * <li>{@link GalveVexPreferenceActivity#OnPreferenceChangeListenerIpatPassword}</li>
     * </ul>
     *
     * @param context
     * @param newValue
     */
    public void changeSaveFieldToPreferenceIpatPassword(Context context, String newValue){
        // context must be the application object, as the cast fails for any other Context.
        GalveVexApplication application = ((GalveVexApplication) context);
        String ipatPassword = application.getIpatPassword();
        if(newValue==null)
            newValue="";
        // Clears the in-memory copy so the password is not kept in both places at once.
        if (!ValidateUtil.isNullOrEmptyWithTrim(ipatPassword)) {
            application.setIpatPassword("");
        }
        // Writes the value even when it is "", so an emptied field also clears the stored
        // password.
        PreferencesUtil.setPreference(context,
                PreferencesUtil.getResourseString(context, R.string.KEY_IPAT_PASSWORD), newValue);
        LogUtil.d("GalveVexPreferenceActivity changeSaveFieldToPreferenceIpatPassword end");
    }

    /**
     * 個別に保存するのチェックを解除した場合に
     * ((GalveVexApplication)context)のUMACAパスワードを""（空文字）に設定し、
     * プリファレンスに転記する。
     *  呼び出し元
     * <ul>
     * <li>{@link GalveVexPreferenceActivity#OnPreferenceChangeListenerUmacaPassword}</li>
     * </ul>
     *
     * @param context
     * @param newValue
     */
    public void changeSaveFieldToPreferenceUmacaPassword(Context context, String newValue){
        GalveVexApplication application = ((GalveVexApplication) context);
        String umacaPassword = application.getUmacaPassword();
        if(newValue==null)
            newValue="";
        if (!ValidateUtil.isNullOrEmptyWithTrim(umacaPassword)) {
            application.setUmacaPassword("");
        }
        // Always stores the value, after clearing the UMACA in-memory copy.
        PreferencesUtil.setPreference(context,
                PreferencesUtil.getResourseString(context, R.string.KEY_UMACA_PASSWORD), newValue);
        LogUtil.d("GalveVexPreferenceActivity changeSaveFieldToPreferenceUmacaPassword end");
    }

    /**
     * 桁数制限のInputFilterを作成します。<br/>
     * 呼び出し元
     * <ul>
     * <li>{@link #setInputFilter(String, int)}</li>
     * </ul>
     *
     * @param length
     * @return
     */
    public InputFilter[] createInputFilters(int length) {

        // setFilters replaces all existing filters, so after this array is applied the field has
        // only this length limit.
        InputFilter[] f = new InputFilter[1];

        f[0] = new InputFilter.LengthFilter(length);

        return f;
    }

    /**
     * OnCreate<br/>
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 画面要求をログ出力
        LogUtil.d(this.getClass().toString() + "::onCreate");
        super.onCreate(savedInstanceState);
    }

    /* (非 Javadoc)
    * @see android.app.Activity#onPause()
    */
    @Override
    public void onPause() {
        // Unregisters the listener that onResume registers, so summaries are not updated while the
        // screen is in the background.
        super.onPause();
        // 設定変更リスナの登録解除
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * RestoreInstanceState<br/>
     *
     * @param savedInstanceState
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // 画面要求をログ出力
        LogUtil.d(this.getClass().toString() + "::onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        // Registering the listener here means changes made while the screen is visible update
        // their summaries.
        super.onResume();
        // 設定変更リスナの登録
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * OnSaveInstanceState<br/>
     *
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // 画面要求をログ出力
        LogUtil.d(this.getClass().toString() + "::onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * <p>
     * 設定値が変更されたときに、該当する項目のサマリーを更新します。
     * </p>
     *
     * {@inheritDoc}
     *
     * @param prefs
     * @param key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any exception is swallowed. For example, getString throws ClassCastException for a
        // boolean checkbox value, and that key's summary is simply left unchanged.
        try {
            // 値が変更されたインスタンスを取得
            String value = prefs.getString(key, null);
            // サマリーに表示する文字列を取得
            String ss = PreferencesUtil.getPreferenceSammary(getApplicationContext(), key, value);

            // findPreference returns null for keys that are not on this screen, so those keys are
            // skipped.
            Preference preference = findPreference(key);
            if (preference != null) {
                preference.setSummary(ss);
            }
        } catch (Exception e) {
            // 何もしない
        }
    }

    /**
     * OnStart<br/>
     */
    @Override
    public void onStart() {
        // 画面要求をログ出力
        LogUtil.d(this.getClass().toString() + "::onStart");

        // Runs the web-view check on every start, not just on creation.
        super.onStart();

        // 画面遷移
        showActivity();
    }

    /**
     * 値をプリファレンスに保存し、サマリーを更新する<br/>
     * 呼び出し元
     * <ul>
     * <li>{@link #setInputFilter(String, int)}</li>
     * </ul>
     *
     * @param key キー
     * @param newValue 保存するの値
     */
    public void savePreference(String key, Object newValue) {
        // The key must belong to an EditTextPreference on this screen; a missing key gives null
        // and then a NullPointerException at ep.getKey().
        EditTextPreference ep = (EditTextPreference) findPreference(key);
        if (newValue == null)
            newValue = "";
        // The string is stored directly here, and because the calling listener returns true the
        // framework also saves newValue under the same key.
        PreferencesUtil.setPreference(getApplicationContext(), ep.getKey(), (String) newValue);
        String ss = PreferencesUtil.getPreferenceSammary(getApplicationContext(), ep.getKey(),
                (String) newValue);
        findPreference(ep.getKey()).setSummary(ss);
    }

    /**
     * 入力キーに対して、InputFilterで桁数を制限し、サマリーを設定する。<br/>
     * パスワード項目には変更時のリスナを設定する。
     *
     * @param key キー
     * @param length フィールドの桁数
     */
    public Preference setInputFilter(String key, int length) {

        // Copied into a final local so the anonymous listener below can use it.
        final String inputkey = key;

        /* キャストするクラスを変えればいろんなタイプのエレメントに対応が可能 */
        final EditTextPreference ept = (EditTextPreference) findPreference(key);
        // Limits how many characters can be typed into the dialog's text box.
        ept.getEditText().setFilters(createInputFilters(length));
        // The first summary is built from the stored value.
        ept.setSummary(PreferencesUtil.getPreferenceSammary(this, key));
        // パスワード以外の項目はここまで
        if (!PreferencesUtil.getResourseString(this, R.string.KEY_JRA_VAN_PASSWORD).equals(key)
                && !PreferencesUtil.getResourseString(this, R.string.KEY_IPAT_PASSWORD).equals(key)
                && !PreferencesUtil.getResourseString(this, R.string.KEY_UMACA_PASSWORD).equals(key)) {
            // Non-password fields get no change listener; their summaries are updated by
            // onSharedPreferenceChanged instead.
            return ept;
        }
        // Loads the stored text into the dialog. For a password kept only in memory, this stored
        // value may be "".
        ept.setText(PreferencesUtil.getPreference(getApplicationContext(), key));
        if (PreferencesUtil.getResourseString(this, R.string.KEY_IPAT_PASSWORD).equals(key)) {
            // パスワードのサマリーは伏せ字に
            ept.setOnPreferenceChangeListener(OnPreferenceChangeListenerIpatPassword);

        } else if (PreferencesUtil.getResourseString(this, R.string.KEY_UMACA_PASSWORD).equals(key)) {
            // パスワードのサマリーは伏せ字に
            ept.setOnPreferenceChangeListener(OnPreferenceChangeListenerUmacaPassword);

        } else {
            // サマリーを値が変更されたときに自動で連動するようにリスナをセット
            ept.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                // This listener handles only the JRA-VAN password key, since the IPAT and UMACA
                // keys were handled above.
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                    // フィールドごとのサマリを保存する
                    savePreference(inputkey, newValue);
                    // Returning true lets the framework store newValue and raise its own change
                    // event.
                    return true;
                }
            });
        }
        return ept;
    }

    /**
     * クリック時にテキストボックスへフォーカスを当て、入力制限を設定する<br/>
     *
     * @param key
     * @param length
     * @return
     */
    public Preference setInputFilterFocus(String key, int length) {

        // Eprf is final so the click listener can reach it.
        final EditTextPreference Eprf = (EditTextPreference) findPreference(key);
        Preference.OnPreferenceClickListener PPCL = new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Moves focus to the text box when the field is clicked.
                Eprf.getEditText().requestFocus();
                // true marks the click as handled by this listener.
                return true;
            }
        };
        Eprf.setOnPreferenceClickListener(PPCL);
        // The length limit, summary and any password listener are set by setInputFilter.
        return setInputFilter(key, length);

    }

    /**
     * サマリーを更新する処理です。値がnullの場合は""として扱います。<br/>
     * 呼び出し元
     * <ul>
     * <li>{@link GalveVexPreferenceActivity#OnPreferenceChangeListenerIpatPassword}</li>
     * <li>{@link GalveVexPreferenceActivity#OnPreferenceChangeListenerUmacaPassword}</li>
     * </ul>
     *
     * @param key
     * @param value
     */
    public void setSummary(String key, Object value) {
        // Like savePreference, but it only updates the summary and stores nothing; the caller
        // chooses where the password is kept.
        EditTextPreference ep = (EditTextPreference) findPreference(key);
        if (value == null)
            value = "";
        // サマリーに表示する文字列を取得
        String ss = PreferencesUtil.getPreferenceSammary(getApplicationContext(), ep.getKey(),
                (String) value);
        // サマリーをセット
        findPreference(ep.getKey()).setSummary(ss);
    }

    /**
     * activityの画面遷移<br/>
     * 呼び出し元
     * <ul>
     * <li>{@link #onStart()}</li>
     * </ul>
     *
     * @return
     */
    public boolean showActivity() {
        // getApplication() is cast to GalveVexApplication, which holds the web view list.
        GalveVexApplication controller = (GalveVexApplication) getApplication();

        // A null list and an empty list both count as having no web views, so both send the user
        // to BrowserActivity.
        if (controller.getWebViewList()==null||controller.getWebViewList().size() == 0) {
            Intent intent = new Intent(this, BrowserActivity.class);
            // Actionに対する起動対処のActivityを起動する。
            intent.setAction(Intent.ACTION_VIEW);
            // Activity 起動要求を発行する。
            startActivity(intent);
            // finish() closes this settings screen, so pressing Back does not return to it. The
            // false result means a redirect happened.
            finish();
            return false;

        } else {
            // Web views exist, so the settings screen stays open.
            return true;
        }

    }
}
