/*
 * Runs a Runnable on Android's main thread. A Handler on the main looper is created lazily under
 * the class lock on the first call. The caller's looper is then compared with it: a caller already
 * on the main thread runs the Runnable at once, and any other thread posts it and returns before
 * it runs.
 */
package jp.galvevex.ar.util;

import android.os.Handler;
import android.os.Looper;

public class UIThreadUtil {
	private static Handler uiThreadHandler;

	private static boolean isRunningOnUiThread() {
		// Only called after runOnUiThread has created the handler; calling it earlier would throw
		// NullPointerException.
		return uiThreadHandler.getLooper() == Looper.myLooper();
	}

	/**
	 * runOnUiThread()を呼び出すとUIスレッドの指定されたRunnableオブジェクトを実行することができます。
	 * 該当のスレッドがUIスレッドである場合、即座にRunnableオブジェクトは実行され、それ以外である場合はイベントキューに渡されます。
	 * Activityから呼び出しても、Activityとは関係なく全体として「メインのUIスレッド」を判断します。
	 *
	 * @param runnable {@link Runnable}
	 */
	public static void runOnUiThread(Runnable runnable) {

		// Handlerが未作成の場合はメインスレッドのHandlerを作成する
		synchronized (UIThreadUtil.class) {
			if (UIThreadUtil.uiThreadHandler == null) {
				UIThreadUtil.uiThreadHandler = new Handler(Looper.getMainLooper());
			}
		}

		if (isRunningOnUiThread()) {

			// 現在のスレッドで実行
			runnable.run();

		} else {

			// Handlerにrunnableを投げる
			// するとHandlerのスレッド（このパターンのときはMainThread）にて、Runnableが実行される
			UIThreadUtil.uiThreadHandler.post(runnable);
		}
	}
}
