/*
 * Parses a payment request sent as JSON into fields, then on perform shows a confirmation dialog
 * whose OK button starts CarrierPaymentBrowserActivity with those fields as extras. A single
 * shared instance is reached through getInstance, so the fields and the isFirstTime guard persist
 * between calls, and getJsonValue must run before perform. isFirstTime goes false when a dialog
 * opens and back to true on OK, the neutral button or cancel, so perform does nothing while a
 * dialog is showing. When returnType is "1", the calling browser also loads the URL from
 * getInqUrl.
 */
package jp.galvevex.ar.js;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.CarrierPaymentBrowserActivity;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.StringUtil;
import jp.galvevex.ar.util.ValidateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenCarrierPaymentBrowser extends JavaScript {
	/**
	 * Created eagerly; with the private constructor this is the only instance, so every caller
	 * shares the fields below.
	 */
	private static final OpenCarrierPaymentBrowser instance = new OpenCarrierPaymentBrowser();

	private String dialogTitle = null;
	private String dialogMessage = null;
	private String requestUrl = null;
	private String postParam = null;
	private String browserTitle = null;
	private String carrierId = null;
	/**
	 * Starts at "0", which keeps the OK handler from loading the extra URL until JSON supplies
	 * "1".
	 */
	private String returnType = "0";

	private boolean isFirstTime = true;

	private OpenCarrierPaymentBrowser() {

	}

	public static OpenCarrierPaymentBrowser getInstance() {
		return instance;
	}

	@Override
	public void getJsonValue(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			dialogTitle = json.getString("dialogTitle");
			dialogMessage = json.getString("dialogMessage");
			requestUrl = json.getString("url");
			// Reset because the singleton keeps the previous request's value, which would
			// otherwise be sent with a request that has no param.
			postParam = null;
			if(json.has("param")) {
				postParam = json.getString("param");
			}
			browserTitle = json.getString("title");
			carrierId = json.getString("carrierId");
			returnType = json.getString("returnType");
			// With no param body, the query string is moved out of the URL: "h/p?a=1&b=2" becomes
			// requestUrl "h/p" and postParam "a=1&b=2". If there is no '?', or it is at index 0,
			// both stay as read.
			if (ValidateUtil.isNullOrEmptyWithTrim(postParam)) {
				int i = requestUrl.indexOf("?");
				if (i > 0) {
					postParam = requestUrl.substring(i + 1);
					requestUrl = requestUrl.substring(0, i);
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			// Do nothing.
		}
	}

	@Override
	public Object perform(final Context context, String jsessionId) {
		if(isFirstTime) {
			isFirstTime = false;
			final BrowserActivity activity = (BrowserActivity) context;
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
	        alert.setTitle(dialogTitle);
	        alert.setMessage(StringUtil.editDialogMessageForOver9(dialogMessage));
	        alert.setIcon(R.drawable.icon);
	        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int witch) {
					// Extras are read from the fields when OK is pressed, not when the dialog was
					// built, so a getJsonValue call in between changes what is sent.
					Intent intent = new Intent(context, CarrierPaymentBrowserActivity.class);
			        intent.setAction(Intent.ACTION_VIEW);
			        intent.putExtra("requestUrl", requestUrl);
			        intent.putExtra("postParam", postParam);
			        intent.putExtra("browserTitle", browserTitle);
			        intent.putExtra("carrierId", carrierId);
			        // Request code 5 is the code the calling activity sees for this result;
			        // OpenEconBrowser uses the same code.
			        activity.startActivityForResult(intent, 5);
			        if("1".equals(returnType)) {
			        	activity.loadUrl(((GalveVexApplication)context.getApplicationContext()).getInqUrl());
					}
			        isFirstTime = true;
				}
			});
	        alert.setNeutralButton("\u30ad\u30e3\u30f3\u30bb\u30eb", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int witch) {
					isFirstTime = true;
				}
			});
	        // Cancelling the dialog (for example with the back key) must also re-arm the guard, or
	        // later perform calls would show nothing.
	        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isFirstTime = true;
				}
			});
	        Dialog dialog = alert.create();
	        dialog.show();
		}
		return null;
	}

	@Override
	public boolean validate() {
		return true;
	}
}
