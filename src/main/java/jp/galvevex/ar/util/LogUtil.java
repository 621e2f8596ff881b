/*
 * Logging facade with a fixed tag: d and i print only when ApplicationUtil reports debuggable,
 * while the w and e variants always print.
 */
package jp.galvevex.ar.util;

import android.util.Log;

/**
 * ログ出力Util. デバッグ・情報ログはデバッグ可能なときだけ出力する.
 */
public class LogUtil {

    private static final String TAG = "GalveVex";

    public static void d(String msg) {
        if (ApplicationUtil.getInstance().isDebuggable()) {
            // String.valueOf turns a null message into the text "null", so Log never receives a
            // null message.
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        if (ApplicationUtil.getInstance().isDebuggable()) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void w(String msg, Throwable tr) {
        Log.w(TAG, String.valueOf(msg), tr);
    }

    public static void w(Throwable tr) {
        // Logs the throwable's stack trace with no message text.
        Log.w(TAG, tr);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }
}
