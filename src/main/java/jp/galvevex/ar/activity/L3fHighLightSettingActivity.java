/*
 * Shows a fixed explanation of 上がり3F highlighting inside the shared setting layout. It loads the
 * l3f_highlight_setting preferences and replaces the info item's title with a constant text, and
 * onResume logs a screen view to Firebase Analytics.
 */
package jp.galvevex.ar.activity;

import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexPreferenceActivity;
import jp.galvevex.ar.util.PreferencesUtil;

/**
 *
 * 上がり3F設定画面
 *
 */
public class L3fHighLightSettingActivity extends GalveVexPreferenceActivity {

  private static final String L3F_HIGHLIGHT_SETTING_INFORMATION =
      "上がり3Fの順位を赤色:1位、橙色:2位、青色:3位で表示しています。";

  /* (非 Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setting_common_pref);

    // タイトルを設定
    TextView textViewTitle = (TextView)findViewById(R.id.textSettingTitle_pref);
    textViewTitle.setText("上がり3F強調表示設定");

    // 戻るボタン
    Button buttonBack = (Button)findViewById(R.id.btnSettingBack_pref);
    // The back button closes only this screen, the same as the system back key.
    buttonBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        L3fHighLightSettingActivity.this.finish();
      }
    });

    // Must come before the findPreference below. Before it, the lookup returns null and setTitle
    // would throw.
    addPreferencesFromResource(R.xml.l3f_highlight_setting);

    PreferenceScreen preferenceSSetting =
        (PreferenceScreen) findPreference(PreferencesUtil.getResourseString(
            this,
            R.string.KEY_L3F_HIGHLIGHT_INFO));
    // The title is set in code, so the colour-to-rank text shown always comes from the constant
    // above and not from the XML.
    preferenceSSetting.setTitle(L3F_HIGHLIGHT_SETTING_INFORMATION);
  }

    /**
     * GA(スクリーンビュー)を送信
     */
    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen_view event every time the screen comes to the front, including returns
        // from other screens, not only when it is first created.
        ScreenViewTracker.logScreenView(
                "screen_name", "上がり3F強調表示設定", FirebaseAnalytics.getInstance(this), "screen_view");
    }
}
