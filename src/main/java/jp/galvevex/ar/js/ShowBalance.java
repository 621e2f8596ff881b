/*
 * Opens the balance menu screen from the page. When the caller is a BrowserActivity, it first
 * sends message code 3 to that activity's handler, then starts BalanceMenuActivity with
 * ACTION_VIEW. It takes no JSON and always passes validation.
 */
package jp.galvevex.ar.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import jp.galvevex.ar.activity.BalanceMenuActivity;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.common.JavaScript;

/**
 * バランシートメニューを表示
 *
 */
public class ShowBalance extends JavaScript {

    @Override
    public void getJsonValue(String json) {
    }

    @Override
    public Object perform(Context context, String json) {

        // 呼び出し元アクティビティ
        Activity currentActivity = (Activity)context;
        // BrowserActivity
        BrowserActivity caller = null;
        
        if(context instanceof BrowserActivity) {
            caller = (BrowserActivity)context;
        }

        
        // sendMessage only queues the message, so the handler processes code 3 later, not before
        // startActivity runs. The unconditional Activity cast above throws for a non-Activity
        // context.
        if(caller != null) {
        	Message msg = new Message();
            msg.what= 3;
            caller.handler.sendMessage(msg);			
           	
        }        

    	// バランスメニュー画面を呼び出し
        Intent intent = new Intent(context, BalanceMenuActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
    
        // アクティビティスターと(アクティビティ遷移実行)
        currentActivity.startActivity(intent);
        // The page gets no value back from this call.
        return null;
    }


    @Override
    public boolean validate() {
        return true;
    }
}
