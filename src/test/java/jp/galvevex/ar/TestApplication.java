package jp.galvevex.ar;

import android.provider.Settings;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jp.galvevex.ar.common.GalveVexApplication;

/**
 * The app as the device runs it. The device gives it an ANDROID_ID, which Robolectric's device
 * lacks, before the app's own onCreate reads it; the WebView cookie sync that a device has set up
 * before Robolectric ends the app with onTerminate is made here too. And the app's data folder is
 * where a device keeps it, /data/data/jp.galvevex.ar, which the app also names by path: each test
 * starts it empty (a fresh install) and Robolectric's data folder leads there.
 */
public class TestApplication extends GalveVexApplication {
    @Override
    public void onCreate() {
        File device = new File("/data/data/" + getPackageName());
        deleteAll(device);
        device.mkdirs();
        File robolectric = getDataDir();
        deleteAll(robolectric);
        try {
            Files.createSymbolicLink(robolectric.toPath(), device.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d7e5b4a60");
        CookieSyncManager.createInstance(this);
        super.onCreate();
    }

    private static void deleteAll(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
