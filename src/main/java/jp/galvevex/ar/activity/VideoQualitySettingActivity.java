/*
 * Lets the user pick the default video play quality with a RadioGroup, and holds a Wi-Fi
 * high-quality checkbox preference inflated from XML. Each radio change is saved through
 * HighQualityVideoUtil and recomputes whether the checkbox is usable. The checkbox is disabled and
 * unselectable while the high-quality button is checked. onCreate applies the same rule once after
 * HighQualityVideoUtil sets the saved selection, so the checkbox matches the stored choice on
 * entry.
 */
package jp.galvevex.ar.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexPreferenceActivity;
import jp.galvevex.ar.util.HighQualityVideoUtil;
import jp.galvevex.ar.util.PreferencesUtil;

/**
 * 動画品質設定
 *
 */
public class VideoQualitySettingActivity extends GalveVexPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ヘッダ：被せる
        setContentView(R.layout.video_quality_pref);

        // プリファレンス設定
        addPreferencesFromResource(R.xml.video_quality_setting);

        // 戻るボタン
        Button backButton = (Button)findViewById(R.id.btnSettingBack_pref);
        // The back button only finishes; the radio choice has already been saved on each change.
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                finish();
            }
        });

        // Wi-Fi接続時の高画質設定
        final CheckBoxPreference checkBox_pref = getCheckedBoxPreference(R.string.KEY_HIGH_QUALITY_CONNECTED_WIFI);

        // Contextを取得
        final Context context = getApplicationContext();

        // RadioGroup設定
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.videoQualityGroup);
        // Saves the new choice first, then re-reads the checked id from the group. Choosing
        // videoQualityHigh gives isCheckEnable=false and greys out the checkbox; choosing any
        // other button re-enables it.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int CheckedId) {

                // 保存
                HighQualityVideoUtil.setDefaultPlayQualityWithRadioButton(context, CheckedId);

                // RadioButtonのチェックID
                int selectId = group.getCheckedRadioButtonId();

                // 高画質選択した場合は、チェック無効
                boolean isCheckEnable = (selectId != R.id.videoQualityHigh);
                checkBox_pref.setEnabled(isCheckEnable);
                checkBox_pref.setSelectable(isCheckEnable);
            }
        });
        // 値が取得できたRadioButtonを選択する。
        HighQualityVideoUtil.checkRadioButton(context, radioGroup);

        // 情報タイトルを設定
        Preference preference = findPreference(PreferencesUtil.getResourseString(this, R.string.KEY_HIGH_QUALITY_INFO));
        // The info preference's title is filled from createInfoMessage instead of from the XML.
        preference.setTitle(createInfoMessage());

        // 高画質選択した場合は、チェック無効
        int selectId = radioGroup.getCheckedRadioButtonId();
        boolean isCheckEnable = (selectId != R.id.videoQualityHigh);
        // This only disables the checkbox; when high quality is not selected it keeps whatever
        // enabled state the XML gave it.
        if (!isCheckEnable) {
            // チェック無効
            checkBox_pref.setEnabled(isCheckEnable);
            checkBox_pref.setSelectable(isCheckEnable);
        }
        // Wi-Fi接続時の高画質設定：文字の大きさを少し小さく
        resizeCheckBoxTitle(checkBox_pref, 0.9f);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 「Screen View」イベント送信
        ScreenViewTracker.trackScreen("screen_name",
                "画質設定",
                FirebaseAnalytics.getInstance(this),
                "screen_view");
    }

    /**
     * 情報メッセージ(改行付き)を生成する。
     */
    private String createInfoMessage() {
        StringBuilder sb = new StringBuilder();
        // One sentence followed by three line breaks, so the title shows trailing blank lines
        // below the text.
        sb.append("高画質動画の再生は大量のデータ通信が発生します。");
        sb.append("\n");
        sb.append("\n");
        sb.append("\n");
        return sb.toString();
    }

    /**
     * チェックボックスの文字を小さくする。
     * @param checkBoxPreference 対象のチェックボックスのプリファレンス
     * @param ratio サイズの割合
     */
    private void resizeCheckBoxTitle(CheckBoxPreference checkBoxPreference, float ratio) {
        SpannableString spannableString = new SpannableString(checkBoxPreference.getTitle());
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(ratio);
        // The span covers the whole title. A ratio of 0.9 renders it at 90% of the normal size,
        // for example 20sp becomes 18sp.
        spannableString.setSpan(relativeSizeSpan, 0, spannableString.length(), 0);
        checkBoxPreference.setTitle(spannableString);
    }

    /**
     * リソースIDに対するCheckBoxのPreferenceを取得する。
     * @param resouceId リソースID
     * @return リソースIDのCheckBoxのPreference
     */
    private CheckBoxPreference getCheckedBoxPreference(int resouceId) {
        // The preference key is the string resource's value, not the resource id itself.
        return (CheckBoxPreference) findPreference(PreferencesUtil.getResourseString(this, resouceId));
    }
}
