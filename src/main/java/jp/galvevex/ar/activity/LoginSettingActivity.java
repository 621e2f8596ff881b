/*
 * Runs the account settings screen, where the user enters an account ID and password by hand or
 * gets them from Google or Apple sign-in, and where they are checked against the server before
 * being saved. onCreate builds the preference list and one reusable password dialog, then starts
 * ChkCarrierPaymentTask, which may close the screen at once with a result for the caller. The
 * password being edited lives in the field password and reaches storage only through
 * updatePreference. Leaving by the back button or back key runs isCheckFinish, which starts
 * ChkCarrierPaymentAndAuthTask or RemoveCookieTask; those tasks save, show dialogs, set the result
 * extras and finish.
 */
package jp.galvevex.ar.activity;

import analytics.ScreenViewTracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexPreferenceActivity;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.CarrierCommonUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.StringUtil;
import jp.galvevex.ar.util.ValidateUtil;

/**
 * Preference screen whose AsyncTask inner classes read and write the activity's fields from their
 * callbacks, so the fields below act as state shared with every task.
 */
public class LoginSettingActivity extends GalveVexPreferenceActivity {

	/**
	 * Result extra set to true when the forgotten-password link is chosen, after the re-password
	 * URL is handed to appBean for loading.
	 */
	public static final String RESULT_INTENT_CLOSE = "close";

	public static final int JRA_VAN_ID_LENGTH = 50 ;
	public static final int JRA_VAN_PASSWORD_LENGTH = 16 ;
	/**
	 * Request code for AppleLoginActivity; onActivityResult acts only on this code with RESULT_OK.
	 */
	public static final int SHOW_APPLE_LOGIN = 901;

	/**
	 * Used when a carrier or lock lookup gives no usable answer, such as a null map or an
	 * unexpected REGIST_FLG.
	 */
	private static final String ERROR_MSG = "アカウント設定情報が取得できませんでした。ネットワーク異常による応答失敗が考えられます。" + "\n"
											+ "ネットワーク接続状況をお確かめの上、再度アカウント設定を行ってください。" ;

	private GalveVexApplication appBean;

	private EditText editPasswordText;

	private CheckBox checkBox;

	private AlertDialog passwordDialog;

	/**
	 * Password being edited. onResume loads it from storage, and the dialog's OK button or a token
	 * login replaces it. It is written back only by updatePreference.
	 */
	private String password;
	/**
	 * Original input type of the password field, kept so each toggle ORs a variation onto the base
	 * type instead of onto the previous toggle's result.
	 */
	private int defaultInputType;

	/**
	 * Inflated once and set on the single passwordDialog, so the same EditText and CheckBox are
	 * reused on every opening.
	 */
	private View checkView;

	private Preference findPreferenceEnterPass;

	private Context context;

	/**
	 * Preference returned by setInputFilterFocus for the ID key; its key is used later to look up
	 * the same preference as an EditTextPreference.
	 */
	private Preference preferId = null;

	private EditTextPreference editTextId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		this.appBean = (GalveVexApplication)this.getApplication();

		// Authentication state picks the layout: an authenticated user gets the common layout, and
		// a guest gets the layout with Google and Apple sign-in buttons. The same flag later
		// removes the social login category.
		boolean isAuth = AuthUtil.isAuth(appBean.getTopPageUrl());
		if(isAuth){
			setContentView(R.layout.setting_common_pref);
		}else{
			setContentView(R.layout.login_setting_guest);
			Button btnGoogle = findViewById(R.id.btn_google_login);
			// The token callback may arrive off the UI thread, so the task is started inside
			// runOnUiThread; AsyncTask execution has to begin on the UI thread.
			btnGoogle.setOnClickListener(view -> AuthUtil.startGoogleLogin(LoginSettingActivity.this, idToken -> runOnUiThread(() -> {
				new GetIdPassByTokenTask("google",idToken).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
			}), loginStatus -> {
				// A "cancel" status closes quietly, and any other failure status shows the generic
				// error dialog.
				if(!"cancel".equals(loginStatus)) {
					runOnUiThread(()-> { showErrorDialog("認証に失敗しました。もう一度お試しください。"); });
				}
			}));
			Button btnApple = findViewById(R.id.btn_apple_login);
			btnApple.setOnClickListener(view -> {
				// The returned ID token is handled in onActivityResult under SHOW_APPLE_LOGIN.
				startActivityForResult(new Intent(LoginSettingActivity.this, AppleLoginActivity.class), SHOW_APPLE_LOGIN);
			});
		}

		TextView title = (TextView)findViewById(R.id.textSettingTitle_pref);
        title.setText("アカウント設定");

        Button button = (Button) findViewById(R.id.btnSettingBack_pref);
        button.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// isCheckFinish starts the verify or cookie-clearing task, and those tasks close
        		// the screen when they complete.
        		if(isCheckFinish()){
            		finish();
            	}
			}
        });

		// Preferences must be loaded before any findPreference call below, or those lookups return
		// null.
		addPreferencesFromResource(R.xml.login_setting);

		//パスワード以外のフィルタ設定
		this.preferId = this.setInputFilterFocus(PreferencesUtil.getResourseString(this, R.string.KEY_JRA_VAN_ID), JRA_VAN_ID_LENGTH);
		this.findPreferenceEnterPass = this.findPreference(PreferencesUtil.getResourseString(this, R.string.KEY_JRA_VAN_PASSWORD));

		LayoutInflater li = LayoutInflater.from(context);
		this.checkView = li.inflate(R.layout.disp_check, null);
		this.editPasswordText = (EditText) this.checkView.findViewById(R.id.editText1);
		this.defaultInputType = this.editPasswordText.getInputType();
		this.checkBox = (CheckBox)this.checkView.findViewById(R.id.checkBox1);

		// 表示ダイアログを作成
	  	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	  	builder.setTitle("パスワード");
	  	builder.setMessage(R.string.MSG_ALERT_LOGIN_SETTING_INPUT_PASSWORD);
	  	builder.setView(this.checkView);

	  	// 「OK」ボタン定義
	  	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	  		@Override
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
	  			// OK only keeps the text in the field and masks the summary. Nothing is saved
	  			// until verification or the cookie task runs updatePreference.
	  			password = editPasswordText.getText().toString();
	  			setPasswordSummary(password);
		    	dialog.dismiss();

		    }
	  	});

	  	// 「キャンセル」ボタン定義
	  	builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

	  		@Override
		  	public void onClick(DialogInterface dialog, int whichButton)
		    {
		    	dialog.dismiss();
		    }
	  	});

	  	passwordDialog  = builder.create();

	  	//パスワード入力ダイアログの表示設定
	  	findPreferenceEnterPass.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		  		// Each opening resets the dialog to hidden text and registers a fresh listener on
		  		// the shared CheckBox.
		  		checkBox.setChecked(false);
		  		editPasswordText.setInputType(defaultInputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		  		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		    		@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		    			if(checkBox.isChecked()) {
		    				editPasswordText.setInputType(defaultInputType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		    	  			// Moves the cursor to the end of the text after the input type change,
		    	  			// so typing carries on after the existing characters.
		    	  			editPasswordText.setSelection(editPasswordText.getText().length());
		    			} else {
		    				editPasswordText.setInputType(defaultInputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    	  			editPasswordText.setSelection(editPasswordText.getText().length());
		    			}
		    		}
		    	});
		  		editPasswordText.setText(password);
				passwordDialog.show();
		  		// Returning false leaves the preference's default click handling in place after
		  		// the custom dialog is shown.
		  		return false;
			}
		});

	  	//IDのPreferenceを取得
	  	editTextId = (EditTextPreference)findPreference(preferId.getKey());

	  	Preference preference = this.findPreference("forgetPass");
	  	preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Hands the re-password URL to appBean and returns close=true, leaving the caller
				// to open that page.
				appBean.setLoadUrl(appBean.getRePasswordUrl());
	    		Intent intent = new Intent();
	    		intent.putExtra(RESULT_INTENT_CLOSE, true);
	    		setResult(Activity.RESULT_OK, intent);
	    		finish();
				return true;
			}
		});
	  	//キャリア情報を起動時に取得
		new ChkCarrierPaymentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);

		if(isAuth){
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			// 削除したいPreferenceのキーを指定する
			Preference preferenceCategory = this.findPreference("socialLoginCategory");
			// Authenticated users no longer need social sign-in, so its category is removed from
			// the screen.
			preferenceScreen.removePreference(preferenceCategory);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
	    	// The back key goes through isCheckFinish instead of the superclass handling, so the
	    	// tasks it starts decide whether the screen closes.
	    	return isCheckFinish();
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		ScreenViewTracker.logEvent("screen_name", "ログイン情報設定", FirebaseAnalytics.getInstance(this), "screen_view");
		// Reloads the stored password on every resume, which replaces any unsaved value held in
		// the field.
		password = PreferencesUtil.getPreference(this, PreferencesUtil.getResourseString(this, R.string.KEY_JRA_VAN_PASSWORD));
		setPasswordSummary(password);
	}

	private boolean isCheckFinish(){
		String dataString = getIntent().getDataString();
		//呼び出し元の指定に応じてリロードを設定
		if("0".equals(dataString) || (("1").equals(dataString) && (this.getIntent().getBooleanExtra("reload", false)))){
			appBean.setReload(true);
		}
		//キャリア登録やアカウント登録、認証、アプリ停止などの処理
		if(isRegisted()){
			//既にアカウントが登録されている場合は、キャリア確認処理、認証処理を行う
			new ChkCarrierPaymentAndAuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
		}else{
			//アカウント登録されていない場合はIDが有効か否かに限らずCookieを削除
			new RemoveCookieTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
		}
		// Always false; closing the screen is left to the task started above.
		return false;
	}

    @Override
	public Preference setInputFilter(String key, int lengthMax) {
    	final EditTextPreference editText = (EditTextPreference)findPreference(key);
    	editText.getEditText().setFilters(createInputFilters(lengthMax));
    	editText.setSummary(PreferencesUtil.getPreferenceSammary(this, key));
    	editText.setText(PreferencesUtil.getPreference(getApplicationContext(), key));

    	editText.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				//保存値から要約情報を取得
				String summary = PreferencesUtil.getPreferenceSammary(getApplicationContext(),editText.getKey(),(String) arg1);
				//要約情報を設定
				LoginSettingActivity.this.findPreference(editText.getKey()).setSummary(summary);
				// Returning true accepts the new value so it is stored.
				return true;
			}
		});
    	return (Preference)editText;
    }


    /**
     * パスワードの要約表示メソッド
     * @param password
     */
    public void setPasswordSummary(String password){
    	// A password that is null or blank after trimming shows as unset; any other value shows as
    	// eight asterisks whatever its length.
    	if(!ValidateUtil.isNullOrEmptyWithTrim(password)){
    		findPreferenceEnterPass.setSummary("********");
    	}else{
    		findPreferenceEnterPass.setSummary("未設定");
    	}
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> chkCarrierPaymentInfo(String loginFlg,HashMap<String,String> paymentInfo){
    	boolean dispDialogFlg = false;
		String message = null;
		boolean isCarrierFlg = false;
		int icon = -1;
		if(!("0").equals(loginFlg)){
			String registFlg = (paymentInfo != null) ? paymentInfo.get("REGIST_FLG") : null;
			if(("1").equals(registFlg)){
				message = (String) paymentInfo.get("MESSAGE");
				if(ValidateUtil.isNullOrEmptyWithTrim(message)){
					// A blank server message falls back to the carrier task's fixed text.
					message = ChkCarrierPaymentTask.DEFAULT_MSG;
				}
				isCarrierFlg = true;
				dispDialogFlg = true;
				icon = android.R.drawable.ic_dialog_info;
			}else if(("0").equals(registFlg)){
				dispDialogFlg = false;
			}else{
				dispDialogFlg = true;
				message = ERROR_MSG;
				//ここの経路はエラー系なので警告で
				icon = android.R.drawable.ic_dialog_alert;
			}
		}
		HashMap<String,Object> paramsHashMap = new HashMap<String,Object>();
		paramsHashMap.put("dispDialogFlg", dispDialogFlg);
		paramsHashMap.put("icon",icon);
		paramsHashMap.put("message",message);
		paramsHashMap.put("carrierFlg",isCarrierFlg);
		return paramsHashMap;
    }

    /**
     * Looks at the ID preference and the in-memory password, not at stored values. For example, ID
     * "abc" with password "  " gives false.
     */
    private boolean isRegisted(){
    	boolean isRegistedFlg = false;
		EditTextPreference editTextId = (EditTextPreference)findPreference(preferId.getKey());
		String galveVexId = editTextId.getText();

		if(galveVexId != null && (this.password != null && !"".equals(galveVexId.trim()) && !"".equals(this.password.trim()))){
			isRegistedFlg = true;
		}
		return isRegistedFlg;
    }

    /**
     * Shown when verification found no payment or lock problem but the user is still
     * unauthenticated. "再設定" clears cookies and keeps the screen open; "キャンセル" closes without
     * saving.
     */
    private void showAlertDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("認証エラー");
		builder.setMessage("認証エラーが発生しました。JRA-VAN ID, パスワードを再設定してください。");
		builder.setIcon(android.R.drawable.ic_dialog_alert);

        // 再設定ボタン定義
		builder.setNeutralButton( "再設定", new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int whichButton) {
                new RemoveCookieTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
            }
        });
        // 「キャンセル」ボタン定義
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int whichButton)
            {
            	// 設定画面を終了
            	finish();
            }
        });
		// 警告Dialogを表示
		builder.create().show();
    }

    // 認証失敗ダイアログを表示する（TaskRunnerから呼出し）
    static void invokeOnCreateLambda2(LoginSettingActivity activity) {
        activity.showErrorDialog("認証に失敗しました。もう一度お試しください。");
    }

    private void showErrorDialog(String message) {
        new AlertDialog.Builder(LoginSettingActivity.this)
                .setTitle("エラー")
                .setMessage(message)
                .setPositiveButton("OK", (dialog, whichButton) -> dialog.dismiss())
                .show();
    }

    /**
     * アカウント情報更新処理
     */
    private void updatePreference(){

    	//JRA-VAN IDは保存しておく
    	savePreference(preferId.getKey(), editTextId.getText());
    	// Stores the in-memory password under the password preference's key, next to the ID saved
    	// by the line above.
    	PreferencesUtil.setPreference(this.getApplicationContext(), findPreferenceEnterPass.getKey(), this.password);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code or result code is ignored. An OK result with a blank token shows
		// the generic error.
		if (requestCode == SHOW_APPLE_LOGIN && Activity.RESULT_OK == resultCode) {
			String idToken = data.getStringExtra("id_token");
			if(!ValidateUtil.isNullOrEmptyWithTrim(idToken)) {
				new GetIdPassByTokenTask("apple",idToken).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
			} else {
				showErrorDialog("認証に失敗しました。もう一度お試しください。");
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
    public class GetIdPassByTokenTask extends AsyncTask<String, Integer ,HashMap<String,String>>{
		private ProgressDialog dialog;
		private String provider;
		private String idToken;

		public GetIdPassByTokenTask(String provider, String idToken){
			this.provider = provider;
			this.idToken = idToken;
		}

    	@Override
    	public HashMap<String,String> doInBackground(String... params) {
    		// Runs on a worker thread and returns the verifyIdToken map as is, so a null map
    		// reaches onPostExecute as a failure.
    		return AuthUtil.verifyIdToken(appBean, provider, idToken);
    	}

    	@Override
    	public void onPostExecute(HashMap<String,String> resultMap) {
    		if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}

			String errorFlg = null;
			if(resultMap != null){
				errorFlg = resultMap.get("ERROR_FLG");
			}
			// Success needs a non-null map with a blank ERROR_FLG. "not_exist" gets its own
			// message, and every other failure gets the generic one.
			if(resultMap != null && ValidateUtil.isNullOrEmptyWithTrim(errorFlg)) {
				String galveVexId = resultMap.get("GALVEVEX_ID");
				editTextId.setText(galveVexId);
				editTextId.setSummary(galveVexId);
				// Puts the password only into the field, the same way the dialog's OK button does.
				password = resultMap.get("PASSWORD");
				setPasswordSummary(password);
			} else {
				if("not_exist".equals(errorFlg)) {
					showErrorDialog("有効なアカウント情報が存在しません。");
				} else {
					showErrorDialog("認証に失敗しました。もう一度お試しください。");
				}
			}
    	}

    	@Override
   		public void onPreExecute() {
   			dialog = new ProgressDialog(LoginSettingActivity.this);
   			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
   			dialog.setMessage("JRA-VAN IDを取得中...");
   			dialog.setCancelable(false);
   			dialog.show();
   		}
    }

    @SuppressLint("StaticFieldLeak")
	public class ChkCarrierPaymentAndAuthTask extends AsyncTask<String, Integer ,Boolean>{

		private ProgressDialog dialog;

		private HashMap<String,String> mapPaymentAndLockInfo = null;

		private HashMap<String,Object> carrierAndLockResult = null;
		
		private boolean isAuth = false;

		// マジックナンバーへの対応
		private static final String DIALOG_TYPE_ACCOUNT_LOCK = "1";
		private static final String DIALOG_TYPE_REGIST_FLG = "0";


		private static final String DEFAULT_MSG_CARRIER_PAYMENT = "入力されたアカウントがモバイル決済利用中のため、" +
		"アカウント設定の変更はできません。";

		private static final String DEFAULT_MSG_ACCOUNT_LOCK = "以下のいずれかの理由により、しばらくログインできない状態です。" + "\n"
		+ "　・ネットワーク接続不良" + "\n"
		+ "　・認証エラーによるアカウントロック" + "\n"
		+ "\n"
		+ "アプリを閉じて、しばらくしてから再度アプリを起動してください。";

    	@Override
    	public Boolean doInBackground(String... params) {

    		// Clears cookies first so the auth checks below reflect the newly entered account
    		// instead of an old session.
    		AuthUtil.removeCookie(getApplicationContext());

			String galveVexId = ((EditTextPreference)findPreference(preferId.getKey())).getText();
			String password = LoginSettingActivity.this.password;

			// The lookup map is kept in a field because onPostExecute reads its MODE value.
			this.mapPaymentAndLockInfo = CarrierCommonUtil.authPaymentAndLockInfo(context,galveVexId,password);
        	//キャリア情報から、ダイアログを作成するか否かの判断処理を行う
        	this.carrierAndLockResult = chkPaymentAndLockInfo(this.mapPaymentAndLockInfo);

          	// onPostExecute relies on this value, read before the possible auth call below.
          	isAuth = AuthUtil.isAuth(appBean.getTopPageUrl());

        	//ダイアログ表示の場合、または未認証の場合は認証処理を行う
        	if((Boolean)this.carrierAndLockResult.get("dispDialogFlg") || !AuthUtil.isAuth(appBean.getTopPageUrl())){
        		AuthUtil.auth(context);
        	}

			return (Boolean)carrierAndLockResult.get("dispDialogFlg");
    	}

    	@Override
    	public void onPostExecute(Boolean dispDialog) {

    		if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}

			Activity parent = (LoginSettingActivity) context;

			// キャリア情報・アカウントロック情報の処理結果
        	if(dispDialog){

        		String dialogType = (String)this.carrierAndLockResult.get("dialogType");

    			// アカウントロックかキャリア支払い中かに応じたダイアログを作成＆表示
        		dispAlertDialog((Integer)carrierAndLockResult.get("icon"),(String)carrierAndLockResult.get("message"),dialogType);

        	// キャリア支払い中ではなくロックもされていない場合
        	}else{
			    if(isAuth){
	        		//アプリの更新処理など
	        		updatePreference();
	        		// The map cannot be null here, because chkPaymentAndLockInfo sets
	        		// dispDialogFlg to false only inside its non-null branch.
	        		String workMode = this.mapPaymentAndLockInfo.get("MODE");
	        		appBean.updateWorkingMode(workMode);
	        		parent.finish();
			    }else{
			    	showAlertDialog();
			    }
        	}
    	}

		/**
    	 * 決済情報、アカウントロックからダイアログを表示させるか否かの判断処理
    	 * @param paymentInfo 決済情報・アカウントロック情報
    	 * @return 判断結果
    	 */
    	private HashMap<String, Object> chkPaymentAndLockInfo(HashMap<String, String> paymentInfo) {

     		// Starts as the error alert, so a null map or an unmatched combination of flags shows
     		// ERROR_MSG.
     		boolean dispDialogFlg = true;
     		String message = ERROR_MSG;
     		int icon = android.R.drawable.ic_dialog_alert;
     		String dialogType = "";

     		if(paymentInfo != null){

    	  		String registFlg = paymentInfo.get("REGIST_FLG");
    	  		String accountLock = paymentInfo.get("ACCOUNT_LOCK");

    	  		// A lock takes priority: with both flags at "1", the lock text and lock dialog
    	  		// type are used.
    	  		if(("1").equals(registFlg) || ("1").equals(accountLock)){
    				message = (String) paymentInfo.get("MESSAGE");

    				if(("1").equals(accountLock)){
    					if(ValidateUtil.isNullOrEmptyWithTrim(message)){
    						message = DEFAULT_MSG_ACCOUNT_LOCK;
    					}
    					//アカウントロック状態の場合、ダイアログタイプを1に設定し、「アプリを閉じる」ボタンでアプリケーションを終了
    					dialogType = DIALOG_TYPE_ACCOUNT_LOCK;
    				}else{
    					//アイコンを変更
				    	icon = android.R.drawable.ic_dialog_info;
    					if(ValidateUtil.isNullOrEmptyWithTrim(message)){
        						message = DEFAULT_MSG_CARRIER_PAYMENT;
        				}
    					//キャリア決済利用中の場合、ダイアログタイプを0に設定
    					dialogType = DIALOG_TYPE_REGIST_FLG;
    				}

    	  		}else if(("0").equals(registFlg) && ("0").equals(accountLock)){
    	  			dispDialogFlg = false;
    	  			message = null;
    	  			icon = -1;
    	  		}
     		}

    		HashMap<String,Object> paramsHashMap = new HashMap<String,Object>();

    		paramsHashMap.put("dispDialogFlg", dispDialogFlg);
    		paramsHashMap.put("icon",icon);
    		paramsHashMap.put("message",message);
    		paramsHashMap.put("dialogType",dialogType);
    		return paramsHashMap;
    	}

    	/**
    	  * ダイアログ表示
     	 * @param icon アイコン
     	 * @param message ダイアログのメッセージ
     	 * @param dialogType ダイアログのボタンを設定する
      	 */
		private void dispAlertDialog(int icon, String message,final String dialogType){

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("アカウント設定");
			builder.setMessage(StringUtil.editDialogMessageForOver9(message));
			builder.setIcon(icon);

	        // The lock dialog cannot be cancelled. Its only button returns terminate=true to the
	        // caller and closes the screen.
	        if(DIALOG_TYPE_ACCOUNT_LOCK.equals(dialogType)){
	       	 	// ダイアログをタッチしてもダイアログが閉じないようにする。
	        	builder.setCancelable(false);
	        	// 	「アプリを閉じる」ボタン定義
	    	    builder.setNeutralButton("アプリを閉じる", new DialogInterface.OnClickListener() {
	    	    	@Override
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    	    		//アプリ終了処理
	    	    		Intent intent = new Intent();
	    	    		intent.putExtra("terminate", true);
	    	    		setResult(Activity.RESULT_OK, intent);
	 					finish();
	    	    	}
	    	    });
	        }else{
	        	// 再設定ボタン定義
		         builder.setNeutralButton( "再設定", new DialogInterface.OnClickListener() {
		        	 @Override
		             public void onClick(DialogInterface dialog, int whichButton) {
	                     // Starts the retry variant, which clears cookies and leaves the screen
	                     // open for new input.
	                     new RemoveCookieTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
		             }
		         });
	        	// 「キャンセル」ボタン定義
		         builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
		        	 @Override
		             public void onClick(DialogInterface dialog, int whichButton)
		             {
		             	// 設定画面を終了
		             	finish();
		             }
		         });
	        }
			// 警告Dialogを表示
			builder.create().show();
		}

		@Override
    	public void onPreExecute() {
			dialog = new ProgressDialog(LoginSettingActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("認証中です...");
			dialog.setCancelable(false);
			dialog.show();
    	}
    }

	@SuppressLint("StaticFieldLeak")
	public class ChkCarrierPaymentTask extends AsyncTask<String, Integer ,String>{

		private ProgressDialog dialog;
		private HashMap<String,String> mapCarrierPaymentInfo = null;
		private static final String DEFAULT_MSG = "モバイル決済利用中のため、アカウント設定の変更はできません。";

		@Override
		public String doInBackground(String... params) {
			// Stays at "0", with no lookup, when the carrier ID is "2" or no stored account is
			// registered.
			String loginFlg = "0";
			if(!"2".equals(LoginSettingActivity.this.appBean.getCarrierId())){
				if(AuthUtil.isRegisted(getApplicationContext())){
					loginFlg = "1";
					this.mapCarrierPaymentInfo = CarrierCommonUtil.getCarrierPaymentInfo(appBean);
				}
			}
			return loginFlg;
    	}

    	@Override
    	public void onPostExecute(String loginFlg) {
    		if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			Activity parent = (LoginSettingActivity) context;
			@SuppressWarnings("unchecked")
			HashMap<String,Object> chkMap = chkCarrierPaymentInfo(loginFlg,this.mapCarrierPaymentInfo);

			// Returns icon, message and carrier to the caller and closes. With data "1" it also
			// adds finish=true.
			if(chkMap.get("dispDialogFlg") != null && ((Boolean)chkMap.get("dispDialogFlg"))){
				Intent intent = new Intent();
				intent.putExtra("icon", (Integer)chkMap.get("icon"));
				intent.putExtra("message", (String)chkMap.get("message"));
				intent.putExtra("carrier", (Boolean)chkMap.get("carrierFlg"));
				if("1".equals(getIntent().getDataString())){
					intent.putExtra("finish", true);
				}
				setResult(Activity.RESULT_OK, intent);
	        	parent.finish();
			}else{
				Intent intent = new Intent();
				// The screen stays open. With data "0" the result is preset with disp=true, and
				// any later setResult call replaces it.
				if("0".equals(getIntent().getDataString())){
					intent.putExtra("disp",true);
				}
				setResult(Activity.RESULT_OK, intent);
			}
    	}

    	@Override
    	public void onPreExecute() {
			dialog = new ProgressDialog(LoginSettingActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("設定情報を読み込み中です...");
			dialog.setCancelable(false);
			dialog.show();
    	}
    }

    @SuppressLint("StaticFieldLeak")
	public class RemoveCookieTask extends AsyncTask<String, Integer ,String>{

		private ProgressDialog dialog;

		private boolean isReTry;

		public RemoveCookieTask(boolean isReTry){
			this.isReTry = isReTry;
		}

		@Override
    	public String doInBackground(String... params) {

    		AuthUtil.removeCookie(getApplicationContext());
    		return null;
    	}

    	@Override
    	public void onPostExecute(String str) {
    		if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}

    		// The non-retry path comes from isCheckFinish when the ID or password is blank, so
    		// those values are saved without a server check.
    		if(!isReTry){
				//アプリの更新処理など
				updatePreference();
				finish();
    		}
    	}

    	@Override
    	public void onPreExecute() {
			dialog = new ProgressDialog(LoginSettingActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if(this.isReTry){
				dialog.setMessage("再設定準備中です...");
			}else{
				dialog.setMessage("更新中です...");
			}
			dialog.setCancelable(false);
			dialog.show();
    	}
    }
}
