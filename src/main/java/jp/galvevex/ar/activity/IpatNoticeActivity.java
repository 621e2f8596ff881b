/*
 * Shows the net-voting usage notice in a WebView and records in the KEY_IPAT_TERM preference
 * whether it should be skipped ("1") or shown ("0"). With intent data "0" it acts as a settings
 * page: the caption and accept/reject buttons are hidden, and onPause saves the checkbox.
 * Otherwise it is a consent gate. A stored "1" returns RESULT_OK at once, accept saves the
 * checkbox and returns RESULT_OK, and reject or the back button finish without a result.
 */
package jp.galvevex.ar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.PreferencesUtil;

public class IpatNoticeActivity extends GalveVexActivity {
	
    /**
     * Reflects the stored KEY_IPAT_TERM value on open; in settings mode its state is written back
     * on every pause.
     */
    private CheckBox disable;
    /**
     * Selects the mode: only "0" means settings mode, and any other value, including null, means
     * consent mode.
     */
    private String dataString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipat_notice);

        TextView textSettingTitle = (TextView)findViewById(R.id.textSettingTitle_linear);
        textSettingTitle.setText("ネット投票利用時の注意");
        // それぞれのボタンにリスナーを登録
        Button SettingBackButton = (Button)findViewById(R.id.btnSettingBack_linear);
        SettingBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {finish();}
        });

		WebView wv = (WebView)findViewById(R.id.WebView_Term);
		WebSettings settings = wv.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
		GalveVexApplication appBean = (GalveVexApplication)getApplication();
		Intent	intent = getIntent();
		dataString = intent.getDataString();
		// 動作モードに応じて注意文のファイルを切り替える
		String filename = "";
		// The file name passed to FileUtil.getIpatNotice depends on whether the working mode is
		// "1".
		if("1".equals(appBean.getWorkingMode())) {
			filename = "g_rri1002.txt";
		}
		else {
			filename = "rri0002.txt";
		}
		// The asset base URL lets relative references in the notice resolve to the app's bundled
		// assets.
		wv.loadDataWithBaseURL("file:///android_asset/", 
				FileUtil.getIpatNotice(getApplicationContext(), appBean.getIpatNoticeUrl(), "Shift_JIS", filename), "text/html", "utf8", null);
		
		String term = PreferencesUtil.getPreference(getApplicationContext(), 
				PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_IPAT_TERM));
		disable = (CheckBox)findViewById(R.id.disable_check);
		// Any stored value other than "1", including none, leaves the box unchecked.
		if("1".equals(term)) {
			disable.setChecked(true);
		}
		else {
			disable.setChecked(false);
		}

		if("0".equals(dataString)) {
			((LinearLayout)findViewById(R.id.term_caption)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.term_button)).setVisibility(View.GONE);
			disable.setText("ネット投票連携時にこの画面を表示しない");
		}
		else {	
			// A user who already chose to skip the notice gets RESULT_OK immediately, before any
			// listener is set.
			if(disable.isChecked()) {
				setResult(RESULT_OK, new Intent());
				finish();
				return;
			}
			((Button)findViewById(R.id.term_accept)).setOnClickListener(new  Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					String value = "0";
			        if(disable.isChecked()) {
			        	value = "1";
			        }
			        PreferencesUtil.setPreference(getApplicationContext(), 
			        		PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_IPAT_TERM), value);
					Intent resultIntent = new Intent();
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			});
			((Button)findViewById(R.id.term_reject)).setOnClickListener(new  Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reject sets no result, so the caller sees RESULT_CANCELED.
					finish();
				}
			});
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Settings mode hides the accept button, so the choice is saved here instead, each time
		// the screen leaves the foreground.
		if("0".equals(dataString)) {
			String value = "0";
	        if(disable.isChecked()) {
	        	value = "1";
	        }
	        PreferencesUtil.setPreference(getApplicationContext(), 
	        		PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_IPAT_TERM), value);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        // 画面表示のトラッキング
        String analyticsScreenName = "ネット投票利用時の注意";
        ScreenViewTracker.track("screen_name", analyticsScreenName, FirebaseAnalytics.getInstance(this), "screen_view");
	}

}
