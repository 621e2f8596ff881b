package jp.galvevex.ar.util;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;

import i1.b_2;
import i1.c0_2;
import i1.k_2;

import jp.galvevex.ar.R;

public class FCMUtil {

    private FCMUtil() {
    }

    /**
     * 現在のFCM/GCMのregistration IDをサーバに登録・更新する。
     */
    public static void asyncRegisterWithServer(final Context context) {
        FirebaseInstanceId instanceId = FirebaseInstanceId.a();
        instanceId.c(k_2.a(instanceId.b)).f(new OnSuccessListener<b_2>() {
            @Override
            public void onSuccess(b_2 b_2) {
                final String token = ((c0_2) b_2).a;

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
        FirebaseInstanceId instanceId = FirebaseInstanceId.a();
        instanceId.c(k_2.a(instanceId.b)).f(new OnSuccessListener<b_2>() {
            @Override
            public void onSuccess(b_2 b_2) {
                String token = ((c0_2) b_2).a;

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
        String currentRegistrationId = getTokenFromPreference(context);
        DeviceRegistrarUtil.unregisterWithServer(context, currentRegistrationId);
    }

}
