/*
 * Runs a command sent from the page as JSON. getJsonValue stores method and msg (plus parm when
 * present), and validate requires both to be non-blank. perform then either starts
 * re-authentication for the method "ReAuth" or shows msg in an error alert. Re-authentication runs
 * AuthTask on the thread-pool executor behind a non-cancelable spinner, while a Handler posts a
 * runnable that closes that spinner after 60 seconds if it is still up; success reloads the
 * application's active web view and failure shows an alert. perform returns isCommonJsResult as it
 * stands on return, and AuthTask writes that field only later, in onPostExecute.
 */
package jp.galvevex.ar.js;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.UnsupportedEncodingException;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.LoginSettingActivity;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.Base64Util;
import jp.galvevex.ar.util.StringUtil;
import jp.galvevex.ar.util.ValidateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonJS extends JavaScript {

    private static final String ACCOUNT_SETTING_DIALOG_MESSAGE = "JRA-VAN IDまたはパスワードが設定されていません。設定しますか？";
    private static final String AUTH_FAILURE_ALERT_MESSAGE = "アカウント設定より、JRA-VAN IDとパスワードが正しいことをご確認ください。";
    private static final String DEFAULT_ALERT_MESSAGE = "現在ご利用できません。";

    /** 処理結果 */
    private boolean isCommonJsResult;

    /** 操作プロパティ */
    private String method = null;

    private String msg = null;

    private JSONObject parm = null;

    /** ダイアログ */
    private AlertDialog aDialog;
    /**
     * Spinner shared by AuthTask and the dismiss runnable; whichever closes it first sets it to
     * null, so the other finds nothing to close.
     */
    private ProgressDialog pDialog = null;

    /**
     * Kept so reAuth can tell whether a previous task is still running.
     */
    private AsyncTask<Boolean, Integer, Boolean> authTask;
    private BrowserActivity.BrowserWebView webView;

    /** アプリケーションビーン */
    private GalveVexApplication appBean;

    /** コンテキスト */
    private Context context;

    /**
     * Created on the first reAuth call; a Handler built with no arguments posts to the looper of
     * the thread that creates it.
     */
    private Handler delayHandler;

    /**
     * Posted 60 seconds after each AuthTask starts; if onPostExecute has already closed the
     * spinner, pDialog is null and the check below skips it.
     */
    private final Runnable dismiss = new Runnable() {
        @Override
        public void run() {

            //認証ダイアログが表示され, 60秒経つとに消す
            if (null != pDialog && pDialog.isShowing()) {
                pDialog.dismiss();
                pDialog = null;
            }
        }
    };

    /**
     * Steps run in AsyncTask order: onPreExecute and onPostExecute on the UI thread and
     * doInBackground on a worker thread, so the dialogs are only touched on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class AuthTask extends AsyncTask<Boolean, Integer, Boolean> {

        public void onPreExecute() {
            pDialog = new ProgressDialog(context);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("認証中です...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        public Boolean doInBackground(Boolean... arg0) {
            AuthUtil.auth(context);
            // The result is whether AuthUtil considers the top page URL authenticated after auth
            // has run; the Boolean arguments are not read.
            return AuthUtil.isAuth(appBean.getTopPageUrl());
        }

        public void onPostExecute(Boolean result) {

            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
                pDialog = null;
            }

            // On success the view is fetched again from appBean, so the view that is active when
            // the task completes is the one reloaded.
            if (result) {
                webView = appBean.getActiveView();
                webView.reload();
            } else {
                showAlertMessageOkBtnOnly(AUTH_FAILURE_ALERT_MESSAGE);
            }
            isCommonJsResult = result;

        }
    }

    /**
     * Order matters: an unregistered user gets the account-setting prompt and no task at all;
     * otherwise a new task starts only when none is running, and every started task schedules its
     * own 60-second spinner timeout.
     */
    private void reAuth() {
        //未登録時も再認証は通らないので、JRA-VANIDがない場合は再認証処理を中止する
        if(!AuthUtil.isRegisted(context)){
            showLoginSettingMessage();
            return;
        }

        // An AsyncTask can be executed only once, so a finished or pending task is replaced by a
        // new instance instead of being restarted.
        if(authTask != null && AsyncTask.Status.RUNNING.equals(authTask.getStatus())) return;
        authTask = null;
        authTask = new AuthTask();
        authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (delayHandler == null) {
            delayHandler = new Handler();
        }
        // 60000 ms is the 60-second limit on the spinner.
        delayHandler.postDelayed(dismiss, 60000);
    }

    /**
     * Shows an error alert whose text first passes through StringUtil.editDialogMessageForOver9;
     * the OK button has no listener, so it only closes the dialog.
     */
    private void showAlertMessageOkBtnOnly(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("エラー");
        msg = StringUtil.editDialogMessageForOver9(msg);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", null);

        aDialog = builder.create();
        aDialog.show();
    }

    /**
     * アカウント設定を促すアラートを表示する。
     * 
     */
    private void showLoginSettingMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("アカウント設定");
        // Not cancelable, so the user must press one of the two buttons.
        builder.setCancelable(false);
        builder.setMessage(ACCOUNT_SETTING_DIALOG_MESSAGE);
        builder.setPositiveButton("設定する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                // The context is cast to Activity to start the settings screen for a result with
                // request code 0, passing data "1" and the extra reload set to true.
                Intent intent = new Intent(context, LoginSettingActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("1"));
                intent.putExtra("reload", true);
                ((Activity) context).startActivityForResult(intent, 0);
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Showing the prompt counts as a handled result, so perform returns true on this path.
        this.isCommonJsResult = true;
    }

    /**
     * A blank msg shows an alert with a null message. Otherwise msg is treated as Base64 and
     * decoded as UTF-8, and an IllegalArgumentException from decoding or an unsupported charset
     * falls back to DEFAULT_ALERT_MESSAGE. The result is always false.
     */
    private void showNoSuchMethodMessage() {
        String msg = null;
        try {
            if (ValidateUtil.isNullOrEmptyWithTrim(this.msg)) {
                msg = null;
            } else {
                byte[] decodedMsg = Base64Util.decode(this.msg, 2);
                msg = new String(decodedMsg, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            msg = DEFAULT_ALERT_MESSAGE;
        } catch (IllegalArgumentException e) {
            msg = DEFAULT_ALERT_MESSAGE;
        }
        showAlertMessageOkBtnOnly(msg);
        this.isCommonJsResult = false;
    }

    /**
     * getString throws when method or msg is absent, and the JSONException is rethrown unchecked;
     * parm is optional and, when absent, keeps any value from an earlier call.
     */
    @Override
    public void getJsonValue(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            method = jsonObj.getString("method");
            msg = jsonObj.getString("msg");

            if( jsonObj.has("parm")){
                parm = jsonObj.getJSONObject("parm");
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * context must be an Activity whose application is a GalveVexApplication, or the casts throw.
     * Only the exact string "ReAuth" re-authenticates; any other method shows msg.
     */
    @Override
    public Object perform(Context context, String data) {

        this.context = context;

        // アプリケーション
        appBean = (GalveVexApplication) ((Activity) context).getApplication();

        if ("ReAuth".equals(method)){
            reAuth();
        }else{
            showNoSuchMethodMessage();
        }

        return isCommonJsResult;
    }

    /**
     * Both fields must hold non-whitespace text, so getJsonValue must have filled them first.
     */
    @Override
    public boolean validate() {
        return !ValidateUtil.isNullOrEmptyWithTrim(method) &&
                !ValidateUtil.isNullOrEmptyWithTrim(msg);
    }

}
