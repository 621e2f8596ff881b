/*
 * Shows the pace display settings screen, which explains that pace is shown in three levels.
 * onCreate sets the shared settings layout and heading, makes the back button finish the activity,
 * inflates the preferences and then overwrites the info entry's title with
 * PACE_DISP_SETTING_INFORMATION. onResume reports a screen view every time the screen returns to
 * the foreground.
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
 * ペース表示設定画面
 *
 */
public class PaceSettingActivity extends GalveVexPreferenceActivity {
    
    /**
     * This text is shown as the title of the info preference and replaces whatever title the XML
     * gives that entry.
     */
    private static final String PACE_DISP_SETTING_INFORMATION = "ペースを"
            +"Ｈ（ハイペース）、"
            +"Ｍ（ミドルペース）、"
            +"Ｓ（スローペース）の"
            +"3段階で表示します。";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_common_pref);

        TextView textSettingTitle_pref = (TextView) findViewById(R.id.textSettingTitle_pref);
        textSettingTitle_pref.setText("ペース表示設定");

        Button btnSettingBack_pref = (Button) findViewById(R.id.btnSettingBack_pref);
        btnSettingBack_pref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // This must come before findPreference below, because until then the preference hierarchy
        // has no info entry to retitle.
        addPreferencesFromResource(R.xml.pace_disp_setting);

        // The key is read from a string resource and must equal the key declared in
        // pace_disp_setting, otherwise the lookup yields null and setTitle throws.
        PreferenceScreen screen = (PreferenceScreen) findPreference(PreferencesUtil.getResourseString(PaceSettingActivity.this, R.string.KEY_PACE_DISP_INFO));
        screen.setTitle(PACE_DISP_SETTING_INFORMATION);
    }

    @Override
    public void onResume() {
        super.onResume();

        // FireBaseAnalytics
        ScreenViewTracker.track("screen_name",
                "ペース表示設定", // スクリーン名設定
                FirebaseAnalytics.getInstance(PaceSettingActivity.this),
                "screen_view");
    }
}
