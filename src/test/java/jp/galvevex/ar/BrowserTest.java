/*
 * Drives the main browser through AppDriver: footer buttons tapped by their visible text, the
 * window list, the drawer WebView, load errors, pop-up pages and the back button. Instead of real
 * page loads, tests call the WebViewClient, long-click listener or result callbacks that
 * Robolectric shadows expose, then check the active view's last URL, the next started activity or
 * the window state in driver.app.
 */
package jp.galvevex.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

import androidx.drawerlayout.widget.DrawerLayout;
import jp.galvevex.ar.activity.BalanceMenuActivity;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.DialogBrowserActivity;
import jp.galvevex.ar.activity.PurchasePlanActivity;
import jp.galvevex.ar.activity.RaceJoSettingActivity;
import jp.galvevex.ar.activity.SettingActivity;
import jp.galvevex.ar.activity.WindowListActivity;
import jp.galvevex.ar.common.JavaScriptEntryPoint;
import jp.galvevex.ar.util.PreferencesUtil;

/** The main browser: footer, windows, drawer, error pages, link handling, pop-up pages. */
@RunWith(AppTestRunner.class)
public class BrowserTest {

    private final AppDriver driver = new AppDriver();

    @Test
    public void footerButtonsLoadPagesAndOpenScreens() {
        driver.member("browser1", "pw");
        BrowserActivity browser = driver.browser();
        assertEquals(driver.app.getTopPageUrl(), driver.activeUrl());
        // Footer labels are tapped by their text. The race card label loads its URL into the
        // active view, while the balance and settings labels each start a screen, checked with a
        // 2000 ms wait.
        driver.tapText(browser, "出馬表");
        assertEquals(driver.app.getShutubaUrl(), driver.activeUrl());
        driver.tapText(browser, "収支");
        assertTrue(driver.next(2000) instanceof BalanceMenuActivity);
        driver.tapText(browser, "設定");
        assertTrue(driver.next(2000) instanceof SettingActivity);
        browser.findViewById(R.id.BrowserButton_purchasePlan).performClick();
        assertTrue(driver.next(2000) instanceof PurchasePlanActivity);
    }

    @Test
    public void linksToTheOwnSiteAreLoadedByTheAppWithTheSettingsHeaders() {
        driver.member("browser2", "pw");
        driver.browser();
        // Choosing west on the race-venue screen is what later turns into EastWestKbn "2" in the
        // request headers.
        RaceJoSettingActivity raceJo = driver.launch(RaceJoSettingActivity.class);
        raceJo.findViewById(R.id.raceJoSelectWest).performClick();
        driver.leave(raceJo);
        WebView page = driver.app.getActiveView();
        String link = driver.app.getShutubaUrl() + "2025010506010111";
        // Returning true means the app loads the link itself instead of letting the WebView follow
        // it. The headers sent with that load carry the stored display settings.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        driver.idle();
        assertEquals(link, driver.activeUrl());
        java.util.Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
        assertEquals("2", headers.get("EastWestKbn"));
        assertEquals("1", headers.get("L3fHighlight"));
        assertEquals("1", headers.get("PaceDispFlg"));
    }

    @Test
    public void longPressOnALinkOpensItInANewWindow() {
        driver.member("browser10", "pw");
        driver.browser();
        WebView page = driver.app.getActiveView();
        // A javascript: anchor gets no menu, so the long click is not consumed.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "javascript:void(0)"));
        assertFalse(shadowOf(page).getOnLongClickListener().onLongClick(page));
        String link = driver.app.getShutubaUrl() + "2025010506010111";
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        assertTrue(shadowOf(page).getOnLongClickListener().onLongClick(page));
        assertEquals("リンクを開く", shadowOf(AppDriver.dialog()).getTitle().toString());
        ((ListView) shadowOf(AppDriver.dialog()).getView()).performItemClick(null, 1, 1);
        driver.idle();
        assertEquals(2, driver.app.getWebViewList().size());
        assertEquals(link, shadowOf(driver.app.getWebViewList().get(1)).getLastLoadedUrl());
    }

    @Test
    public void openingTheDrawerWithAnUnsyncedMarkShowsTheSyncMark() {
        driver.member("browser11", "pw");
        BrowserActivity browser = driver.browser();
        JavaScriptEntryPoint page = AppDriver.bridge(driver.app.getActiveView());
        // setInit is sent with the usual versions first so that no update or lock-out flow
        // interferes.
        page.setInit("{\"url\":{\"status\":\"0\"},\"login\":{\"login_status\":\"1\",\"auth_status\":\"1\"},"
                + "\"app_version\":{\"current_version\":\"20\",\"min_version\":\"1\"},\"setting_version\":{\"current_version\":\"2.0\"}}");
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // The prediction is dated today: the first four characters of yyyyMMdd go to race_y and
        // the last four to race_md. This makes the drawer call javascript:changeSyncMark(1) when
        // it opens, polled for up to 5000 ms.
        page.setYoso("{\"race_y\":\"" + today.substring(0, 4) + "\",\"race_md\":\"" + today.substring(4) + "\",\"race_jo_cd\":\"06\","
                + "\"race_no\":\"11\",\"race_kai\":\"01\",\"race_hi\":\"02\",\"horse_no\":\"2019101234\",\"uma\":\"3\",\"yoso\":\"1\","
                + "\"mapping\":[{\"horse_no\":\"2019101234\",\"uma\":\"03\"}]}");
        WebView drawer = browser.findViewById(R.id.hamburger_link);
        browser.findViewById(R.id.ic_hamburger).performClick();
        assertTrue(driver.await(() -> "javascript:changeSyncMark(1)".equals(shadowOf(drawer).getLastLoadedUrl()), 5000));
    }

    @Test
    public void windowsAreKeptAndRestoredOnTheNextStart() {
        driver.member("browser3", "pw");
        BrowserActivity browser = driver.browser();
        // Each window's load is finished explicitly. Only then is its URL stored, the second
        // window under preference key "W0001".
        driver.finishLoad(driver.app.getActiveView());
        driver.tapText(browser, "新規ウィンドウ");
        assertEquals(2, driver.app.getWebViewList().size());
        driver.tapText(browser, "My注目馬");
        driver.finishLoad(driver.app.getActiveView());
        assertEquals(driver.app.getMyChumokubaUrl(), PreferencesUtil.getPreference(driver.app, "W0001"));

        // The system ends the process in the background and recreates the browser from its saved state.
        android.os.Bundle state = new android.os.Bundle();
        // The state is saved and the window list is cleared before a new browser is built from
        // that state. Both windows come back, and the second loads its stored URL again.
        browser.onSaveInstanceState(state);
        driver.app.setWebViewList(null);
        org.robolectric.Robolectric.buildActivity(BrowserActivity.class).setup(state);
        driver.idle();
        assertEquals(2, driver.app.getWebViewList().size());
        assertEquals(driver.app.getMyChumokubaUrl(), shadowOf(driver.app.getWebViewList().get(1)).getLastLoadedUrl());
    }

    @Test
    public void windowListSwitchesToThePickedWindow() {
        driver.member("browser4", "pw");
        BrowserActivity browser = driver.browser();
        // Opening a new window makes index 1 active. Picking gallery item 0 and returning the
        // list's result makes index 0 active again.
        driver.tapText(browser, "新規ウィンドウ");
        assertEquals(1, driver.app.getActivePosition());
        driver.tapText(browser, "ウィンドウ");
        Activity list = driver.next(2000);
        assertTrue(list instanceof WindowListActivity);
        android.widget.Gallery gallery = list.findViewById(R.id.gallery);
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        driver.idle();
        driver.returnResult(browser, list);
        assertEquals(0, driver.app.getActivePosition());
    }

    @Test
    public void hamburgerDrawerOpensClosesAndRoutesItsLinks() {
        driver.member("browser5", "pw");
        BrowserActivity browser = driver.browser();
        WebView drawer = browser.findViewById(R.id.hamburger_link);
        // The drawer shows the menu HTML copied under the app's files directory.
        assertTrue(shadowOf(drawer).getLastLoadedUrl().endsWith("/files/hamburger/hamburger_menu.html"));
        browser.findViewById(R.id.ic_hamburger).performClick();
        assertTrue(DrawerLayout.j(drawer));

        shadowOf(drawer).getWebViewClient().shouldOverrideUrlLoading(drawer, "file:///ArKeiba/Arti0001.do");
        driver.idle();
        assertFalse(DrawerLayout.j(drawer));
        assertEquals(driver.app.getNewsAndColumnURL(), driver.activeUrl());
    }

    @Test
    public void drawerLinksToPartnerSitesGoThroughTheirSingleSignOn() {
        driver.member("browser9", "pw9");
        BrowserActivity browser = driver.browser();
        WebView drawer = browser.findViewById(R.id.hamburger_link);
        // A partner host link asks for confirmation. Accepting starts an ACTION_VIEW intent whose
        // data is the single sign-on URL for that link, carrying the member's login_id.
        shadowOf(drawer).getWebViewClient().shouldOverrideUrlLoading(drawer, "https://world.invalid/news");
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE); // 開く
        Intent external = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(driver.app.getWebSsoLoginUrl("https://world.invalid/news"), external.getDataString());
        assertTrue(external.getDataString().contains("login_id=browser9"));
    }

    @Test
    public void loadErrorShowsTheErrorPage() {
        driver.member("browser6", "pw");
        driver.browser();
        WebView view = driver.app.getActiveView();
        // An error code with a description makes the client load an error page via
        // loadDataWithBaseURL. That page contains both the description and the failing URL.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "接続できません", driver.app.getTopPageUrl());
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("接続できません"));
        assertTrue(page.contains(driver.app.getTopPageUrl()));
    }

    @Test
    public void popUpPageHandsTheLinkBackToTheBrowser() {
        driver.member("browser7", "pw");
        BrowserActivity browser = driver.browser();
        driver.tapText(browser, "レース一覧");
        Activity popUp = driver.next(2000);
        assertTrue(popUp instanceof DialogBrowserActivity);
        // The pop-up screen puts its WebView as the first child of webLayout, and it loads the
        // shortcut race URL.
        WebView page = (WebView) ((android.view.ViewGroup) popUp.findViewById(R.id.webLayout)).getChildAt(0);
        assertEquals(driver.app.getShortCutRaceUrl(), shadowOf(page).getLastLoadedUrl());
        String link = driver.app.getShutubaUrl() + "2025010506010111";
        // A link followed in the pop-up finishes it. Once returnResult hands the result back, the
        // browser loads the link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        assertTrue(popUp.isFinishing());
        driver.returnResult(browser, popUp);
        assertEquals(link, driver.activeUrl());
    }

    @Test
    public void backOnTheLastPageAsksToEndTheApp() {
        driver.member("browser8", "pw");
        BrowserActivity browser = driver.browser();
        driver.tapDialog(DialogInterface.BUTTON_NEGATIVE); // push settings offer: later
        // With only the first page loaded, back asks before ending the app, and the positive
        // button finishes the browser.
        browser.findViewById(R.id.BrowserButton_back).performClick();
        assertNotNull(AppDriver.dialog());
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(browser.isFinishing());
    }
}
