/*
 * Fetches the current push token from FirebaseInstanceId and hands it to DeviceRegistrarUtil to
 * register it with the server, and saves or reads that token in preferences under the
 * KEY_PUSH_REGISTRATION_ID string resource. Both registration methods work only inside the success
 * callback, so nothing is sent if the token request fails. Unregistration does not ask Firebase;
 * it removes whatever token was last saved under that key.
 */
package jp.galvevex.ar.util;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import jp.galvevex.ar.R;

public class FCMUtil {

    private FCMUtil() {
    }

    /**
     * 現在のFCM/GCMのregistration IDをサーバに登録・更新する。
     */
    public static void asyncRegisterWithServer(final Context context) {
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        instanceId.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult result) {
                final String token = result.getToken();

                // The server call runs on a new thread rather than on the thread that delivers the
                // success callback.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceRegistrarUtil.registerWithServer(context, token);
                    }
                });
                thread.start();
            }
        });
    }

    public static String getTokenFromPreference(Context context) {
        return PreferencesUtil.getPreference(
                context, PreferencesUtil.getResourseString(context, R.string.KEY_PUSH_REGISTRATION_ID));
    }

    /**
     * 現在の FCM/GCM の registration ID を サーバに登録・更新する。
     */
    public static void registerWithServer(final Context context) {
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        instanceId.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult result) {
                String token = result.getToken();

                // Unlike asyncRegisterWithServer, this makes the server call directly inside the
                // callback and passes false as the extra argument.
                DeviceRegistrarUtil.registerWithServer(context, token, false);
            }
        });
    }

    public static void setTokenToPreference(Context context, String token) {
        PreferencesUtil.setPreference(context, PreferencesUtil.getResourseString(context, R.string.KEY_PUSH_REGISTRATION_ID), token);
    }

    /**
     * 現在のregistration IDをサーバから削除する。
     */
    public static void unregisterWithServer(Context context) {
        // The token comes from preferences, so nothing is removed unless a token was stored with
        // setTokenToPreference under the same key.
        String currentRegistrationId = getTokenFromPreference(context);
        DeviceRegistrarUtil.unregisterWithServer(context, currentRegistrationId);
    }

}
