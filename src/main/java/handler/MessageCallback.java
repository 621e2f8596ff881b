/*
 * Handler bound to the main looper that, on any message, asks the receiver's application to
 * rebuild its User-Agent.
 */
package handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.galvevex.ar.NetworkChangeReceiver;

/**
 * ネットワーク切り替わり後のSUID取得完了を受け取り、User-Agentを更新する.
 */
public class MessageCallback extends Handler {

    private final NetworkChangeReceiver receiver;

    public MessageCallback(NetworkChangeReceiver receiver) {
        // Binding to the main looper makes handleMessage run on the UI thread, whichever thread
        // sends the message.
        super(Looper.getMainLooper());
        this.receiver = receiver;
    }

    @Override
    public void handleMessage(Message msg) {
        // The message's what and payload are ignored, and a null jraApp skips the update.
        if (receiver.jraApp != null) {
            // SUIDはUser-Agentに含まれるため再設定する
            receiver.jraApp.setUserAgent();
        }
    }
}
