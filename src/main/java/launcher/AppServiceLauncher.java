/*
 * Prepares services at app start for the SDK level it was built with: from Android 8.0 (O) it
 * creates a default-importance notification channel whose id and name come from string resources.
 * Below O, start does nothing.
 */
package launcher;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import jp.galvevex.ar.R;

/**
 * アプリ起動時に端末のOSバージョンに応じたサービス準備を行う.
 * Android 8.0 以降はプッシュ通知用の通知チャネルを作成する.
 */
public class AppServiceLauncher {

    private final int sdkVersion;

    private AppServiceLauncher(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * The level checked is the caller's value, not the running device's.
     */
    public static AppServiceLauncher forSdkVersion(int sdkVersion) {
        return new AppServiceLauncher(sdkVersion);
    }

    public void start(Context context) {
        if (sdkVersion >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.NOTIFICATION_CHANNEL_ID),
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }
}
