/*
 * Lets the user edit eight purchase amounts, stored under the keys P0001 to P0008, and toggle the
 * purchase dialog setting. onCreate reads each stored amount into the EditText whose resource id
 * has the same name, replacing missing, non-numeric or below-1 values with 1. It also sets the
 * checkbox from the KEY_ADD_PURCHASE_DIALOG preference. A focus listener shows an error dialog
 * when a field is left without a valid positive number. onPause writes back only the fields that
 * parse to a positive integer, plus the checkbox as "1" or "0".
 */
package jp.galvevex.ar.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;
import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.util.PreferencesUtil;

public class PurchaseSettingActivity extends GalveVexActivity {

	private CheckBox checkBox;
	/**
	 * This is kept from onCreate so that onPause can look up the P000x field ids by name.
	 */
	private Resources resources;
	
	private void showErrorDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// ダイアログメッセージの設定
		alertDialogBuilder.setTitle("エラー");
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage("購入金額を 100円以上で入力してください。");
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		//ダイアログを作成して表示
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_setting_list);
        setTitle("購入金額設定");
		TextView textSettingTitle_linear = (TextView) findViewById(R.id.textSettingTitle_linear);
		textSettingTitle_linear.setText("購入金額設定");

		Button btnSettingBack_linear = (Button) findViewById(R.id.btnSettingBack_linear);
		btnSettingBack_linear.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		finish();
        	}
        });
		
		
		this.resources = getApplicationContext().getResources();
		
		//購入パターン金額
		int maxLen = 0;
		// The loop runs from 1 to 8, giving the keys "P0001" through "P0008", which serve both as
		// preference keys and as view id names.
		for (int i = 1; i <= 8; i++) {
			String patternPurchasese = "";
			String patternId = "P000"+String.valueOf(i);

			//購入パターン取り出し
			patternPurchasese = PreferencesUtil.getPreference(getApplicationContext(),patternId);
			
			// The view id is resolved by name at run time, so the layout must define an EditText
			// for each of P0001 to P0008.
			final EditText text=(EditText)findViewById(resources.getIdentifier(patternId, "id", getPackageName()));

			//テキストエリアのフォーカス処理
			text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					//フォーカスアウト時
	
					if (hasFocus == false) {
						try {
							int patternPurchassInInt = Integer.parseInt(text.getText().toString());
							// 1未満はエラー
							if(patternPurchassInInt < 1){
								throw new NumberFormatException();
							}
						} catch (NumberFormatException e) {
							showErrorDialog();
						}
						
					}
					if(hasFocus == true){
						// カーソルを行末に移動
						text.setSelection(text.getText().length());
					}
				}
				
			});

			//取り出したパターン[null][金額]が入っている
			int patternPurchassInInt = 0;
			try {
				// Parsing and printing back normalizes the text; for example, a stored "0100"
				// shows as "100". A null or empty value fails to parse and falls back to "1".
				patternPurchassInInt =Integer.parseInt(patternPurchasese);
				patternPurchasese = String.valueOf(patternPurchassInInt);
				if(patternPurchassInInt < 1){
					patternPurchasese = "1";
				}
			} catch (NumberFormatException e) {
				patternPurchasese = "1";
			}
			
			text.setText(patternPurchasese);

			//ID=P000x のうち一番割り当て文字数の多い
			int len = patternPurchasese.length();
			// The strict comparison gives focus to the first field with the longest text. For
			// amounts 100, 1000 and 500, the second field ends up focused with the cursor after
			// its four digits.
			if(len > maxLen){
				text.requestFocus();
				text.setSelection(len);
				maxLen = len;
			}
		}
		
		
		// 購入ダイアログ表示設定を取り出し
		String judgePatternPurchasese = PreferencesUtil.getPreference(
				getApplicationContext(),
				PreferencesUtil.getResourseString(
						getApplicationContext(),
						R.string.KEY_ADD_PURCHASE_DIALOG
						)
				);


		//コンポーネント取得
		checkBox = (CheckBox)findViewById(R.id.disable_check);

		// Any value other than "1", including a missing one, leaves the box unchecked.
		if("1".equals(judgePatternPurchasese)){
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		for (int i = 1; i <= 8; i++) {
			
			String id = "P000"+String.valueOf(i);
			final EditText text=(EditText)findViewById(resources.getIdentifier(id, "id", getPackageName()));
			
			try {
				int patternPurchassInInt = Integer.parseInt(text.getText().toString());
				// 1以上の場合のみ登録
				if(patternPurchassInInt > 0){
					PreferencesUtil.setPreference(getApplicationContext(),id,text.getText().toString());

				}
			} catch (NumberFormatException e) {

			}
		}
		
		// 購入ダイアログ表示設定を登録
		String clickExp = "0";
		// The setting is saved as "1" or "0", matching the check that onCreate reads.
		if(checkBox.isChecked()){
			clickExp = "1";
		}
		
		PreferencesUtil.setPreference(
				getApplicationContext(),
				PreferencesUtil.getResourseString(
						getApplicationContext(),
						R.string.KEY_ADD_PURCHASE_DIALOG
						)
				,clickExp
				);
	}

    @Override
    public void onResume() {
        super.onResume();

        // FireBaseAnalytics 
        ScreenViewTracker.track("screen_name",
                "購入金額設定", // スクリーン名設定
                FirebaseAnalytics.getInstance(PurchaseSettingActivity.this),
                "screen_view");
    }    
}
