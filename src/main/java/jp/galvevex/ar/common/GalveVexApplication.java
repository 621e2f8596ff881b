/*
 * Acts as the Android Application object and the app-wide holder of configuration and session
 * state. onCreate seeds data files from assets if they are missing, resolves version info and the
 * stored download-server and working-mode values, captures the WebView default User-Agent, builds
 * the custom User-Agent, and then loads settings.txt into fields with built-in fallbacks.
 * Activities and helpers then read hosts, URL builders, auth and notice flags, and the shared list
 * of browser web views with its active position. setUserAgent needs defaultUserAgent captured
 * first, and it runs again after every effective change to auth, auth status or working mode,
 * pushing the new string to every listed web view.
 */
package jp.galvevex.ar.common;

import analytics.ScreenViewTracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.galvevex.ar.NetworkChangeReceiver;
import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.SplashActivity;
import jp.galvevex.ar.js.GetGmailAccount;
import jp.galvevex.ar.util.ApplicationUtil;
import jp.galvevex.ar.util.Base64Util;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.StringUtil;
import jp.galvevex.ar.util.UIThreadUtil;
import jp.galvevex.ar.util.ValidateUtil;

import launcher.AppServiceLauncher;

/**
 * アプリケーションクラス <br>
 * Activityのライフサイクルと共通の設定値を管理する。
 */
public class GalveVexApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Fallback for maxWindow, used by loadSetting when the "max_window" setting is empty.
     */
    private static final int MAX_WINDOW = 4;

    /**
     * Shared list of browser views, installed by setWebViewList and null until then; a view's list
     * index is the position used by getActiveView, removeWindow and the persisted window slots.
     */
    private List<BrowserActivity.BrowserWebView> webViewList = null;
    /**
     * Index into webViewList of the view on screen; setActivePosition also persists it under
     * "WActive", and getActivePosition turns any negative value into 0.
     */
    private int activePosition = 0;

    /**
     * Filled once in onCreate from PackageInfo, falling back to "1" and "1.0" when the package
     * lookup fails.
     */
    private String versionCode;
    private String versionName;
    /**
     * userAgent is always defaultUserAgent followed by galvevexUserAgent; both are rebuilt
     * together by setUserAgent and never set anywhere else.
     */
    private String userAgent;
    private String galvevexUserAgent;
    private String defaultUserAgent;
    /**
     * True only when the settings entry "debug" is exactly "1"; getAndroidManifest uses it as the
     * second source of the debuggable flag.
     */
    private boolean debug = false;

    /**
     * Host values loaded by loadSetting; host, pogHost, worldHost, paddockSSOHost and shopSSOHost
     * are required (a blank one reverts settings.txt), while ipatHost, ipatRedirectHost and
     * keitaiPictureHost fall back to the constants below.
     */
    private String host;
    private String port;
    private String pogHost;
    private String ipatHost;
    private String ipatRedirectHost;
    private String keitaiPictureHost;
    private String worldHost;
    private String paddockSSOHost;
    private String shopSSOHost;
    /**
     * These values are read through getSettingWithBase64 and, when blank, decoded from the
     * matching Base64 constant as UTF-8.
     */
    private String suidRedirectUrl;
    private String spModeValidUrls;
    private String auPaymentValidUrls;
    private String econValidUrls;

    /**
     * Download URLs, each loaded the same way: the settings value first, then the decoded Base64
     * constant of the same name when that value is blank.
     */
    private String downloadUrlGalvevexGmode;
    private String downloadUrlGoogleGmode;
    private String downloadUrlAuGmode;
    private String downloadUrlGalvevexJmode;
    private String downloadUrlGoogleJmode;
    private String downloadUrlAuJmode;
    private String downloadUrlGalvevexJmodeLastGoogle;
    private String downloadUrlGalvevexJmodeLastAu;
    private String downloadUrl21;
    
    /* Default Settings */
    private static final int APP_VERSION_SETTING_DOWNLOAD_URL = 13;
    /**
     * Defaults that loadSetting applies when the matching settings key is empty; a non-empty but
     * unparsable value does not use them and instead marks the load as failed (except
     * reviewRedisplayHour).
     */
    private static final int EXCLUSIVE_SEC = 0;
    private static final int VERSION_UP_HOUR = 24;
    private static final int REVIEW_REDISPLAY_HOUR = 168;
    private static final int LOCAL_KEEP_DAYS = 30;
    private static final String HIGH_QUALITY_VIDEO_OPEN_TIME = "0900";
    private static final String KEITAI_PICTURE_HOST = "pictures.example";
    /**
     * Base64 constants are decoded with NO_WRAP into UTF-8 strings only when the settings file
     * gives no value for the matching key.
     */
    private static final String SUID_REDIRECT_URL = "aS5teWRvY29tby5jb20="; // Base64
    private static final String IPAT_HOST = "www.ipat.jra.go.jp";
    private static final String IPAT_REDIRECT_HOST = "app.example";
    private static final String SP_MODE_VALID_URLS = "cGF5bWVudDEuc3Btb2RlLm5lLmpwLHBheW1lbnQyLnNwbW9kZS5uZS5qcCxwYXltZW50MS5zbXQuZG9jb21vLm5lLmpw"; // Base64
    private static final String AU_PAYMENT_VALID_URLS = "aWQuYXVvbmUuanAsY29ubmVjdC5hdW9uZS5qcCxtYWlsLmdvb2dsZS5jb20vYS9hdW9uZS5qcCx3d3cuZ29vZ2xlLmNvbS9hL2F1b25lLmpwLGFyLmpyYS12YW4uanAvQXJNZW1iZXIvV0FBbEFuZDAxMDIsYXIuanJhLXZhbi5qcC9hb2lh"; // Base64
    private static final String ECON_VALID_URLS = "Lm11bC1wYXkuanA="; // Base64
    private static final String DOWNLOAD_URL_GALVEVEX_GMODE = "bWFya2V0Oi8vZGV0YWlscz9pZD1qcC5qcmF2YW4uYXI="; // Base64
    private static final String DOWNLOAD_URL_GOOGLE_GMODE = "bWFya2V0Oi8vZGV0YWlscz9pZD1qcC5qcmF2YW4uYXI="; // Base64
    private static final String DOWNLOAD_URL_AU_GMODE = "bWFya2V0Oi8vZGV0YWlscz9pZD1qcC5qcmF2YW4uYXI="; // Base64
    private static final String DOWNLOAD_URL_GALVEVEX_JMODE = "aHR0cDovL2pyYS12YW4uanAvbGl0ZS9BbmRyb2lkL2FwcF92ZXJ1cC5odG1sP2RsdHlwZT11cGRhdGU="; // Base64
    private static final String DOWNLOAD_URL_GOOGLE_JMODE = "bWFya2V0Oi8vZGV0YWlscz9pZD1qcC5qcmF2YW4uYXI="; // Base64
    private static final String DOWNLOAD_URL_AU_JMODE = "YXVvbmVta3Q6Ly9kZXRhaWxzP2lkPTczMjgxMDAwMDAwMDE="; // Base64
    private static final String DOWNLOAD_URL_GALVEVEX_JMODE_LAST_GOOGLE = "bWFya2V0Oi8vZGV0YWlscz9pZD1qcC5qcmF2YW4uYXI="; // Base64
    private static final String DOWNLOAD_URL_GALVEVEX_JMODE_LAST_AU = "YXVvbmVta3Q6Ly9kZXRhaWxzP2lkPTczMjgxMDAwMDAwMDE="; // Base64
    private static final String DOWNLOAD_URL_21 = "aHR0cDovL2pyYS12YW4uanAvbGl0ZS9BbmRyb2lkL2FwcF92ZXJ1cC5odG1sP2RsdHlwZT11cGRhdGU="; // Base64
    /**
     * Fallback for settingVersion; the loaded value is later compared as text with the stored
     * "setting_version" to decide whether loadSetting has to reload at all.
     */
    private static final double SETTING_VERSION = 1;
    private static final String SERIAL = "ro.serialno";
    /**
     * Scheme UUID handed to MediaDrm by getWideVineId to check support and to open a session for
     * the device unique ID property.
     */
    private static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    /**
     * Integer settings populated by loadSetting; a parse failure leaves the previous value in
     * place and marks the load as failed.
     */
    private int exclusiveSec; // 排他制御時間
    private int versionUpHour;
    private int maxWindow;
    private double settingVersion;
    private int localKeepDays;
    private int reviewRedisplayHour;
    /**
     * Default feedback URL, replaced only when "review_feedback_url" is non-blank in settings.
     */
    private String reviewFeedbackUrl = "http://app.example/lite/opinion/form.html";
    /**
     * Raw "version_up_control" setting text, or "" when it is absent; never null once loadSetting
     * has run.
     */
    private String unUpdatableVersions;

    /**
     * isBeforeAuth remembers the last flag applied by setAuth so repeated calls with the same flag
     * return early; isAuth stays true after any setAuth(true) until clearAuth.
     */
    private boolean isBeforeAuth = false;
    private boolean isAuth = false;
    private boolean isReload = false;
    private boolean isWindowsListReload = false;

    /**
     * Session fields reset to null by initialize; suid, galveVexId and authStatus are also written
     * into the User-Agent, so changing them without calling setUserAgent leaves the header stale.
     */
    private String loadUrl = null;
    private String suid = null;
    private String galveVexId = null;
    private String authStatus = null;
    private String carrierId = null;
    private boolean isStartNotify = false;
    private boolean isStartBillingNotify = false;

    /**
     * Review data passed between screens through setters and getters; this class never reads it
     * itself.
     */
    private String reviewID;
    private Map<String, String> reviewInfo;

    /**
     * Request headers stored for other components; the class only keeps the reference.
     */
    private Map<String, String> httpReqHeader;

    /**
     * Last HTTP result stored by callers; initialize resets the status to 0 and the body to null.
     */
    private int httpStatus = 0;
    private String responseBody = null;

    /**
     * Download-server value, persisted in preferences; onCreate uses "0", "1" or "2" when deriving
     * workingMode, and both values are part of the User-Agent.
     */
    private String downloadServer = null;
    private String lastDownloadServer = null;
    /**
     * Working mode, "0" or "1"; it picks between paths in getIpatNoticeUrl, getUmacaNoticeUrl and
     * getTermUrl and is part of the User-Agent.
     */
    private String workingMode = null;
    private String eastWestFlag;
    /**
     * Passwords held in memory only; onTerminate sets both to null.
     */
    private String ipatPassword = null;
    private String umacaPassword = null;

    /**
     * These times are numeric strings: isChangeNewsIcon and setArtiNewUpdateTime compare them
     * through Double.valueOf, not as text.
     */
    private String artiNewUpdateTime = null; // 読込直後のお知らせ最終更新日時
    private String artiLastUpdateTime = null; // 最後に確認済みのお知らせ最終更新日時
    private String artiUpdateFlg = null; // お知らせ表示済フラグ

    /**
     * Notice popup state set by other components; getOshirasePopFileUrl appends the file name as
     * is.
     */
    private String oshirasePopFileName = null;
    private boolean oshiraseFileExistsFlg = false;
    private boolean oshiraseShowedFlg = false;

    private String serverHamburgerFileName = null;

    /**
     * Rebuilt from the comma-separated "scheme_permission_url" setting on every full loadSetting
     * pass; empty list when the setting is blank.
     */
    private List<String> schemePermissionUrlList = null;
    
    private boolean isStartUrlScheme = false;

    private boolean isTermFileLoaded = false;

    /**
     * Latest terms and personal-info versions, "1" until loadSetting finds non-blank values in
     * settings.
     */
    private String newestTermVersion = "1";

    private boolean isPersonalInfoFileLoaded = false;

    private String newestPersonalInfoVersion = "1";

    /**
     * Starts true; checkWebViewVersion is the only place that changes it, and only to false.
     */
    private boolean isEnableSendHeader = true;

    /**
     * Time in HHmm form, validated by loadSetting as four characters that parse as an integer,
     * else "0900".
     */
    private String highQualityVideoOpenTime = null;
    
    /**
     * Splits the comma list and matches each entry as a substring of defaultUserAgent, stopping at
     * the first hit; for example, with "61.0,62.0" a default User-Agent containing "62.0" disables
     * header sending. It relies on onCreate having captured defaultUserAgent before loadSetting
     * runs; with a null agent nothing changes.
     */
    private void checkWebViewVersion(String versions) {
        if (defaultUserAgent != null) {
            String[] disableSendHeaderArray = versions.split(",");
            for (String disableSendHeaderVersion : disableSendHeaderArray) {
                if (defaultUserAgent.contains(disableSendHeaderVersion)) {
                    isEnableSendHeader = false;
                    break;
                }
            }
        }
    }

    /**
     * WebView created in onCreate only to read its default User-Agent string; it stays alive until
     * the no-argument onActivityResumed destroys it.
     */
    private WebView workView = null;

    /**
     * User-Agent取得用のworkViewを破棄する
     */
    public void onActivityResumed() {
        // Separate from the lifecycle callback of the same name; calling it again after the view
        // is gone does nothing because the field is null.
        if (workView != null) {
            LogUtil.d("workView destroy");
            workView.destroy();
            workView = null;
        }
    }
    @Override
    public void onActivityResumed(Activity activity) {
        LogUtil.i("onActivityResumed => " + activity.getClass().getSimpleName());
        // Checked on every resume, so revoking READ_PHONE_STATE in system settings is caught the
        // next time any activity comes back to the foreground.
        int permission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        // SplashActivity is exempt; any other activity resuming without the permission gets a
        // blocking dialog whose only button ends the process.
        if ((permission != PackageManager.PERMISSION_GRANTED) && (activity.getClass() != SplashActivity.class)) {
            String message = "本アプリでは、端末識別番号を利用するため、「電話の発信と管理」の許可が必要となります。\n"
                            + "本アプリから断りなく通話することはございません。\n"
                            + "お手数ですが、端末の設定画面＞アプリ＞RaceAppと進み、権限の許可をお願い致します。";
            alertAndTerminate(activity, message);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogUtil.i("onActivityPaused => " + activity.getClass().getSimpleName());
    }

    /**
     * プログラムを強制終了する
     * @param activity
     * @param message
     */
    private void alertAndTerminate(Activity activity, String message) {
        // setCancelable(false) means back or an outside tap cannot dismiss the dialog, so OK is
        // the only way out.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("権限エラー");
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            /* (非 Javadoc)
             * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Order matters: the activity finishes first, then onTerminate clears cookies and
                // passwords, sleeps and asks for a package restart, and only then is the own
                // process killed, which ends everything after it.
                activity.finish();
                onTerminate();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogUtil.i("onActivityCreated => " + activity.getClass().getSimpleName());
        // Replaces the creating thread's StrictMode policy with one that permits every operation,
        // so disk or network access on that thread raises no StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogUtil.i("onActivityStarted => " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LogUtil.i("onActivitySaveInstanceState => " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogUtil.i("onActivityStopped => " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogUtil.i("onActivityDestroyed => " + activity.getClass().getSimpleName());
    }

    /* (非 Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        Log.d ("RaceApp", getClass().toString() + "::onCreate start");
        super.onCreate();
        // Resets session fields before anything below reads them; a process reused for a new
        // onCreate would otherwise carry old values.
        initialize();

        // Registers this object for its own activity callbacks; AdjustLifecycleCallbacks is
        // registered separately at the end of onCreate.
        registerActivityLifecycleCallbacks(this);
        // g_rri1001.txtが無ければアセットからコピー
        String g_rri1001Path =  FileUtil.getDataFilePath(getPackageName(), "g_rri1001.txt");
        // An existing copy is never overwritten here, so only a first launch or cleared app data
        // writes the asset version; a failed copy throws RuntimeException and stops startup.
        File g_rri1001File = new File(g_rri1001Path);
        if (!g_rri1001File.exists()) {
            try {
                FileUtil.saveText(this, "g_rri1001.txt", FileUtil.getAssetFile(this, "g_rri1001.txt"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // g_rri1002.txtが無ければアセットからコピー
        String g_rri1002Path =  FileUtil.getDataFilePath(getPackageName(), "g_rri1002.txt");
        File g_rri1002File = new File(g_rri1002Path);
        if (!g_rri1002File.exists()) {
            try {
                FileUtil.saveText(this, "g_rri1002.txt", FileUtil.getAssetFile(this, "g_rri1002.txt"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
            
        // Seeds settings.txt the same way; loadSetting later rewrites this same file from assets
        // when a required value is missing or unparsable.
        String settingsPath =  FileUtil.getDataFilePath(getPackageName(), "settings.txt");
        File settingsFile = new File(settingsPath);
        if (!settingsFile.exists()) {
            try {
                FileUtil.saveText(this, "settings.txt",
                        FileUtil.getAssetFile(this, "settings.txt"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        
        // バージョンコードの取得
        try {
            // Only versionCode is used from this lookup; it is turned into a string so it can be
            // compared and sent as text.
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES); 
            versionCode = String.valueOf(packageInfo.versionCode); 
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = "1"; 
        }

        // バージョン名の取得
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES); 
            // String.valueOf turns a null versionName into the text "null" rather than falling
            // back to "1.0".
            versionName = String.valueOf(packageInfo.versionName); 
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "1.0"; 
        }

        // ダウンロードサーバー値の取得
        downloadServer = PreferencesUtil.getPreference(this,
                PreferencesUtil.getResourseString(this, R.string.KEY_APP_DOWNLOAD_SERVER));
        // Runs only when nothing is stored: an install for which isBeforeVersionLessThan reports
        // true for 13 gets "0", any other gets "1", and the choice is written back so later starts
        // read it instead of deciding again.
        if (ValidateUtil.isNullOrEmptyWithTrim(downloadServer)) {
            if(PreferencesUtil.isBeforeVersionLessThan(getApplicationContext(), APP_VERSION_SETTING_DOWNLOAD_URL)){
                downloadServer = "0";
            } else {
                downloadServer = "1";
            }
            PreferencesUtil.setPreference(this,
                PreferencesUtil.getResourseString(this, R.string.KEY_APP_DOWNLOAD_SERVER) ,
                downloadServer);
        }

        // Reset to "1" on every start, independent of the stored downloadServer;
        // setLastDownloadServer can change it later.
        lastDownloadServer = "1";

        // 稼動モード値の取得
        workingMode = PreferencesUtil.getPreference(this,
                PreferencesUtil.getResourseString(this, R.string.KEY_WORKING_MODE));
        // Derived only when no mode is stored: downloadServer "1" gives "1", "0" or "2" gives "0",
        // and any other value also gives "1"; the result is persisted so later starts keep it.
        if (ValidateUtil.isNullOrEmptyWithTrim(workingMode)) {
            // ダウンロードサーバーが0または2の場合は0、それ以外は1とする。
            if ("1".equals(downloadServer)) {
                workingMode = "1";
            } else if ("0".equals(downloadServer)
                    || "2".equals(downloadServer)) {
                workingMode = "0";
            } else {
                workingMode = "1";
            }
            PreferencesUtil.setPreference(this,
                PreferencesUtil.getResourseString(this, R.string.KEY_WORKING_MODE),
                workingMode);
        }
        // お知らせの最終更新時刻の取得（次回起動用）
        artiLastUpdateTime = PreferencesUtil.getPreference(this,
                PreferencesUtil.getResourseString(this, R.string.KEY_ARTI_UPDATE_TIME));
        // Starting the new time equal to the last stored time means isChangeNewsIcon reports no
        // difference until setArtiNewUpdateTime records a larger value.
        if (!ValidateUtil.isNullOrEmptyWithTrim(artiLastUpdateTime)) {
            artiNewUpdateTime = artiLastUpdateTime;
        }

        // お知らせ新着の表示フラグの取得（次回起動用）
        artiUpdateFlg = PreferencesUtil.getPreference(this,
                PreferencesUtil.getResourseString(this, R.string.KEY_ARTI_UPDATE_FLG));
        // A blank stored flag becomes "0", matching the default set in initialize.
        if (ValidateUtil.isNullOrEmptyWithTrim(artiUpdateFlg)) {
            artiUpdateFlg = "0";
        }

        // The hamburger menu directory is unzipped from assets only if it does not exist;
        // getLocalHamburgerUrl points into it.
        String hamburgerPath =  FileUtil.getDataFilePath(getPackageName(), "hamburger");
        File hamburgerFile = new File(hamburgerPath);
        if (!hamburgerFile.exists()) {
        	FileUtil.unZipHamburgerFromAssets(this, "hamburger.zip");
        }

        // デフォルトのUser-Agentの取得
        workView = new WebView(getApplicationContext());
        // The default agent must be read before setUserAgent (which prefixes it) and before
        // loadSetting (whose checkWebViewVersion searches it).
        defaultUserAgent =  workView.getSettings().getUserAgentString();
        // Built here before settings load, with suid, galveVexId and authStatus still null from
        // initialize; later state changes rebuild it.
        setUserAgent();
        loadSetting();

        // Runs after loadSetting because its fallback reads the debug flag that loadSetting sets.
        getAndroidManifest();

        // IPATパスワードが保存済みならチェックボックスをONにする
        setChkboxIpatPassword();

        // UMACAパスワードが保存済みならチェックボックスをONにする
        setChkboxUmacaPassword();

        // Passed to AppServiceLauncher so it can choose a launcher for the running SDK level.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        
        //ネットワーク状態の常駐
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        AppServiceLauncher.forSdkVersion(currentapiVersion).start(getApplicationContext());
        
        // アドジャスト
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        // Adjust is configured for the production environment and created with this application;
        // the extra lifecycle callbacks then forward pause and resume to it.
        String environment = "production";
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        Adjust.onCreate(config);
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        config.setLogLevel(LogLevel.VERBOSE);
    }

    /**
     * Puts the session and auth fields back to their start values; it does not touch hosts,
     * settings or the User-Agent.
     */
    private void initialize() {
        webViewList = null;
        activePosition   = 0;

        isBeforeAuth = false;
        isAuth   = false;
        isReload = false;
        isWindowsListReload = false;

        loadUrl  = null;
        suid  = null;
        galveVexId = null;
        authStatus = null;

        carrierId = null;

        isStartNotify = false;
        isStartBillingNotify = false;

        httpStatus = 0;

        responseBody = null;

        downloadServer = null;
        lastDownloadServer = null;
        workingMode = null;

        ipatPassword = null;
        umacaPassword = null;

        artiNewUpdateTime = null;
        artiUpdateFlg = "0"; // 他のKEYと違って初期値は0なのでnullでは無い
    }

    /**
     * Synchronized so concurrent callers cannot interleave a load; the comparison uses
     * String.valueOf(double), so the first call sees "0.0" and loads, while a later call skips
     * only if the stored text reads exactly like the parsed number, e.g. stored "1.5" parses to
     * 1.5, prints as "1.5" and matches.
     */
    public synchronized void loadSetting() {
        // 設定ファイルが読み込まれていない場合のみ処理を行う。（設定ファイルのバージョンが異なる場合は再度読込み）
        if (!String.valueOf(settingVersion).equals(
            PreferencesUtil.getSetting(getApplicationContext(), "setting_version"))) {
            
            LogUtil.d("--- load settings ---");
            // Set by any blank required host or failed parse; at the end it triggers the revert to
            // the asset settings file and a fresh load.
            boolean error = false;

            if ("1".equals(
                PreferencesUtil.getSetting(getApplicationContext(), "debug"))) {
                debug = true;
            } else {
                debug = false;
            }

            // Port is optional; when it is null getDomain returns the host alone.
            port          = PreferencesUtil.getSetting(getApplicationContext(), "port");
            host          = PreferencesUtil.getSetting(getApplicationContext(), "host");
            if (ValidateUtil.isNullOrEmptyWithTrim(host)) {
                error = true;
            }

            pogHost       = PreferencesUtil.getSetting(getApplicationContext(), "pog_host");
            if (ValidateUtil.isNullOrEmptyWithTrim(pogHost)) {
                error = true;
            }

            // Optional hosts: a blank value takes the built-in constant instead of marking an
            // error.
            ipatHost      = PreferencesUtil.getSetting(getApplicationContext(), "ipat_host");
            if (ValidateUtil.isNullOrEmptyWithTrim(ipatHost)) {
                ipatHost = IPAT_HOST;
            }

            ipatRedirectHost = PreferencesUtil.getSetting(getApplicationContext(), "ipat_redirect_host");
            if (ValidateUtil.isNullOrEmptyWithTrim(ipatRedirectHost)) {
                ipatRedirectHost = IPAT_REDIRECT_HOST;
            }
            
            keitaiPictureHost    = PreferencesUtil.getSetting(getApplicationContext(), "keitai_picture_host");
            if (ValidateUtil.isNullOrEmptyWithTrim(keitaiPictureHost)) {
                keitaiPictureHost = KEITAI_PICTURE_HOST;
            }

            worldHost     = PreferencesUtil.getSetting(getApplicationContext(), "world_host");
            if (ValidateUtil.isNullOrEmptyWithTrim(worldHost)) {
                error = true;
            }

            paddockSSOHost = PreferencesUtil.getSetting(getApplicationContext(), "paddock_sso_host");
            if (ValidateUtil.isNullOrEmptyWithTrim(paddockSSOHost)) {
                error = true;
            }
            
            shopSSOHost = PreferencesUtil.getSetting(getApplicationContext(), "shop_sso_host");
            if (ValidateUtil.isNullOrEmptyWithTrim(shopSSOHost)) {
                error = true;
            }

            try {
                // The settings key is itself passed in encoded form; getSettingWithBase64 resolves
                // it, and a blank result falls back to decoding the constant. An encoding failure
                // marks the load as failed.
                suidRedirectUrl = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "c3VpZF9yZWRpcmVjdF91cmw=");
                if (ValidateUtil.isNullOrEmptyWithTrim(suidRedirectUrl)) {
                    suidRedirectUrl = new String(Base64Util.decode(SUID_REDIRECT_URL, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }

            try {
                spModeValidUrls = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "c3BfbW9kZV92YWxpZF91cmxz");
                if (ValidateUtil.isNullOrEmptyWithTrim(spModeValidUrls)) {
                    spModeValidUrls = new String(Base64Util.decode(SP_MODE_VALID_URLS, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }
            
            try {
                auPaymentValidUrls = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "YXVfcGF5bWVudF92YWxpZF91cmxz");
                if (ValidateUtil.isNullOrEmptyWithTrim(auPaymentValidUrls)) {
                    auPaymentValidUrls = new String(Base64Util.decode(AU_PAYMENT_VALID_URLS, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }
            
            try {
                econValidUrls = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "ZWNvbl92YWxpZF91cmxz");
                if (ValidateUtil.isNullOrEmptyWithTrim(econValidUrls)) {
                    econValidUrls = new String(Base64Util.decode(ECON_VALID_URLS, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
            }

            try {
                // The remaining download URLs repeat the same pattern: encoded key lookup first,
                // decoded Base64 constant when blank, and error on an encoding failure.
                downloadUrlGalvevexGmode = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "ZG93bmxvYWRfdXJsX2pyYXZhbl9nbW9kZQ==");
                if (ValidateUtil.isNullOrEmptyWithTrim(downloadUrlGalvevexGmode)) {
                    downloadUrlGalvevexGmode = new String(Base64Util.decode(DOWNLOAD_URL_GALVEVEX_GMODE, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }

            try {
                downloadUrlGoogleGmode = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "ZG93bmxvYWRfdXJsX2dvb2dsZV9nbW9kZQ==");
                if (ValidateUtil.isNullOrEmptyWithTrim(downloadUrlGoogleGmode)) {
                    downloadUrlGoogleGmode = new String(Base64Util.decode(DOWNLOAD_URL_GOOGLE_GMODE, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }
            
            try {
                downloadUrlAuGmode = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "ZG93bmxvYWRfdXJsX2F1X2dtb2Rl");
                if (ValidateUtil.isNullOrEmptyWithTrim(downloadUrlAuGmode)) {
                    downloadUrlAuGmode = new String(Base64Util.decode(DOWNLOAD_URL_AU_GMODE, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }

            try {
                downloadUrlGalvevexJmode = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "ZG93bmxvYWRfdXJsX2pyYXZhbl9qbW9kZQ==");
                if (ValidateUtil.isNullOrEmptyWithTrim(downloadUrlGalvevexJmode)) {
                    downloadUrlGalvevexJmode = new String(Base64Util.decode(DOWNLOAD_URL_GALVEVEX_JMODE, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }

            try {
                downloadUrlGoogleJmode = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "ZG93bmxvYWRfdXJsX2dvb2dsZV9qbW9kZQ==");
                if (ValidateUtil.isNullOrEmptyWithTrim(downloadUrlGoogleJmode)) {
                    downloadUrlGoogleJmode = new String(Base64Util.decode(DOWNLOAD_URL_GOOGLE_JMODE, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }

            try {
                downloadUrlAuJmode = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "ZG93bmxvYWRfdXJsX2F1X2ptb2Rl");
                if (ValidateUtil.isNullOrEmptyWithTrim(downloadUrlAuJmode)) {
                    downloadUrlAuJmode = new String(Base64Util.decode(DOWNLOAD_URL_AU_JMODE, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }

            try {
                downloadUrlGalvevexJmodeLastGoogle = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "ZG93bmxvYWRfdXJsX2pyYXZhbl9qbW9kZV9sYXN0X2dvb2dsZQ==");
                if (ValidateUtil.isNullOrEmptyWithTrim(downloadUrlGalvevexJmodeLastGoogle)) {
                    downloadUrlGalvevexJmodeLastGoogle = new String(Base64Util.decode(DOWNLOAD_URL_GALVEVEX_JMODE_LAST_GOOGLE, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }

            try {
                downloadUrlGalvevexJmodeLastAu = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "ZG93bmxvYWRfdXJsX2pyYXZhbl9qbW9kZV9sYXN0X2F1");
                if (ValidateUtil.isNullOrEmptyWithTrim(downloadUrlGalvevexJmodeLastAu)) {
                    downloadUrlGalvevexJmodeLastAu = new String(Base64Util.decode(DOWNLOAD_URL_GALVEVEX_JMODE_LAST_AU, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }

            try {
                downloadUrl21 = PreferencesUtil.getSettingWithBase64(getApplicationContext(), "ZG93bmxvYWRfdXJsXzIuMQ==");
                if (ValidateUtil.isNullOrEmptyWithTrim(downloadUrl21)) {
                    downloadUrl21 = new String(Base64Util.decode(DOWNLOAD_URL_21, Base64.NO_WRAP), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                error = true;
            }
            
            try {
                // A non-blank value must parse as an int; for example "abc" throws, leaves
                // exclusiveSec unchanged and sets error, while a blank value gives 0.
                String time = PreferencesUtil.getSetting(getApplicationContext(), "exclusive_sec");
                if (!ValidateUtil.isNullOrEmptyWithTrim(time)) {
                    exclusiveSec = Integer.parseInt(time);
                } else {
                    exclusiveSec = EXCLUSIVE_SEC;
                }
            } catch (NumberFormatException e){
                error = true;
            }

            try {
                String time = PreferencesUtil.getSetting(getApplicationContext(), "version_up_hour");
                if (!ValidateUtil.isNullOrEmptyWithTrim(time)) {
                    versionUpHour = Integer.parseInt(time);
                } else {
                    versionUpHour = VERSION_UP_HOUR;
                }
            } catch (NumberFormatException e){
                error = true;
            }

            try {
                // maxWindow falls back to MAX_WINDOW (4) only when the key is blank; a bad value
                // marks the load as failed instead.
                String time = PreferencesUtil.getSetting(getApplicationContext(), "max_window");
                if (!ValidateUtil.isNullOrEmptyWithTrim(time)) {
                    maxWindow = Integer.parseInt(time);
                } else {
                    maxWindow = MAX_WINDOW;
                }
            } catch (NumberFormatException e){
                error = true;
            }
                
            try {
                // Parsed as double, so "1" becomes 1.0; this is the value the version check at the
                // top of loadSetting compares on later calls.
                String version = PreferencesUtil.getSetting(getApplicationContext(), "setting_version");
                if (!ValidateUtil.isNullOrEmptyWithTrim(version)) {
                    settingVersion = Double.parseDouble(version);
                } else {
                    settingVersion = SETTING_VERSION;
                }
            } catch (NumberFormatException e){
                error = true;
            }

            try {
                String day = PreferencesUtil.getSetting(getApplicationContext(), "yoso_local_keep_days");
                if (!ValidateUtil.isNullOrEmptyWithTrim(day)) {
                    localKeepDays = Integer.parseInt(day);
                } else {
                    localKeepDays = LOCAL_KEEP_DAYS;
                }
            } catch (NumberFormatException e){
                error = true;
            }


            try {
                // Unlike the other numeric settings, a bad value here quietly becomes 168 hours
                // and does not mark the load as failed.
                String hour = PreferencesUtil.getSetting(getApplicationContext(), "review_redisplay_hour");
                if (!ValidateUtil.isNullOrEmptyWithTrim(hour)) {
                    reviewRedisplayHour = Integer.parseInt(hour);
                } else {
                    reviewRedisplayHour = REVIEW_REDISPLAY_HOUR;
                }
            } catch (NumberFormatException e){
                reviewRedisplayHour = REVIEW_REDISPLAY_HOUR;
            }

            try {
                // A blank setting leaves the previous URL, which on the first pass is the field's
                // initial value.
                String url = PreferencesUtil.getSetting(getApplicationContext(), "review_feedback_url");
                if (!ValidateUtil.isNullOrEmptyWithTrim(url)) {
                    reviewFeedbackUrl = url;
                }
            } catch (NumberFormatException e){
            }

            // Blank or missing settings yield "" so getUnUpdatableVersions returns a non-null
            // value after a load.
            String unUpdateVersions = PreferencesUtil.getSetting(getApplicationContext(), "version_up_control");
            if (!ValidateUtil.isNullOrEmptyWithTrim(unUpdateVersions)) {
                unUpdatableVersions = unUpdateVersions;
            } else {
                unUpdatableVersions = "";
            }
            
            //パーミッション許可を行うURLをセット
            schemePermissionUrlList = new ArrayList<>();
            // A value without a comma becomes a one-element list; "a,b" becomes ["a", "b"];
            // entries are not trimmed.
            String schemeUrl = PreferencesUtil.getSetting(getApplicationContext(), "scheme_permission_url");
            if (!ValidateUtil.isNullOrEmptyWithTrim(schemeUrl)) {
                if(!schemeUrl.contains(",")){
                    schemePermissionUrlList.add(schemeUrl);
                }else{
                    String[] schemeUrlAry = schemeUrl.split(",");
                    for(String str : schemeUrlAry){
                        schemePermissionUrlList.add(str);
                    }
                }
            }

            // 利用規約の最新ファイルバージョン取得
            String term_version = PreferencesUtil.getSetting(getApplicationContext(), "newest_term_version");
            // Blank settings leave the previous version, which starts as "1".
            if (!ValidateUtil.isNullOrEmptyWithTrim(term_version)) {
            	newestTermVersion = term_version;
            }

            // 個人情報の取り扱いの最新ファイルバージョン取得
            String info_version = PreferencesUtil.getSetting(getApplicationContext(), "newest_personal_info_version");
            if (!ValidateUtil.isNullOrEmptyWithTrim(info_version)) {
            	newestPersonalInfoVersion = info_version;
            }

            // Only a non-blank list is checked; a blank one leaves isEnableSendHeader as it was.
            String sendAbleVersion = PreferencesUtil.getSetting(getApplicationContext(), "disable_send_header_webview_version");
            if (!ValidateUtil.isNullOrEmptyWithTrim(sendAbleVersion)) {
                checkWebViewVersion(sendAbleVersion);
            }

            String qualityVideoOpenTime = PreferencesUtil.getSetting(getApplicationContext(), "high_quality_video_open_time");
            // Accepts exactly four characters that parse as an int: "0930" is kept, while "930",
            // "9:30" or blank all become "0900".
            if (!ValidateUtil.isNullOrEmptyWithTrim(qualityVideoOpenTime) && qualityVideoOpenTime.length() == 4) {
                try {
                    Integer.parseInt(qualityVideoOpenTime);
                    highQualityVideoOpenTime = qualityVideoOpenTime;
                } catch (NumberFormatException e) {
                    highQualityVideoOpenTime = HIGH_QUALITY_VIDEO_OPEN_TIME;
                }
            } else {
                highQualityVideoOpenTime = HIGH_QUALITY_VIDEO_OPEN_TIME;
            }

            // On error the asset settings.txt overwrites the data copy and loadSetting calls
            // itself; that inner call goes through the version check again, now against the
            // reverted file.
            if (error) {
                try {
                    LogUtil.d("--- revert setting ---");
                    FileUtil.saveText(this, "settings.txt",
                            FileUtil.getAssetFile(this, "settings.txt"));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // アセットの設定ファイルで上書きした後、再度読み込む
                loadSetting();
            }
        }
    }
    
    /**
     * Reads the FLAG_DEBUGGABLE bit of this package's ApplicationInfo; a failed lookup counts as
     * not debuggable.
     */
    private boolean isDebuggable() {
        // デバック設定判定 
        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        ApplicationInfo appInfo = null;

        try {
            appInfo = manager.getApplicationInfo(context.getPackageName() ,0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE){
            return true;

        } else {
            return false;
        }
    }
    @Override
    public void onTerminate() {
        LogUtil.d(getClass().toString() + "::onTerminate");
        super.onTerminate();

        // Unregisters only this object's callbacks; the AdjustLifecycleCallbacks instance stays
        // registered.
        unregisterActivityLifecycleCallbacks(this);

        CookieManager manager = CookieManager.getInstance();
        // All cookies are removed and the sync manager is flushed and stopped, so WebView sessions
        // do not survive this path.
        manager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
        CookieSyncManager.getInstance().stopSync();

        ipatPassword = null;
        umacaPassword = null;
        try {
            // Blocks the calling thread for 500 ms, ignoring interruption, before asking
            // ActivityManager to restart this package.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            /* 処理なし */
        }
        final ActivityManager activityManager = (ActivityManager) getSystemService(Application.ACTIVITY_SERVICE);
        final String myPackageName = getPackageName();
        activityManager.restartPackage(myPackageName);
    }

    public String getWebSsoLoginUrl(String url) {
        StringBuffer loginUrl = new StringBuffer("https://");
        loginUrl.append(getPogDomain());
        loginUrl.append("/sso/WSAlLgn0002.do");
        loginUrl.append("?login_id=");
        loginUrl.append(PreferencesUtil.getGalveVexId(this));
        loginUrl.append("&login_password=");
        loginUrl.append(PreferencesUtil.getPassword(this));
        loginUrl.append("&return_url=");
        loginUrl.append(StringUtil.encodeUrl(url));
        return loginUrl.toString();
    }

    /**
     * Same SSO endpoint and credentials as getWebSsoLoginUrl, but with auto_login=1 and a fixed,
     * already encoded return URL instead of a caller-supplied one.
     */
    public String getPogLoginUrl() {
        StringBuffer loginUrl = new StringBuffer("https://");
        loginUrl.append(getPogDomain());
        loginUrl.append("/sso/WSAlLgn0002.do");
        loginUrl.append("?login_id=");
        loginUrl.append(PreferencesUtil.getGalveVexId(this));
        loginUrl.append("&login_password=");
        loginUrl.append(PreferencesUtil.getPassword(this));
        loginUrl.append("&auto_login=1");
        loginUrl.append("&return_url=https%3A%2F%2Fapp.example%2Fpog%2F");
        return loginUrl.toString();
    }

    /**
     * Host plus optional port: host "h.example" with port "8443" gives "h.example:8443"; a
     * non-null empty port still adds the colon.
     */
    public String getDomain() {
        if (port != null) {
            return host + ":" + port;
        } else {
            return host;
        }
    }

    public String getHost() {
        return host;
    }

    public String getPogDomain() {
        return pogHost;
    }

    public String getIpatDomain() {
        return ipatHost;
    }

    public String getIpatRedirectDomain() {
        return ipatRedirectHost;
    }

    public String getKeitaiPictureDomain() {
        return keitaiPictureHost;
    }

    public String getWorldDomain() {
        return worldHost;
    }

    public String getPaddockSSODomain() {
    	return paddockSSOHost;
    }

    public String getShopSSODomain() {
        return shopSSOHost;
    }

    /**
     * Needs a non-null active view, since getYParam reads the y parameter from it.
     */
    public String getOddsUrl() {
        StringBuffer url = new StringBuffer("https://");
        url.append(getDomain());
        url.append("/ArKeiba/Ocom1000.do");
        url.append("?y=");
        url.append(getYParam());
        return url.toString();
    }

    public String getOddsIppatsuUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/Oipp1001.do");
    }

    public String getSiteResearchUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/Aapp0001.do");
    }

    public String getRaceAnalysisUrl() {
        StringBuffer url = new StringBuffer("https://");
        url.append(getDomain());
        url.append("/ArKeiba/Rmnu0002Tran.do");
        url.append("?y=");
        url.append(getYParam());
        return url.toString();
    }

    public String getShutubaUrl() {
        StringBuffer url = new StringBuffer("https://");
        url.append(getDomain());
        url.append("/ArKeiba/Rmnu0001Tran.do");
        url.append("?tflg=1");
        url.append("&y=");
        url.append(getYParam());
        return url.toString();
    }

    public String getTopPageUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/Mena1002Tran.do");
    }

    public String getInqUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlInq0010.do");
    }

    /**
     * A blank termFileName leaves the parameter empty, e.g.
     * "...slideshow.html?termFileName=&isLookedLastSlide=true".
     */
    public String getSlideshowUrl(String termFileName, boolean isLookedLastSlide) {
        StringBuffer url = new StringBuffer("https://");
        url.append(getDomain());
        url.append("/android/slideshow.html?termFileName=");
        if (!ValidateUtil.isNullOrEmptyWithTrim(termFileName)) {
            url.append(termFileName);
        }
        url.append("&isLookedLastSlide=" + isLookedLastSlide);
        return url.toString();
    }
    
    public String getErrorCustomUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/android/error_custom_url.html");
    }

    public String getGoogleSendPurchaseUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlAnd1004.do");
    }

    public String getGoogleDeveloperPayloadUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlAnd1002.do");
    }

    public String getLoginUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlAth0001.do");
    }

    public String getCarrierId() {
        return carrierId;
    }

    public String getRePasswordUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlLgn0011.do");
    }

    public String getRegistUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlMem1001.do?nextId=WAAlMem0001");
    }

    public String getCarrierPaymentChkAndAuthUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlAth0003.do");
    }

    public String getMymenuContinueChkUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlRel0001.do");
    }

    public String getCarrierPaymentChkUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlAth0002.do");
    }

    public String getCarrierIdUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlCar0001.do");
    }

    public String getSuidUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/spd/Auth4App.do");
    }

    public String getChangePasswordUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlMem0014.do");
    }

    public String getIdTokenUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArMember/WAAlAth0005.do");
    }

    public String getInfoUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/android/first_info.html");
    }

    public String getMajinMenuUrl(){
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/Preg0001.do");
    }

    public String getMajinSelectUrl(){
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/Pcch0001.do?arg1=1");
    }

    public String getMajinHistoryUrl(){
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/Papp0001.do");
    }
    
    public String getMajinRegistIdUrl(){
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/Papp0002.do");
    }

    public String getRaceDataUrl(){
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/Apdb0001.do");
    }

    public String getShortCutNewsUrl(){
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/Arti0005.do");
    }

    public String getShortCutRaceUrl(){
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/android/shortcut_race.html");
    }

    /**
     * IPAT and UMACA URLs are built on ipatHost, which loadSetting never leaves blank because it
     * falls back to IPAT_HOST.
     */
    public String getIpatBetUrl(){
        StringBuffer url = new StringBuffer("https://");
        url.append(getIpatDomain());
        url.append("/sp/pw_741_i.cgi");
        return url.toString();
    }

    public String getIpatAuthUrl(){
        StringBuffer url = new StringBuffer("https://");
        url.append(getIpatDomain());
        url.append("/sp/pw_732_i.cgi");
        return url.toString();
    }

    public String getIpatWin5Url(){
        StringBuffer url = new StringBuffer("https://");
        url.append(getIpatDomain());
        url.append("/sp/pw_760_i.cgi");
        return url.toString();
    }

    public String getUmacaBetUrl(){
        StringBuffer url = new StringBuffer("https://");
        url.append(getIpatDomain());
        url.append("/sp/umaca/pw_741_i.cgi");
        return url.toString();
    }

    public String getUmacaAuthUrl(){
        StringBuffer url = new StringBuffer("https://");
        url.append(getIpatDomain());
        url.append("/sp/umaca/pw_732_i.cgi");
        return url.toString();
    }

    public String getIpatLoginUrl(){
        StringBuffer url = new StringBuffer("https://");
        url.append(getIpatDomain());
        url.append("/sp/");
        return url.toString();
    }

    public String getIpatLogoutUrl(){
        StringBuffer url = new StringBuffer("https://");
        url.append(getIpatDomain());
        url.append("/sp/tmpl/pw_end.html");
        return url.toString();
    }

    public String getUmacaLoginUrl(){
        StringBuffer url = new StringBuffer("https://");
        url.append(getIpatDomain());
        url.append("/sp/umaca/");
        return url.toString();
    }

    /**
     * メイン画面上に表示するお知らせ等のテキストを取得するURLを返却します。<br>
     * 稼動モードによってURLが変わります。<br>
     * @return 稼働モードによってURLを変更して返却します。<br>
     */
    public String getIpatNoticeUrl(){
        // Only "1" picks the google path; "0", any other value or null gives
        // "/android/rri0002.txt".
        String path = "1".equals(getWorkingMode()) ? "/android/google/g_rri1002.txt" : "/android/rri0002.txt";
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), path);
    }

    /**
     * UMACAのお知らせテキストを取得するURLを返却します。<br>
     * 稼動モードによってURLが変わります。<br>
     * @return 稼働モードによってURLを変更して返却します。<br>
     */
    public String getUmacaNoticeUrl(){
        // Same rule as getIpatNoticeUrl, with g_rri1003.txt or rri0003.txt.
        String path = "1".equals(getWorkingMode()) ? "/android/google/g_rri1003.txt" : "/android/rri0003.txt";
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), path);
    }

    /**
     * 設定値ファイルのURLを返却します。<br>
     * @return 設定値ファイルのURLを返却します。<br>
     */
    public String getSettingUrl(){
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/android/settings.txt");
    }

    /**
     * 稼動モードに応じたテキストファイルのURLを返却します。<br>
     * @return 稼働モードによってURLを変更して返却します。<br>
     */
    public String getTermUrl(){
        // Same rule: "1" gives g_rri1001.txt under /android/google, anything else rri0001.txt.
        String path = "1".equals(getWorkingMode()) ? "/android/google/g_rri1001.txt" : "/android/rri0001.txt";
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), path);
    }

    public String getShortCutMenuUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/android/shortcut_menu_sync.html");
    }

    public String getNewsAndColumnURL() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/Arti0001.do");
    }

    public String getMyChumokubaUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/android/my_chumokuba.html");
    }

    public String getOshiraseUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/android/oshirase.html");
    }

    /**
     * The popup file name is appended as is, so the caller must set it first; a null name gives a
     * URL ending in "/android/null".
     */
    public String getOshirasePopFileUrl() {
        StringBuffer url = new StringBuffer("https://");
        url.append(getDomain());
        url.append("/android/");
        url.append(getOshirasePopFileName());
        return url.toString();
    }
    
    /**
     * Built on ipatRedirectHost, which falls back to IPAT_REDIRECT_HOST when the setting is blank.
     */
    public String getIpatInquirtRedirectUrl(){
        StringBuffer url = new StringBuffer("https://");
        url.append(getIpatRedirectDomain());
        url.append("/ipat/pw_732_i.html");
        return url.toString();
    }

    public String getUmacaInquirtRedirectUrl(){
        StringBuffer url = new StringBuffer("https://");
        url.append(getIpatRedirectDomain());
        url.append("/ipat/umaca/pw_732_i.html");
        return url.toString();
    }

    /**
     * Takes the y parameter from the caller instead of from the active view, so it works without a
     * view list.
     */
    public String getDenmOnVideoUrl(String yParam) {
        StringBuffer url = new StringBuffer("https://");
        url.append(getDomain());
        url.append("/ArKeiba/Denm1003.do?vv=&y=");
        url.append(yParam);
        return url.toString();
    }

    public String getBalancePutUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/AUBLA1002.do");
    }

    public String getBalanceGetUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/AUBLA1001.do");
    }

    public String getYosoSyncUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/AUYOS1001.do");
    }

    public String getYParam() {
        // Throws when webViewList is null, because getActiveView then returns null.
        return getActiveView().getYParam();
    }

    private void setWebViewUserAgent(final BrowserActivity.BrowserWebView webView) {
        // The settings change is posted to the UI thread; a view that is loading a page is skipped
        // and keeps its old agent until the next setUserAgent call.
        UIThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    LogUtil.w("BrowserWebView Is NULL!!!");
                } else if (webView.isPageLoading()) {
                    LogUtil.d("skip  WebSettings#setUserAgentString()");
                } else {
                    webView.getSettings().setUserAgentString(userAgent);
                }
            }
        });
    }

    /**
     * 保持しているビューのリストを返却します。<br>
     * @return ビューのリスト
     */
    public List<BrowserActivity.BrowserWebView> getWebViewList() {
        return webViewList;
    }

    /**
     * 表示中のビューの位置を返却します。1未満の場合は0にリセットします。
     * @return 表示中のビューの位置
     */
    public int getActivePosition() {
        // Only negative values are reset here (for example -1 becomes 0 and is written back); 0
        // and positive values are returned as they are.
        if(activePosition < 1){
            activePosition = 0;
        }
        return activePosition;
    }

    /**
     * 表示中のビューを返却します。
     * @return 表示中のビュー。リストが無い場合はnull
     */
    public BrowserActivity.BrowserWebView getActiveView() {
        // Returns null with no list; an out-of-range position is reset to 0 and persisted first,
        // so with three views and position 5 the first view is returned, and an empty list still
        // fails on get(0).
        if (webViewList == null) {
            return null;
        } else {
            if (webViewList.size() <= getActivePosition()) {
                setActivePosition(0);
            }
            return webViewList.get(getActivePosition());
        }
    }

    /**
     * GALVEVEX_IDを設定するメソッド<br>
     * User-Agentを再設定します。
     * @param flg ログイン状態(true):未確認(false) 設定/リセットする
     * @param id
     */
    public void setAuth(boolean flg, String id) {
        // setAuth(true, id) makes isAuth true for good; the rest runs only when flg differs from
        // the last applied flag. true stores the id as URL-safe Base64 without wrapping ("abc"
        // becomes "YWJj") and needs a non-null id; false clears the id and auth status. Either way
        // the User-Agent is rebuilt.
        if (flg)    isAuth = flg;
        if(isBeforeAuth == flg) return;
        isBeforeAuth = flg;
        if (flg) {
            galveVexId = Base64Util.encodeToString(id.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        } else {
            galveVexId = null;
            authStatus = null;
        }
        setUserAgent();
    }

    /**
     * IDログイン状態確認要求
     * @return isAuth
     */
    public boolean getAuth() {
        return isAuth;
    }

    /**
     * IDログイン状態を解除する
     */
    public void clearAuth() {
        // Clears the sticky isAuth first; the setAuth call then clears the id and status only if
        // the last applied flag was true.
        isAuth = false;
        setAuth(false,null);
    }

    /**
     * galveVexId取得
     * @return String galveVexId
     */
    public String getGalveVexId() {
        return galveVexId;
    }

    /**
     * auth_status取得
     * @return String authStatus
     */
    public String getAuthStatus() {
        return authStatus;
    }

    /**
     * auth_status設定
     * @param aStatus
     */
    public void setAuthStatus(String aStatus) {
         // Blank input becomes null; the check compares references, so two equal strings held in
         // different objects still trigger a User-Agent rebuild, while repeated null does not.
         if(ValidateUtil.isNullOrEmptyWithTrim(aStatus)) aStatus = null;
         if(this.authStatus == aStatus) return;
        this.authStatus = aStatus;
        setUserAgent();
    }

    /**
     * ビューのリストをセットする
     * @param webViewList
     */
    public void setWebViewList(List<BrowserActivity.BrowserWebView> webViewList) {
        this.webViewList = webViewList;
    }

    public void setActivePosition(int activePosition) {
        // The position is stored in preferences as text under "WActive" on every call, including
        // resets made by getActiveView.
        this.activePosition = activePosition;
        PreferencesUtil.setPreference(getApplicationContext(), "WActive", String.valueOf(activePosition));
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Synchronized because onCreate, the auth setters and updateWorkingMode can all call it. It
     * gathers device identifiers, SIM operator, network type and session fields into one
     * bracketed, comma-separated block, appends it to defaultUserAgent, and pushes the result to
     * every listed web view.
     */
    public synchronized void setUserAgent() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        String  androidId = null;
        String telephonyManagerImei = null;
        String telephonyManagerSerial = null;
        String serial_no = "00";
        String OSVersion = Build.VERSION.RELEASE;
        String widevineId = null;

        int apiVersion = Build.VERSION.SDK_INT;

        int permission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

        // Yields a Base64-encoded device ID or IMEI, or null when the API level and permission
        // allow neither.
        telephonyManagerImei = this.checkPermissionAndGetImei(apiVersion, permission, (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));

        telephonyManagerSerial = this.getSerialNo(permission);

        // Above API 28 the hardware IDs are usually unavailable, so a null IMEI is replaced by the
        // Base64 of Settings.Secure "android_id" and a null serial by the hex Widevine device ID.
        if (apiVersion > 28) {
            if (telephonyManagerImei == null) {
                androidId = Settings.Secure.getString(getContentResolver(), "android_id");
                telephonyManagerImei = Base64Util.encodeToString(androidId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            }

            if (telephonyManagerSerial == null) {
                widevineId = getWideVineId();
                telephonyManagerSerial = widevineId;
            }
        }

        serial_no = telephonyManagerSerial ;
        // Read through the TelephonyManager taken at the top of the method; a separate lookup
        // above fed checkPermissionAndGetImei.
        String simcard = tm.getSimOperator();

        // "0" when there is no connectivity service or active network, otherwise the NetworkInfo
        // type number as text.
        String netState = "0";
        ConnectivityManager net = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        if (net != null && (info = net.getActiveNetworkInfo()) != null) {
            netState = Integer.toString(info.getType());
        }

        // Every field goes through replaceCommaToPeriod so commas inside a value cannot be
        // confused with the ", " separators; null fields appear as "null".
        StringBuffer auAgent = new StringBuffer("RaceApp(");
        auAgent.append(replaceCommaToPeriod(Build.MANUFACTURER));    // 本体メーカー
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(Build.MODEL));           // 機種
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(OSVersion));             // OSバージョン
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(versionName));
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(telephonyManagerImei));  // IMEI値
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(serial_no));             // SerialNo値
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(simcard));               // SIMカード
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(netState));              // ネットの接続状態
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(suid));
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(galveVexId));
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(authStatus));
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(downloadServer));            // ダウンロードサーバー値
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(lastDownloadServer));        // 最終ダウンロードサーバー値
        auAgent.append(", ");
        auAgent.append(replaceCommaToPeriod(workingMode));              // 稼動モード
        auAgent.append(")");
        auAgent.append("RaceAppVer");
        auAgent.append(replaceCommaToPeriod(versionName));

        galvevexUserAgent = auAgent.toString();
        // Relies on onCreate having captured defaultUserAgent; if it were null the agent would
        // start with the text "null".
        userAgent = defaultUserAgent + galvevexUserAgent;
        // Nothing is pushed before setWebViewList installs a list; views added later keep whatever
        // agent they were given.
        if (webViewList != null) {
            for (BrowserActivity.BrowserWebView tmpWebView : webViewList) {
                setWebViewUserAgent(tmpWebView);
            }
        }
    }

    @SuppressLint("NewApi")
    private String getSerialNo(int permission) {
        if (Build.VERSION.SDK_INT == 28 && permission == PackageManager.PERMISSION_GRANTED) {
            return Build.getSerial();
        }
        String s = Build.SERIAL;
        if (ValidateUtil.isNullOrEmptyWithTrim(s)) {
            return null;
        }
        s = s.toLowerCase();
        if ("unknown".equals(s)) {
            return null;
        }
        return Build.SERIAL;
    }

    /**
     * getpropでシステムプロパティを取得する
     * @param key プロパティ名
     * @return プロパティ値。取得できない場合はnull
     */
    private synchronized String getString(String key) {
        Process process = null;
        BufferedReader reader = null;
        String value;
        try {
            process = Runtime.getRuntime().exec("getprop " + key);
            process.waitFor();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            value = reader.readLine();
        } catch (Exception e) {
            value = null;
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    /* 処理なし */
                }
            }
        }
        return !ValidateUtil.isNullOrEmptyWithTrim(value) ? value : null;
    }

    public String checkPermissionAndGetImei(int apiVersion, int permission, TelephonyManager tm) {
        // Below API 23, or on 23–25 with permission, getDeviceId is used; on 26–28 with permission
        // getImei is used; anything else returns null. For example, API 24 without the permission
        // returns null, while API 22 reads the ID regardless.
        if (apiVersion < 23 || (apiVersion < 26 && permission == PackageManager.PERMISSION_GRANTED)) {
            LogUtil.i("device is not 1 26");
            if (tm.getDeviceId() != null) {
                LogUtil.i("device is not 2 26");
                return  Base64Util.encodeToString(tm.getDeviceId().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            }
        } else if (permission == PackageManager.PERMISSION_GRANTED && apiVersion <= 28) {
            LogUtil.i("device is 1 26");
            if (tm.getImei() != null) {
                LogUtil.i("device is 2 26");
                return Base64Util.encodeToString(tm.getImei().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            }
        }
        return null;
    }

    public void requestPhonePermission(Activity activity) {
        // Uses request code 1; the result is delivered to the given activity's
        // onRequestPermissionsResult, not to this class.
        activity.requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1);
    }

    @TargetApi(29)
    private String getWideVineId() {
        final UUID widevine = WIDEVINE_UUID;

        if (!MediaDrm.isCryptoSchemeSupported(widevine)) {
            return null;
        }

        MediaDrm drm = null;
        String deviceId = null;
        try {
            drm = new MediaDrm(widevine);
            byte[] widevineIdByte = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            deviceId = bin2hex(widevineIdByte);
        } catch (UnsupportedSchemeException e) {
        } finally {
            if (drm != null) {
                drm.close();
            }
        }
        return deviceId;
    }

    private String bin2hex(byte[] data) {
        // Each byte becomes two lowercase hex digits; masking with 0xff keeps negative bytes from
        // sign-extending, so (byte)-1 gives "ff" and {0x0A, -1} gives "0aff".
        StringBuilder hexString = new StringBuilder(data.length * 2);
        for (byte b : data)
            hexString.append(String.format("%02x", (int)b & 0xff));
        return hexString.toString();
    }


    /**
     * 稼動モードを更新する。<br>
     * @param workingMode 稼動モード（"0"または"1"）<br>
     */
    public synchronized void updateWorkingMode(String workingMode){
        // Only "0" or "1" that differs from the current mode is applied: it is persisted, stored
        // and written into a rebuilt User-Agent. A null argument fails the first test, so the
        // later equals call is never reached with null.
        if (("0".equalsIgnoreCase(workingMode)
                || "1".equalsIgnoreCase(workingMode)) && !workingMode.equals(this.workingMode)) {
            // 稼動モードの更新を行う。
            PreferencesUtil.setPreference(getApplicationContext(),
                PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_WORKING_MODE),
                workingMode);
            setWorkingMode(workingMode);
            setUserAgent();
        }
    }

    /**
     * WindowList再読み込みフラグをセットする
     * @param flg
     */
    public void setWindowsListReload(boolean flg) { // WindowList再読み込み
        this.isWindowsListReload = flg;
    }

    public void setStartNotify(boolean isStartNotify) {
        this.isStartNotify = isStartNotify;
    }

    /**
     * WindowList再読み込みフラグ
     * @return isWindowsListReload
     */
    public boolean isWindowsListReload() {
        return isWindowsListReload;
    }

    public boolean isStartNotify() {
        return isStartNotify;
    }

    /**
     * URLを設定する
     * @param loadUrl
     */
    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }

    /**
     * URL再読み込みフラグ
     * @return isReload
     */
    public boolean isReload() { 
        return isReload;
    }

    /**
     * URLを返す
     * @return String loadUrl
     */
    public String getLoadUrl() {
        return loadUrl;
    }

    /**
     * URL再読み込み要求 
     * @param isReload
     */
    public void setReload(boolean isReload) {
       this.isReload = isReload;
    }

    public String getEastWestFlag() {
        return eastWestFlag;
    }

    public void setEastWestFlag(String eastWestFlag) {
       this.eastWestFlag = eastWestFlag;
    }

    /** バージョン番号を返す 
     * @return String versionCode 
     */
    public String getVersionCode() {
        return versionCode;
    }

    /** バージョン文字列を返す 
     * @return String versionName 
     */
    public String getVersionName() {
        return versionName;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    /**
     * 稼動モードを返す。<br>
     * @return String workingMode 稼動モード<br>
     */
    public String getWorkingMode(){
        return workingMode;
    }

    public boolean isDebugMode() {
        return debug;
    }

    /**
     * SUIDを設定する
     * @param suid
     */
    public void setSuid(String suid) {
        this.suid = suid;
    }
   
    public String getSuid() {
        return suid;
    }

    public boolean pushReceivable() {
        return true;
    }
    
    @Override
    public String toString() {
        StringBuffer string = new StringBuffer("");
        string.append(", webViewList size -> " + (webViewList != null ? webViewList.size() : "null"));
        string.append(", activePosition -> " + activePosition);
        string.append(", versionCode -> " + versionCode);
        string.append(", versionName -> " + versionName);
        string.append(", userAgent -> " + userAgent);
        string.append(", galvevexUserAgent -> " + galvevexUserAgent);
        string.append(", defaultUserAgent -> " + defaultUserAgent);
        string.append(", debug -> " + debug);
        string.append(", port -> " + port);
        string.append(", host -> " + host);
        string.append(", pogHost -> " + pogHost);
        string.append(", ipatHost -> " + ipatHost);
        string.append(", keitaiPictureHost -> " + keitaiPictureHost);
        string.append(", worldHost -> " + worldHost);
        string.append(", paddockSSOHost -> " + paddockSSOHost);
        string.append(", shopSSOHost -> " + shopSSOHost);
        string.append(", suidRedirectUrl -> " + suidRedirectUrl);
        string.append(", spModeValidUrls -> " + spModeValidUrls);
        string.append(", auPaymentValidUrls -> " + auPaymentValidUrls);
        string.append(", downloadUrlGalvevexGmode -> " + downloadUrlGalvevexGmode);
        string.append(", downloadUrlGoogleGmode -> " + downloadUrlGoogleGmode);
        string.append(", downloadUrlAuGmode -> " + downloadUrlAuGmode);
        string.append(", downloadUrlGalvevexJmode -> " + downloadUrlGalvevexJmode);
        string.append(", downloadUrlGoogleJmode -> " + downloadUrlGoogleJmode);
        string.append(", downloadUrlAuJmode -> " + downloadUrlAuJmode);
        string.append(", downloadUrlGalvevexJmodeLastGoogle -> " + downloadUrlGalvevexJmodeLastGoogle);
        string.append(", downloadUrlGalvevexJmodeLastAu -> " + downloadUrlGalvevexJmodeLastAu);
        string.append(", downloadUrl21 -> " + downloadUrl21);
        string.append(", exclusiveSec -> " + exclusiveSec);
        string.append(", versionUpHour -> " + versionUpHour);
        string.append(", maxWindow -> " + maxWindow);
        string.append(", settingVersion -> " + settingVersion);
        string.append(", isBeforeAuth -> " + isBeforeAuth);
        string.append(", isAuth -> " + isAuth);
        string.append(", isReload -> " + isReload);
        string.append(", isWindowsListReload -> " + isWindowsListReload);
        string.append(", loadUrl -> " + loadUrl);
        string.append(", suid -> " + suid);
        string.append(", galveVexId -> " + galveVexId);
        string.append(", authStatus -> " + authStatus);
        string.append(", carrierId -> " + carrierId);
        string.append(", isStartNotify -> " + isStartNotify);
        string.append(", isStartBillingNotify -> " + isStartBillingNotify);
        string.append(", httpStatus -> " + httpStatus);
        string.append(", downloadServer -> " + downloadServer);
        string.append(", lastDownloadServer -> " + lastDownloadServer);
        string.append(", workingMode -> " + workingMode);
        string.append(", ipatPassword -> " + ipatPassword);
        string.append(", umacaPassword -> " + umacaPassword);
        string.append(", artiNewUpdateTime -> " + artiNewUpdateTime);
        string.append(", artiLastUpdateTime -> " + artiLastUpdateTime);
        string.append(", artiUpdateFlg -> " + artiUpdateFlg);
        return string.toString();
    }
    
    /** IPATパスワードを設定する */
    public void setIpatPassword(String password){
        this.ipatPassword = password;
    }
    
    public String getIpatPassword(){
        return this.ipatPassword;
    }
    
    /** UMACAパスワードを設定する */
    public void setUmacaPassword(String password){
        this.umacaPassword = password;
    }
    
    public String getUmacaPassword(){
        return this.umacaPassword;
    }

    public String getDownloadServer(){
        return this.downloadServer;
    }

    public void setDownloadServer(String downServer){
        this.downloadServer = downServer;
    }

    public void setLastDownloadServer(String downloadServerFlag){
        this.lastDownloadServer = downloadServerFlag;
    }

    public String getLastDownloadServer(){
        return this.lastDownloadServer;
    }

    /**
     * 稼動モードを設定する
     * @param workingMode
     */
    public void setWorkingMode(String workingMode) {
        this.workingMode = workingMode;
    }

    /** お知らせ最新フラグをプリファレンスに保存を行う */
    public void saveNewsPreferences(String arti, String flg) {
        // Writes both values to the fields and to the same preference keys onCreate reads, so they
        // survive to the next launch.
        this.artiLastUpdateTime = arti;
        this.artiUpdateFlg = flg;
        
        PreferencesUtil.setPreference(this,
                PreferencesUtil.getResourseString(this, R.string.KEY_ARTI_UPDATE_TIME),
                this.artiLastUpdateTime);
        PreferencesUtil.setPreference(this,
                PreferencesUtil.getResourseString(this, R.string.KEY_ARTI_UPDATE_FLG),
                this.artiUpdateFlg);
        
    }

    /** お知らせの新登場のアイコン変更処理を行う */
    public boolean isChangeNewsIcon() {
        // Returns true when authStatus is non-blank and not "0" and either no last time is stored
        // or the last time is numerically smaller than the new one; for example last "100" and new
        // "150" give true, while equal values give false. A non-numeric stored time makes
        // Double.valueOf throw.
        boolean isReturn = false;
        if (ValidateUtil.isNullOrEmptyWithTrim(getArtiLastUpdateTime())
                && !ValidateUtil.isNullOrEmptyWithTrim(getAuthStatus())
                && !"0".equals(getAuthStatus())) {
            return true;
        } else {
        if (!ValidateUtil.isNullOrEmptyWithTrim(getArtiLastUpdateTime())
                && !ValidateUtil.isNullOrEmptyWithTrim(getArtiNewUpdateTime())
                && !ValidateUtil.isNullOrEmptyWithTrim(getAuthStatus())
                && !"0".equals(getAuthStatus())) {
                if ( Double.valueOf(getArtiLastUpdateTime()).compareTo(Double.valueOf(getArtiNewUpdateTime())) < 0) {
                    isReturn = true;
                }
            }
        }
        return isReturn;
    }

    public void setArtiNewUpdateTime(String arti) {
        // Only values that pass ValidateUtil.doubleCheck are considered, and a valid current value
        // is replaced only by a larger one: current "150" stays for "120" and becomes "200" for
        // "200". A blank current value, or one that fails doubleCheck, is simply replaced.
        if (ValidateUtil.doubleCheck(arti)) {
            if (ValidateUtil.isNullOrEmptyWithTrim(getArtiNewUpdateTime())) {
                this.artiNewUpdateTime = arti;
            } else if (ValidateUtil.doubleCheck(getArtiNewUpdateTime())) {
                if (Double.valueOf(getArtiNewUpdateTime()).compareTo(Double.valueOf(arti)) < 0) {
                    this.artiNewUpdateTime = arti;
                }
            } else {
                this.artiNewUpdateTime = arti;
            }
        }

    }
    
    public String getArtiUpdateFlg() {
        return artiUpdateFlg;
    }
    
    public String getArtiNewUpdateTime() {
        return artiNewUpdateTime;
    }
    
    public String getArtiLastUpdateTime() {
        return artiLastUpdateTime;
    }
   
    public void setArtiUpdateFlg(String artiUpdateFlg) {
        this.artiUpdateFlg = artiUpdateFlg;
    }

    public void setArtiLastUpdateTime(String artiLastUpdateTime) {
        this.artiLastUpdateTime = artiLastUpdateTime;
    }

    /**
     * オシラセポップアップがあるかのフラグを取得
     * @return
     */
    public boolean isOshiraseFileExists() {
        return oshiraseFileExistsFlg;
    }

    /**
     * オシラセポップアップがあるかのフラグを設定 <br>
     * @param setOshiraseFileExists
     */
    public void setOshiraseFileExistsFlg(Boolean setOshiraseFileExists) {
       // The Boolean argument is unboxed on assignment, so passing null throws.
       this.oshiraseFileExistsFlg = setOshiraseFileExists;
    }
    /**
     * オシラセポップアップを表示しているかのフラグを取得
     * @return
     */
    public boolean isOshiraseShowed() {
        return oshiraseShowedFlg;
    }

    /**
     * オシラセポップアップを表示しているかのフラグを設定
     * @param setOshiraseShowed
     */
    public void setOshiraseShowedFlg(boolean setOshiraseShowed) {
        this.oshiraseShowedFlg = setOshiraseShowed;
    }

    /**
     * オシラセポップアップファイルのファイル名を取得
     * @return
     */
    public String getOshirasePopFileName() {
        return oshirasePopFileName;
    }
    
    /**
     * オシラセポップアップファイルのファイル名を設定
     * @param readOshirasePopFileName
     */
    public void setOshirasePopFileName(String readOshirasePopFileName) {
        this.oshirasePopFileName = readOshirasePopFileName;
    }

    /** アプリケーションに登録されているURL排他制御時間を返却します。
     * @return exclusiveSec.
     */
    public int getExclusiveSec(){
        return this.exclusiveSec; 
    }

    public int getVersionUpHour(){
        return versionUpHour;
    }

    public int getMaxWindow(){
        return maxWindow;
    }

    public double getSettingVersion(){
        return settingVersion;
    }
    
    public String getDownloadUrl21(){
        return downloadUrl21;
    }

    public void setHttpReqHeader(Map<String, String> httpReqHeader) {
        this.httpReqHeader = httpReqHeader;
    }

    public Map<String, String> getHttpReqHeader() {
        return this.httpReqHeader;
    }

    public String getSuidRedirectUrl() {
        return suidRedirectUrl;
    }

    public String getSpModeValidUrls() {
        return spModeValidUrls;
    }

    public String getAuPaymentValidUrls() {
        return auPaymentValidUrls;
    }
    
    public String getEconValidUrls() {
        return econValidUrls;
    }
    
    public void setEconValidUrls(String econValidUrls) {
        this.econValidUrls = econValidUrls;
    }
    
    public String getDownloadUrlGalvevexGmode() {
        return downloadUrlGalvevexGmode;
    }
    
    public String getDownloadUrlGoogleGmode() {
        return downloadUrlGoogleGmode;
    }
    
    public String getDownloadUrlAuGmode() {
        return downloadUrlAuGmode;
    }
    
    public String getDownloadUrlGalvevexJmode() {
        return downloadUrlGalvevexJmode;
    }

    public String getDownloadUrlGoogleJmode() {
        return downloadUrlGoogleJmode;
    }
    
    public String getDownloadUrlAuJmode() {
        return downloadUrlAuJmode;
    }
    
    public String getDownloadUrlGalvevexJmodeLastGoogle() {
        return downloadUrlGalvevexJmodeLastGoogle;
    }

    public String getDownloadUrlGalvevexJmodeLastAu() {
        return downloadUrlGalvevexJmodeLastAu;
   }

    public void setReviewID(String reviewID) {
        this.reviewID = reviewID;
    }

    public String getReviewID() {
        return reviewID;
    }
    
    public void setReviewInfo(Map<String, String> reviewInfo) {
        this.reviewInfo = reviewInfo;
    }

    public Map<String, String> getReviewInfo() {
        return this.reviewInfo;
    }

    public int getLocalKeepDays() {
        return localKeepDays;
    }

    public int getReviewRedisplayHour() {
        return reviewRedisplayHour;
    }

    public String getReviewFeedbackUrl() {
        return reviewFeedbackUrl;
    }
    
    public String getSaveReviewInfoUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/ArKeiba/Revw0001.do");
    }
    
    public int getFooterMenuKind() {
        // Returns 0 when there is no view list; an empty list still fails inside getActiveView.
        if (getActiveView() == null) {
            return 0;
        } else {
            return getActiveView().getFooterMenuKind();
        }
    }

    public String getUnUpdatableVersions() {
        return unUpdatableVersions;
    }

    public List<String> getSchemePermissionUrlList() {
        return schemePermissionUrlList;
    }

    public void setSchemePermissionUrlList(List<String> schemePermissionUrlList) {
        this.schemePermissionUrlList = schemePermissionUrlList;
    }

	public boolean isStartUrlScheme() {
		return isStartUrlScheme;
	}

	public void setStartUrlScheme(boolean isStartUrlScheme) {
		this.isStartUrlScheme = isStartUrlScheme;
	}

	public boolean isTermFileLoaded() {
		return isTermFileLoaded;
	}

	public void setTermFileLoaded(boolean isTermFileLoaded) {
		this.isTermFileLoaded = isTermFileLoaded;
	}

	/**
	 * 利用規約の最新バージョンを取得
	 * @return
	 */
	public String getNewestTermVersion() {
		return newestTermVersion;
	}

	/**
	 * 利用規約の最新バージョンをセット
	 * @param newestTermVersion
	 */
	public void setNewestTermVersion(String newestTermVersion) {
		this.newestTermVersion = newestTermVersion;
	}

	/*
	 * 個人情報の取り扱いの最新バージョンを取得
	 * @return
	 */
	public String getNewestPersonalInfoVersion() {
		return newestPersonalInfoVersion;
	}

	/**
	 * 個人情報の取り扱いの最新バージョンをセット
	 * @param newestPersonalInfoVersion
	 */
	public void setNewestPersonalInfoVersion(String newestPersonalInfoVersion) {
		this.newestPersonalInfoVersion = newestPersonalInfoVersion;
	}

	/**
	 * 個人情報の取り扱いファイルの取得有無を返却
	 * @return
	 */
	public boolean isPersonalInfoFileLoaded() {
		return isPersonalInfoFileLoaded;
	}

	/**
	 * 個人情報の取り扱いの取得有無をセット
	 * @param isPersonalInfoFileLoaded
	 */
	public void setPersonalInfoFileLoaded(boolean isPersonalInfoFileLoaded) {
		this.isPersonalInfoFileLoaded = isPersonalInfoFileLoaded;
	}

	public String getRaceInfoByKey(String key) {
        // Requires an active view; a null or empty race-info map gives null rather than a lookup.
        Map<String, String> raceInfo = getActiveView().getRaceInfo();
        if (raceInfo == null || raceInfo.size() == 0) {
            return null;
        }
        return raceInfo.get(key);
    }

	public void setRaceInfo(Map<String, String> raceInfo) {
        // Stores the map on the current active view, so after the active position changes, the
        // stored info belongs to a different view.
        this.getActiveView().setRaceInfo(raceInfo);
    }

    public boolean isStartBillingNotify() {
        return isStartBillingNotify;
    }

    public void setStartBillingNotify(boolean isStartBillingNotify) {
        this.isStartBillingNotify = isStartBillingNotify;
    }

    /**
     * Googleアカウントを取得する
     */
    public void getGmailAccount(Context context) {
         new GetGmailAccount().getGoogleAccount(context, "");
    }

    /**
     * 高画質動画の公開時間を返却
     * @return 高画質動画の公開時間(HHmm)
     */
    public String getHighQualityVideoOpenTime() {
        return highQualityVideoOpenTime;
    }

    public String getIpatCoopForGoogle() {
         return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/android/ipat/ipat_redirect.html");
    }

    public String getUmacaCoopForGoogle() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/android/ipat/umaca/umaca_redirect.html");
    }
    
    public boolean isEnableSendHeader() {
        return this.isEnableSendHeader;
    }

    public String getLocalHamburgerUrl() {
        String pathHamburger =  FileUtil.getDataFilePath(getPackageName(), "hamburger/hamburger_menu.html");
        StringBuffer url = new StringBuffer("file://");
        url.append(pathHamburger);
        return url.toString();
    }

    public String getServerHamburgerUrl() {
        // Like the popup URL, a null file name yields a URL ending in "/android/null".
        StringBuffer url = new StringBuffer("https://");
        url.append(getDomain());
        url.append("/android/");
        url.append(getServerHamburgerFileName());
        return url.toString();
    }

    public String getPersonalInfoUrl() {
        return ScreenViewTracker.buildUrl(this, new StringBuffer("https://"), "/android/kojin.txt");
    }

    public String getServerHamburgerFileName() {
        return this.serverHamburgerFileName;
    }

    public void setServerHamburgerFileName(String serverHamburgerFileName) {
        this.serverHamburgerFileName = serverHamburgerFileName;
    }
    
    /**
     * Forwards only pause and resume to Adjust; every other callback is empty, and the private
     * constructor leaves onCreate as the place where it is created.
     */
    public static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        private AdjustLifecycleCallbacks() {
        }
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
        }
        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
        @Override
        public void onActivityStarted(Activity activity) {
        }
        @Override
        public void onActivityStopped(Activity activity) {
        }

    }

    public void removeWindow(int position) {
        // First, every view at or after the removed position has its position lowered by one,
        // including the view being removed.
        for(BrowserActivity.BrowserWebView webView:getWebViewList()) {
            if(position <= webView.getPosition()) webView.setPosition(webView.getPosition()-1);
        }

        // The view is taken out of the list and destroyed only if more than one view exists and
        // the index is in range.
        if(getWebViewList().size() > 1) {
            if (getWebViewList().size() > position) {
                BrowserActivity.BrowserWebView removeWebView = (BrowserActivity.BrowserWebView) getWebViewList().get(position);
                getWebViewList().remove(position);
                removeWebView.destroy();
            }
        }

        BrowserActivity.BrowserWebView webView;
        // Rewrites eight fixed slots, 0 through 7: each remaining view's URL, title and thumbnail
        // are stored for its index, a thumbnail not already named after its new position is copied
        // to "position.png", and the keys and thumbnail of empty slots are cleared.
        for (int i = 0; i < 8; i++) {
            if (i < getWebViewList().size()) {
                webView = (BrowserActivity.BrowserWebView) getWebViewList().get(i);
            } else {
                webView = null;
            }
            if (webView != null) {
                PreferencesUtil.setPreference(
                        getApplicationContext(),
                        ScreenViewTracker.appendIndex(i, "W000"),
                        webView.getUrl());
                PreferencesUtil.setPreference(
                        getApplicationContext(),
                        ScreenViewTracker.appendIndex(i, "T000"),
                        webView.getTitle());

                if (!webView.getImageFileName().equals(webView.getPosition() + ".png")) {
                    FileUtil.copyFile(FileUtil.getDataFilePath(getPackageName(),
                                    webView.getImageFileName()),
                            FileUtil.getDataFilePath(getPackageName(),
                                    webView.getPosition() + ".png"));
                    webView.setImageFileName(webView.getPosition() + ".png");
                }
            } else {
                PreferencesUtil.setPreference(
                        getApplicationContext(), "W000" + i,
                        null);
                PreferencesUtil.setPreference(
                        getApplicationContext(), "T000" + i,
                        null);

                FileUtil.deleteFile(FileUtil.getDataFilePath(getPackageName(),
                        i + ".png"));
            }
        }
        // If the removed view was last, the one before it becomes active: with three views,
        // removing position 2 leaves size 2 and selects 1, while removing position 0 selects 0.
        if (position == webViewList.size()) {
            // 末尾を削除した場合は一つ前の位置を選択
            setActivePosition(position - 1);
        } else {
            setActivePosition(position);
        }
    }


    public void removeAllWindow() {
        // Clears all eight persisted slots and thumbnails and selects position 0; webViewList
        // itself is not changed.
        for (int i = 0; i < 8; i++) {
            PreferencesUtil.setPreference(
                    getApplicationContext(), "W000"
                            + i, null);
            PreferencesUtil.setPreference(
                    getApplicationContext(), "T000"
                            + i, null);
            FileUtil.deleteFile(FileUtil.getDataFilePath(getPackageName(),
                    i + ".png"));
        }
        setActivePosition(0);
    }

    private String replaceCommaToPeriod(String info) {
        // Null or blank values are returned unchanged; otherwise every comma becomes a period, so
        // "A,B" becomes "A.B" and cannot split a User-Agent field.
        if (ValidateUtil.isNullOrEmptyWithTrim(info)) {
            return info;
        } else {
            return info.replace(",", ".");
        }
    }

    private void getAndroidManifest() {
        ApplicationUtil applicationUtil = ApplicationUtil.getInstance();

        // The flag is taken from the manifest first; only if that is false is the settings debug
        // flag used, so either source can turn it on.
        applicationUtil.setDebuggable(isDebuggable());
        if (!applicationUtil.isDebuggable()) {
            applicationUtil.setDebuggable(isDebugMode());
        }
    }
    /**
     * IPATのパスワードチェックボックスを初期化する
     */
    private void setChkboxIpatPassword() {

        // Turns the saved-password checkbox on when a non-blank IPAT password is stored and the
        // box is off; it never turns the box off.
        String password = PreferencesUtil.getIpatPassword(this);
        boolean chkbox  = PreferencesUtil.getChkboxIpatPassword(this);
        if (!ValidateUtil.isNullOrEmptyWithTrim(password)) {
            if(chkbox == false){
                String chkboxkey = PreferencesUtil.getResourseString(this, R.string.KEY_CHECKBOX_IPAT_PASSWORD);
                PreferencesUtil.setChkboxPreference(this, chkboxkey, true);
            }
        }
    }
    /**
     * UMACAのパスワードチェックボックスを初期化する
     */
    private void setChkboxUmacaPassword() {

        // Same rule for UMACA: a stored non-blank password turns the checkbox on, and nothing here
        // turns it off.
        String password = PreferencesUtil.getUmacaPassword(this);
        boolean chkbox  = PreferencesUtil.getChkboxUmacaPassword(this);
        if (!ValidateUtil.isNullOrEmptyWithTrim(password)) {
            if(chkbox == false){
                String chkboxkey = PreferencesUtil.getResourseString(this, R.string.KEY_UMACA_CHECKBOX_UMACA_PASSWORD);
                PreferencesUtil.setChkboxPreference(this, chkboxkey, true);
            }
        }
    }
}
