/*
 * Keeps at most one toast tracked at a time. show() stores the instance in the shared static slot
 * through setToast, which cancels whatever toast was stored before, and cancelToast empties the
 * slot. Creating a toast also logs a screen view to Firebase Analytics.
 */
package jp.galvevex.ar.common;

import analytics.ScreenViewTracker;

import android.content.Context;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GalveVexToast extends Toast {
	/** 一度に1つのトーストしか表示しないようにするための変数 **/
	private static Toast sToast;
	
	/**
	 * コンストラクタ
	 * @param	context	：コンテキスト
	 */
	public GalveVexToast(Context context) {
		super(context);
		ScreenViewTracker.logScreenView("screen_name", "トースト表示", FirebaseAnalytics.getInstance(context), "screen_view" );
	}
	
	/**
	 * 現在表示されているトーストをキャンセルする。
	 */
	public static void cancelToast() {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = null;
	}
	
	/**
	 * 現在表示しているトーストを設定する。
	 * 既に表示中のトーストはキャンセルする。
	 * @param toast 新たに表示するトースト
	 */
	public static void setToast(Toast toast) {
		if (sToast != null) {
			sToast.cancel();
		}
		
		sToast = toast;
	}
	
	/***
	 * (非 Javadoc)
	 * @see android.widget.Toast#show()
	 */
	@Override
	public void show() {
		// Registered before super.show() so the previously stored toast is cancelled before this
		// one appears.
		setToast(this);
		super.show();
	}
	
}
