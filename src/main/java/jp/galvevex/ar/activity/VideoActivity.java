/*
 * Plays a streaming video in a VideoView after authenticating the URL passed in the intent extra
 * "url", with picture-in-picture, orientation-dependent layout and a side web panel for some
 * videos. At creation, AuthTask runs movieAuth off the main thread: an HTTP GET carrying the
 * WebView cookies returns JSON whose CODE selects either playback of the returned URL or one of
 * several error dialogs. After a successful start, one-time guide dialogs are queued in
 * dialogQueue and shown one after another, each dismissal triggering the next, with a preference
 * flag keeping each from showing again. Playback errors re-run the authentication and reload up to
 * MAX_RETRY times, while a repeating handler task records the play position used for seeking after
 * reloads and resumes. The side web view is checked by DENMContentsChecker through a JavaScript
 * bridge and replaced with a local error page when the loaded head lacks a marker tag.
 */
package jp.galvevex.ar.activity;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.ScreenViewTracker;

import app.view.compat.GestureDetectorHolder;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import jp.galvevex.ar.R;
import jp.galvevex.ar.common.JavaScript;
import jp.galvevex.ar.common.JavaScriptEntryPoint;
import jp.galvevex.ar.common.GalveVexActivity;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexSlidableWebView;
import jp.galvevex.ar.js.GetYoso;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.PreferencesUtil;
import jp.galvevex.ar.util.StringUtil;
import jp.galvevex.ar.util.ValidateUtil;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class VideoActivity extends GalveVexActivity {

    private static final int DIALOG_APP_ERROR = 1;
    private static final int DIALOG_MAINTENANCE_ERROR = 3;
    private static final int DIALOG_NONE = 0;
    private static final int DIALOG_SYSTEM_ERROR = 2;
    /**
     * Result codes as they appear in the CODE field of the authentication JSON; showErrorDialog
     * compares the stored code with these, while movieAuth tests the literals "0" and "5", which
     * equal RC_OK and RC_COURSE_GOOGLE_ERROR.
     */
    private static final String RC_ACCESS_ERROR = "3";
    private static final String RC_AUTH_ERROR = "1";
    private static final String RC_COURSE_ERROR = "2";
    private static final String RC_COURSE_GOOGLE_ERROR = "5";
    private static final String RC_HIGH_QUALITY_VIDEO_ERROR = "6";
    private static final String RC_NOT_FOUND = "4";
    private static final String RC_OK = "0";
    private static final String RC_SYSTEM_ERROR = "9";
    /**
     * Period in milliseconds of the position-recording runnable started in onCreate.
     */
    private static final int REPEAT_INTERVAL = 3000;
    /**
     * onError re-authenticates while retryCount is below this; errors one to three raise the count
     * 0 to 1 to 2 to 3, and a fourth error in a row shows the system error dialog and resets the
     * count to 0.
     */
    private static final int MAX_RETRY = 3;
    private static final String SYSTEM_ERROR_MSG = "ご希望の動画は現在ご利用いただくことができません。\nしばらく時間をおいて再度アクセスしてください。";
    private static final String MAINTENANCE_ERROR_MSG = "サーバーメンテナンス中です。";
    /**
     * Substrings looked for with contains in authUrl; a match enables the side web view and its
     * guide dialog, and controls whether that view is hidden and shown again around
     * picture-in-picture.
     */
    private static final List<String> DENM_ON_VIDEO_AVAILABLE_URL_PART = Collections.unmodifiableList(new ArrayList<String>() {{
        add("Mvid1001");
        add("Mvid1007");
        add("Mvid2001");
        add("Mvid2007");
        add("Mvid1008");
        add("Mvid1009");
        add("Mvid2008");
        add("Mvid2009");
    }});

    /**
     * Substrings checked by addDialogQueue; if authUrl contains any of them, the HIGH_QUALITY
     * guide is queued after a successful authentication.
     */
    private static final List<String> SHOW_HIGH_QUALITY_DIALOG_URL_LIST = Collections.unmodifiableList(new ArrayList<String>() {{
        add("Mvid1001");
        add("Mvid1003");
        add("Mvid1005");
        add("Mvid1007");
        add("Mvid1008");
        add("Mvid1009");
        add("Mvid2001");
        add("Mvid2003");
        add("Mvid2005");
        add("Mvid2006");
        add("Mvid2007");
        add("Mvid2008");
        add("Mvid2009");
    }});

    /**
     * Set by every alert-building method and not cleared anywhere in this class, so once any alert
     * has been built, onError and onResume stop creating the loading spinner.
     */
    private AlertDialog.Builder alertDialogBuilder;
    private GalveVexApplication appBean;
    private String authUrl;
    private String buttonTitle;
    /**
     * CODE value from the last authentication response, kept even when movieAuth returns failure,
     * so showErrorDialog can choose its title, message and buttons.
     */
    private String code;
    /**
     * Playback position in milliseconds used for seeking after prepare, reload and resume;
     * refreshed by the repeating runnable and by onError, and restored from saved state.
     */
    private int currentPosition;
    private GestureDetectorHolder detector;
    /**
     * Playable URL with the user agent appended as "ua"; stays null until an authentication
     * returns code "0".
     */
    private String movieUrl;
    /**
     * Error text from the MSG field, with the "|||" line markers from movieAuth turned back into
     * newlines.
     */
    private String msg;
    /**
     * True from entering picture-in-picture until onResume runs outside that mode; while true,
     * onStop finishes the activity, and onResume skips both the spinner and the seek.
     */
    private boolean isPictureInPictureModeChanged;
    private MediaController mediaController;
    private GalveVexSlidableWebView slidableWebView;
    private LinearLayout frameLayout01;
    private LinearLayout frameLayout02;
    private ImageView closeImage;
    private ImageView closeImageLand;
    private ImageView pip_button;
    private ImageView pip_button_land;
    private VideoView videoView;
    /**
     * The video view's own layout params object; changeOrientationSettings changes its
     * bottomMargin and sets it back on the view.
     */
    FrameLayout.LayoutParams params;
    private PictureInPictureParams.Builder mPictureInPictureParamsBuilder;
    private ProgressDialog mProgressDialog;
    /**
     * Once an alert has been shown, portrait layout stops recalculating the video's bottom margin.
     */
    private boolean alertDialogShowFlg = false;
    private int retryCount = 0;
    private String linkUrl;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * FIFO of one-time guide dialogs drained by continuousShowDialog, one per dismissal.
     */
    private Queue<Dialog> dialogQueue = new ArrayDeque<>();
    private Runnable runnable;

    // シングルタップを検知したときの処理を記述したListener
    private GestureDetector.SimpleOnGestureListener simpleOnGestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Skipped in picture-in-picture because the controller is detached from the video view
            // in that mode.
            if ((mediaController != null) && !isInPictureInPictureMode()) {
                // MediaControllerの表示を、画面をタップする度にON/OFFする
                if (mediaController.isShowing()) {
                    mediaController.hide();
                } else {
                    mediaController.show();
                }
            }
            // Returning false leaves the event unconsumed by this listener.
            return false;
        }
    };

    /**
     * Shared by both picture-in-picture buttons; the view id decides the action.
     */
    private final View.OnClickListener mOnClickListener = this::handlePipClick;

    // PIPボタン押下時の処理（ClickDispatcherから呼出し）
    static void onPipButtonClick(VideoActivity activity, View view) {
        activity.handlePipClick(view);
    }

    // PIPボタン押下時の処理
    private void handlePipClick(View view) {

        // Both portrait and landscape buttons lead to the same minimize call; other ids are
        // ignored.
        switch(view.getId()){
            case R.id.pip_button:
            case R.id.pip_button_land:
                minimize();
                break;
        }
    }

    /**
     * Queues the dialog at most once, on the first target found in authUrl; authUrl must be
     * non-null, e.g. a URL containing "Mvid1003" queues HIGH_QUALITY but matches no DENM_ON_VIDEO
     * part.
     */
    private void addDialogQueue(Dialog dialog, List<String> targetList) {
        for (String target : targetList) {
            if (authUrl.contains(target)) {
                dialogQueue.add(dialog);
                return;
            }
        }
    }

    /**
     * 画面の向きに合わせてレイアウトを切り替える
     *
     * @param orientation 画面の向き
     */
    private void changeOrientationSettings(int orientation) {

        // Landscape lays the containers side by side, hides the second container and drops the
        // bottom margin so the video takes the full height.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            frameLayout01.setOrientation(LinearLayout.HORIZONTAL);
            frameLayout02.setVisibility(View.GONE);
            params.bottomMargin = 0;
            videoView.setLayoutParams(params);

            // 横向き用のボタンを表示
            if (!isInPictureInPictureMode()) {
                pip_button_land.setVisibility(View.VISIBLE);
                pip_button.setVisibility(View.GONE);
                closeImage.setVisibility(View.GONE);
                closeImageLand.setVisibility(View.VISIBLE);
                Drawable d = closeImageLand.getDrawable();
                // setVisible with restart true restarts the drawable if it is animated, each time
                // the button is shown.
                d.setVisible(true, true);
            }
        } else {

            frameLayout01.setOrientation(LinearLayout.VERTICAL);
            frameLayout02.setVisibility(View.VISIBLE);
            // getHeight is 0 before the close image has been laid out, so this margin depends on
            // when it runs; onWindowFocusChanged also calls this method.
            if (!alertDialogShowFlg) {
                params.bottomMargin = closeImage.getHeight();
                videoView.setLayoutParams(params);
            }
            // 横向き用のボタンを非表示
            pip_button_land.setVisibility(View.GONE);
            // The portrait branch shows these buttons without checking picture-in-picture mode.
            pip_button.setVisibility(View.VISIBLE);
            closeImageLand.setVisibility(View.GONE);
            closeImage.setVisibility(View.VISIBLE);
            Drawable d = closeImage.getDrawable();
            d.setVisible(true, true);
        }
    }

    /**
     * One step of the guide chain: showDialog either shows the dialog, whose dismissal calls back
     * here, or skips straight to the next one; the chain stops when poll returns null on an empty
     * queue.
     */
    private void continuousShowDialog() {
        Dialog dialog = dialogQueue.poll();
        if (dialog == null) return;

        showDialog(dialog.id, dialog.title, dialog.message);
    }

    /**
     * Runs only when the user preference asks for fixed landscape. Rotation 0 or 90 always
     * requests LANDSCAPE; rotation 180 or 270 requests REVERSE_LANDSCAPE if the current layout is
     * already landscape, otherwise LANDSCAPE.
     */
    private void fixOrientationLandscape() {

        boolean isFixOrientationToLandscape = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                PreferencesUtil.getResourseString(getApplicationContext(), R.string.KEY_VIDEO_ORIENTATION_FIX_FLG),
                getResources().getBoolean(R.bool.default_video_orientation_fix_flg));
        if (!isFixOrientationToLandscape) {
            return;
        }

        int orientation = getResources().getConfiguration().orientation;
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        if (displayRotation != Surface.ROTATION_180 && displayRotation != Surface.ROTATION_270) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * 動画認証URLからユーザ判別用文字列(y)を取得する
     *
     * @param authUrl 動画認証URL
     * @return ユーザ判別用文字列(y)
     */
    private String getYParamFromVideoAuthUrl(String authUrl) {
        // A null or blank URL yields an empty string, which loadDenmOnVideo treats as no panel.
        if (ValidateUtil.isNullOrEmptyWithTrim(authUrl)) {
            return "";
        }
        try {
            // Parses and decodes the query string; the first parameter named "y" wins, e.g.
            // "...?a=1&y=abc&y=def" gives "abc".
            List<NameValuePair> parseList = URLEncodedUtils.parse(new URI(authUrl), "UTF-8");
            for(NameValuePair param : parseList) {
                if("y".equals(param.getName())) {
                    return param.getValue();
                }
            }
        } catch (URISyntaxException e) {
            // A malformed URI is logged and treated like a missing parameter.
            LogUtil.w(e);
        }
        return "";
    }

    /**
     * Without a "y" value the panel is set GONE; with a value but no matching URL part it stays
     * INVISIBLE from onCreate. The break keeps to one page load and one queued guide even if
     * several parts match.
     */
    private void loadDenmOnVideo() {
        String y = getYParamFromVideoAuthUrl(authUrl);
        if (ValidateUtil.isNullOrEmptyWithTrim(y)) {
            slidableWebView.setVisibility(View.GONE);
            return;
        }

        for (String target : DENM_ON_VIDEO_AVAILABLE_URL_PART) {
            if (authUrl.contains(target)) {
                slidableWebView.setVisibility(View.VISIBLE);
                setupDrawerContents();
                slidableWebView.loadUrl(appBean.getDenmOnVideoUrl(y));
                dialogQueue.add(Dialog.DENM_ON_VIDEO);
                break;
            }
        }
    }

    /**
     * 動画認証を実行します。
     *
     * @return 0:成功 1:認証エラー 2:システムエラー 3:メンテナンス中
     */
    private int movieAuth() {
        // A new client per call: 3 s connect timeout, 30 s read timeout, and the app's user agent.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, appBean.getUserAgent());
        CookieManager cookieManager = CookieManager.getInstance();
        String topPageUrl = appBean.getTopPageUrl();
        // Cookies the WebView holds for the top page are copied onto this request, so the server
        // sees the same session as the in-app browser.
        String cookie = cookieManager.getCookie(topPageUrl);

        HttpGet httpGet = new HttpGet(authUrl);
        httpGet.setHeader("Cookie", cookie);

        HttpResponse response;
        try {
            response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // 503 is reported as maintenance (3) before the general non-200 check turns every
            // other status into 2.
            if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                // サーバーメンテナンス中の場合
                return 3;
            }
            if (statusCode != HttpURLConnection.HTTP_OK) {
                // HTTP200OK以外はエラー
                return 2;
            }
            // The body is decoded as Shift-JIS; CRLF pairs are removed first, so only bare LF
            // breaks become "|||" markers, e.g. "a\nb" becomes "a|||b" while "a\r\nb" becomes
            // "ab".
            String responseText = EntityUtils.toString(response.getEntity(), "Shift-JIS");
            responseText = responseText.replace("\r\n", "");
            responseText = responseText.replace("\n", "|||");
            JSONObject json = new JSONObject(responseText);
            // Stored in the field before branching, so the code survives for showErrorDialog even
            // if a later getString throws.
            code = json.getString("CODE");
            if ("0".equals(code)) {
                movieUrl = json.getString("URL");
                // The user agent is URL-encoded as Shift_JIS and added as an extra query
                // parameter, which assumes the returned URL already has a query part.
                movieUrl += "&ua=" + URLEncoder.encode(appBean.getUserAgent(), "Shift_JIS");
                return 0;
            }
            // For non-zero codes MSG and URL_LINK1 must be present; getString throws JSONException
            // if either is missing, which the catch turns into 2 after code was already stored.
            msg = json.getString("MSG");
            msg = msg.replace("|||", "\n");
            linkUrl = json.getString("URL_LINK1");
            // Only code "5" carries BUTTON1, later used as the positive button label.
            if ("5".equals(code)) {
                buttonTitle = json.getString("BUTTON1");
            }
            return 1;
        } catch (Exception e) {
            return 2;
        }
    }

    private void setupDrawerContents() {
        // One checker instance is shared by the client and the JavaScript bridge, so page-finished
        // calls and the script callback see the same hasError and webViewRef.
        VideoWebViewClient webViewClient = new VideoWebViewClient(new DENMContentsChecker());
        slidableWebView.setWebViewClient(webViewClient);
        slidableWebView.setHorizontalScrollBarEnabled(false);

        // JavaScriptからアプリの機能を呼び出すためのインターフェース
        slidableWebView.addJavascriptInterface(new JavaScriptEntryPoint(this), "GALVEVEX");

        // 該当ページがDENM1003のUniqueTagを持っているか
        slidableWebView.addJavascriptInterface(webViewClient.contentsChecker, "DENMContentsChecker");

        // Overview mode, wide viewport and built-in zoom without on-screen controls let
        // desktop-width pages fit the panel and be pinch-zoomed.
        WebSettings webSettings = slidableWebView.getSettings();
        // アプリのUAを設定
        webSettings.setUserAgentString(appBean.getUserAgent());
        // 最低限必要な設定を有効化
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }

    /**
     * key is a string resource id whose text is used as the preference key. A dialog already
     * confirmed, or an activity that is finishing, skips to the next queued one, so while
     * finishing the queue is drained without showing anything.
     */
    private void showDialog(int key, String title, String msg) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        final String shownDialogKey = getResources().getString(key);
        boolean isShown = pref.getBoolean(shownDialogKey, false);
        if (isFinishing() || isShown) {
            continuousShowDialog();
            return;
        }

        // 進捗ダイアログが表示されていれば閉じる
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setIcon(R.drawable.icon);
        // Not cancelable, so only OK closes it; the "already shown" flag is written only on OK,
        // and onDismiss continues the chain.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pref.edit().putBoolean(shownDialogKey, true).apply();
            }
        });
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                continuousShowDialog();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        alertDialogShowFlg = true;
    }

    /**
     * Shows the failure reported by movieAuth return 1, using the code, msg, linkUrl and
     * buttonTitle fields it stored.
     */
    private void showErrorDialog() {
        // 処理中のダイアログを閉じる
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (isFinishing()) {
            return;
        }

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("動画を再生できません");
        // Code "6" replaces the title set just above.
        if(RC_HIGH_QUALITY_VIDEO_ERROR.equals(code)) {
            alertDialogBuilder.setTitle("高画質動画は再生できません");
        }
        // && binds tighter than ||, so the fallback text is used when msg is null or when the code
        // is none of the listed ones, e.g. code "7" with a server message still shows
        // SYSTEM_ERROR_MSG.
        if (msg == null ||
                !RC_AUTH_ERROR.equals(this.code) &&
                        !RC_COURSE_ERROR.equals(this.code) &&
                        !RC_ACCESS_ERROR.equals(this.code) &&
                        !RC_NOT_FOUND.equals(this.code) &&
                        !RC_COURSE_GOOGLE_ERROR.equals(this.code) &&
                        !RC_SYSTEM_ERROR.equals(this.code) &&
                        !RC_HIGH_QUALITY_VIDEO_ERROR.equals(this.code)) {
            msg = SYSTEM_ERROR_MSG;
        }
        alertDialogBuilder.setMessage(StringUtil.editDialogMessageForOver9(msg));
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setCancelable(true);
        // Code "1" gets three buttons, "2" a purchase button, "5" a button labelled by the server;
        // each link button opens BrowserActivity with linkUrl and then finishes this activity.
        if (RC_AUTH_ERROR.equals(this.code)) {
            alertDialogBuilder.setPositiveButton("JRA-VAN IDを取得", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(VideoActivity.this, BrowserActivity.class);
                    intent.putExtra("url", linkUrl);
                    startActivity(intent);
                    finish();
                }
            });
            alertDialogBuilder.setNeutralButton("アプリを終了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(VideoActivity.this, BrowserActivity.class);
                    // Sends the "terminate" flag instead of a URL to BrowserActivity.
                    intent.putExtra("terminate", true);
                    startActivity(intent);
                    finish();
                }
            });
            alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else if (RC_COURSE_ERROR.equals(this.code)) {
            alertDialogBuilder.setPositiveButton("動画コースの購入", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(VideoActivity.this, BrowserActivity.class);
                    intent.putExtra("url", linkUrl);
                    startActivity(intent);
                    finish();
                }
            });
            alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else if (RC_COURSE_GOOGLE_ERROR.equals(this.code)) {
            alertDialogBuilder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(VideoActivity.this, BrowserActivity.class);
                    intent.putExtra("url", linkUrl);
                    startActivity(intent);
                    finish();
                }
            });
            alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        alertDialogShowFlg = true;
    }

    /**
     * システムエラーダイアログを表示する
     *
     * @param s 表示文言
     */
    private void showSystemErrorDialog(String s) {
        // 処理中のダイアログを閉じる
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (isFinishing()) {
            return;
        }

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("動画を再生できません");
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setCancelable(true);
        s = StringUtil.editDialogMessageForOver9(s);
        alertDialogBuilder.setMessage(s);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        alertDialogShowFlg = true;
    }

    @Override
    public boolean canExecutableJavaScript(JavaScript javaScript) {
        if (javaScript instanceof GetYoso) {
            return true;
        }
        return false;
    }

    /**
     * Uses the video view's current size in pixels as the window ratio, e.g. 1920x1080 gives
     * 1920:1080; the builder is reused, so the ratio also stays in the params set later.
     */
    public void minimize() {
        Rational aspectRatio = new Rational(videoView.getWidth(), videoView.getHeight());
        setPictureInPictureParams(mPictureInPictureParamsBuilder.setAspectRatio(aspectRatio).build());
        enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
    }

    @Override
    public void onBackPressed() {
        // The side panel gets the back key first, and the activity handles it only when the panel
        // does not.
        if (!slidableWebView.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);

        changeOrientationSettings(config.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Application object supplying the user agent, top page URL and side-panel URL.
        appBean = (GalveVexApplication) getApplication();

        setContentView(R.layout.video_layout);

        videoView = (VideoView) this.findViewById(R.id.videoView);

        // mediacontrollerの設定
        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);

        // ビデオとwebViewの重なり対応
        videoView.setZOrderOnTop(true);
        videoView.setDuplicateParentStateEnabled(true);
        videoView.setZOrderMediaOverlay(true);

        frameLayout01 = (LinearLayout) findViewById(R.id.FrameLayout01);
        frameLayout02 = (LinearLayout) findViewById(R.id.FrameLayout02);

        closeImage = (ImageView) findViewById(R.id.ImageView_VideoClose);
        closeImageLand = (ImageView) findViewById(R.id.ImageView_VideoClose_land);
        // Captured once here; later orientation changes mutate this same object.
        params = (FrameLayout.LayoutParams) videoView.getLayoutParams();

        slidableWebView = findViewById(R.id.slidable_webview);

        pip_button = findViewById(R.id.pip_button);
        pip_button_land = findViewById(R.id.pip_button_land);
        isPictureInPictureModeChanged = false;
        mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
        // From API 31 the params carry automatic entry into picture-in-picture, set up through a
        // helper from the Google Play services library.
        if (Build.VERSION.SDK_INT >= 31) {
            setPictureInPictureParams(com.google.android.gms.common.internal.PictureInPictureAutoEnter.enable(mPictureInPictureParamsBuilder).build());
        }

        slidableWebView.setToggleButton(findViewById(R.id.toggle_button));
        // goneではなくINVISIBLEにしておいて後で可視化する
        slidableWebView.setVisibility(View.INVISIBLE);

        detector = new GestureDetectorHolder(this, simpleOnGestureListener);

        // 再生完了時の処理
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {

                // A clean finish clears the retry count and pauses on the last frame.
                retryCount = 0;
                videoView.pause();
            }
        });

        // 動画再生準備完了時の処理
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {

                retryCount = 0;

                // Seeks to the recorded position before starting, so a reload or re-prepare
                // continues where it was.
                videoView.seekTo(currentPosition);
                videoView.start();
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });

        // 動画再生失敗時の処理
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                if (retryCount >= MAX_RETRY) {
                    showSystemErrorDialog(SYSTEM_ERROR_MSG);
                    retryCount = 0;
                } else {
                    // The spinner is shown only when no alert was ever built and none is already
                    // open.
                    if (alertDialogBuilder == null && mProgressDialog == null) {
                        // 動画のアクセス処理中ダイアログ
                        mProgressDialog = new ProgressDialog(VideoActivity.this);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setMessage("動画を読み込み中です...");
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.show();
                    }

                    // movieAuth is network I/O, so it runs off the main thread and the reload follows
                    // on the UI thread. Its result is ignored; movieUrl stays unchanged if it fails.
                    new AsyncTask<Object, Integer, Integer>() {
                        @Override
                        public Integer doInBackground(Object... param) {
                            return movieAuth();
                        }

                        @Override
                        public void onPostExecute(Integer result) {
                            // Position is read just before swapping the URI, so playback resumes
                            // from where the error left it.
                            currentPosition = videoView.getCurrentPosition();
                            videoView.pause();
                            videoView.requestFocus();
                            videoView.refreshDrawableState();
                            videoView.destroyDrawingCache();
                            videoView.setVideoURI(Uri.parse(movieUrl));
                            videoView.start();
                            videoView.seekTo(currentPosition);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
                    // Incremented as soon as the task is queued, before it completes, so several
                    // quick errors count toward MAX_RETRY.
                    retryCount = retryCount + 1;
                }
                // Returning true marks the error as handled, so the completion listener is not
                // called for it.
                return true;
            }
        });

        pip_button.setOnClickListener(mOnClickListener);
        pip_button_land.setOnClickListener(mOnClickListener);

        // 終了ボタンクリック
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 終了ボタンクリック
        closeImageLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Fields start null in each new instance and onRestoreInstanceState runs only after
        // onCreate, so this branch runs on every creation and re-authenticates from the intent
        // extra.
        if (authUrl == null) {
            authUrl = getIntent().getStringExtra("url");
            if (authUrl == null) {
                showSystemErrorDialog(SYSTEM_ERROR_MSG);
            } else {
                AuthTask task = new AuthTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
            }
        }
        // Every REPEAT_INTERVAL ms, while the video is playing, resets retryCount and records the
        // position, then reschedules itself; onDestroy removes it.
        runnable = new Runnable() {

            @Override
            public void run() {

                if (videoView.isPlaying()) {
                    retryCount = 0;
                    currentPosition = videoView.getCurrentPosition();
                }
                handler.postDelayed(this, REPEAT_INTERVAL);
            }
        };
        handler.postDelayed(runnable, REPEAT_INTERVAL);

        // Applied last, after the views and listeners are set up.
        fixOrientationLandscape();
    }

    @Override
    public void onDestroy() {

        // Stops the repeating task and tears down the web view, detaching its client before
        // destroying it.
        super.onDestroy();

        mediaController = null;
        handler.removeCallbacks(runnable);
        slidableWebView.setWebViewClient(null);
        slidableWebView.destroy();
    }

    @Override
    public void onPause() {

        super.onPause();
        // In picture-in-picture the video keeps playing; otherwise it pauses and the spinner is
        // closed.
        if (!isInPictureInPictureMode()) {
            videoView.pause();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
                                              Configuration config) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, config);

        // Entering the small window hides every control, hides the side panel for matching URLs
        // and detaches the media controller, so taps cannot bring it back.
        if (isInPictureInPictureMode) {
            mediaController.hide();
            isPictureInPictureModeChanged = true;
            pip_button.setVisibility(View.GONE);
            pip_button_land.setVisibility(View.GONE);
            for (String target : DENM_ON_VIDEO_AVAILABLE_URL_PART) {
                if (authUrl.contains(target)) {
                    slidableWebView.setVisibility(View.GONE);
                }
            }
            closeImage.setVisibility(View.GONE);
            closeImageLand.setVisibility(View.GONE);
            videoView.setMediaController(null);
        } else {
            // Leaving the small window shows the controller again and restores the side panel only
            // for URLs that enable it.
            mediaController.show();
            for (String target : DENM_ON_VIDEO_AVAILABLE_URL_PART) {
                if (authUrl.contains(target)) {
                    slidableWebView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Resumes playback if the mode change left the video stopped.
        if (!videoView.isPlaying()) {
            videoView.resume();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the URLs and position saved by onSaveInstanceState; position defaults to 0.
        authUrl = savedInstanceState.getString("authUrl");
        movieUrl = savedInstanceState.getString("movieUrl");
        currentPosition = savedInstanceState.getInt("currentPosition", 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenViewTracker.logEvent("screen_name", "動画再生", FirebaseAnalytics.getInstance(this), "screen_view");

        // Shows the loading spinner on resume unless an alert was already built, a spinner is
        // already open, or the activity is returning from picture-in-picture.
        if (alertDialogBuilder == null && mProgressDialog == null && isPictureInPictureModeChanged == false) {
            // 動画のアクセス処理中ダイアログ
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("動画を読み込み中です...");
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }

        // With a known URL the video is brought forward and made visible; the seek is skipped
        // after picture-in-picture so playback is not rewound to the last recorded position.
        if (movieUrl != null) {
            videoView.requestFocus();
            videoView.bringToFront();
            videoView.refreshDrawableState();
            videoView.setVisibility(View.VISIBLE);
            if (!isPictureInPictureModeChanged) {
                videoView.seekTo(currentPosition);
            }
        }

        // The flag is cleared only once the activity is out of picture-in-picture, so onStop still
        // sees it while the small window is up.
        if (!isInPictureInPictureMode()) {
            isPictureInPictureModeChanged = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("authUrl", authUrl);
        savedInstanceState.putString("movieUrl", movieUrl);
        // Saves the live position rather than the last value recorded by the runnable.
        savedInstanceState.putInt("currentPosition", videoView.getCurrentPosition());
    }

    @Override
    public void onStop() {

        super.onStop();

        // Stopping after picture-in-picture was entered, e.g. when the small window is closed,
        // ends this activity.
        if (isPictureInPictureModeChanged) {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches feed the side panel only while it is visible; the gesture detector then toggles
        // the media controller on a confirmed single tap.
        if (slidableWebView != null && slidableWebView.getVisibility() == View.VISIBLE) {
            slidableWebView.handleTouchEvent(event);
        }
        detector.gestureDetector.onTouchEvent(event);

        return super.onTouchEvent(event);
    }

    @Override
    public void onUserLeaveHint() {

        // 画面を離れるときにピクチャインピクチャに切り替える（API 31以下）
        if (Build.VERSION.SDK_INT <= 31) {
            minimize();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the layout when focus changes, after views have been measured.
        changeOrientationSettings(getResources().getConfiguration().orientation);
    }

    /**
     * Runs movieAuth in the background and acts on its result on the UI thread. On success it sets
     * the URI, seeks, then queues guides in the order HIGH_QUALITY, DENM_ON_VIDEO and
     * PICTURE_IN_PICTURE before starting the chain; playback itself starts in onPrepared.
     */
    public class AuthTask extends AsyncTask<Object, Integer, Integer> {

        private AuthTask() {
        }

        @Override
        public Integer doInBackground(Object... param) {
            return movieAuth();
        }

        @Override
        public void onPostExecute(Integer result) {
            switch (result) {
                case 0:
                    if (movieUrl != null) {
                        videoView.requestFocus();
                        videoView.setVideoURI(Uri.parse(movieUrl));
                        videoView.seekTo(currentPosition);
                        addDialogQueue(Dialog.HIGH_QUALITY, SHOW_HIGH_QUALITY_DIALOG_URL_LIST);
                        loadDenmOnVideo();
                        dialogQueue.add(Dialog.PICTURE_IN_PICTURE);
                        continuousShowDialog();
                    }
                    break;
                // Every failure path hides the side panel after showing its dialog.
                case 1:
                    showErrorDialog();
                    slidableWebView.setVisibility(View.GONE);
                    break;
                case 3:
                    showSystemErrorDialog(MAINTENANCE_ERROR_MSG);
                    slidableWebView.setVisibility(View.GONE);
                    break;
                // Code 2 and any unexpected value share the generic system error.
                case 2:
                default:
                    showSystemErrorDialog(SYSTEM_ERROR_MSG);
                    slidableWebView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Verifies that the side panel's page head contains a marker tag. check is invoked from page
     * JavaScript, off the UI thread, so WebView work is posted back to the view. hasError stays
     * set after a failure, which stops later checks.
     */
    public static class DENMContentsChecker {

        private static final String DENM_UNIQUE_TAG = "X-VAN-DENM1003";

        private WeakReference<WebView> webViewRef;
        private boolean hasError;

        private DENMContentsChecker() {
        }

        @JavascriptInterface
        public void check(String head) {
            // A page with the tag clears the error flag and nothing else happens.
            if (containsUniqueTag(head)) {
                hasError = false;
                return;
            }

            hasError = true;
            final WebView webview = webViewRef != null ? webViewRef.get() : null;
            if (webview == null) {
                return;
            }

            // Loads the asset template and fills in its placeholder with the error text.
            final String errorPage = FileUtil.getAssetFile(webview.getContext(), "nolink_error.html")
                    .replaceAll("%ERROR_MESSAGE%", "出馬表を表示することができませんでした。");

            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.loadDataWithBaseURL("file:///android_asset/", errorPage, "text/html", "utf-8", null);
                    webview.removeJavascriptInterface("DENMContentsChecker"); // 以降、チェックが発動しない
                    // Drops the reference so the checker no longer holds the view.
                    webViewRef.clear();
                }
            });
        }

        /**
         * Injects a script that passes the head HTML to check through the bridge; the weak
         * reference is stored here, before the asynchronous callback arrives.
         */
        public void checkContents(WebView webView) {
            if (hasError) {
                return;
            }
            webView.loadUrl("javascript:window.DENMContentsChecker.check(document.head.innerHTML);");
            webViewRef = new WeakReference<>(webView);
        }

        /**
         * A null head counts as missing the tag.
         */
        public boolean containsUniqueTag(String head) {
            return head != null && head.contains(DENM_UNIQUE_TAG);
        }
    }

    /**
     * Web client for the side panel: runs the content check after each page load, only logs load
     * and SSL errors before the default handling, and blocks every navigation started from the
     * page.
     */
    public static class VideoWebViewClient extends WebViewClient {

        private final DENMContentsChecker contentsChecker;

        public VideoWebViewClient(DENMContentsChecker contentsChecker) {
            this.contentsChecker = contentsChecker;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Each finished page load, including the local error page, triggers a check unless an
            // error was already recorded.
            contentsChecker.checkContents(view);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            LogUtil.i("errorCode => " + errorCode + " description => " + description + " failingUrl => " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtil.i("onReceivedSslError : " + error);
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // スライド内のWebViewは他画面への遷移を許可しない
            return true;
        }
    }

    /**
     * One-time guide dialogs; id is a string resource whose text is the preference key marking the
     * guide as seen. The order shown follows insertion into dialogQueue, not the order declared
     * here.
     */
    public enum Dialog {
        DENM_ON_VIDEO(
                R.string.KEY_IS_SHOWED_INFO_DENM_ON_VIDEO_FLG,
                "出馬表表示機能",
                "画面左端からのスワイプ操作か、左上のボタン押下で表示できます。"),

        HIGH_QUALITY(
                R.string.KEY_HIGH_QUALITY_IS_SHOWED_GUIDE_FLG,
                "動画画質設定",
                "画質設定は「メニュー」＞「設定」＞「画質設定」からいつでも変更できます。"),

        PICTURE_IN_PICTURE(
                R.string.KEY_PICTURE_IN_PICTURE_IS_SHOWED_GUIDE_FLG,
                "ピクチャインピクチャ機能",
                "PIPアイコンを押すと動画を見ながらアプリを操作することができます。\n※ご利用いただくには端末のピクチャインピクチャ設定をONにする必要がございます。");

        private int id;
        private String title;
        private String message;

        Dialog(int id, String title, String message) {
            this.id = id;
            this.title = title;
            this.message = message;
        }
    }
}
