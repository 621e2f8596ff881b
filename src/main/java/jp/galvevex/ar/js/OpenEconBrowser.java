/*
 * Reads six required strings from a JSON command, then on perform asks the user to confirm in a
 * dialog that the back key cannot dismiss. On OK it starts EconBrowserActivity with siteId, title,
 * openUrl and closeUrl as extras. Each perform call builds a new dialog from the current fields,
 * so getJsonValue must run first or the dialog and extras carry nulls.
 */
package jp.galvevex.ar.js;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.EconBrowserActivity;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenEconBrowser extends JavaScript {
	private static final String KEY_SITE_ID = "siteId";
	private static final String KEY_TITLE = "title";
	private static final String KEY_OPEN_URL = "openUrl";
	private static final String KEY_CLOSE_URL = "closeUrl";
	private static final String KEY_DIALOG_TITLE = "dialogTitle";
	private static final String KEY_DIALOG_MESSAGE = "dialogMessage";

	private String siteId = null;
	private String title = null;
	private String openUrl = null;
	private String closeUrl = null;
	private String dialogTitle = null;
	private String dialogMessage = null;

	@Override
	public void getJsonValue(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			siteId = json.getString(KEY_SITE_ID);
			title = json.getString(KEY_TITLE);
			openUrl = json.getString(KEY_OPEN_URL);
			closeUrl = json.getString(KEY_CLOSE_URL);
			dialogTitle = json.getString(KEY_DIALOG_TITLE);
			dialogMessage = json.getString(KEY_DIALOG_MESSAGE);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object perform(final Context context, String jsessionId) {
		// The cast requires a BrowserActivity, whose startActivityForResult receives the result.
		final BrowserActivity activity = (BrowserActivity) context;
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(dialogTitle);
        alert.setMessage(StringUtil.editDialogMessageForOver9(dialogMessage));
        alert.setCancelable(false);
        alert.setIcon(R.drawable.icon);
        alert.setPositiveButton("OK", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int witch) {
				Intent intent = new Intent(context, EconBrowserActivity.class);
		        intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("siteId", siteId);
				intent.putExtra("title", title);
				intent.putExtra("openUrl", openUrl);
				intent.putExtra("closeUrl", closeUrl);
			    // Request code 5, the same code the carrier payment browser uses.
			    activity.startActivityForResult(intent, 5);
			}
		});
        // The handler is empty, so this button only closes the dialog.
        alert.setNeutralButton("\u30ad\u30e3\u30f3\u30bb\u30eb", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int witch) {
			}
		});
        Dialog dialog = alert.create();
        dialog.show();
		return null;
	}

	@Override
	public boolean validate() {
		return true;
	}
}
