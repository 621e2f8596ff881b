/*
 * Runnable whose behaviour is chosen by an integer kind given at construction. Only kind 5 is
 * handled: it reads the current network type from the system connectivity service and stores it on
 * the NetworkChangeReceiver passed as target.
 */
package androidx.fragment.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.galvevex.ar.NetworkChangeReceiver;

/**
 * バックグラウンドで実行する処理.
 * 種別5: NetworkChangeReceiver の通信形態を現在の接続種別に更新する.
 */
public final class BackgroundRunnable implements Runnable {

    private final int kind;
    private final Object target;

    public BackgroundRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // An unknown kind is not rejected at construction, only when run, by throwing
        // IllegalArgumentException.
        switch (kind) {
            case 5: {
                NetworkChangeReceiver receiver = (NetworkChangeReceiver) target;
                // With no application attached, connectionType keeps its previous value.
                if (receiver.jraApp == null) {
                    return;
                }
                ConnectivityManager manager = (ConnectivityManager) receiver.jraApp.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                // -1 marks "no active network"; otherwise the value is a ConnectivityManager TYPE_
                // constant such as TYPE_WIFI.
                receiver.connectionType = (info == null) ? -1 : info.getType();
                return;
            }
            default: throw new IllegalArgumentException("kind=" + kind);
        }
    }
}
