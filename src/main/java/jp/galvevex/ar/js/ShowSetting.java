/*
 * Opens the settings screen for a result. When called from a BrowserActivity, it first sends
 * message code 3 to that activity's handler, then starts SettingActivity with ACTION_VIEW.
 */
package jp.galvevex.ar.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.SettingActivity;
import jp.galvevex.ar.common.JavaScript;

/**
 * 設定画面を表示
 */
public class ShowSetting extends JavaScript {
    @Override
    public void getJsonValue(String json) {
    }

    @Override
    public Object perform(Context context, String json) {
        Activity currentActivity = (Activity)context;
        // BrowserActivity
        BrowserActivity caller = null;
        if(context instanceof BrowserActivity) {
        	caller = (BrowserActivity)context;
        }
        // The handler gets the message later, after startActivityForResult has been called.
        if(caller != null) {
        	Message msg = new Message();
        	msg.what= 3;
        	caller.handler.sendMessage(msg);
        }
        //設定画面を呼出
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The result returns to the calling activity with request code 0, the same code that
        // ShowSettingDialog and ShowStartDialog use.
        currentActivity.startActivityForResult(intent, 0);
        return null;
    }

    @Override
    public boolean validate() {
        return true;
    }
}
