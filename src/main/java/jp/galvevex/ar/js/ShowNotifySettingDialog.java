/*
 * JavaScript command that opens NotifySettingActivity after first signalling the hosting
 * BrowserActivity's handler. It reads no parameters and always passes validation.
 */
package jp.galvevex.ar.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.NotifySettingActivity;
import jp.galvevex.ar.common.JavaScript;

/**
 * プッシュ通知設定画面を表示
 */
public class ShowNotifySettingDialog extends JavaScript {
    @Override
    public void getJsonValue(String json) {
    }

    @Override
    public Object perform(Context context, String json) {
        // context must be an Activity; any other context makes this cast throw ClassCastException.
        Activity currentActivity = (Activity)context;
        // BrowserActivityからの呼出しはドロワーを閉じる
        if(context instanceof BrowserActivity) {
        	Message msg = new Message();
        	// what = 3 is the code the BrowserActivity handler receives; the message is queued
        	// before the new screen is started.
        	msg.what= 3;
        	((BrowserActivity)context).handler.sendMessage(msg);
        }
        //プッシュ通知設定画面を呼出
        Intent intent = new Intent(context, NotifySettingActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Uses request code 0, and the result goes to currentActivity's onActivityResult.
        currentActivity.startActivityForResult(intent, 0);
        return null;
    }

    @Override
    public boolean validate() {
        return true;
    }
}
