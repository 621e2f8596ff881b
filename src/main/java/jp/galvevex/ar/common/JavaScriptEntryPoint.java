/*
 * Bridge object for WebView page script: each method marked @JavascriptInterface can be called
 * from the page. Each one builds a handler from the js package and calls its execute with the
 * stored context and the script's single string argument, or null when there is none. Getter-style
 * methods return execute's result cast to String or Integer. addPurchase instead picks its handler
 * class by name at run time, and openCarrierPaymentBrowser takes its handler from getInstance
 * rather than constructing one.
 */
package jp.galvevex.ar.common;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.galvevex.ar.js.AddPurchase;
import jp.galvevex.ar.js.CommonJS;
import jp.galvevex.ar.js.ConfirmPurchase;
import jp.galvevex.ar.js.GetGmailAccount;
import jp.galvevex.ar.js.GetGalveVexId;
import jp.galvevex.ar.js.GetRaceInfo;
import jp.galvevex.ar.js.GetRefererUrl;
import jp.galvevex.ar.js.GetSuid;
import jp.galvevex.ar.js.GetYoso;
import jp.galvevex.ar.js.IpatLogin;
import jp.galvevex.ar.js.IpatWin5;
import jp.galvevex.ar.js.OpenCarrierPaymentBrowser;
import jp.galvevex.ar.js.OpenEconBrowser;
import jp.galvevex.ar.js.SetInit;
import jp.galvevex.ar.js.SetGalveVexId;
import jp.galvevex.ar.js.SetLoginSkipFlg;
import jp.galvevex.ar.js.SetNotifyStatus;
import jp.galvevex.ar.js.SetYoso;
import jp.galvevex.ar.js.ShowBalance;
import jp.galvevex.ar.js.ShowDialog;
import jp.galvevex.ar.js.ShowMaintenanceDialog;
import jp.galvevex.ar.js.ShowNotifyHistory;
import jp.galvevex.ar.js.ShowNotifySettingDialog;
import jp.galvevex.ar.js.ShowSetting;
import jp.galvevex.ar.js.ShowSettingDialog;
import jp.galvevex.ar.js.ShowStartDialog;
import jp.galvevex.ar.js.StartAppleLogin;
import jp.galvevex.ar.js.StartGoogleLogin;
import jp.galvevex.ar.js.StartPurchase;
import jp.galvevex.ar.js.Terminate;
import jp.galvevex.ar.js.UmacaLogin;
import jp.galvevex.ar.js.YosoBalanceSync;
import jp.galvevex.ar.js.YosoSync;

public class JavaScriptEntryPoint {

    /**
     * Suffix placed between the package name and the type argument. Example: package name p and
     * type Card give the class name p.js.purchase.AddPurchaseCard.
     */
    private static final String ADD_PURCHASE_PACKAGE = ".js.purchase.AddPurchase";

    /** コンテキスト. */
    private Context context = null;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public JavaScriptEntryPoint(Context context) {
        // The one context every handler receives; kept for this object's lifetime.
        this.context = context;
    }

    @JavascriptInterface
    public void IpatLogin() {
        // Calls without a script argument pass null as execute's parameter.
        new IpatLogin().execute(context, null);
    }

    @JavascriptInterface
    public void IpatWin5() {
        new IpatWin5().execute(context, null);
    }

    @JavascriptInterface
    public void UmacaLogin() {
        new UmacaLogin().execute(context, null);
    }

    @JavascriptInterface
    public void addPurchase(String type, String param) {
        try {
            // initialize false defers static initializers until newInstance. asSubclass throws
            // ClassCastException when the named class is not an AddPurchase, and that exception is
            // not among those caught below.
            Class<? extends AddPurchase> addClass = Class.forName(context.getPackageName() + ADD_PURCHASE_PACKAGE + type,
                    false, getClass().getClassLoader()).asSubclass(AddPurchase.class);
            // Needs an accessible no-argument constructor; otherwise one of the exceptions below
            // is thrown.
            AddPurchase add = addClass.newInstance();
            add.execute(context, param);
        }
        catch (ClassNotFoundException e) {
            // Each checked lookup failure is rethrown wrapped in RuntimeException, so the method
            // needs no throws clause.
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public void commonJS(String json) {
        // The JSON text is passed on unparsed; the handler reads it.
        new CommonJS().execute(context, json);
    }

    @JavascriptInterface
    public void confirmPurchase() {
        new ConfirmPurchase().execute(context, null);
    }

    @JavascriptInterface
    public void getGmailAccount() {
        new GetGmailAccount().execute(context, null);
    }

    @JavascriptInterface
    public String getGalveVexId() {
        // The cast assumes execute yields a String or null; any other type throws
        // ClassCastException here.
        return (String) new GetGalveVexId().execute(context, null);
    }

    @JavascriptInterface
    public void getRaceInfo(String type) {
        new GetRaceInfo().execute(context, type);
    }

    @JavascriptInterface
    public String getRefererUrl() {
        return (String) new GetRefererUrl().execute(context, null);
    }

    @JavascriptInterface
    public void getSuid() {
        new GetSuid().execute(context, null);
    }

    @JavascriptInterface
    public String getYoso(String json) {
        // Same cast rule; the JSON argument goes in and a string goes back to script.
        return (String) new GetYoso().execute(context, json);
    }

    @JavascriptInterface
    public void openCarrierPaymentBrowser(String param) {
        // Obtained through getInstance instead of new, so successive calls may share one handler
        // object.
        OpenCarrierPaymentBrowser browser = OpenCarrierPaymentBrowser.getInstance();
        browser.execute(context, param);        
    }

    @JavascriptInterface
    public void openEconBrowser(String url) {
        new OpenEconBrowser().execute(context, url);
    }

    @JavascriptInterface
    public void setInit(String title) {
        new SetInit().execute(context, title);
    }

    @JavascriptInterface
    public void setGalveVexId(String galveVexId) {
        new SetGalveVexId().execute(context, galveVexId);
    }

    @JavascriptInterface
    public void setLoginSkipFlg(String flg) {
        new SetLoginSkipFlg().execute(context, flg);
    }

    @JavascriptInterface
    public void setNotifyStatus(String accept) {
        new SetNotifyStatus().execute(context, accept);   
    }

    @JavascriptInterface
    public void setYoso(String json) {
        new SetYoso().execute(context, json);
    }

    @JavascriptInterface
    public void showBalance() {
        new ShowBalance().execute(context, null);
    }

    @JavascriptInterface
    public Integer showDialog(String url) {
        // Returns execute's result as an Integer, with the same cast rule as the string getters.
        return (Integer) new ShowDialog().execute(context, url);
    }

    @JavascriptInterface
    public void showMaintenanceDialog(String json) {
        new ShowMaintenanceDialog().execute(context, json);
    }

    @JavascriptInterface
    public void showNotifyHistory() {
        new ShowNotifyHistory().execute(context, null);   
    }

    @JavascriptInterface
    public void showNotifySettingDialog() {
        new ShowNotifySettingDialog().execute(context, null); 
    }

    @JavascriptInterface
    public void showSetting() {
        new ShowSetting().execute(context, null);
    }

    @JavascriptInterface
    public void showSettingDialog(String url) {
        new ShowSettingDialog().execute(context, url);     
    }

    @JavascriptInterface
    public void showStartDialog() {
        new ShowStartDialog().execute(context, null);
    }

    @JavascriptInterface
    public void startAppleLogin() {
        new StartAppleLogin().execute(context, null);
    }

    @JavascriptInterface
    public void startGoogleLogin() {
        new StartGoogleLogin().execute(context, null);
    }

    @JavascriptInterface
    public void startPurchase(String errorUrl) {
        // The script's error URL becomes the handler's parameter; nothing is checked here.
        new StartPurchase().execute(context, errorUrl);
    }

    @JavascriptInterface
    public void terminate() {
        new Terminate().execute(context, null);
    }

    @JavascriptInterface
    public void yosoBalanceSync() {
        new YosoBalanceSync().execute(context, null);
    }

    @JavascriptInterface
    public void yosoSync(String json) {
        // The JSON text is forwarded unparsed, as in commonJS.
        new YosoSync().execute(context, json);
    }
    
}
