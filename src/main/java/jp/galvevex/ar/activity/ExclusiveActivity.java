/*
 * Shows a non-cancelable error dialog chosen by the "exclusiveErrorType" extra, then ends the app
 * process. Type "1" removes the cookie and records the current time in exclusiveError.txt if that
 * file does not yet exist. Type "0" only removes the cookie. Any other value, including a missing
 * extra, moves the task back and throws. The dialog button and any gain of window focus both kill
 * the process.
 */
package jp.galvevex.ar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;

import java.io.File;
import java.io.IOException;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.DateUtil;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.LogUtil;

/**
 * 排他制御のエラーメッセージを表示するActivityクラスです。
 */

public class ExclusiveActivity extends Activity {
  /** アプリケーション共有プロパティ. */
  private GalveVexApplication appBean;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // A fourteen-digit stamp running from year to second, written only on the type "1" path.
    String errorTxt = DateUtil.getCurrDateTimeFormatted("yyyyMMddHHmmss");
    Intent intent = getIntent();
    String exclusiveErrorType = "";
    
    // Without the extra the type stays "", which reaches the throwing branch.
    if (intent.hasExtra("exclusiveErrorType")) {
      exclusiveErrorType = (String)intent.getSerializableExtra("exclusiveErrorType");
    }
    
    try {
      AlertDialog.Builder exclusiveDialog = new AlertDialog.Builder(this);
      exclusiveDialog.setTitle("エラー");
      exclusiveDialog.setCancelable(false);
      if ("1".equals(exclusiveErrorType)) {
        exclusiveDialog.setMessage("同一TurfNet IDで他のユーザが利用しているため、アプリケーションを終了します。");
        String filePath = getFilesDir().getPath() + "/" + "exclusiveError.txt";
        
        // エラー日時はファイルが未作成の場合のみ保存する
        File file = new File(filePath);
        // An existing file keeps the first recorded time, so repeated errors do not overwrite it.
        if (!file.exists()) {
          FileUtil.saveText(this, "exclusiveError.txt", errorTxt);
        }
        AuthUtil.removeCookie(getApplicationContext());
      } else if ("0".equals(exclusiveErrorType)) {
        exclusiveDialog.setMessage("同一TurfNet IDで他のユーザが利用しているため、一定時間はアプリケーションを起動できません。\nアプリケーションを終了します。");
        AuthUtil.removeCookie(getApplicationContext());
      } else {
        // The task is sent to the background first, and then the thrown RuntimeException ends the
        // activity.
        moveTaskToBack(true);
        throw new RuntimeException();
      }
      exclusiveDialog.setIcon(R.drawable.icon);
      
      // The only button moves the task back and kills the process; the dialog cannot be dismissed
      // any other way.
      exclusiveDialog.setPositiveButton("アプリを終了", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          moveTaskToBack(true);
          Process.killProcess(Process.myPid());
        }
        
      });
      
      AlertDialog dialog = exclusiveDialog.create();
      dialog.show();
    } catch (IOException e) {
      LogUtil.e("exclusiveActivity:errmsg", e);
      // The IOException is wrapped with its message and its own cause, so the activity crashes
      // rather than continuing.
      throw new RuntimeException(e.getMessage(), e.getCause());
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
    ScreenViewTracker.logEvent("screen_name", "排他制御エラーダイアログ",
        FirebaseAnalytics.getInstance(this), "screen_view");
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Whenever the activity window gains focus, it finishes, calls onTerminate on the application
    // and kills its own process.
    if (hasFocus) {
      this.finish();
      moveTaskToBack(true);
      this.appBean = (GalveVexApplication) this.getApplication();
      this.appBean.onTerminate();
      Process.killProcess(Process.myPid());
    }
  }

}
