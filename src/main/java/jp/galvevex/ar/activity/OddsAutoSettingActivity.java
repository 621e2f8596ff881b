/*
 * Shows the automatic odds-retrieval settings screen. onCreate loads the shared preference layout,
 * sets its heading, makes the back button close the screen, inflates the preferences and fills the
 * explanatory entry with the AUTO_SETTING_INFORMATION note. Each time the screen becomes visible,
 * a screen-view event is sent to Firebase Analytics.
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
 * オッズ自動取得設定
 *
 */
public class OddsAutoSettingActivity extends GalveVexPreferenceActivity {

    /** 自動取得設定の説明 */
    private static final String AUTO_SETTING_INFORMATION = "買い目の数が多い場合、"
            + "オッズの取得に時間がかかることがあります。";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_common_pref);

        TextView textSettingTitle_pref = (TextView) findViewById(R.id.textSettingTitle_pref);
        textSettingTitle_pref.setText("オッズ自動取得設定");

        Button btnSettingBack_pref = (Button) findViewById(R.id.btnSettingBack_pref);
        btnSettingBack_pref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // This must run before the lookup below, because the info entry only exists once the XML
        // preferences have been added.
        addPreferencesFromResource(R.xml.odds_auto_setting);

        // The key comes from a string resource, so it must match the key declared in
        // odds_auto_setting. Otherwise findPreference returns null and setTitle throws.
        PreferenceScreen screen = (PreferenceScreen) findPreference(PreferencesUtil.getResourseString(OddsAutoSettingActivity.this, R.string.KEY_AUTO_SETTING_INFO));
        // The XML title of this entry is replaced with the longer note, which says that odds can
        // take a while to retrieve when there are many bets.
        screen.setTitle(AUTO_SETTING_INFORMATION);
    }

    @Override
    public void onResume() {
        // Tracking runs in onResume, so each return to the foreground counts as another screen
        // view.
        super.onResume();
        
        // FireBaseAnalytics
        ScreenViewTracker.track("screen_name",
                "オッズ自動取得設定", // スクリーン名設定
                FirebaseAnalytics.getInstance(OddsAutoSettingActivity.this),
                "screen_view");
    }
}
