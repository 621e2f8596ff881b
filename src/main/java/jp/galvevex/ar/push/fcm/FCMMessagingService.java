/*
 * Turns Firebase data messages into a local notification and passes refreshed tokens on for
 * registration. onMessageReceived stops early unless a GalveVex id is stored, the push setting is
 * not "0" and the payload has a title. It then builds a notification that opens SplashActivity,
 * adds light, vibration and sound from preferences, posts it and flags the application that a
 * notification was started.
 */
package jp.galvevex.ar.push.fcm;

import analytics.ScreenViewTracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import compat.IconProvider;

import icons.IconProviders;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.SplashActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.DeviceRegistrarUtil;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.PreferencesUtil;

public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(final RemoteMessage remoteMessage) {
        LogUtil.d("FCMMessagingService::onMessageReceived: " + remoteMessage);

        String user = PreferencesUtil.getGalveVexId(this);

        String settingStatus = PreferencesUtil.getPreference(
                this,
                PreferencesUtil.getResourseString(this, R.string.KEY_MAJIN_SET_PUSH));

        // A missing push setting is not "0", so notifications are shown unless the setting is
        // explicitly "0".
        if (TextUtils.isEmpty(user) || "0".equals(settingStatus)) {
            return;
        }

        final Map<String, String> dataPayload = remoteMessage.getData();

        String title = dataPayload.get("title");
        // Only the data payload is read, so a message with no "title" key produces nothing.
        if (TextUtils.isEmpty(title)) {
            return;
        }

        String message = dataPayload.get("message");
        // A missing message becomes an empty string, so the content text is never null.
        if(message == null) {
            message = "";
        }

        // Show Notification
        LogUtil.d("FCMMessagingService:::showNotification: " + title + ", " + message);

        IconProvider iconProvider = IconProviders.forSdk(Build.VERSION.SDK_INT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String tickerText = ScreenViewTracker.withPrefix("RaceInfo:", title);
        String contentTitle = ScreenViewTracker.withPrefix("RaceInfo:", title);
        String contentText = message;

        // Create intent
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher action and category make a tap start the app like a launcher start;
        // NEW_TASK is needed because a service, not an activity, starts it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setDataAndType(Uri.parse("1"),"1");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Create Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                this.getString(R.string.NOTIFICATION_CHANNEL_ID));

        // The icon, ticker and time go on the builder's underlying Notification, and the title,
        // text and intent go on the builder itself, all before build().
        Notification baseNotification = builder.mNotification;
        baseNotification.icon = iconProvider.iconRes();
        baseNotification.tickerText = NotificationCompat.Builder.limitCharSequenceLength(tickerText);
        baseNotification.when = System.currentTimeMillis();
        builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(contentTitle);
        builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(contentText);
        builder.mContentIntent = contentIntent;
        Notification notification = builder.build();

        // LED点灯のための設定追加
        int ledFlg = notification.flags;
        // The LED colour is OR-ed into the existing value, and the light stays on for 300 ms and
        // off for 1000 ms.
        notification.ledARGB |= 0xff008000;
        notification.ledOnMS =  300 * 1; // ledの点滅間隔
        notification.ledOffMS = 1000 * 1;
        // The flags already set by build() are kept, and FLAG_AUTO_CANCEL removes the notification
        // when it is tapped.
        notification.flags = ledFlg | Notification.FLAG_SHOW_LIGHTS
                | Notification.FLAG_AUTO_CANCEL;

        // バイブレーション設定
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Vibration is on by default when the preference is absent. The pattern waits 0 ms, then
        // alternates 1000 ms of vibration and 1000 ms of pause, three buzzes in all.
        if (preferences.getBoolean(PreferencesUtil.getResourseString(this,R.string.KEY_MAJIN_SET_VIBRATION), true)) {
            notification.vibrate = new long[]{0, 1000, 1000, 1000, 1000, 1000};
        }

        // 着信音設定
        String strRingTone = preferences.getString(PreferencesUtil.getResourseString(this,R.string.KEY_MAJIN_SET_RINGTONE), null);
        // A null or empty ringtone preference leaves the notification without a custom sound.
        if (strRingTone != null && !"".equals(strRingTone)) {
            notification.sound = Uri.parse(strRingTone);
        }

        // The id is always R.string.app_name, so each new notification replaces the previous one
        // instead of stacking.
        notificationManager.notify(R.string.app_name, notification);

        ((GalveVexApplication)getApplicationContext()).setStartNotify(true);

    }

    @Override
    public final void onNewToken(String token) {
        LogUtil.d("FCMMessagingService::onNewToken");
        // The new token is handed straight to DeviceRegistrarUtil along with a null and a false
        // argument.
        DeviceRegistrarUtil.setRegistrationId(this, token, null, false);
    }
}
