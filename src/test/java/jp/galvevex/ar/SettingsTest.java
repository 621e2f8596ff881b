/*
 * Walks the settings screens through AppDriver: the hub reached from the browser footer, each
 * screen it opens, and what those screens leave in PreferencesUtil for the rest of the app to
 * read. The account tests pair LoginSettingActivity with accounts on the stub server. They check
 * that the stored ID and password change only when the server accepts the new pair. The sign-in
 * tests drive the page bridge together with SystemCredentialProvider, whose account is set through
 * a static call and is reset to null at the end of those tests so it does not carry over into the
 * next one.
 */
package jp.galvevex.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;

import credentials.SystemCredentialProvider;
import jp.galvevex.ar.activity.AppleLoginActivity;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.IpatNoticeActivity;
import jp.galvevex.ar.activity.IpatSettingActivity;
import jp.galvevex.ar.activity.L3fHighLightSettingActivity;
import jp.galvevex.ar.activity.LicenseActivity;
import jp.galvevex.ar.activity.LoginSettingActivity;
import jp.galvevex.ar.activity.OddsAutoSettingActivity;
import jp.galvevex.ar.activity.PaceSettingActivity;
import jp.galvevex.ar.activity.PurchaseSettingActivity;
import jp.galvevex.ar.activity.RaceJoSettingActivity;
import jp.galvevex.ar.activity.SettingActivity;
import jp.galvevex.ar.activity.TermActivity;
import jp.galvevex.ar.activity.UmacaNoticeActivity;
import jp.galvevex.ar.activity.UmacaSettingActivity;
import jp.galvevex.ar.activity.VideoQualitySettingActivity;
import jp.galvevex.ar.activity.VideoSettingActivity;
import jp.galvevex.ar.activity.YosoSyncSettingActivity;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.PreferencesUtil;

/** Settings hub and its screens, account settings and sign-in. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    private final AppDriver driver = new AppDriver();

    /**
     * Reads a preference whose key is itself a string resource, looked up by resource id; P0003 is
     * read by its literal key instead.
     */
    private String pref(int key) {
        return PreferencesUtil.getPreference(driver.app, PreferencesUtil.getResourseString(driver.app, key));
    }

    @Test
    public void settingsHubOpensEveryScreen() {
        driver.member("setting1", "pw");
        BrowserActivity browser = driver.browser();
        driver.tapText(browser, "設定");
        SettingActivity settings = (SettingActivity) driver.next(2000);
        // Each row pairs a preference title on the hub with the activity that tapping it must
        // open.
        Object[][] rows = {
                {"ログイン設定", LoginSettingActivity.class}, {"IPAT設定", IpatSettingActivity.class},
                {"UMACA設定", UmacaSettingActivity.class}, {"購入金額設定", PurchaseSettingActivity.class},
                {"競馬場設定", RaceJoSettingActivity.class}, {"上がり3Fハイライト", L3fHighLightSettingActivity.class},
                {"ペース表示", PaceSettingActivity.class}, {"オッズ自動更新", OddsAutoSettingActivity.class},
                {"予想印同期", YosoSyncSettingActivity.class}, {"動画画質", VideoQualitySettingActivity.class},
                {"動画画面", VideoSettingActivity.class}, {"利用規約", TermActivity.class},
                {"IPAT注意事項", IpatNoticeActivity.class}, {"UMACA注意事項", UmacaNoticeActivity.class},
                {"ライセンス", LicenseActivity.class}};
        // The loop taps every row on the same hub without going back in between, so each tap must
        // start its screen from there.
        for (Object[] row : rows) {
            driver.tapPreference(settings, (String) row[0]);
            Activity screen = driver.next(2000);
            // The row's label is the assertion message, so a failure names the row that broke.
            assertNotNull((String) row[0], screen);
            assertEquals((String) row[0], row[1], screen.getClass());
        }
    }

    @Test
    public void hubReAuthLogsInAgainAndCacheDeleteClearsTheActiveView() {
        driver.member("setting2", "pw");
        BrowserActivity browser = driver.browser();
        driver.tapText(browser, "設定");
        SettingActivity settings = (SettingActivity) driver.next(2000);
        // Removing the cookie leaves the top page unauthenticated, so when isAuth turns true it
        // shows that 再認証 logged in again.
        AuthUtil.removeCookie(driver.app);
        driver.tapPreference(settings, "再認証");
        assertTrue(driver.await(() -> AuthUtil.isAuth(driver.app.getTopPageUrl()), 5000));

        driver.tapPreference(settings, "キャッシュ削除");
        // キャッシュ削除 clears the cache of the browser's active WebView, not of the settings screen.
        assertTrue(shadowOf(driver.app.getActiveView()).wasClearCacheCalled());
    }

    @Test
    public void forgottenPasswordLinkClosesSettingsAndHandsTheResetPageToTheBrowser() {
        driver.member("setting3", "pw");
        BrowserActivity browser = driver.browser();
        driver.tapText(browser, "設定");
        SettingActivity settings = (SettingActivity) driver.next(2000);
        driver.tapPreference(settings, "ログイン設定");
        LoginSettingActivity login = (LoginSettingActivity) driver.next(2000);
        driver.tapPreference(login, "パスワードを忘れた方");
        // The login screen finishes itself as soon as the link is tapped.
        assertTrue(login.isFinishing());
        // returnResult delivers the login screen's result to the hub, which then finishes too and
        // leaves the reset password URL as the one to load.
        driver.returnResult(settings, login);
        assertTrue(settings.isFinishing());
        assertEquals(driver.app.getRePasswordUrl(), driver.app.getLoadUrl());
    }

    @Test
    public void subScreensWriteWhatTheBrowserAndVideoRead() {
        driver.browser();
        // Each screen is launched, changed and left, and its preference is read only after leaving
        // it.
        RaceJoSettingActivity raceJo = driver.launch(RaceJoSettingActivity.class);
        raceJo.findViewById(R.id.raceJoSelectWest).performClick();
        driver.leave(raceJo);
        // Selecting the west option stores "2".
        assertEquals("2", pref(R.string.KEY_RACE_JO_SELECT));

        PurchaseSettingActivity purchase = driver.launch(PurchaseSettingActivity.class);
        ((EditText) purchase.findViewById(purchase.getResources().getIdentifier("P0003", "id", purchase.getPackageName()))).setText("5");
        driver.leave(purchase);
        assertEquals("5", PreferencesUtil.getPreference(driver.app, "P0003"));

        VideoQualitySettingActivity quality = driver.launch(VideoQualitySettingActivity.class);
        quality.findViewById(R.id.videoQualityHigh).performClick();
        driver.leave(quality);
        // Choosing high quality stores "2" under the default quality key.
        assertEquals("2", pref(R.string.KEY_HIGH_QUALITY_DEFAULT_SETTING));

        LicenseActivity license = driver.launch(LicenseActivity.class);
        WebView page = license.findViewById(R.id.WebView_License);
        // The license page is loaded as data with a base URL rather than from a URL, and it must
        // contain the Apache License text.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Apache License"));
    }

    /** On the account settings the user enters an ID and a password in the rows' dialogs and taps 戻る. */
    private void changeAccount(LoginSettingActivity login, String id, String password) {
        // enter fills the ID row through its dialog; the password row is filled by hand through
        // editText1.
        driver.enter(login, "ID", id);
        driver.tapPreference(login, "パスワード");
        ((EditText) AppDriver.dialog().findViewById(R.id.editText1)).setText(password);
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Tapping 戻る sends the entered pair to be checked, and callers wait for the outcome that
        // follows.
        login.findViewById(R.id.btnSettingBack_pref).performClick();
    }

    private static boolean dialogTitled(String title) {
        // contentEquals compares with the dialog's CharSequence title; with no dialog up it
        // returns false before any title is read.
        return AppDriver.dialog() != null && title.contentEquals(shadowOf(AppDriver.dialog()).getTitle());
    }

    @Test
    public void accountSettingsKeepTheOldAccountOnARefusalAndChangeToAnAcceptedOne() {
        driver.member("setting4", "pw4");
        driver.server.addAccount("setting5", "pw5");
        // setting6 has a correct password, but carrierRegist "1" makes the change end in a message
        // about 携帯キャリア決済 instead of being accepted.
        driver.server.addAccount("setting6", "pw6").carrierRegist = "1";
        driver.browser();
        LoginSettingActivity login = driver.launch(LoginSettingActivity.class);
        changeAccount(login, "setting5", "wrong");
        assertTrue(driver.await(() -> dialogTitled("認証エラー"), 5000));
        // A wrong password leaves the old ID, password and authentication in place.
        assertEquals("setting4", PreferencesUtil.getGalveVexId(driver.app));
        assertEquals("pw4", PreferencesUtil.getPassword(driver.app));
        assertTrue(AuthUtil.isAuth(driver.app.getTopPageUrl()));
        driver.tapDialog(DialogInterface.BUTTON_NEGATIVE);

        login = driver.launch(LoginSettingActivity.class);
        changeAccount(login, "setting6", "pw6");
        assertTrue(driver.await(() -> AppDriver.dialog() != null && shadowOf(AppDriver.dialog()).getMessage().toString()
                .contains("携帯キャリア決済"), 5000));
        // This refusal also keeps the stored pair unchanged.
        assertEquals("setting4", PreferencesUtil.getGalveVexId(driver.app));
        assertEquals("pw4", PreferencesUtil.getPassword(driver.app));
        // The neutral button dismisses the message and keeps the same login screen open, so the
        // next change is made on it.
        driver.tapDialog(DialogInterface.BUTTON_NEUTRAL);

        changeAccount(login, "setting5", "pw5");
        // Only this accepted pair is stored, and the screen finishes once the check passes.
        assertTrue(driver.await(login::isFinishing, 5000));
        assertEquals("setting5", PreferencesUtil.getGalveVexId(driver.app));
        assertEquals("pw5", PreferencesUtil.getPassword(driver.app));
        assertTrue(AuthUtil.isAuth(driver.app.getTopPageUrl()));
    }

    @Test
    public void thePagesSettingDialogStoresTheNewIdClearsThePasswordAndOpensTheAccountSettings() {
        driver.member("setting7", "pw7");
        driver.browser();
        AppDriver.bridge(driver.app.getActiveView()).showSettingDialog("{\"galvevex_id\":\"setting8\"}");
        assertEquals("setting8", PreferencesUtil.getGalveVexId(driver.app));
        // The password is reset to an empty string instead of being kept with the new ID.
        assertEquals("", PreferencesUtil.getPassword(driver.app));
        assertTrue(driver.next(2000) instanceof SettingActivity);
        LoginSettingActivity login = (LoginSettingActivity) driver.next(2000);
        // The account screen is opened with data "1", and its ID row already shows the new ID.
        assertEquals("1", login.getIntent().getDataString());
        assertEquals("setting8", ((EditTextPreference) login.findPreference(
                PreferencesUtil.getResourseString(driver.app, R.string.KEY_JRA_VAN_ID))).getText());
    }

    @Test
    public void googleSignInFromThePageReportsTokenOrNoCredential() {
        driver.browser();
        WebView page = driver.app.getActiveView();
        // With no account set, startGoogleLogin answers the page with
        // onGoogleLoginError("no_credential").
        SystemCredentialProvider.setAccount(null, null);
        AppDriver.bridge(page).startGoogleLogin();
        assertTrue(driver.await(() -> "onGoogleLoginError(\"no_credential\")".equals(shadowOf(page).getLastEvaluatedJavascript()), 5000));

        SystemCredentialProvider.setAccount("1029384756", "google-token-1");
        AppDriver.bridge(page).startGoogleLogin();
        // With an account set, its token is passed to onGoogleLoginSuccess in double quotes.
        assertTrue(driver.await(() -> "onGoogleLoginSuccess(\"google-token-1\")".equals(shadowOf(page).getLastEvaluatedJavascript()), 5000));
        // Resets the shared credential so that later tests start without an account.
        SystemCredentialProvider.setAccount(null, null);
    }

    @Test
    public void googleSignInOnTheGuestAccountScreenFillsTheAccount() {
        driver.server.addAccount("setting9", "pw9");
        // The stub maps this token to setting9, so signing in on the account screen fills the ID
        // row with that account.
        driver.server.addIdToken("google-token-5", "setting9");
        SystemCredentialProvider.setAccount("5647382910", "google-token-5");
        driver.browser();
        LoginSettingActivity login = driver.launch(LoginSettingActivity.class);
        login.findViewById(R.id.btn_google_login).performClick();
        EditTextPreference id = (EditTextPreference) login.findPreference(
                PreferencesUtil.getResourseString(driver.app, R.string.KEY_JRA_VAN_ID));
        assertTrue(driver.await(() -> "setting9".equals(id.getText()), 5000));
        // Resets the shared credential set at the start of this test.
        SystemCredentialProvider.setAccount(null, null);
    }

    @Test
    public void appleSignInHandsTheTokenOrTheCancelBackToThePage() throws Exception {
        BrowserActivity browser = driver.browser();
        WebView page = driver.app.getActiveView();
        AppDriver.bridge(page).startAppleLogin();
        Activity apple = driver.next(2000);
        assertTrue(apple instanceof AppleLoginActivity);
        WebView applePage = (WebView) ((android.view.ViewGroup) apple.findViewById(R.id.webLayout)).getChildAt(0);
        // The Apple screen's WebView opens the stub's authorize path with a client_id parameter.
        assertTrue(shadowOf(applePage).getLastLoadedUrl().startsWith("https://127.0.0.1:18443/auth/apple/authorize?client_id="));
        Object appleBridge = shadowOf(applePage).getJavascriptInterface("GALVEVEX");
        // Reflection calls doFinish on the object the page reaches as GALVEVEX, the same call the
        // authorize page makes once sign-in is done.
        java.lang.reflect.Method doFinish = appleBridge.getClass().getMethod("doFinish", String.class);
        doFinish.setAccessible(true);
        doFinish.invoke(appleBridge, "apple-token-1");
        // returnResult passes the Apple screen's result to the browser, which evaluates
        // onAppleLoginSuccess with the token in single quotes.
        driver.returnResult(browser, apple);
        assertEquals("onAppleLoginSuccess('apple-token-1')", shadowOf(page).getLastEvaluatedJavascript());

        AppDriver.bridge(page).startAppleLogin();
        Activity again = driver.next(2000);
        // Closing the Apple screen without signing in makes the page receive
        // onAppleLoginError('cancel').
        again.findViewById(R.id.appleLoginBrowserCloseButton).performClick();
        driver.returnResult(browser, again);
        assertEquals("onAppleLoginError('cancel')", shadowOf(page).getLastEvaluatedJavascript());
    }
}
