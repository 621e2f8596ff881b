/*
 * Shows a maintenance notice that cannot be cancelled and whose only button closes the app.
 * getJsonValue replaces the default title, message and end-time text with non-blank JSON values,
 * turning each "|||" into a line break. Pressing the button first deletes the contents of the app
 * cache directory. Then, through runOnUiThread, it clears the active web view's cache, history and
 * form data, finishes the activity and calls the application's onTerminate.
 */
package jp.galvevex.ar.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.webkit.WebView;

import java.io.File;

import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.StringUtil;
import jp.galvevex.ar.util.ValidateUtil;

import org.json.JSONObject;

/**
 * メンテナンス中表示ダイアログ
 *
 */
public class ShowMaintenanceDialog extends JavaScript {
	
	/**
	 * ダイアログタイトル
	 */
	private String dialogTitle = "メンテナンスのお知らせ";	

	/**
	 * ダイアログ内容
	 */
	private String dialogMessage = "メンテナンス中のためサービスをご利用いただけません。" 
		+ "\n\n"
		+ "メンテナンス終了後、再度ご利用くださいますようよろしくお願い申し上げます。";
	
	
	/**
	 * ダイアログメンテ時間
	 */
	private String dialogMainteTime = "";
	
	
	@Override
	public void getJsonValue(String json) {

		try {
			
			// All three keys are read before any field is assigned, so one missing key or a parse
			// error falls into the empty catch and keeps all three defaults.
			JSONObject jsonObj = new JSONObject(json);
			
			String title 		= jsonObj.getString("title");
			String message		= jsonObj.getString("message");
			String mainteTime	= jsonObj.getString("mainteTime");
			
			// ダイアログタイトル
			if (!ValidateUtil.isNullOrEmptyWithTrim(title)) {
				this.dialogTitle = title.replace("|||", "\n");
			}
			
			// ダイアログメッセージ
			if (!ValidateUtil.isNullOrEmptyWithTrim(message)) {
				this.dialogMessage = message.replace("|||", "\n");
			}
			
			// 時刻
			if (!ValidateUtil.isNullOrEmptyWithTrim(mainteTime)) {
				// Adds a labelled end-time section. For example, "A|||B" becomes two blank lines,
				// the label, a line break, then "A", a line break, "B". The empty default adds
				// nothing.
				this.dialogMainteTime = "\n\nメンテナンス終了予定：\n" + mainteTime.replace("|||", "\n");
			}

			
		} catch (Exception e) {
			
		}
		
	}	

	@Override
	public Object perform(final Context context, String json) {

		final  Activity activity = (Activity)context;
		// アプリケーションの状態を保持しているクラス
		final GalveVexApplication appBean = (GalveVexApplication)(activity.getApplication());
		
		final WebView webView = appBean.getActiveView();
			
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(this.dialogTitle);
		// The end-time text is appended after the message, so both appear in one message body.
		builder.setMessage(StringUtil.editDialogMessageForOver9(this.dialogMessage + this.dialogMainteTime));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		// With cancel disabled, the button below is the only way to close the dialog.
		builder.setCancelable(false);

		// 終了するボタン
		builder.setPositiveButton("終了する", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// キャッシュをクリア
				cleanUpCacheDirectory(context);
				
		        // This runs after the cache files have been deleted in onClick.
		        activity.runOnUiThread(new Runnable() {
		          @Override
		          public void run() {
		              // キャッシュのクリア
		              if (webView != null) {
		                  // Skipped when the application returns no active view; the activity is
		                  // finished either way.
		                  webView.clearCache(true);
		                  webView.clearHistory();
		                  webView.clearFormData();
		                  LogUtil.d("ShowMaintenanceDialog::cache clear complete");
		              }
		              activity.finish();
		              // onTerminate is called directly here, right after finish.
		              appBean.onTerminate();
		          }
		        });
			}
		});
		
		AlertDialog alertDialog = builder.create();				
		
		alertDialog.show();
		
		return null;
	}	

	@Override
	public boolean validate() {
		return true;
	}
	

    /**
     * キャッシュディレクトリ情報削除
     * @param context
     */
    public static void cleanUpCacheDirectory(Context context) {
    	
    	// Empties the app cache directory but keeps the directory itself: files are deleted, and
    	// each subdirectory is passed to cleanUpDirectory.
    	File currentDirectory = context.getCacheDir();
    	
        if (currentDirectory.exists()) {
            final String[] files = currentDirectory.list();
            // File.list returns null when the path is not a readable directory. In that case only
            // the path itself is deleted.
            if (files == null) {
                currentDirectory.delete();
                return;
            }
            for (int i = 0; i < files.length; i++) {
                File currentFile = new File(currentDirectory, files[i]);
                if (currentFile.isDirectory()) {
                    cleanUpDirectory(currentDirectory, files[i]);
                } else {
                    currentFile.delete();
                }
            }
        } 
    	
    }

    /**
     * ディレクトリ情報削除
     * @param fileParent
     * @param filePath
     */
    public static void cleanUpDirectory(File fileParent, String filePath) {
        // 現在のディレクトリパス
        final File currentDirectory = new File(fileParent, filePath);
        // A missing directory is ignored.
        if (!currentDirectory.exists()) {
            return;
        }
        // ファイルリスト取得
        final String[] files = currentDirectory.list();
        // Deletion is depth-first: children are removed before the directory's own delete, because
        // File.delete fails on a non-empty directory. The result of each delete is not checked, so
        // anything that stays also leaves its parent in place.
        for (int i = 0; i < files.length; i++) {
            File currentFile = new File(currentDirectory, files[i]);
            if (currentFile.isDirectory()) {
                cleanUpDirectory(currentDirectory, files[i]);
            } else {
                currentFile.delete();
            }
        }
        // ディレクトリの削除
        currentDirectory.delete();
    }

}
