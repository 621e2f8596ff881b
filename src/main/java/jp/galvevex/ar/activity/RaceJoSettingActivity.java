/*
 * Lets the user choose which venue group, east or west, is shown first; the choice is stored under
 * KEY_RACE_JO_SELECT as "1" or "2". onCreate registers a listener that copies the checked radio
 * button into args, then checks the button for the stored value, defaulting to "1" when none is
 * stored. onPause writes args back to preferences.
 */
package jp.galvevex.ar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.ValidateUtil;

public class RaceJoSettingActivity extends GalveVexActivity {
	
	
	/**
	 * Holds the code that onPause saves. It stays empty until a radio button becomes checked.
	 */
	String args = "";

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race_jo_select);
        setTitle("開催場初期表示設定");

		TextView textSettingTitle_linear = (TextView) findViewById(R.id.textSettingTitle_linear);
		textSettingTitle_linear.setText("開催場初期表示設定");

		Button btnSettingBack_linear = (Button) findViewById(R.id.btnSettingBack_linear);
		btnSettingBack_linear.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		finish();
        	}
        });
		
		final RadioGroup radioGroup = (RadioGroup)findViewById(R.id.raceJoSelect);
		// The listener is registered before the initial check below, so checking the stored option
		// also fills args. Otherwise, leaving without touching the radios would save an empty
		// value.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		        switch(radioGroup.getCheckedRadioButtonId()){
		        case R.id.raceJoSelectEast:
		            args ="1";
		            break;

		        case R.id.raceJoSelectWest:
		            args = "2";
		            break;

		        default :
		        	break;
		        }
		    }
		});

		
		String strRaceJoSettingEast = PreferencesUtil.getPreference(
				getApplicationContext(),
				PreferencesUtil.getResourseString(
						getApplicationContext(),
						R.string.KEY_RACE_JO_SELECT
						)
				);
		
		// A blank or missing setting falls back to east.
		if (ValidateUtil.isNullOrEmptyWithTrim(strRaceJoSettingEast) ){
			strRaceJoSettingEast = "1";
		}

		// Any other stored value checks no button, so args stays empty and onPause saves that
		// empty value.
		if ("1".equals(strRaceJoSettingEast)) {
			radioGroup.check(R.id.raceJoSelectEast);
		} else if ("2".equals(strRaceJoSettingEast)) {
			radioGroup.check(R.id.raceJoSelectWest);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	
		// This runs on every pause, including when the back button finishes the screen, so the
		// choice is kept without a separate save step.
		PreferencesUtil.setPreference(this, PreferencesUtil.getResourseString(this, R.string.KEY_RACE_JO_SELECT), args);
		
	}

	@Override
    public void onResume() {
        super.onResume();
        
        // FireBaseAnalytics
        ScreenViewTracker.track("screen_name",
                "開催場初期表示設定", // スクリーン名設定
                FirebaseAnalytics.getInstance(RaceJoSettingActivity.this),
                "screen_view");
    }    
}
