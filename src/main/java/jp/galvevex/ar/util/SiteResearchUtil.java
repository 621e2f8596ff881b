/*
 * Sends a fire-and-forget HTTP GET that reports which button was pressed and its arguments, along
 * with the application's user id. send builds a SendTask bound to the private singleton and runs
 * it on the shared thread pool. In the background, id, button and args are URL-encoded as
 * Shift_JIS and appended as query parameters to the application's site research URL. Nothing is
 * returned to the caller.
 */
package jp.galvevex.ar.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.galvevex.ar.common.GalveVexApplication;

/**
 * サイトリサーチユーティリティ
 */
public class SiteResearchUtil {

	/**
	 * Fixed identifier strings made public for callers; nothing in this class reads them.
	 */
	public static final String RESEARCH_IPAT_LOGIN = "IPAT_login";
	public static final String RESEARCH_IPAT_LOGIN_SHORTCUT = "IPAT_login_shortcut";
	public static final String RESEARCH_IPAT_WIN5 = "IPAT_win5";
	public static final String RESEARCH_IPAT_SEND = "IPAT_send";
	public static final String RESEARCH_UMACA_LOGIN = "UMACA_login";
	public static final String RESEARCH_UMACA_LOGIN_SHORTCUT = "UMACA_login_shortcut";
	public static final String RESEARCH_UMACA_SEND = "UMACA_send";

	private static final String CHARSET = "Shift-JIS";
	private static final String EMPTY = "";
	/**
	 * SendTask is an inner class, so it needs an enclosing instance; this one exists only to
	 * create tasks.
	 */
	private static SiteResearchUtil instance;

	static {
		instance = new SiteResearchUtil();
	}
	private SiteResearchUtil() {

	}
	/**
	 * サイトリサーチ送信
	 * 
	 * @param context コンテキスト
	 * @param pressedButtonName 押したボタン名
	 * @param pressedButtonArgs 押したボタンの引数
	 */
	public static void send(Context context, String pressedButtonName, String pressedButtonArgs) {

		SendTask sendTask = instance.new SendTask(context, pressedButtonName, pressedButtonArgs);
		// THREAD_POOL_EXECUTOR lets several reports run in parallel instead of queuing on the
		// serial executor.
		sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
	}

	/**
	 * サイトリサーチ送信タスク
	 */
	public class SendTask extends AsyncTask<String, Integer, String> {

		private GalveVexApplication appBean;
		private String button;
		private String args;

		/**
		 * コンストラクタ
		 * 
		 * @param context コンテキスト
		 * @param pressedButtonName 押したボタン名
		 * @param pressedButtonArgs 押したボタンの引数
		 */
		public SendTask(Context context, String pressedButtonName, String pressedButtonArgs) {
			this.button = pressedButtonName;
			this.args = pressedButtonArgs;
			// The application context must be a GalveVexApplication, otherwise the cast throws
			// ClassCastException on the calling thread.
			this.appBean = (GalveVexApplication) context.getApplicationContext();
		}

		/**
		 * サイトリサーチ送信
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		public String doInBackground(String... params) {

			String id = null;
			try {
				// If encoding is unsupported the value stays null, and nullToEmpty later turns it
				// into an empty parameter.
				id = URLEncoder.encode(nullToEmpty(appBean.getGalveVexId()), "Shift_JIS");
			} catch (UnsupportedEncodingException e) {
			}

			String encodeButton = null;
			String encodeArgs = null;
			try {
				encodeButton = URLEncoder.encode(nullToEmpty(button), "Shift_JIS");
				encodeArgs = URLEncoder.encode(nullToEmpty(args), "Shift_JIS");
			} catch (UnsupportedEncodingException e) {
			}

			StringBuffer url = new StringBuffer();
			url.append(appBean.getSiteResearchUrl());
			url.append("?id=").append(nullToEmpty(id));
			url.append("&button=").append(nullToEmpty(encodeButton));
			url.append("&args=").append(nullToEmpty(encodeArgs));

			// The response is ignored, and the task always completes with null.
			HttpUtil.get(url.toString(), CHARSET, appBean.getUserAgent());

			return null;
		}

		private String nullToEmpty(String str) {
			return str != null ? str : EMPTY;
		}

	}

}
