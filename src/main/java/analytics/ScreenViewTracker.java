/*
 * Static helpers that screens use to build URL and label strings by plain concatenation and to
 * send analytics events through FirebaseAnalytics. Every logging method, whatever its name, passes
 * straight to logEvent. logEvent wraps one key/value pair in a Bundle and logs it under the given
 * event name, so the entry points can be used interchangeably.
 */
package analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.galvevex.ar.common.GalveVexApplication;

/**
 * 画面表示の計測とURL・文字列組立ての共通処理.
 */
public final class ScreenViewTracker {

    private ScreenViewTracker() {
    }

    /**
     * サーバーのURLを組み立てる.
     * @param app アプリケーション（ドメインを保持）
     * @param url スキーム（"https://"）を格納したバッファ
     * @param path パス
     * @return URL
     */
    public static String buildUrl(GalveVexApplication app, StringBuffer url, String path) {
        // Appends to the caller's buffer, so the buffer itself holds the full URL afterwards.
        // Passing the same buffer twice would stack two domains and paths.
        return url.append(app.getDomain()).append(path).toString();
    }

    /** prefix の後ろに番号を付ける（"W000", 1 → "W0001"）. */
    public static String appendIndex(int index, String prefix) {
        // Plain concatenation without zero padding: "W000" with 12 gives "W00012", not "W0012".
        return prefix + index;
    }

    /** prefix の後ろに番号を付ける（"SelectWindow", 1 → "SelectWindow1"）. */
    public static String concat(int index, String prefix) {
        return prefix + index;
    }

    /** 文字列の前に prefix を付ける. */
    public static String withPrefix(String prefix, String text) {
        return prefix + text;
    }

    /**
     * バッファに first を追加した文字列が expected と一致するか.
     */
    public static boolean matchesPair(StringBuilder buffer, String first, String expected) {
        // The buffer keeps the appended text even when the comparison fails.
        return buffer.append(first).toString().equals(expected);
    }

    /** イベントを送信する（パラメータ key=value）. */
    public static void logEvent(String key, String value, FirebaseAnalytics analytics, String event) {
        // Each event carries exactly one string parameter.
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        analytics.logEvent(event, bundle);
    }

    public static void logScreenView(String key, String value, FirebaseAnalytics analytics, String event) {
        logEvent(key, value, analytics, event);
    }

    public static void track(String key, String value, FirebaseAnalytics analytics, String event) {
        logEvent(key, value, analytics, event);
    }

    public static void trackScreen(String key, String value, FirebaseAnalytics analytics, String event) {
        logEvent(key, value, analytics, event);
    }

    public static void sendScreenView(String key, String value, FirebaseAnalytics analytics, String event) {
        logEvent(key, value, analytics, event);
    }
}
