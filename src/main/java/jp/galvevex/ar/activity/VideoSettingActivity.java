/*
 * Shows the landscape-lock settings screen: the shared settings layout with its title replaced, a
 * back button that finishes, and preferences inflated from video_screen_orientation_setting.
 * onResume sends a screen-view event.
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
 * 横画面固定設定
 *
 */

public class VideoSettingActivity extends GalveVexPreferenceActivity {

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, since the title and back button come from
        // it.
        setContentView(R.layout.setting_common_pref);

        // タイトル変更
        TextView titleText = (TextView) findViewById(R.id.textSettingTitle_pref);
        titleText.setText("横画面固定設定");

        // 戻るボタン
        Button buttonBack = (Button) findViewById(R.id.btnSettingBack_pref);
        // Back only finishes; preference changes are stored by the preference framework itself.
        buttonBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                finish();
            }
        });

        // プリファレンス設定
        addPreferencesFromResource(R.xml.video_screen_orientation_setting);
    }

    @Override
    public void onResume() {

        // A screen-view event is sent on every resume, including returns from other screens.
        super.onResume();

        // 「Screen View」イベント送信
        ScreenViewTracker.trackScreen("screen_name",
                "動画横固定設定",
                FirebaseAnalytics.getInstance(this),
                "screen_view");
    }
}
