/*
 * Robolectric tests that call the page bridge's login methods and follow what the user sees: the
 * settings prompt, the settings screens, the notice and the intent that opens the betting browser.
 * The stub server records beacon requests, and the tests count them. Feeding WORKING_MODE_ZERO
 * through setInit switches the app to working mode "0", where a PIN is required as well.
 * ipatSettingsFromTheLogin enters the two account numbers from the login prompt.
 * ipatBrowserAfterTheNotice accepts the notice, returns its result to the browser and hands back
 * the next activity's intent.
 */
package jp.galvevex.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.IpatBrowserActivity;
import jp.galvevex.ar.activity.IpatNoticeActivity;
import jp.galvevex.ar.activity.IpatSettingActivity;
import jp.galvevex.ar.activity.UmacaSettingActivity;
import jp.galvevex.ar.common.JavaScriptEntryPoint;
import jp.galvevex.ar.util.PreferencesUtil;

/** IPAT and UMACA login from the page. */
@RunWith(AppTestRunner.class)
public class BettingSiteTest {

    private final AppDriver driver = new AppDriver();

    /** The page's start-up call of a server that puts the app in working mode "0". */
    private static final String WORKING_MODE_ZERO = "{\"url\":{\"status\":\"0\"},\"login\":{\"login_status\":\"1\",\"auth_status\":\"1\"},"
            + "\"app_version\":{\"current_version\":\"20\",\"min_version\":\"1\"},"
            + "\"setting_version\":{\"current_version\":\"2.0\"},\"working_mode\":\"0\"}";

    /**
     * Counts stub requests to /ArKeiba/Aapp0001.do whose button query equals the argument.
     * Requests pile up on the shared server, so the tests compare against a count taken just
     * before the action.
     */
    private int beacons(String button) {
        int count = 0;
        for (stubserver.BackendStubServer.Request request : driver.server.requests("/ArKeiba/Aapp0001.do")) {
            if (button.equals(request.query.get("button"))) {
                count++;
            }
        }
        return count;
    }

    /** IpatLogin without settings: 設定する opens the IPAT settings, where the user enters the numbers. */
    private IpatSettingActivity ipatSettingsFromTheLogin(JavaScriptEntryPoint page) {
        // No numbers are saved yet, so the login shows a dialog asking for settings instead of
        // opening the site.
        page.IpatLogin();
        assertTrue(AppDriver.dialogText().contains("情報を設定してください"));
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        IpatSettingActivity settings = (IpatSettingActivity) driver.next(2000);
        driver.enter(settings, "加入者番号", "12345678");
        driver.enter(settings, "P-ARS番号", "9876");
        return settings;
    }

    /** The notice is agreed to (with "don't show again" ticked or not) and the IPAT browser opens; its intent. */
    private Intent ipatBrowserAfterTheNotice(BrowserActivity browser, boolean dontShowAgain) {
        // The notice screen always comes between the login call and the betting browser.
        Activity notice = driver.next(2000);
        assertTrue(notice instanceof IpatNoticeActivity);
        if (dontShowAgain) {
            driver.tap(notice, R.id.disable_check);
        }
        driver.tap(notice, R.id.term_accept);
        // The browser starts the betting browser only after it receives the notice's result.
        driver.returnResult(browser, notice);
        Activity ipat = driver.next(2000);
        assertTrue(ipat instanceof IpatBrowserActivity);
        return ipat.getIntent();
    }

    @Test
    public void ipatLoginInTheDefaultModeAsksForTheNumbersOnlyThenLogsInOnTheIpatSite() {
        BrowserActivity browser = driver.browser();
        JavaScriptEntryPoint page = AppDriver.bridge(driver.app.getActiveView());
        IpatSettingActivity settings = ipatSettingsFromTheLogin(page);
        // In the default mode the settings screen has no PIN row at all.
        assertEquals(-1, AppDriver.row(settings, "暗証番号"));
        driver.later(1000);
        int before = beacons("IPAT_login");
        page.IpatLogin();
        Intent ipat = ipatBrowserAfterTheNotice(browser, true);
        assertEquals(driver.app.getIpatAuthUrl(), ipat.getStringExtra(IpatBrowserActivity.INTENT_URL));
        // uu is the subscriber number followed by the P-ARS number ("12345678" + "9876").
        assertEquals("uu=123456789876&ulf=1&g=780", ipat.getStringExtra(IpatBrowserActivity.INTENT_PARAM));
        // Exactly one login beacon is sent for this login.
        assertTrue(driver.await(() -> beacons("IPAT_login") == before + 1, 5000));

        // WIN5, with "don't show again" ticked: the notice passes straight through.
        driver.later(1000);
        page.IpatWin5();
        Activity again = driver.next(2000);
        // With "don't show again" ticked, the notice finishes in onCreate, so launch only creates
        // it. Its result must still be returned before the betting browser starts.
        assertTrue(again.isFinishing());
        driver.returnResult(browser, again);
        Activity win5 = driver.next(2000);
        assertEquals(driver.app.getIpatWin5Url(), win5.getIntent().getStringExtra(IpatBrowserActivity.INTENT_URL));

        // The IPAT page closes its only window by script: the page stays shown.
        ViewGroup pageArea = win5.findViewById(R.id.webLayout);
        WebView main = (WebView) pageArea.getChildAt(0);
        // The page asks the chrome client to close the main WebView, the first child of webLayout,
        // and the same view must stay in place.
        shadowOf(main).getWebChromeClient().onCloseWindow(main);
        driver.idle();
        assertSame(main, pageArea.getChildAt(0));
    }

    @Test
    public void ipatLoginInWorkingModeZeroAlsoNeedsThePasswordWhichIsSavedEncrypted() {
        BrowserActivity browser = driver.browser();
        JavaScriptEntryPoint page = AppDriver.bridge(driver.app.getActiveView());
        page.setInit(WORKING_MODE_ZERO);
        IpatSettingActivity settings = ipatSettingsFromTheLogin(page);
        driver.later(1000);
        page.IpatLogin();
        // In working mode "0" the two numbers are not enough, so the prompt returns. The negative
        // button leaves the user on the settings screen.
        assertTrue(AppDriver.dialogText().contains("情報を設定してください"));
        driver.tapDialog(DialogInterface.BUTTON_NEGATIVE);

        // Ticking the save option is what lets the required PIN row take a value.
        driver.tapPreference(settings, "暗証番号を保存する");
        driver.enter(settings, "暗証番号（必須）", "1111");
        assertEquals("1111", PreferencesUtil.getIpatPassword(driver.app));
        // Besides being readable through PreferencesUtil, the PIN leaves a file in filesDir named
        // after its preference key with "3" appended.
        assertTrue(new java.io.File(driver.app.getFilesDir(),
                PreferencesUtil.getResourseString(driver.app, R.string.KEY_IPAT_PASSWORD) + "3").exists());
        driver.later(1000);
        page.IpatLogin();
        // The PIN is now appended to uu ("12345678" + "9876" + "1111"). "Don't show again" was not
        // ticked, so the notice is shown again.
        assertEquals("uu=1234567898761111&ulf=1&g=780", ipatBrowserAfterTheNotice(browser, false).getStringExtra(IpatBrowserActivity.INTENT_PARAM));
    }

    @Test
    public void umacaLoginInWorkingModeZeroTakesTheCardFromItsSettingsAndOpensTheSmartPageWithItsToken() {
        // The stub server knows this card number, birth date and PIN, which the user enters below.
        driver.server.addUmacaCard("123456789012", "19800101", "2222");
        BrowserActivity browser = driver.browser();
        JavaScriptEntryPoint page = AppDriver.bridge(driver.app.getActiveView());
        page.setInit(WORKING_MODE_ZERO);
        // Without saved card settings the first call only prompts for them.
        page.UmacaLogin();
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE); // 設定する
        UmacaSettingActivity settings = (UmacaSettingActivity) driver.next(2000);
        driver.enter(settings, "カード番号", "123456789012");
        driver.enter(settings, "生年月日", "19800101");
        driver.enter(settings, "暗証番号（必須）", "2222");
        driver.later(1000);
        int before = beacons("UMACA_login");
        page.UmacaLogin();
        // The second call shows a confirmation, and the positive button goes on to the login.
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The site opens outside the app, as an ACTION_VIEW intent started from the browser
        // activity.
        assertTrue(driver.await(() -> shadowOf(browser).peekNextStartedActivity() != null, 5000));
        Intent site = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        String url = site.getDataString();
        // uu is the card number, birth date and PIN joined together. Only the presence of the uh
        // token is checked, not its value.
        assertTrue(url, url.startsWith(driver.app.getUmacaInquirtRedirectUrl() + "?uu=123456789012198001012222&ulf=1&uh="));
        assertTrue(driver.await(() -> beacons("UMACA_login") == before + 1, 5000));
        // The last form post to the stub's pw_732_i.cgi carried the same uu the URL uses.
        assertEquals("123456789012198001012222", driver.server.requests("/sp/umaca/pw_732_i.cgi")
                .get(driver.server.requests("/sp/umaca/pw_732_i.cgi").size() - 1).form.get("uu"));
    }
}
