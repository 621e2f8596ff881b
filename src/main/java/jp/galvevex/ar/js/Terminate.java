/*
 * Closes the app from a script call. It sends message 3 to the activity's handler, finishes the
 * activity, and then calls the application's onTerminate directly.
 */
package jp.galvevex.ar.js;

import android.content.Context;
import android.os.Message;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.GalveVexApplication;

/**
 * アプリ終了
 */
public class Terminate extends JavaScript {
    @Override
    public void getJsonValue(String json) {}

    @Override
    public boolean validate() { return true; }

    @Override
    public Object perform(Context context, String value) {
        // Unlike StartGoogleLogin, a context that is not a BrowserActivity throws
        // ClassCastException instead of returning false.
        BrowserActivity activity = (BrowserActivity) context;
        GalveVexApplication application = (GalveVexApplication) activity.getApplication();
        Message message = new Message();
        message.what = 3;
        activity.handler.sendMessage(message);
        activity.finish();
        application.onTerminate();
        return null;
    }
}
