/*
 * Shows a non-cancelable version-update dialog and reports the user's choice to the caller through
 * a boolean "terminate" extra. The mustUpdateFlg intent extra, true by default, selects the
 * buttons. In optional mode they are update now and update later. In forced mode they are update
 * now and quit app. "Update now" opens the URL chosen by getDownloadSiteUrl from appBean's
 * download server code, working mode and last server code. onWindowFocusChanged also ends the
 * activity whenever its window gains focus, setting terminate true in forced mode.
 */
package jp.galvevex.ar.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.util.DateUtil;
import jp.galvevex.ar.util.FileUtil;

/**
 * バージョンアップAlertDialog
 */
public class VersionUpActivity extends GalveVexActivity {

    /**
     * Defaults to true, so an intent without the extra is treated as a forced update.
     */
    private boolean mustUpdateFlg = true; // 強制アップデートの場合true

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // インテントを受け取る
        Intent intent = getIntent();

        // パラメータを取得
        if (intent.hasExtra("mustUpdateFlg")) {
            // The extra is read as a Serializable and cast to Boolean, so the caller must put a
            // Boolean under this key.
            mustUpdateFlg = (Boolean) intent.getSerializableExtra("mustUpdateFlg");
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("バージョンアップ");
        if (!mustUpdateFlg) {
            alertDialogBuilder.setMessage(R.string.MSG_ALERT_VERSION_UP_UPDATE_LATEST);
        } else {
            alertDialogBuilder.setMessage("最新バージョンに更新する必要があります。");
        }
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        // Not cancelable: the back key does not dismiss the dialog, so a button must be pressed.
        alertDialogBuilder.setCancelable(false);

        if (!mustUpdateFlg) {
            alertDialogBuilder.setPositiveButton("今すぐ更新", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Opens the download page in a new task, outside this activity's stack.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDownloadSiteUrl()));
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);

                    // Finishes without setResult, so the caller sees RESULT_CANCELED with no
                    // "terminate" extra.
                    finish();
                }
            });

            alertDialogBuilder.setNeutralButton("後で更新", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The file is written only if it does not already exist. It therefore keeps
                    // the time of the first "later" choice as a 14-digit yyyyMMddHHmmss string.
                    String filePath = getFilesDir().getPath() + "/versionUp.txt";
                    String current = DateUtil.getCurrDateTimeFormatted("yyyyMMddHHmmss");
                    // ファイルが存在しない場合、現在日時を「versionUp.txt」に出力します
                    if (!(new File(filePath).exists())) {

                        try {
                            FileUtil.saveText(VersionUpActivity.this, "versionUp.txt", current);
                        } catch (IOException e) {
                            // A failed save is rethrown unchecked from the click handler rather
                            // than ignored.
                            throw new RuntimeException(e);
                        }
                    }
                    // 処理終了：正常終了
                    Intent returnIntent = new Intent();
                    // アプリは継続します
                    returnIntent.putExtra("terminate", false);
                    // terminate=false tells the caller the app may keep running with the current
                    // version.
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        } else {
            alertDialogBuilder.setPositiveButton("今すぐ更新", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // In forced mode, opening the download page also tells the caller to end the
                    // app via terminate=true.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDownloadSiteUrl()));
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);

                    // 処理終了：正常終了
                    Intent returnIntent = new Intent();
                    // アプリを終了します
                    returnIntent.putExtra("terminate", true);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });

            // 強制の場合、アプリ終了ボタン
            alertDialogBuilder.setNeutralButton("アプリを終了", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 処理終了：正常終了
                    Intent returnIntent = new Intent();
                    // アプリを終了します
                    returnIntent.putExtra("terminate", true);
                    // Quitting without updating returns the same terminate=true result as updating
                    // now.
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        }

        AlertDialog alertDialog = alertDialogBuilder.create();
        // The dialog is shown from onCreate, so it appears as soon as the activity starts.
        alertDialog.show();
    }

    public void onWindowFocusChanged(boolean hasFocus) {

        // Runs every time the window gains focus. In forced mode it returns terminate=true;
        // otherwise it finishes with no result set (RESULT_CANCELED).
        if (hasFocus) {
            // 強制バージョンアップの場合は、正常終了
            if (mustUpdateFlg) {
                Intent returnIntent = new Intent();
                // アプリを終了します
                returnIntent.putExtra("terminate", true);
                setResult(RESULT_OK, returnIntent);
                finish();
                return;

            } else {
                finish();
            }
        }
    }

    /**
     * ダウンロードサイトのURLを取得する
     */
    private String getDownloadSiteUrl() {

        // The server code picks the URL family: "1" uses the Google URLs, "2" the Au URLs, and any
        // other value, including null, the Galvevex URLs. Working mode "1" picks the G-mode URL.
        // lastServerCode matters only for Galvevex with a mode other than "1". For example,
        // serverCode "3", mode "0" and lastServerCode "2" return
        // getDownloadUrlGalvevexJmodeLastAu().
        String serverCode = appBean.getDownloadServer(); // ダウンロードサーバ(XML)
        String lastServerCode = appBean.getLastDownloadServer(); // ダウンロードサーバ(最後にアクセスしたダウンロードサーバ)
        String mode = appBean.getWorkingMode(); // 動作モード

        // 現在選択されているサーバと動作モードで接続先を判定します。
        if ("1".equals(serverCode)) {
            if ("1".equals(mode)) {
                return appBean.getDownloadUrlGoogleGmode();
            } else {
                return appBean.getDownloadUrlGoogleJmode();
            }
        } else if ("2".equals(serverCode)) {
            if ("1".equals(mode)) {
                return appBean.getDownloadUrlAuGmode();
            } else {
                return appBean.getDownloadUrlAuJmode();
            }
        } else {
            if ("1".equals(mode)) {
                return appBean.getDownloadUrlGalvevexGmode();
            } else {
                if ("1".equals(lastServerCode)) {
                    return appBean.getDownloadUrlGalvevexJmodeLastGoogle();
                } else if ("2".equals(lastServerCode)) {
                    return appBean.getDownloadUrlGalvevexJmodeLastAu();
                } else {
                    return appBean.getDownloadUrlGalvevexJmode();
                }
            }
        }
    }

}
