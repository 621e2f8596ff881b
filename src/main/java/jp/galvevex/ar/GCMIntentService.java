/*
 * Receives push messages and registration changes through a push service base class, and turns
 * each qualifying message into a status bar notification that opens TermActivity. A message is
 * shown only when the device has a stored id and the user's push setting is "1". Vibration and
 * ringtone come from default shared preferences. Registration and unregistration ids are passed to
 * DeviceRegistrarUtil.
 */
package jp.galvevex.ar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBaseIntentService;

import jp.galvevex.ar.activity.TermActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.util.DeviceRegistrarUtil;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.PreferencesUtil;

public class GCMIntentService extends GCMBaseIntentService {
    
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }
    
    // onDeletedMessages
    @Override
    protected final void a(int count) {
        LogUtil.d("onDeletedMessages: " + count);
    }
    
    // onMessage
    @Override
    protected final void a(Context context, Intent intent) {
        LogUtil.d("onMessage");
        Bundle extras = intent.getExtras();
        // The push switch is stored as a string, so the check below compares it with "1" rather
        // than reading a boolean.
        String useNotifySetting = PreferencesUtil.getPreference(context, PreferencesUtil.getResourseString(context, R.string.KEY_MAJIN_SET_PUSH));
        String galveVexId = PreferencesUtil.getGalveVexId(context);
        // Skips the message if the intent has no extras, the stored id is null or empty, or push
        // is not switched on.
        if ((extras != null) && (galveVexId != null) && !"".equals(galveVexId) && "1".equals(useNotifySetting)) {
            String title;
            // A missing or empty title drops the message, while a missing message becomes empty
            // text.
            if (((title = (String) extras.get("title")) != null) && !"".equals(title)) {
                String message;
                if ((message = (String) extras.get("message")) == null) {
                    message = "";
                }
                LogUtil.d("onMessage: " + title + ", " + message);

                long when;
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                int icon = R.drawable.icon;
                String notifyTitle = "JRA-VAN:" + title;
                when = System.currentTimeMillis();
                Notification notification = new Notification(icon, notifyTitle, when);
                notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                // The default color is 0, so the OR yields exactly 0xFF008000, an opaque green,
                // blinking 300 ms on and 1000 ms off.
                notification.ledARGB |= 0xFF008000;
                notification.ledOnMS=300;
                notification.ledOffMS=1000;
                notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;

                Intent launchIntent = new Intent(context, TermActivity.class);
                launchIntent.setAction(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                int iApiId = 1;
                Uri uri = Uri.parse(""+iApiId);
                // 起動Intentにダミーのデータとタイプをセット
                String type = ""+iApiId;
                launchIntent.setDataAndType(uri, type);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Vibration defaults to on when the preference has never been saved.
                if (sharedPreferences.getBoolean(PreferencesUtil.getResourseString(context, R.string.KEY_MAJIN_SET_VIBRATION), true)) {
                    // The first 0 starts at once, then the pattern alternates 1000 ms on and 1000
                    // ms off, giving three one-second buzzes.
                    notification.vibrate = new long[] { 0L, 1000L, 1000L, 1000L, 1000L, 1000L };
                }
                String alarm = sharedPreferences.getString(PreferencesUtil.getResourseString(context, R.string.KEY_MAJIN_SET_RINGTONE), null);
                // A null or empty ringtone value leaves the sound unset.
                if ((alarm != null) && !"".equals(alarm)) {
                    Uri soundUri = Uri.parse(alarm);
                    notification.sound = soundUri;
                }

                // With request code 0 and no flags, a matching PendingIntent that already exists
                // is reused.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
                CharSequence contentTitle = "JRA-VAN:" + title;
                CharSequence contentText = message;
                notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, pendingIntent);
                // Every push uses this one fixed id, so a new message replaces the shown
                // notification instead of adding another.
                int notificationId = R.string.app_name;
                notificationManager.notify(notificationId, notification);
                // 通知を出したことを記録
                GalveVexApplication raApp = (context instanceof GalveVexApplication)
                        ? (GalveVexApplication) context
                        : (GalveVexApplication) context.getApplicationContext();
                // The flag is set on the application object, whether the context is that object or
                // only yields it.
                raApp.setStartNotify(true);
            }
        }
    }
    
    // onError
    @Override
    public final void a(String errorId) {
        LogUtil.d("onError: " + errorId);
    }
    
    // onRecoverableError
    @Override
    protected final boolean a(Context context, String errorId) {
        LogUtil.d("onRecoverableError: " + errorId);
        // The result of the base implementation is returned unchanged.
        return super.a(context, errorId);
    }
    
    // onRegistered
    @Override
    public final void b(Context context, String registrationId) {
        LogUtil.d("onRegistered: " + registrationId);
        // The new id is sent to the server together with true.
        DeviceRegistrarUtil.registerWithServer(context, registrationId, true);
    }
    
    // onUnregistered
    @Override
    protected final void c(Context context, String registrationId) {
        // The server call is made before the event is logged.
        DeviceRegistrarUtil.unregisterWithServer(context, registrationId);
        LogUtil.d("onUnregistered: " + registrationId);
    }
}
