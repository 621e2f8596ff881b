package jp.galvevex.ar;

import android.content.Context;
import android.provider.Settings;
import android.webkit.CookieSyncManager;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.galvevex.ar.common.GalveVexApplication;

/**
 * The app as the device runs it. Its data folder is where a device keeps it,
 * /data/data/jp.galvevex.ar, which the app also names by path; each test starts it empty (a
 * fresh install). The device gives the app an ANDROID_ID, which Robolectric's device lacks, before
 * the app's own onCreate reads it; the WebView cookie sync that a device has set up before
 * Robolectric ends the app with onTerminate is made here too. The shared storage is the device's
 * /storage/emulated/0 (the app keeps its path in a constant).
 */
public class TestApplication extends GalveVexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        // The app also names this folder by path, so it must be the real device location and not a
        // Robolectric temporary folder.
        File device = new File("/data/data/" + base.getPackageName());
        // Deleting and then recreating the folder makes every test start as a fresh install.
        deleteAll(device);
        device.mkdirs();
        // This must come before super.attachBaseContext, so the app's context resolves its folders
        // below this path from the start.
        Object loadedApk = ReflectionHelpers.getField(base, "mPackageInfo");
        ReflectionHelpers.setField(loadedApk, "mDataDir", device.getPath());
        ReflectionHelpers.setField(loadedApk, "mDataDirFile", device);
        base.getApplicationInfo().dataDir = device.getPath();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        File storage = new File("/storage/emulated/0");
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // This is set ahead of super.onCreate(), which reads it.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d7e5b4a60");
        CookieSyncManager.createInstance(this);
        super.onCreate();
    }

    /**
     * Children go first because File.delete fails on a non-empty folder; a missing file gives null
     * children and an ignored false.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
