/*
 * Exercises the object that pages in the main browser call from JavaScript, driving the app
 * through AppDriver against the stub backend in driver.server. Most tests first sign a member in
 * with driver.member and open the browser with driver.browser, then call bridge methods through
 * page() and check dialogs, started activities, preferences, files and the requests the stub
 * server recorded. setInit payloads come from init(), which fixes the login, app version and
 * setting version fields and lets each test add its own trailing fields. Work that finishes later
 * is waited for with driver.await or driver.later rather than assumed done.
 */
package jp.galvevex.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.ExclusiveActivity;
import jp.galvevex.ar.activity.VersionUpActivity;
import jp.galvevex.ar.common.JavaScriptEntryPoint;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.PreferencesUtil;

/** The page bridge GALVEVEX in the main browser: server-driven init, dialogs, ID handoff, app control. */
@RunWith(AppTestRunner.class)
public class BridgeTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own AppDriver.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Builds the JSON passed to setInit, with url status fixed at "0" and auth_status at "1".
     * extra is inserted after the setting_version object and before the closing brace, so it must
     * be empty or start with a comma. For example, init("2", "20", "1", "2.0", "") gives
     * login_status "2", which the lock-out test uses.
     */
    private static String init(String loginStatus, String currentVersion, String minVersion, String settingVersion, String extra) {
        return "{\"url\":{\"status\":\"0\"},\"login\":{\"login_status\":\"" + loginStatus + "\",\"auth_status\":\"1\"},"
                + "\"app_version\":{\"current_version\":\"" + currentVersion + "\",\"min_version\":\"" + minVersion + "\"},"
                + "\"setting_version\":{\"current_version\":\"" + settingVersion + "\"}" + extra + "}";
    }

    /**
     * The bridge is fetched again on every call because the active WebView changes when windows
     * are opened or switched.
     */
    private JavaScriptEntryPoint page() {
        return AppDriver.bridge(driver.app.getActiveView());
    }

    @Test
    public void setInitRefreshesSettingsModeAndDrawerFromTheServer() {
        driver.member("bridge1", "pw");
        driver.browser();
        // The served settings carry max_window "6", while LaunchTest shows a start-up value of 4,
        // so reading 6 afterwards shows the file was fetched again. The setInit below announces
        // setting version "2.1", unlike the "2.0" the other tests send.
        driver.server.putFile("/android/settings.txt", "{\"setting_version\":\"2.1\",\"host\":\"127.0.0.1\",\"port\":\"18443\","
                + "\"pog_host\":\"127.0.0.1:18443\",\"world_host\":\"world.invalid\",\"paddock_sso_host\":\"paddock.invalid\","
                + "\"shop_sso_host\":\"shop.invalid\",\"max_window\":\"6\",\"exclusive_sec\":\"60\"}");
        // The bundled drawer archive is served under the new name, so the download is a real
        // archive the app can handle.
        driver.server.putFile("/android/hamburger_2.zip", hamburgerZip());
        page().setInit(init("1", "20", "1", "2.1", ",\"working_mode\":\"0\",\"hamburger\":{\"hamburger_file_name\":\"hamburger_2.zip\"}"));
        // Max window and working mode are checked straight after setInit, but the drawer file name
        // is polled for up to 5000 ms because that download completes later.
        assertEquals(6, driver.app.getMaxWindow());
        assertEquals("0", driver.app.getWorkingMode());
        assertTrue(driver.await(() -> "hamburger_2.zip".equals(PreferencesUtil.getPreference(driver.app,
                PreferencesUtil.getResourseString(driver.app, R.string.KEY_HAMBURGER_FILE_NAME))), 5000));
    }

    /**
     * Reads the archive relative to the working directory of the test run. An IOException becomes
     * an unchecked exception so the test fails at once.
     */
    private static byte[] hamburgerZip() {
        try {
            return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/hamburger.zip"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void setInitLocksOutAnIdUsedElsewhere() {
        driver.member("bridge2", "pw");
        BrowserActivity browser = driver.browser();
        // login_status "2" ends the browser, starts the lock-out screen and leaves the top page
        // unauthenticated.
        page().setInit(init("2", "20", "1", "2.0", ""));
        assertTrue(browser.isFinishing());
        // driver.next waits up to the given number of milliseconds for the next started activity.
        Activity lockOut = driver.next(2000);
        assertTrue(lockOut instanceof ExclusiveActivity);
        assertFalse(AuthUtil.isAuth(driver.app.getTopPageUrl()));
    }

    @Test
    public void setInitAsksForAForcedUpdateAndEndsTheAppOnRefusal() {
        driver.member("bridge3", "pw");
        BrowserActivity browser = driver.browser();
        // A min_version of 25 makes the update compulsory. The optional-update test sends the same
        // current version with min_version 1, and current version 20 elsewhere brings no prompt.
        page().setInit(init("1", "30", "25", "2.0", ""));
        Activity versionUp = driver.next(2000);
        assertTrue(versionUp instanceof VersionUpActivity);
        assertEquals("最新バージョンに更新する必要があります。", shadowOf(AppDriver.dialog()).getMessage().toString());
        // The neutral button refuses the update. The browser only finishes once returnResult hands
        // the version screen's result back to it.
        driver.tapDialog(DialogInterface.BUTTON_NEUTRAL);
        driver.returnResult(browser, versionUp);
        assertTrue(browser.isFinishing());
    }

    /**
     * Review titles and messages are sent as UTF-8 text encoded with Base64 without line breaks.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void setInitAsksForAReviewAndTellsTheServerTheAnswers() {
        driver.member("bridge10", "pw");
        driver.browser();
        driver.tapDialog(DialogInterface.BUTTON_NEGATIVE); // push settings offer: later
        // The count is taken before setInit, so earlier requests to the review endpoint are not
        // counted.
        int before = driver.server.requests("/ArKeiba/Revw0001.do").size();
        String review = init("1", "20", "1", "2.0", ",\"review\":{\"review_id\":\"R0001\",\"review1_title\":\"" + b64("アプリの評価")
                + "\",\"review1_msg\":\"" + b64("アプリを気に入っていますか？") + "\",\"review2_title\":\"" + b64("ご意見")
                + "\",\"review2_msg\":\"" + b64("ご意見をお聞かせください") + "\",\"review3_title\":\"" + b64("レビュー")
                + "\",\"review3_msg\":\"" + b64("ストアで評価してください") + "\"}");
        page().setInit(review);
        assertTrue(AppDriver.dialogText().contains("アプリを気に入っていますか？"));
        // A positive answer to the first question leads straight to the third message, skipping
        // the second.
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.dialogText().contains("ストアで評価してください"));
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE); // 評価する
        // The answers produce at least four requests to the review endpoint. The first new one
        // carries review_id_reg "R0001".
        assertTrue(driver.await(() -> driver.server.requests("/ArKeiba/Revw0001.do").size() >= before + 4, 5000));
        assertEquals("R0001", driver.server.requests("/ArKeiba/Revw0001.do").get(before).query.get("review_id_reg"));

        // The answered review is not asked again.
        driver.later(1000);
        // The same review id is sent again. No dialog appears, and after a further second the
        // request count is still exactly four higher than before.
        page().setInit(review);
        assertNull(AppDriver.dialog());
        driver.later(1000);
        assertEquals(before + 4, driver.server.requests("/ArKeiba/Revw0001.do").size());
    }

    @Test
    public void anOptionalUpdatePostponedIsAskedAgainOnlyAfterTheWait() {
        driver.member("bridge11", "pw");
        BrowserActivity browser = driver.browser();
        // current_version "30" with min_version "1" makes the update optional, so the dialog shows
        // the optional-update wording.
        page().setInit(init("1", "30", "1", "2.0", ""));
        Activity versionUp = driver.next(2000);
        assertTrue(versionUp instanceof VersionUpActivity);
        assertEquals("最新バージョンがあります。更新しますか？", shadowOf(AppDriver.dialog()).getMessage().toString());
        driver.tapDialog(DialogInterface.BUTTON_NEUTRAL); // 後で更新
        // Postponing writes versionUp.txt into the app's files directory, and the browser keeps
        // running.
        assertTrue(new java.io.File(driver.app.getFilesDir(), "versionUp.txt").exists());
        driver.returnResult(browser, versionUp);
        assertFalse(browser.isFinishing());

        // The same payload straight after postponing starts no version screen within 1000 ms,
        // because the wait has not passed.
        page().setInit(init("1", "30", "1", "2.0", ""));
        assertNull(driver.next(1000));
    }

    @Test
    public void newArticlesAreMarkedUntilTheNewsListIsOpened() {
        driver.member("bridge12", "pw");
        BrowserActivity browser = driver.browser();
        // An arti_update_time field sets the new-article flag to "1". Opening the news list resets
        // it to "0" and loads the news URL.
        page().setInit(init("1", "20", "1", "2.0", ",\"arti_update_time\":\"202501051200\""));
        assertEquals("1", driver.app.getArtiUpdateFlg());
        browser.findViewById(R.id.BrowserButton_newslist).performClick();
        assertEquals("0", driver.app.getArtiUpdateFlg());
        assertEquals(driver.app.getNewsAndColumnURL(), driver.activeUrl());
    }

    @Test
    public void showDialogReturnsThePressedButtonToThePage() {
        driver.member("bridge4", "pw");
        driver.browser();
        // Without any button the dialog could not be closed, so none is shown.
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        page().showDialog("{\"title\":\"確認\",\"msg\":\"続けますか\"}");
        // The latest dialog is still the same object, so the call without buttons showed nothing.
        assertSame(shown, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        // showDialog returns 0 straight away. The pressed button reaches the page later as a
        // javascript:returnDialog call.
        Integer immediate = page().showDialog("{\"title\":\"確認\",\"msg\":\"続けますか\",\"button1\":\"はい\",\"button2\":\"保留\",\"button3\":\"いいえ\"}");
        assertEquals(Integer.valueOf(0), immediate);
        assertEquals("確認", shadowOf(AppDriver.dialog()).getTitle().toString());
        // button2 is shown as the neutral button, so pressing it loads javascript:returnDialog(2)
        // into the active page.
        driver.tapDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("javascript:returnDialog(2)", driver.activeUrl());
    }

    @Test
    public void maintenanceDialogClearsCacheAndEndsTheApp() throws Exception {
        driver.member("bridge5", "pw");
        BrowserActivity browser = driver.browser();
        // A file is placed in the cache directory so that clearing the cache can be observed.
        java.io.File cached = new java.io.File(driver.app.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        // The "|||" in the message becomes a line break in the dialog text.
        page().showMaintenanceDialog("{\"title\":\"メンテナンス\",\"message\":\"停止中|||です\",\"mainteTime\":\"12:00\"}");
        assertTrue(shadowOf(AppDriver.dialog()).getMessage().toString().contains("停止中\nです"));
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cached.exists());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void startDialogOffersRegistrationToGuestsAndTopPageToMembers() {
        // No member is signed in, so the start dialog offers a menu; item 1 loads the registration
        // URL.
        BrowserActivity browser = driver.browser();
        page().showStartDialog();
        android.widget.ListView menu = (android.widget.ListView) shadowOf(AppDriver.dialog()).getView();
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        driver.idle();
        assertEquals(driver.app.getRegistUrl(), driver.activeUrl());

        driver.member("bridge6", "pw");
        // Once signed in, the same call loads the top page without any menu item being tapped.
        page().showStartDialog();
        driver.idle();
        assertEquals(driver.app.getTopPageUrl(), driver.activeUrl());
    }

    @Test
    public void commonJsReAuthLogsInAgainAndMessagesAreShown() {
        driver.member("bridge7", "pw");
        driver.browser();
        // Removing the session cookie leaves the app signed out. ReAuth signs in again, which is
        // polled for up to 5000 ms.
        AuthUtil.removeCookie(driver.app);
        page().commonJS("{\"method\":\"ReAuth\",\"msg\":\"x\"}");
        assertTrue(driver.await(() -> AuthUtil.isAuth(driver.app.getTopPageUrl()), 5000));

        // Notice messages arrive Base64 encoded, and the dialog text starts with the decoded
        // message.
        String msg = Base64.encodeToString("ただいま混雑しています".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        page().commonJS("{\"method\":\"Notice\",\"msg\":\"" + msg + "\"}");
        assertTrue(shadowOf(AppDriver.dialog()).getMessage().toString().startsWith("ただいま混雑しています"));
    }

    @Test
    public void pageHandsOverIdLoginSkipRaceInfoAndGmailAccount() {
        // The account exists only on the stub server and no login is stored, so setGalveVexId
        // itself has to sign in with the given id and password.
        driver.server.addAccount("bridge8", "pw8");
        BrowserActivity browser = driver.browser();
        page().setGalveVexId("{\"jra_van_id\":\"bridge8\",\"password\":\"pw8\"}");
        assertTrue(AuthUtil.isAuth(driver.app.getTopPageUrl()));
        assertEquals("bridge8", page().getGalveVexId());

        // The flag is stored in preferences as the string "true".
        page().setLoginSkipFlg("{\"loginSkipFlg\":\"true\"}");
        assertEquals("true", PreferencesUtil.getPreference(driver.app, R.string.LOGIN_SKIP_FLG));

        // Each top-level key of the JSON is stored as a race-info entry, read back here by "y".
        page().getRaceInfo("{\"y\":\"2025010506010111\"}");
        assertEquals("2025010506010111", driver.app.getRaceInfoByKey("y"));

        // The account chooser is started for a result. An OK result with an account name makes the
        // browser pass that name to the page via javascript:setGmailAccount.
        page().getGmailAccount();
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "rider@example.invalid"));
        driver.idle();
        assertEquals("javascript:setGmailAccount(\"rider@example.invalid\")", driver.activeUrl());
    }

    @Test
    public void terminateEndsTheApp() {
        driver.member("bridge9", "pw");
        BrowserActivity browser = driver.browser();
        // terminate both finishes the browser and leaves the top page unauthenticated.
        page().terminate();
        assertTrue(browser.isFinishing());
        assertFalse(AuthUtil.isAuth(driver.app.getTopPageUrl()));
    }

    @Test
    public void docomoMobileNetworkTakesTheSuidFromItsPage() throws Exception {
        // The SIM operator code, an active mobile network and the stub server's carrierId "1"
        // together send the app down the path that fetches a SUID. The finally block puts
        // carrierId back to "2" even when an assertion fails.
        shadowOf(driver.app.getSystemService(TelephonyManager.class)).setSimOperator("44010");
        ConnectivityManager connectivity = driver.app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        driver.server.carrierId = "1";
        try {
            // At a new user's launch the splash screen asks for the SUID; its page does not answer before the splash moves on.
            Object docomo = org.robolectric.util.ReflectionHelpers.getStaticField(jp.galvevex.ar.util.DocomoUtil.class, "instance");
            // The static instance's work view is cleared, so that the poll below only succeeds
            // once launch creates a new one.
            org.robolectric.util.ReflectionHelpers.setField(docomo, "workView", null);
            driver.launch(jp.galvevex.ar.activity.SplashActivity.class);
            assertTrue(driver.await(() -> org.robolectric.util.ReflectionHelpers.getField(docomo, "workView") != null, 5000));
            WebView work = org.robolectric.util.ReflectionHelpers.getField(docomo, "workView");
            assertEquals(driver.app.getSuidUrl(), shadowOf(work).getLastLoadedUrl());
            // After a minute the splash has moved on without a SUID. The slide show's "#start"
            // link then leads to the browser.
            driver.later(60000);
            WebView slides = driver.next(10000).findViewById(R.id.WebView_slide_show);
            shadowOf(slides).getWebViewClient().shouldOverrideUrlLoading(slides, slides.getUrl() + "#start");
            assertTrue(driver.next(5000) instanceof BrowserActivity);

            // The page asks again: a spinner shows until the SUID arrives, then the page is loaded again with it.
            page().getSuid();
            // The page's request shows the loading spinner, and the active view's reload count is
            // noted so that exactly one later reload can be checked.
            assertTrue(driver.await(AppDriver::loading, 5000));
            int reloads = shadowOf(driver.app.getActiveView()).getReloadInvocations();

            // JsResult has no public constructor. It is built through reflection around a proxy of
            // its ResultReceiver interface whose methods do nothing, so onJsAlert can be called as
            // the SUID page would call it.
            Class<?> receiverType = Class.forName("android.webkit.JsResult$ResultReceiver");
            Object receiver = java.lang.reflect.Proxy.newProxyInstance(receiverType.getClassLoader(), new Class<?>[] {receiverType},
                    (proxy, method, args) -> null);
            android.webkit.JsResult result = org.robolectric.util.ReflectionHelpers.callConstructor(android.webkit.JsResult.class,
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(receiverType, receiver));
            // The alert text "SUID=..." is how the work view's page delivers the SUID.
            shadowOf(work).getWebChromeClient().onJsAlert(work, driver.app.getSuidUrl(), "SUID=ABCDEFGHIJKLMNOPQRSTUVWXYZ012", result);
            // Flag 10 is Base64.URL_SAFE (8) plus Base64.NO_WRAP (2). The app stores the SUID in
            // that form and puts it into the user agent.
            String suid = Base64.encodeToString("ABCDEFGHIJKLMNOPQRSTUVWXYZ012".getBytes(StandardCharsets.UTF_8), 10);
            assertEquals(suid, driver.app.getSuid());
            assertTrue(driver.app.getUserAgent().contains(suid));
            driver.idle();
            assertFalse(AppDriver.loading());
            // Once the SUID arrives the spinner is gone and the active page has been reloaded
            // exactly once.
            assertEquals(reloads + 1, shadowOf(driver.app.getActiveView()).getReloadInvocations());
        } finally {
            driver.server.carrierId = "2";
        }
    }

    @Test
    public void networkChangeRefreshesTheUserAgent() {
        driver.browser();
        TelephonyManager phone = driver.app.getSystemService(TelephonyManager.class);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The first broadcast comes before the operator changes, so the user agent reflects the
        // old state. The new operator code only appears after the next broadcast.
        driver.app.sendBroadcast(change);
        driver.idle();
        shadowOf(phone).setSimOperator("44099");
        assertFalse(driver.app.getUserAgent().contains("44099"));
        driver.app.sendBroadcast(change);
        driver.idle();
        assertTrue(driver.app.getUserAgent().contains("44099"));
    }
}
