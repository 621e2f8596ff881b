package jp.galvevex.ar;

import android.provider.Settings;
import android.webkit.CookieSyncManager;

import jp.galvevex.ar.common.GalveVexApplication;

/**
 * The app as the device runs it: the device gives it an ANDROID_ID, which Robolectric's device
 * lacks, before the app's own onCreate reads it. The WebView cookie sync that a device has set up
 * before Robolectric ends the app with onTerminate is made here too. Each test is a fresh install:
 * the app's data folder /data/data/jp.galvevex.ar, which the app names by path, starts empty.
 */
public class TestApplication extends GalveVexApplication {
    @Override
    public void onCreate() {
        deleteAll(new java.io.File("/data/data/" + getPackageName()));
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d7e5b4a60");
        CookieSyncManager.createInstance(this);
        super.onCreate();
    }

    private static void deleteAll(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
