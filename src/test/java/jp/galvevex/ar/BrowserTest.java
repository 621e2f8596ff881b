package jp.galvevex.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;

import androidx.drawerlayout.widget.DrawerLayout;
import jp.galvevex.ar.activity.BalanceMenuActivity;
import jp.galvevex.ar.activity.BrowserActivity;
import jp.galvevex.ar.activity.DialogBrowserActivity;
import jp.galvevex.ar.activity.PurchasePlanActivity;
import jp.galvevex.ar.activity.SettingActivity;
import jp.galvevex.ar.activity.WindowListActivity;
import jp.galvevex.ar.util.PreferencesUtil;

/** The main browser: footer, windows, drawer, error pages, link handling, pop-up pages (J09, J36, J37). */
@RunWith(AppTestRunner.class)
public class BrowserTest {

    private final AppDriver driver = new AppDriver();

    @Test
    public void footerButtonsLoadPagesAndOpenScreens() {
        driver.member("browser1", "pw");
        BrowserActivity browser = driver.browser();
        assertEquals(driver.app.getTopPageUrl(), driver.activeUrl());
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
    public void pageRequestsCarryTheSettingsHeaders() {
        driver.member("browser2", "pw");
        PreferencesUtil.setPreference(driver.app, PreferencesUtil.getResourseString(driver.app, R.string.KEY_RACE_JO_SELECT), "2");
        BrowserActivity browser = driver.browser();
        driver.tapText(browser, "オッズ");
        assertEquals("2", shadowOf(driver.app.getActiveView()).getLastAdditionalHttpHeaders().get("EastWestKbn"));
    }

    @Test
    public void windowsAreKeptAndRestoredOnTheNextStart() {
        driver.member("browser3", "pw");
        BrowserActivity browser = driver.browser();
        driver.finishLoad(driver.app.getActiveView());
        driver.tapText(browser, "新規ウィンドウ");
        assertEquals(2, driver.app.getWebViewList().size());
        driver.tapText(browser, "My注目馬");
        driver.finishLoad(driver.app.getActiveView());
        assertEquals(driver.app.getMyChumokubaUrl(), PreferencesUtil.getPreference(driver.app, "W0001"));

        // The system ends the process in the background and recreates the browser from its saved state.
        android.os.Bundle state = new android.os.Bundle();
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
        WebView page = (WebView) ((android.view.ViewGroup) popUp.findViewById(R.id.webLayout)).getChildAt(0);
        assertEquals(driver.app.getShortCutRaceUrl(), shadowOf(page).getLastLoadedUrl());
        String link = driver.app.getShutubaUrl() + "2025010506010111";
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
        browser.findViewById(R.id.BrowserButton_back).performClick();
        assertNotNull(AppDriver.dialog());
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(browser.isFinishing());
    }
}
