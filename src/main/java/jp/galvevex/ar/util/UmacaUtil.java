/*
 * Sends the user from the app to the UMACA smart web pages. It first checks that card details are
 * registered and offers a settings screen if they are not. After the user confirms, UmacaLoginTask
 * fetches the login page, reads its hidden "uh" field with input, posts the credentials that
 * getUrlParam builds, and opens a browser intent carrying the rebuilt parameters. The isExclusive
 * flag is shared by the dialogs, the task and isExclusive(): exclusive clears it and an Exclusive
 * runnable restores it one second later, which gives a short double-tap lockout. Several paths
 * cast context to Activity or start activities from it, so callers normally pass an Activity.
 */
package jp.galvevex.ar.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.DialogBrowserActivity;
import jp.galvevex.ar.activity.UmacaSettingActivity;
import jp.galvevex.ar.common.GalveVexApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UmacaUtil {

	// Context
	private Context context;
	// 排他
	private boolean isExclusive = true;
	// アプリケーション
	private GalveVexApplication appBean = null;

	// 確認ダイアログ
	private AlertDialog.Builder alertDialogBuilder;

	/**
	 * The context may be the application itself or any component; either way appBean ends up as
	 * the GalveVexApplication. Dialog and activity calls further down cast context to Activity, so
	 * those paths need an Activity.
	 */
	public UmacaUtil( final Context context ) {
		this.context = context;
		// The application object is used directly when passed in. Otherwise getApplicationContext
		// is cast, which throws ClassCastException if the application is not a
		// GalveVexApplication.
		if( context instanceof GalveVexApplication ) {
			appBean = (GalveVexApplication)context;
		} else {
			appBean = (GalveVexApplication)context.getApplicationContext();
		}
	}

	// ===================================================================================
	// 排他
	// ===================================================================================
	private void exclusive() {
		// While the flag is false, isExclusive() returns false, until the posted Exclusive runs
		// about 1000 ms later. Each call posts its own runnable. new Handler() binds to the
		// calling thread's Looper, so it must be called from a thread that has one, such as the UI
		// thread.
		isExclusive = false;
		final Handler handler = new Handler();
		handler.postDelayed(new Exclusive(), 1000);
	}

	private final int SHOW_UMACA_BROWSER = 3;

	// 排他解除
	public class Exclusive implements Runnable {
		@Override
		public void run() {
			// Reopens the gate that exclusive closed.
			isExclusive = true;
		}
	}

	/**
	 * Card id, birthday and password are joined, in that order and with no separator, into the
	 * single "uu" value. "uh" is read from result with input, so a null result or a page without
	 * that field yields a null value.
	 */
	private List<NameValuePair> getUrlParam( final String result ) {
		final String cardid = PreferencesUtil.getUmacaCardId(context);
		final String birthday = PreferencesUtil.getUmacaBirthday(context);
		String password = appBean.getUmacaPassword();
		// アプリに保持されたパスワードが空の場合は保存済みのパスワードを使う
		if( ValidateUtil.isNullOrEmptyWithTrim(password) ) {
			password = PreferencesUtil.getUmacaPassword(context);
		}
		final List<NameValuePair> list = new ArrayList<NameValuePair>(5);
		list.add( new BasicNameValuePair( "uu", cardid + birthday + password ) );
		list.add( new BasicNameValuePair( "ulf", "1" ) );
		list.add( new BasicNameValuePair( "uh", input("uh", result) ) );
		list.add( new BasicNameValuePair( "g", "780" ) );
		return list;
	}

	/**
	 * 存在しない場合はダイアログを表示する
	 * @return
	 */
	public boolean checkUmacaInfo() {
		// The dialog does not block, so a false return only tells the caller to stop. The settings
		// screen opens later, if the user chooses it.
		if( !AuthUtil.isUmacaRegisted(context) ){
			showUmacaSettingDialog("0");
			return false;
		}
		return true;
	}

	/**
	 * 存在しない場合はダイアログを表示する
	 * @return
	 */
	public boolean checkUmacaInfoForBetting() {
		// Working mode "1" uses the Google-specific registration check and any other mode uses the
		// plain one. Both failures pass origin "1", where checkUmacaInfo passes "0", to
		// UmacaSettingActivity as the "origin" extra.
		if( "1".equals(appBean.getWorkingMode()) ) {
			if( !AuthUtil.isUmacaRegistedForGoogle(context) ) {
				showUmacaSettingDialog("1");
				return false;
			}
		} else {
			if( !AuthUtil.isUmacaRegisted(context) ){
				showUmacaSettingDialog("1");
				return false;
			}
		}
		return true;
	}

	private void showUmacaSettingDialog( final String origin ) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("情報を設定してください");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		// The dialog is not cancelable, so only one of its two buttons closes it.
		builder.setCancelable(false);
		builder.setMessage(R.string.MSG_ALERT_UMACA_UTIL_SETTING_LOGIN);
		// はいボタン
		builder.setPositiveButton("設定する", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// This cast throws ClassCastException if the utility was built with a non-Activity
				// context.
				final Activity parent = (Activity) context;
				final Intent intent = new Intent(context, UmacaSettingActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("origin", origin);
				parent.startActivity(intent);
				exclusive();
			}
		});
		// キャンセル
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * UMACAスマートのトップページ HTML
	 * @return
	 */
	public String getUmacaMenuHtml() {
		// Makes two blocking HTTP calls in order, both EUC-JP: a GET of the login page to harvest
		// "uh", then a POST of getUrlParam's fields to the auth URL. UmacaLoginTask runs it from
		// doInBackground, off the UI thread.
		final String result = HttpUtil.httpGet(appBean.getUmacaLoginUrl(), "EUC-JP", null);
		final List<NameValuePair> list = getUrlParam(result);
		return HttpUtil.httpPost(appBean.getUmacaAuthUrl(), list, "EUC-JP", null, appBean);
	}

	/**
	 * HTMLから指定項目を取得<br>
	 * 既存バージョン<br>
	 * @param name
	 * @param result
	 * @return
	 */
	public String input( final String name, final String result ) {
		// Scans the whole page, keeps only the last match, then re-matches that snippet on its own
		// to return capture group 1. Matching is case-sensitive, '.' does not cross line breaks,
		// and name is inserted as regex text. Example: name "uh" on <INPUT TYPE="HIDDEN" NAME="uh"
		// VALUE="abc"> returns "abc".
		if( result == null ) return null;
		String val = null;
		final Pattern pattern = Pattern.compile("<INPUT.+?TYPE=\"?HIDDEN\"?.+?NAME=\"?" + name + "\"?.+?VALUE=\"?([^\"]*)\"?>");
		final Matcher matcher = pattern.matcher(result);
		while( matcher.find() ) {
			val = matcher.group();
		}
		if( val != null ) {
			final Matcher matcher2 = pattern.matcher(val);
			matcher2.reset();
			if( matcher2.matches() ) {
				return matcher2.group(1);
			}
		}
		return null;
	}

	/**
	 * HTMLから指定項目を取得<br>
	 * VALUEのサイズは18で決めうち
	 * @param name
	 * @param result
	 * @return
	 */
	public String input18( final String name, final String result ) {
		// Same as input, except the value must be exactly 18 non-quote characters. A 17-character
		// value does not match, so the method returns null.
		if( result == null ) return null;
		String val = null;
		final Pattern pattern = Pattern.compile("<INPUT.+?TYPE=\"?HIDDEN\"?.+?NAME=\"?" + name + "\"?.+?VALUE=\"?([^\"]{18})\"?>");
		final Matcher matcher = pattern.matcher(result);
		while( matcher.find() ) {
			val = matcher.group();
		}
		if( val != null ) {
			final Matcher matcher2 = pattern.matcher(val);
			matcher2.reset();
			if( matcher2.matches() ) {
				return matcher2.group(1);
			}
		}
		return null;
	}

	/**
	 * HTMLから指定項目を取得<br>
	 * VALUEのサイズを指定
	 * @param name
	 * @param result
	 * @param length
	 * @return
	 */
	public String inputV2( final String name, final String result, final int length ) {
		// The value length comes from length, so 10 builds {10}. After the name there must be
		// whitespace before VALUE.
		if( result == null ) return null;
		String val = null;
		final Pattern pattern = Pattern.compile("<INPUT[^(NAME=)]+?TYPE=\"?HIDDEN\"?[^(NAME=)]+?NAME=\"?" + name + "\"?\\s[^(NAME=)]*?VALUE=\"?([^\"]{" + Integer.toString(length) + "})\"?>");
		final Matcher matcher = pattern.matcher(result);
		while( matcher.find() ) {
			val = matcher.group();
		}
		if( val != null ) {
			final Matcher matcher2 = pattern.matcher(val);
			matcher2.reset();
			if( matcher2.matches() ) {
				return matcher2.group(1);
			}
		}
		return null;
	}

	/**
	 * Works as test-and-set. The first call returns true and starts a one-second lockout, so a
	 * second tap within that second gets false.
	 */
	public boolean isExclusive() {
		if( isExclusive ) {
			exclusive();
			return true;
		} else {
			return false;
		}
	}

	// ===================================================================================
	// Name：umacaLoginOperation
	// Function：
	// ===================================================================================
	public void umacaLoginOperation() {
		if( !checkUmacaInfo() ) return ;

		alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("UMACAスマート 接続");
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder .setMessage("UMACAスマート 画面へ遷移します。\n\n※UMACAスマート 画面は別システムです。")
        				   .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
        					public void onClick( final DialogInterface dialog, final int which ) {
								// THREAD_POOL_EXECUTOR lets this task run in parallel with other
								// AsyncTasks instead of queueing behind them on the default serial
								// executor.
								new UmacaLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        					}
        		});
		alertDialogBuilder .setNegativeButton( "キャンセル", new DialogInterface.OnClickListener() {
        					public void onClick( final DialogInterface dialog, final int which ) {
        					}
        		}).create();
		alertDialogBuilder.show();
	}

	/* ===================================================================================
	 * Name：UMACAログイン処理
	 * Function：UMACA画面に遷移
	 * =================================================================================== */
	public class UmacaLoginTask extends AsyncTask<String, Integer, String> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		private ProgressDialog dialog;

		// メイン処理
		@Override
		public String doInBackground( final String... params ) {
			return getUmacaMenuHtml();
		}

		@Override
		public void onPostExecute( final String result ) {
			// Rebuilds the parameters from the POST response, so "uh" now comes from that page
			// rather than the login page. Values are URL encoded when appended, and a trailing
			// "&" remains.
			final List<NameValuePair> list = getUrlParam(result);
			final StringBuffer uparam = new StringBuffer();
			for( final NameValuePair param : list ) {
				uparam.append(param.getName()).append("=").append(Uri.encode(param.getValue())).append("&");
			}
			// ダブルタップ対応
			exclusive();
			Uri dest = null;
			// 変数が設定されているか確認
			if( !ValidateUtil.isNullOrEmptyWithTrim(input("uh", result)) ) {
				dest = Uri.parse(appBean.getUmacaInquirtRedirectUrl().concat("?").concat(uparam.toString()));
			} else {
				dest = Uri.parse(appBean.getUmacaLoginUrl());
			}
			final Intent i = new Intent(Intent.ACTION_VIEW, dest);
	        context.startActivity(i);
	        // The analytics event name depends on whether the flow started from
	        // DialogBrowserActivity.
	        if( context instanceof DialogBrowserActivity ) {
		        SiteResearchUtil.send(context, "UMACA_login_shortcut", null);
	        } else {
	        	SiteResearchUtil.send(context, "UMACA_login", null);
	        }
			// ダイアログを閉じる
			if( dialog != null ) {
				dialog.dismiss();
				dialog = null;
			}
			// Once the browser has been launched, the hosting DialogBrowserActivity is closed.
			if( context instanceof DialogBrowserActivity ) {
				((DialogBrowserActivity) context).finish();
			}
		}

		/**
		 * プログレス表示
		 * */
		@Override
		public void onPreExecute() {
			// Shown before doInBackground starts. It cannot be cancelled, so it stays up until
			// onPostExecute dismisses it.
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("接続中...");
			dialog.setCancelable(false);
			dialog.show();
		}
	}
}
