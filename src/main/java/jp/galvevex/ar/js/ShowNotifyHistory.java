/*
 * Opens the notification history screen. When called from a BrowserActivity, it first sends
 * message code 3 to that activity's handler, as the other screen openers here do.
 */
package jp.galvevex.ar.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.NotifyHistoryActivity;
import jp.galvevex.ar.common.JavaScript;

/**
 * 通知履歴一覧
 *
 */
public class ShowNotifyHistory extends JavaScript {
    @Override
    public void getJsonValue(String json) {
    }

    @Override
    public Object perform(Context context, String json) {
        // The context must be an Activity, or this cast throws.
        Activity currentActivity = (Activity)context;
        BrowserActivity caller = null;
        if (context instanceof BrowserActivity) {
        	caller = (BrowserActivity)context;
        }
        if (caller != null) {
        	Message msg = new Message();
        	msg.what= 3;
        	caller.handler.sendMessage(msg);
        }
        Intent intent = new Intent(context, NotifyHistoryActivity.class);
        // If NotifyHistoryActivity is already in the task, the activities above it are removed and
        // that instance gets the intent through onNewIntent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        currentActivity.startActivity(intent);
        return null;
    }

    @Override
    public boolean validate() {
        return true;
    }
}
