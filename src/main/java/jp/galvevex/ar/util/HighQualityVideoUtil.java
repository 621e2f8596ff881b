/*
 * Decides which quality a video URL is played at and starts VideoActivity with the chosen URL.
 * playVideo asks getPlayQuality for one of the three quality strings. Normal plays the given URL,
 * high rewrites it to its high-quality form first, and the select value opens a dialog whose
 * buttons can also save the choice as the new default. That default lives in shared preferences
 * under the default-quality key, which the radio-group helpers read and write too. Race-video URLs
 * stay at normal quality until the race date read from the URL's y= parameter, plus the
 * application's open time, has been reached.
 */
package jp.galvevex.ar.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import jp.galvevex.ar.R;
import jp.galvevex.ar.activity.VideoActivity;
import jp.galvevex.ar.common.GalveVexApplication;

/**
 * Holds only static helpers. The QUALITY_* strings are the only values it writes to the
 * default-quality preference. Its readers treat any other stored value, including a missing one,
 * the same way as "0".
 */
public class HighQualityVideoUtil {

    /** レース映像 */
    private static final String VIDEO_URL_RACE = "/ArKeiba/Mvid1001";
    /** レース情報映像（調教） */
    private static final String VIDEO_URL_CYOUKYOU = "/ArKeiba/Mvid1005";
    /** レース情報映像（パドック） */
    private static final String VIDEO_URL_PADOKKU = "/ArKeiba/Mvid1007";
    /** マルチカメラ */
    private static final String VIDEO_URL_MULTICAMERA = "/ArKeiba/Mvid1008";
    /** レース情報映像（地方競馬） */
    private static final String VIDEO_URL_LOCAL = "/ArKeiba/Mvid1003";
    /** パトロール */
    private static final String VIDEO_URL_PATROL = "/ArKeiba/Mvid1009";

    /** 選択する */
    private static final String QUALITY_SELECT = "0";
    /** 標準画質 */
    private static final String QUALITY_NORMAL = "1";
    /** 高画質 */
    private static final String QUALITY_HIGH = "2";

    /**
     * Private so the class is never instantiated.
     */
    private HighQualityVideoUtil() {
        super();
    }

    /**
     * 時間制約チェックを行う.
     * @param url URL
     * @return 制約チェック
     */
    private static boolean checkDate(Context context, String url) {
        // A URL with no readable date returns false, which getPlayQuality treats as not yet open.
        String raceDate = getRaceYMD(url);
        if (raceDate == null) {
            return false;
        }
        String time = getJraApplication(context).getHighQualityVideoOpenTime();
        // Appends the open time to the yyyyMMdd race date so it lines up with the yyyyMMddHHmm
        // current time. With a four-digit open time both are 12-digit strings, and the string
        // compare below then orders them like numbers.
        raceDate = raceDate + time;
        
        String currentTime = DateUtil.getCurrDateTimeFormatted("yyyyMMddHHmm");
        
        // Equal counts as open, so playback unlocks in the very minute the open time names.
        return 0 <= currentTime.compareTo(raceDate);
    }
    
    /**
     * RadioGroupのチェックボタンを状態を設定する
     * @param context
     * @param radio 画質選択Radio
     */
    public static void checkRadioButton(Context context, RadioGroup radio) {
        final String quality = PreferencesUtil.getPreference(context, R.string.KEY_HIGH_QUALITY_DEFAULT_SETTING);
        // A missing or unknown stored value selects the select button through
        // stringToIdForQuality's fallback.
        radio.check(stringToIdForQuality(quality));
    }

    /**
     * URLをlow --(string replace)--> high に
     * @param url
     * @return 高画質URL
     */
    private static String convertToHighQualityUrl(String url) {
        // Replaces every occurrence, e.g. a path ending /Mvid1001 becomes /Mvid2001. A URL without
        // the substring comes back unchanged, so its high-quality play uses the original address.
        return url.replace("Mvid100", "Mvid200");
    }

    /**
     * 高画質動画の開放時間情報を作成する
     * @param activity Activity
     * @return info
     */
    public static String createOpenTimeInfo(final Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("高画質動画はレース当日");
        // Uses the first two characters of the open time as the hour, e.g. 0930 gives 09. The
        // configured value must be at least two characters long or substring throws.
        sb.append(getJraApplication(activity).getHighQualityVideoOpenTime().substring(0, 2));
        sb.append("時頃より視聴できます。");
        return sb.toString();
    }

    /**
     * GalveVexApplicationを取得する
     * @param context Context
     * @return Application
     */
    private static GalveVexApplication getJraApplication(Context context) {
        // Accepts the application itself or any context whose application context is a
        // GalveVexApplication; anything else makes the cast throw ClassCastException.
        if (context instanceof GalveVexApplication) {
            return (GalveVexApplication) context;
        }
        return (GalveVexApplication) context.getApplicationContext();
    }

    /**
     * 再生画質を取得する
     * @param context
     * @param url　再生URL
     * @return 画質文字列("0"~"2")
     */
    private static String getPlayQuality(final Context context, final String url) {
        String quality = "";
        
        // Race-video URLs get normal quality whenever checkDate fails, including when the URL
        // carries no readable date. All other URLs skip this gate.
        if (!checkDate(context, url) && url.contains(VIDEO_URL_RACE)) {
            quality = QUALITY_NORMAL;
            return quality;
        }
        
        quality = PreferencesUtil.getPreference(context, R.string.KEY_HIGH_QUALITY_DEFAULT_SETTING);
        
        // A stored "2" plays high. Otherwise the Wi-Fi auto-high rule wins over a stored "1".
        // Anything else ends as "0", so the caller asks the user.
        if (QUALITY_HIGH.equals(quality)) {
            // 自動的に高画質で再生
        } else {
            // wifi接続時自動で高画質再生設定か？
            final boolean isHighConnectedWiFi = isHighQualityConnectedWifi(context);
            // Needs both the auto-high preference and an active or connecting Wi-Fi network.
            if (isHighConnectedWiFi && isConnectedWifi(context)) {
                // wifi接続時に自動的に高画質で再生
                quality = QUALITY_HIGH;
            } else if (QUALITY_NORMAL.equals(quality)) {
                // デフォルト設定画質で再生
            } else {
                // 選択してもらう
                quality = QUALITY_SELECT;
            }
        }
        
        return quality;
    }

    /**
     * 映像日付を取得する
     * @param url
     * @return 日付（"YYYYMMDD"型）
     */
    private static String getRaceYMD(String url) {
        int pos = url.indexOf("y=");
        if (pos < 0) {
            return null;
        }
        // pos moves past the two-character key, and at least 18 characters must follow it for the
        // fixed offsets used below.
        int len = url.length();
        pos += 2;
        if (len < pos + 18) {
            // 動画URLではない場合
            return null;
        }
        // パラメーターから日付情報を取得
        String subName = url.substring(pos, pos + 18);
        
        // Builds yyyyMMdd from fixed offsets in the 18-character value: year digits at 2-3, month
        // at 10-11 and day at 12-13. The other characters are ignored.
        StringBuilder name = new StringBuilder();
        // 年取得
        String strWork = subName.substring(2, 4);
        // Digits 35 and above get the prefix 19 and lower ones get 20, e.g. 34 gets 20 and 35 gets
        // 19. The compare works on strings, so non-digits are caught only by the parse below.
        if (strWork.compareTo("35") >= 0) {
            name.append("19");
        } else {
            name.append("20");
        }
        name.append(strWork);
        // 月日取得
        strWork = subName.substring(10, 12);
        name.append(strWork);
        strWork = subName.substring(12, 14);
        name.append(strWork);
        
        // 正常な日付かチェック
        String raceYMD = name.toString();
        try {
            // Rejects only non-numeric text. A value such as month 13 passes, so the result is all
            // digits rather than a checked calendar date.
            Integer.parseInt(raceYMD);
        } catch (NumberFormatException ignore) {
            return null;
        }
        return raceYMD;
    }
    /**
     * RadioButtonのIDから画質文字列に変換
     * @param id RadioButtonのID
     * @return 画質文字列("0"~"2")
     */
    private static String idToStringForQuality(final int id) {
        // Any id other than the normal and high buttons, including the select button, maps to "0".
        if (id == R.id.videoQualityNormal) {
            return QUALITY_NORMAL;
        } else if (id == R.id.videoQualityHigh) {
            return QUALITY_HIGH;
        }
        return QUALITY_SELECT; 
    }

    /**
     * チェックボックスの状態を取得する
     * @param view
     * @param id
     * @return　チェックボックスの状態
     */
    private static boolean isCheckedOnViewCheckBox(View view, int id) {
        // The view must contain a CheckBox with this id. A missing view gives a
        // NullPointerException and another widget type gives a ClassCastException.
        final CheckBox check = (CheckBox) view.findViewById(id);
        return check.isChecked();
    }

    /**
     * WIFI接続中かチェックする
     * @param context
     * @return 接続状態
     */
    private static boolean isConnectedWifi(final Context context) {
        
        boolean isWifiOn = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Connecting counts as connected. With no active network, netInfo is null and the result
        // is false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifiOn = true;
            }
        }
        return isWifiOn;
    }

    /**
     * WIFI接続時に自動的に高画質ビデオを再生するか
     * @param context コンテキスト
     * @return true：規定設定、false：再生対象としない
     */
    private static boolean isHighQualityConnectedWifi(Context context) {
        final Resources r = context.getResources();
        final String key = r.getString(R.string.KEY_HIGH_QUALITY_CONNECTED_WIFI);
        // The bool resource supplies the value used while the user has never set the preference.
        final boolean flg = r.getBoolean(R.bool.default_video_wifi_flg);
        final SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
        return pre.getBoolean(key, flg);
    }

    /**
     * 対象ＵＲＬかのチェックを行う
     * @param url URL
     * @return true:対象URL、false:対象外
     */
    public static boolean isTargetUrl(String url) {
        // Plain substring checks, so a matching path anywhere in the URL, even in its query, makes
        // it a target.
        return (url.contains(VIDEO_URL_RACE)
            || url.contains(VIDEO_URL_LOCAL)
            || url.contains(VIDEO_URL_CYOUKYOU)
            || url.contains(VIDEO_URL_PADOKKU)
            || url.contains(VIDEO_URL_MULTICAMERA)
            || url.contains(VIDEO_URL_PATROL));
    }

    public static void playVideo(final Activity activity, String url) {
        
        Context context = activity.getApplicationContext();
        // Preferences are read through the application context. The Activity itself is kept for
        // starting the player and showing dialogs.
        final String quality = getPlayQuality(context, url);
        // The high branch starts the player directly. The dialog's high button instead goes
        // through showAlert first.
        if (QUALITY_NORMAL.equals(quality)) {
            // 低画質再生
            startIntent(activity, url);
        } else if (QUALITY_HIGH.equals(quality)) {
            // 高画質再生
            url = convertToHighQualityUrl(url);
            startIntent(activity, url);
        } else {
            // 選択表示
            showSelectQualityDialog(activity, url);
        }
    }

    /**
     * RadioButtonのデフォルト設定を設定する
     * @param context
     * @param id 選択されたRadioButtonのID
     */
    public static void setDefaultPlayQualityWithRadioButton(final Context context, final int id) {
        // Stores the string for the given button. An unknown id stores "0", so later plays ask
        // again.
        PreferencesUtil.setPreference(context, R.string.KEY_HIGH_QUALITY_DEFAULT_SETTING,
                idToStringForQuality(id));
    }

    /**
     * デフォルト画質設定のセット
     * @param context
     * @param quality 画質文字列("0" ~ "2")
     */
    private static void setDefaultQuality(final Context context, final String quality) {
        // Called only from the dialog's remember checkbox, with "1" or "2".
        PreferencesUtil.setPreference(context, R.string.KEY_HIGH_QUALITY_DEFAULT_SETTING,
                quality);
    }

    /**
     * 確認メッセージを表示
     * @param activity
     * @param url 動画URL
     */
    private static void showAlert(final Activity activity, final String url) {

        Context context = activity.getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = context.getResources().getString(R.string.KEY_HIGH_QUALITY_PACKET_ALERT);
        // The warning is on by default. It is skipped only after the user has confirmed once with
        // the disable checkbox ticked, which stores false under this key.
        if (prefs.getBoolean(key, true)) {
            // 確認メッセージ表示
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("注意");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(true);
            builder.setMessage("高画質動画の再生は大量のデータ通信が発生します。再生してもよろしいですか？");
            // Inflated with a null parent as the dialog's content, and the OK handler later reads
            // its checkbox.
            final View checkView = LayoutInflater.from(activity).inflate(R.layout.disable_check, null);
            builder.setView(checkView);
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 確認メッセージを無効にするか
                            if (isCheckedOnViewCheckBox(checkView, R.id.disable_check)) {
                                // Cleared only when OK is pressed with the box ticked; apply
                                // writes the change in the background before the player starts.
                                prefs.edit().putBoolean(key, false).apply();
                            }
                            startIntent(activity, url);
                        }
                    });
            // Cancel has no listener, so the dialog just closes without playing or saving
            // anything.
            builder.setNegativeButton("キャンセル", null);
            builder.show();
        } else {
            // 確認なしで動画再生表示
            startIntent(activity, url);
        }
    }
    /**
     * AlertDaialogを表示
     * @param activity
     * @param url 再生URL
     */
    private static void showSelectQualityDialog(final Activity activity, final String url) {
        // The application context is kept for the preference writes in the button handlers, which
        // run after this method has returned.
        final Context context = activity.getApplicationContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("動画画質選択");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(true);
        builder.setMessage("標準画質/高画質を選択してください。");
        final View checkView = LayoutInflater.from(activity).inflate(R.layout.video_default_check, null);
        builder.setView(checkView);
        // The positive slot holds the normal button and the negative slot holds the high button.
        // Cancelling the dialog plays nothing.
        builder.setPositiveButton("標準画質", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A ticked box saves this choice as the default, so getPlayQuality no longer
                // returns "0" and later plays skip this dialog.
                if (isCheckedOnViewCheckBox(checkView, R.id.video_default_check)) {
                    setDefaultQuality(context, QUALITY_NORMAL);
                }
                startIntent(activity, url);
            }
        });
         builder.setNegativeButton("高画質", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isCheckedOnViewCheckBox(checkView, R.id.video_default_check)) {
                    setDefaultQuality(context, QUALITY_HIGH);
                }

                // The URL is converted before the warning, so the player gets the high-quality
                // form whether or not the warning shows.
                showAlert(activity, convertToHighQualityUrl(url));
            }
        });
        builder.show();
    }

    /**
     * 動画画面を起動する
     * @param activity
     * @param url 動画URL
     */
    private static void startIntent(final Activity activity, final String url) {
        // 動画表示Activityを起動
        final Intent intent = new Intent(activity.getApplicationContext(), VideoActivity.class);
        // The address travels as the url string extra with ACTION_VIEW. The Intent is built from
        // the application context but started from the Activity.
        intent.putExtra("url", url);
        intent.setAction(Intent.ACTION_VIEW);
        activity.startActivity(intent);
    }

    /**
     * 画質文字列からIDに変換
     * 
     */
    private static int stringToIdForQuality(String quality) {
        // Null or unknown strings fall back to the select button, the reverse of
        // idToStringForQuality.
        if (QUALITY_NORMAL.equals(quality)) {
            return R.id.videoQualityNormal;
        } else if (QUALITY_HIGH.equals(quality)) {
            return R.id.videoQualityHigh;
        }
        return R.id.videoQualitySelect;
    }
}
