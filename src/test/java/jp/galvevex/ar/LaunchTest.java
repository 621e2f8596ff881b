/*
 * Covers what happens before and around the browser: start-up asset copying and settings, the
 * splash screen's routes to slides, consent screens or lock-out, deep links, and sign-in through
 * AuthUtil. Launch tests start SplashActivity and then follow each screen with driver.next, which
 * waits up to the given milliseconds, so the order of screens is checked one step at a time.
 * pref() reads preferences whose keys are string resources.
 */
package jp.galvevex.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.CustomUrlActivity;
import jp.galvevex.ar.activity.ExclusiveActivity;
import jp.galvevex.ar.activity.PersonalInfoActivity;
import jp.galvevex.ar.activity.SlideShowActivity;
import jp.galvevex.ar.activity.SplashActivity;
import jp.galvevex.ar.activity.TermActivity;
import jp.galvevex.ar.util.AuthUtil;
import jp.galvevex.ar.util.FileUtil;
import jp.galvevex.ar.util.PreferencesUtil;

/** Start-up, the launch gate and its routes, consent screens, deep link and auto-login. */
@RunWith(AppTestRunner.class)
public class LaunchTest {

    private final AppDriver driver = new AppDriver();

    /**
     * The resource id is first turned into its key string. An unset key reads as null, which the
     * rejection test relies on.
     */
    private String pref(int key) {
        return PreferencesUtil.getPreference(driver.app, PreferencesUtil.getResourseString(driver.app, key));
    }

    @Test
    public void startUpCopiesAssetsLoadsSettingsAndSetsUserAgent() {
        // Start-up has already run when the test begins, so these are the copied files and the
        // defaults from the bundled settings.
        assertTrue(new File(driver.app.getFilesDir(), "settings.txt").exists());
        assertTrue(new File(driver.app.getFilesDir(), "g_rri1001.txt").exists());
        assertTrue(new File(FileUtil.getDataFilePath(driver.app.getPackageName(), "hamburger/hamburger_menu.html")).exists());
        assertEquals("127.0.0.1:18443", driver.app.getDomain());
        assertEquals(4, driver.app.getMaxWindow());
        assertTrue(driver.app.getUserAgent().contains("RaceApp("));
        assertEquals("1", driver.app.getWorkingMode());
    }

    @Test
    public void newUserSeesSlidesThenBrowser() {
        driver.launch(SplashActivity.class);
        Activity slides = driver.next(10000);
        assertTrue(slides instanceof SlideShowActivity);
        WebView page = slides.findViewById(R.id.WebView_slide_show);
        // login_status "0" keeps the slide show open. Only its "#start" link moves on to the
        // browser.
        AppDriver.bridge(page).setInit("{\"url\":{\"status\":\"0\"},\"login\":{\"login_status\":\"0\",\"auth_status\":\"0\"},"
                + "\"app_version\":{\"current_version\":\"20\",\"min_version\":\"1\"},\"setting_version\":{\"current_version\":\"2.0\"}}");
        driver.idle();
        assertFalse(slides.isFinishing());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, page.getUrl() + "#start");
        assertTrue(driver.next(5000) instanceof BrowserActivity);
        // Reaching the browser this way stores "1" for both consent versions, and the first page
        // loaded is the my-menu continue check URL.
        assertEquals("1", pref(R.string.KEY_TERM_VERSION));
        assertEquals("1", pref(R.string.KEY_PERSONALINFO_VERSION));
        assertEquals(driver.app.getMymenuContinueChkUrl(), shadowOf(driver.app.getActiveView()).getLastLoadedUrl());
    }

    @Test
    public void newUserWhoDeniesNotificationsStillGetsPastTheSplash() {
        // Both permissions start denied. The phone-state grant is delivered with request code 1,
        // which makes the splash ask for notifications next; denying that still leads to the
        // slides.
        shadowOf(driver.app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        SplashActivity splash = driver.launch(SplashActivity.class);
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        splash.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        splash.onRequestPermissionsResult(SplashActivity.GET_POST_NOTIFICATIONS_PERMISSION,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(driver.next(10000) instanceof SlideShowActivity);
    }

    @Test
    public void memberAgreesToTermsAndPrivacyAndReachesTopPageLoggedIn() {
        driver.server.addAccount("launch1", "pw1");
        // A stored login sends the splash to the terms and then the privacy screen. Each accept
        // button is pressed only after its file has loaded, polled for up to 10000 ms.
        driver.saveLogin("launch1", "pw1");
        driver.launch(SplashActivity.class);
        Activity term = driver.next(10000);
        assertTrue(term instanceof TermActivity);
        assertTrue(driver.await(() -> driver.app.isTermFileLoaded(), 10000));
        driver.tap(term, R.id.term_accept);
        Activity privacy = driver.next(5000);
        assertTrue(privacy instanceof PersonalInfoActivity);
        assertTrue(driver.await(() -> driver.app.isPersonalInfoFileLoaded(), 10000));
        driver.tap(privacy, R.id.personal_info_accept);
        assertTrue(driver.next(5000) instanceof BrowserActivity);
        assertEquals("1", pref(R.string.KEY_TERM_VERSION));
        assertEquals("1", pref(R.string.KEY_PERSONALINFO_VERSION));
        assertTrue(AuthUtil.isAuth(driver.app.getTopPageUrl()));
        assertTrue(driver.await(() -> driver.app.getTopPageUrl().equals(
                shadowOf(driver.app.getActiveView()).getLastLoadedUrl()), 5000));
    }

    @Test
    public void rejectingTheTermsEndsTheApp() {
        driver.server.addAccount("launch2", "pw2");
        driver.saveLogin("launch2", "pw2");
        driver.launch(SplashActivity.class);
        Activity term = driver.next(10000);
        // Rejecting finishes the screen without storing a terms version or signing in.
        driver.tap(term, R.id.term_reject);
        assertTrue(term.isFinishing());
        assertNull(pref(R.string.KEY_TERM_VERSION));
        assertFalse(AuthUtil.isAuth(driver.app.getTopPageUrl()));
    }

    @Test
    public void lockOutIsRecordedAndBlocksTheNextLaunch() throws Exception {
        // Opening the lock-out screen with type "1" writes exclusiveError.txt. Because of that
        // file, the next splash launch goes straight to the lock-out screen with type "0".
        driver.launch(new Intent(driver.app, ExclusiveActivity.class).putExtra("exclusiveErrorType", "1"));
        assertTrue(new File(driver.app.getFilesDir(), "exclusiveError.txt").exists());
        driver.launch(SplashActivity.class);
        Activity next = driver.next(5000);
        assertTrue(next instanceof ExclusiveActivity);
        assertEquals("0", next.getIntent().getStringExtra("exclusiveErrorType"));
    }

    @Test
    public void deepLinkOpensAllowedPageAndRejectsOthers() {
        String top = driver.app.getTopPageUrl();
        // A deep link with m=1 whose arg1 is the app's own top page is kept as the load URL,
        // flagged as a URL-scheme start, and continues to the splash. A page on another host is
        // replaced by the custom error URL.
        driver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("galvevexar://open?m=1&arg1=" + top))
                .setClass(driver.app, CustomUrlActivity.class));
        assertEquals(top, driver.app.getLoadUrl());
        assertTrue(driver.app.isStartUrlScheme());
        assertTrue(driver.next(1000) instanceof SplashActivity);

        driver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("galvevexar://open?m=1&arg1=https://evil.invalid/ArKeiba/Mena1002Tran.do"))
                .setClass(driver.app, CustomUrlActivity.class));
        assertEquals(driver.app.getErrorCustomUrl(), driver.app.getLoadUrl());
    }

    @Test
    public void autoLoginSucceedsOnlyWithTheRightPassword() throws Exception {
        driver.server.addAccount("launch3", "right");
        driver.saveLogin("launch3", "wrong");
        // isAuth is only evaluated if auth returns true. The wrong password leaves the app
        // unauthenticated with the server's wrong-password message in the response body.
        assertFalse(AuthUtil.auth(driver.app) && AuthUtil.isAuth(driver.app.getTopPageUrl()));
        assertFalse(AuthUtil.isAuth(driver.app.getTopPageUrl()));
        assertTrue(driver.app.getResponseBody().contains("パスワードが違います"));

        driver.saveLogin("launch3", "right");
        assertTrue(AuthUtil.auth(driver.app));
        assertTrue(AuthUtil.isAuth(driver.app.getTopPageUrl()));
        // The most recent login request carries the member id in the form field galvevex_id.
        java.util.List<stubserver.BackendStubServer.Request> logins = driver.server.requests("/ArMember/WAAlAth0001.do");
        assertEquals("launch3", logins.get(logins.size() - 1).form.get("galvevex_id"));
    }
}
