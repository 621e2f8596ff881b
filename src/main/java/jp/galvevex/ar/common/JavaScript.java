/*
 * Base for commands invoked from page JavaScript. execute makes the work run on the UI thread and
 * blocks the calling thread until it is done. executeOnUiThread then runs a fixed pipeline:
 * getJsonValue fills subclass fields, validate checks them, the hosting GalveVexActivity may veto,
 * exclusive commands are throttled, and perform does the work. The activity field set at the start
 * is shared by these steps and by helpers such as loadUrlOnUiThread and showToast.
 */
package jp.galvevex.ar.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.exception.GalveVexJavaScriptException;
import jp.galvevex.ar.util.LogUtil;

/**
 * JavaScriptから呼び出される処理の基底クラス.
 * execute で JSON取得 → 入力チェック → 実行可否チェック → 実行 の順に処理する.
 */
public abstract class JavaScript {

    /** 呼出し元のアクティビティ. */
    protected Activity activity;

    /**
     * JavaScriptの処理をUIスレッドで実行する.
     * JavaScriptのスレッドから呼ばれた場合は、UIスレッドでの処理が終わるまで待つ.
     * @param context コンテキスト（呼出し元のアクティビティ）
     * @param json JavaScriptから渡された変数文字列
     * @return 処理結果
     */
    public Object execute(final Context context, final String json) {
        // Runs inline when already on the main thread, or when the context is not an Activity; in
        // that case it runs on the caller's thread because no runOnUiThread is available.
        if (!(context instanceof Activity) || Looper.myLooper() == Looper.getMainLooper()) {
            return executeOnUiThread(context, json);
        }
        // The FutureTask lets the JavaScript thread wait for the UI-thread result and receive it
        // as the return value.
        FutureTask<Object> task = new FutureTask<Object>(() -> executeOnUiThread(context, json));
        ((Activity) context).runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the queued command may
            // still run on the UI thread later.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            // Unchecked exceptions thrown by the command are rethrown on the calling thread,
            // wrapped once more.
            throw new RuntimeException(e.getCause());
        }
    }

    private Object executeOnUiThread(Context context, String json) {
        if (context instanceof Activity) {
            // With a non-Activity context the field keeps whatever an earlier call stored,
            // possibly null.
            activity = (Activity) context;
        }
        // getJsonValue must run before validate, which inspects the fields it fills.
        getJsonValue(json);
        if (!validate()) {
            LogUtil.w(getClass().getSimpleName() + " : invalid parameter -> " + json);
            return null;
        }
        GalveVexActivity galveVexActivity = null;
        if (context instanceof GalveVexActivity) {
            galveVexActivity = (GalveVexActivity) context;
            if (!galveVexActivity.canExecutableJavaScript(this)) {
                return null;
            }
        }
        // Exclusion applies only under a GalveVexActivity, because the flag lives there.
        if (isExclusion() && galveVexActivity != null) {
            // 排他処理：ダブルタップ対策として、1秒間は次の排他JavaScriptを実行しない
            if (!galveVexActivity.isExecuteJS) {
                return null;
            }
            // Example: an exclusive call at 0 ms runs and clears the flag, and another at 500 ms
            // returns null. The delayed post resets the flag at 1000 ms, so a call at 1200 ms
            // runs. All exclusive commands of that activity share this flag.
            galveVexActivity.isExecuteJS = false;
            final GalveVexActivity exclusiveActivity = galveVexActivity;
            new Handler(Looper.getMainLooper()).postDelayed(() -> exclusiveActivity.isExecuteJS = true, 1000);
        }
        try {
            // Only GalveVexJavaScriptException is turned into a toast and a null result; other
            // exceptions propagate.
            return perform(context, json);
        } catch (GalveVexJavaScriptException e) {
            LogUtil.e(e.getMessage(), e);
            showToast(e.getToastMessage());
            return null;
        }
    }

    /**
     * JSON変数を取り出す.
     * @param json JavaScriptから渡された変数文字列
     */
    public abstract void getJsonValue(String json);

    /**
     * 処理を実行する.
     * @param context コンテキスト
     * @param json JavaScriptから渡された変数文字列
     * @return 処理結果
     * @throws GalveVexJavaScriptException 実行時例外
     */
    public abstract Object perform(Context context, String json) throws GalveVexJavaScriptException;

    /**
     * 入力値のチェックをする.
     * @return 異常の場合にfalseを返却
     */
    public abstract boolean validate();

    /**
     * 他の排他JavaScriptと同時に実行しないか.
     * @return 排他実行する場合true
     */
    public boolean isExclusion() {
        // Subclasses return true to be throttled by the one-second exclusion.
        return false;
    }

    /**
     * JSONの文字列値を取得する. 空文字・"null" は null とする.
     * @param value JSONの値
     * @return 文字列値
     */
    protected String getJsonString(String value) {
        // Non-null results are returned untrimmed: "  " gives null, while " a " stays " a ".
        if (value == null || value.trim().length() == 0 || "null".equals(value)) {
            return null;
        }
        return value;
    }

    /**
     * JSONの数値を文字列で取得する. 数値でない場合は null とする.
     * @param value JSONの値
     * @return 数値の文字列（先頭の0は除く）
     */
    protected String getJsonInteger(String value) {
        String str = getJsonString(value);
        if (str == null) {
            return null;
        }
        try {
            // Parsing and re-formatting drops leading zeros and surrounding spaces: " 007 " gives
            // "7". Decimals such as "1.5", text, and values outside int range give null.
            return String.valueOf(Integer.parseInt(str.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * アクティブなWebViewでURLをUIスレッドから読み込む.
     * @param url URL
     */
    protected void loadUrlOnUiThread(final String url) {
        // Requires activity to have been set by an earlier execute call.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The active view is looked up when the UI thread runs this, and with no active
                // view the URL is dropped.
                BrowserActivity.BrowserWebView view = ((GalveVexApplication) activity.getApplication()).getActiveView();
                if (view != null) {
                    view.loadUrl(url);
                }
            }
        });
    }

    private void showToast(String message) {
        // No toast is shown without an activity or a message.
        if (activity != null && message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
