/*
 * Builds the forecast-mark sync settings screen from a shared settings layout: it sets this
 * screen's title, makes the back button finish the activity and loads the preferences from the
 * yoso_sync_setting XML. Each time the screen resumes, it reports a screen view to Firebase
 * Analytics through ScreenViewTracker.
 */
package jp.galvevex.ar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexPreferenceActivity;

/**
 * 予想印同期設定画面
 */
public class YosoSyncSettingActivity extends GalveVexPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_common_pref);

        TextView textView = (TextView)findViewById(R.id.textSettingTitle_pref);
        textView.setText("予想印同期設定");

        Button btnSettingBack_pref = (Button)findViewById(R.id.btnSettingBack_pref);
        btnSettingBack_pref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Called after setContentView so the preferences are placed into the custom layout instead
        // of the default one.
        addPreferencesFromResource(R.xml.yoso_sync_setting);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen from another one logs another screen
        // view under this screen's name.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ScreenViewTracker.logEvent("screen_name", "予想印同期設定", mFirebaseAnalytics, "screen_view");
    }
}
