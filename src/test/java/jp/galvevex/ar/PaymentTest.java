/*
 * Robolectric tests that drive the member browser through its JavaScript bridge to start
 * subscription purchases and to open the carrier and card payment browsers, then check the
 * dialogs, started activities, intent extras and results. Each test signs in under its own member
 * id through memberPage, which also keeps the browser activity that later receives a payment
 * browser's result. The purchase tests expect ProxyBillingActivity to start, then wait for a
 * dialog with no loading indicator over it. The payment browser tests confirm the launch dialog
 * with its positive button, then call the WebView's client and bridge callbacks directly through
 * Robolectric shadows.
 */
package jp.galvevex.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.ProxyBillingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.galvevex.ar.activity.CarrierPaymentBrowserActivity;
import jp.galvevex.ar.activity.EconBrowserActivity;
import jp.galvevex.ar.common.JavaScriptEntryPoint;

/** Subscription purchase and its confirmation, carrier and card payment browsers. */
@RunWith(AppTestRunner.class)
public class PaymentTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Set by memberPage; the card payment test hands the payment activity's result back to this
     * browser, so memberPage must run first.
     */
    private jp.galvevex.ar.activity.BrowserActivity browser;

    /**
     * Signs in with the fixed password "pw" and returns the JavaScript bridge of the active view,
     * which the tests call as a web page would.
     */
    private JavaScriptEntryPoint memberPage(String id) {
        driver.member(id, "pw");
        browser = driver.browser();
        return AppDriver.bridge(driver.app.getActiveView());
    }

    /** The purchase screen of the store runs and the flow's outcome reaches the browser's dialog. */
    private String purchaseDialog() {
        // The store activity must be the next one started; the flow's outcome reaches the dialog
        // only after it has run.
        Activity store = driver.next(5000);
        assertTrue(store instanceof ProxyBillingActivity);
        // Both parts of the condition must hold, so a dialog that is still covered by the loading
        // indicator does not count yet.
        assertTrue(driver.await(() -> AppDriver.dialog() != null && !AppDriver.loading(), 10000));
        return AppDriver.dialogText();
    }

    @Test
    public void anUnpaidPurchaseEndsInItsDialog() {
        JavaScriptEntryPoint page = memberPage("pay1");
        driver.later(1000);
        page.startPurchase("{\"subscription_id\":\"andron00_002\"}");
        String dialog = purchaseDialog();
        // The text means "The purchase has not been completed."
        assertTrue(dialog, dialog.contains("購入は完了していません。"));
        // Reads the return_code form field of the last request made to WAAlAnd1004.do; with no
        // such request, get(-1) throws instead of the assertion failing.
        assertEquals("1", driver.server.requests("/ArMember/WAAlAnd1004.do").get(
                driver.server.requests("/ArMember/WAAlAnd1004.do").size() - 1).form.get("return_code"));
    }

    @Test
    public void aPaidPurchaseIsVerifiedTrackedAndConfirmedAgain() {
        JavaScriptEntryPoint page = memberPage("pay2");
        driver.later(1000);
        // Adjust.events is static and persists across tests, so the count is taken here and the
        // check below is relative to it.
        int events = Adjust.events.size();
        // Armed before startPurchase so that the purchase started next is the paid one.
        PlayStoreStandIn.payNextPurchase();
        page.startPurchase("{\"subscription_id\":\"andron01_002\"}");
        String dialog = purchaseDialog();
        // The text means "Thank you for your purchase."
        assertTrue(dialog, dialog.contains("ご購入ありがとうございます。"));
        // The paid flow must add exactly one tracking event.
        assertEquals(events + 1, Adjust.events.size());

        // The thank-you dialog is dismissed first, so the dialog checked after confirmPurchase
        // comes from the confirmation and not from the purchase.
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        driver.later(1000);
        page.confirmPurchase();
        assertTrue(driver.await(() -> AppDriver.dialog() != null && !AppDriver.loading(), 10000));
        assertTrue(AppDriver.dialogText().contains("ご購入ありがとうございます。"));
    }

    @Test
    public void carrierPaymentBrowserHandsThePagesResultToTheBrowser() {
        JavaScriptEntryPoint page = memberPage("pay3");
        page.openCarrierPaymentBrowser("{\"dialogTitle\":\"お支払い\",\"dialogMessage\":\"携帯キャリア決済へ進みます\","
                + "\"url\":\"https://127.0.0.1:18443/ArMember/WAAlCar0002.do?course=1\",\"title\":\"キャリア決済\","
                + "\"carrierId\":\"1\",\"returnType\":\"0\"}");
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        Activity carrier = driver.next(2000);
        assertTrue(carrier instanceof CarrierPaymentBrowserActivity);
        // The query string of the given url arrives as the postParam extra.
        assertEquals("course=1", carrier.getIntent().getStringExtra("postParam"));
        WebView payPage = (WebView) ((android.view.ViewGroup) carrier.findViewById(R.id.webLayout)).getChildAt(0);
        // The bridge object is called by reflection, so the test does not depend on the type it is
        // registered with.
        Object exit = shadowOf(payPage).getJavascriptInterface("GALVEVEX");
        // The page calls the bridge on the WebView's own background thread.
        Throwable[] failure = new Throwable[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                exit.getClass().getMethod("showExitNotifyDialog", String.class).invoke(exit,
                        "{\"url\":\"https://127.0.0.1:18443/ArMember/WAAlCar0003.do\",\"param\":\"done=1\"}");
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        bridgeThread.start();
        try {
            bridgeThread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertNull(failure[0]);
        driver.idle();
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the exit dialog finishes the payment activity with a result carrying the url
        // and param from the bridge's JSON.
        assertTrue(carrier.isFinishing());
        assertEquals("https://127.0.0.1:18443/ArMember/WAAlCar0003.do", shadowOf(carrier).getResultIntent().getStringExtra("url"));
        assertEquals("done=1", shadowOf(carrier).getResultIntent().getStringExtra("param"));
    }

    /**
     * param is spliced between url and title, so it must be empty or a complete field ending in a
     * comma; "\"param\":\"carrier=docomo\"," yields ...,"param":"carrier=docomo","title":...
     */
    private static String carrierPayment(String url, String param) {
        return "{\"dialogTitle\":\"お支払い\",\"dialogMessage\":\"携帯キャリア決済へ進みます\",\"url\":\"" + url + "\"," + param
                + "\"title\":\"キャリア決済\",\"carrierId\":\"1\",\"returnType\":\"0\"}";
    }

    @Test
    public void carrierPaymentWindowsCloseTheOneThatAsks() {
        JavaScriptEntryPoint page = memberPage("pay6");
        page.openCarrierPaymentBrowser(carrierPayment("https://127.0.0.1:18443/ArMember/WAAlCar0002.do", ""));
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        Activity carrier = driver.next(2000);
        android.view.ViewGroup pageArea = carrier.findViewById(R.id.webLayout);
        WebView payPage = (WebView) pageArea.getChildAt(0);
        // The transport travels in the message as the WebView pop-up API expects, and the new
        // window comes back through it.
        WebView.WebViewTransport transport = payPage.new WebViewTransport();
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()), () -> { });
        opened.obj = transport;
        // Opens a non-dialog window from a user gesture; after idle, the pop-up must replace the
        // page as the first child of webLayout.
        shadowOf(payPage).getWebChromeClient().onCreateWindow(payPage, false, true, opened);
        driver.idle();
        WebView popup = transport.getWebView();
        assertSame(popup, pageArea.getChildAt(0));

        // The first page closes itself: the pop-up stays shown; then the pop-up, now the only window, stays too.
        shadowOf(payPage).getWebChromeClient().onCloseWindow(payPage);
        driver.idle();
        assertSame(popup, pageArea.getChildAt(0));
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        driver.idle();
        assertSame(popup, pageArea.getChildAt(0));
    }

    @Test
    public void eachCarrierPaymentCallOpensItsOwnPageAlsoAfterACancelledDialog() {
        JavaScriptEntryPoint page = memberPage("pay5");
        page.openCarrierPaymentBrowser(carrierPayment("https://127.0.0.1:18443/ArMember/WAAlCar0002.do", ""));
        // The first launch dialog is cancelled with back, so no browser opens for that call.
        AppDriver.dialog().onBackPressed();
        driver.idle();

        driver.later(1000);
        // This call passes a param, while the url has no query, so postParam comes from the param
        // field.
        page.openCarrierPaymentBrowser(carrierPayment("https://127.0.0.1:18443/ArMember/WAAlCar0002.do", "\"param\":\"carrier=docomo\","));
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        Activity docomo = driver.next(2000);
        assertEquals("carrier=docomo", docomo.getIntent().getStringExtra("postParam"));

        driver.later(1000);
        page.openCarrierPaymentBrowser(carrierPayment("https://127.0.0.1:18443/ArMember/WAAlCar0004.do", ""));
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        Activity au = driver.next(2000);
        assertEquals("https://127.0.0.1:18443/ArMember/WAAlCar0004.do", au.getIntent().getStringExtra("requestUrl"));
        // Neither the url nor the JSON carries a parameter, so postParam must be absent and
        // nothing from the docomo call is carried over.
        assertNull(au.getIntent().getStringExtra("postParam"));
    }

    @Test
    public void cardPaymentBrowserClosesOnTheReturnToTheOwnSite() {
        JavaScriptEntryPoint page = memberPage("pay4");
        page.openEconBrowser("{\"siteId\":\"s1\",\"title\":\"カード決済\",\"openUrl\":\"https://pay"
                + driver.app.getEconValidUrls().split(",")[0] + "/link/s1\","
                + "\"closeUrl\":\"https://127.0.0.1:18443/ArMember/WAAlInq0010.do\",\"dialogTitle\":\"お支払い\","
                + "\"dialogMessage\":\"カード決済へ進みます\"}");
        driver.tapDialog(DialogInterface.BUTTON_POSITIVE);
        Activity econ = driver.next(2000);
        assertTrue(econ instanceof EconBrowserActivity);
        WebView payPage = (WebView) ((android.view.ViewGroup) econ.findViewById(R.id.webLayout)).getChildAt(0);
        // Starting about:blank must leave the activity open.
        shadowOf(payPage).getWebViewClient().onPageStarted(payPage, "about:blank", null);
        assertFalse(econ.isFinishing());
        String back = "https://127.0.0.1:18443/ArKeiba/Mena1002Tran.do";
        // The URL is on the app's own host but is not the closeUrl, and it still finishes the
        // activity.
        shadowOf(payPage).getWebViewClient().onPageStarted(payPage, back, null);
        assertTrue(econ.isFinishing());
        // After the result reaches the stored browser, that browser must show the URL the payment
        // page returned to.
        driver.returnResult(browser, econ);
        assertEquals(back, driver.activeUrl());
    }
}
