/*
 * Wraps a billing client for two fixed subscription products and relays purchase receipts to the
 * app's server. startSetup creates the client with this helper as its listener. When
 * onBillingSetupFinished gets an OK code, it requests product details and current purchases, then
 * records whether subscriptions are supported and marks setup done. launchPurchaseFlow looks up
 * the cached product details, builds a request bundle, waits up to five seconds for the reply and
 * starts ProxyBillingActivity with the returned pending intent. onPurchasesUpdated hands results
 * to the purchase fields, posts receipts to the server on a background thread and reports the
 * server's IabResult to the registered listener through a Handler. One shared instance holds the
 * setup flag, the async-operation flag and the current listener.
 */
package jp.galvevex.ar.util;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.k_2;

import b0.g_2;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a0_2;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.j_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.m_2;
import com.android.billingclient.api.n_2;
import com.android.billingclient.api.o_2;
import com.android.billingclient.api.p_2;
import com.android.billingclient.api.q_2;
import com.android.billingclient.api.r_2;
import com.android.billingclient.api.u_2;
import com.android.billingclient.api.v_2;
import com.android.billingclient.api.x_2;
import com.android.billingclient.api.z_2;
import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzcn;
import com.google.android.gms.internal.play_billing.zzga;
import com.google.android.gms.internal.play_billing.zzge;
import com.google.android.gms.internal.play_billing.zzgk;
import com.google.android.gms.internal.play_billing.zzhb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.galvevex.ar.common.GalveVexApplication;

import org.apache.http.message.BasicNameValuePair;

/**
 * In App Billing 用ヘルパークラス
 *
 */
@SuppressWarnings("deprecation")
public class IabHelper implements l_2, c_2, j_2 {

    // デバッグ用タグ
    private static final String TAG = "IabHelper";

    // 結果コード(G)
    public static final String DEFAULT_ERROR_TITLE = "購入手続きエラー";
    public static final String DEFAULT_ERROR_MESSAGE = "購入処理でエラーが発生しました。サポートデスクへお問い合わせください。";
    public static final String NETWORK_ERROR_MESSAGE = "購入処理でエラーが発生しました。しばらく経ってからやり直してください。";
    /**
     * BILLING_UNAVAILABLE_MESSAGE and this URL are put into mSupportResult together, but only when
     * onBillingSetupFinished sees BILLING_RESPONSE_RESULT_FEATURE_NOT_SUPPORT.
     */
    public static final String BILLING_UNAVAILABLE_URL = "http://market.android.com/support/bin/answer.py?answer=1050566&amp;hl=ja&amp;dl=jp";
    public static final String BILLING_UNAVAILABLE_MESSAGE = "この端末では Google Play のお支払いサービスを利用できません。";
    /**
     * These codes are matched against field a of the billing results handled below. -2
     * (FEATURE_NOT_SUPPORT) is the only failing code that gets a message and URL during setup.
     */
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_NETWORK_ERROR = 12;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_FEATURE_NOT_SUPPORT = -2;

    // 購入対象の商品（自動更新課金型）
    private static final List<n_2> LIST_OF_PRODUCTS =
            Collections.unmodifiableList(new ArrayList<n_2>() {{
                // Each entry is built through a g_2(2) builder with c set to a product ID and d
                // set to "subs". queryProductDetails rejects a list holding more than one product
                // type other than play_pass_subs, so a non-subscription entry added here makes it
                // throw. onProductDetailsResponse compares the number of details found against
                // this list's size, which is 2.
                g_2 firstProduct = new g_2(2);
                firstProduct.c = "andron00_002";
                firstProduct.d = "subs";
                add(Objects.requireNonNull((n_2) firstProduct.d()));
                g_2 secondProduct = new g_2(2);
                secondProduct.c = "andron01_002";
                secondProduct.d = "subs";
                add(Objects.requireNonNull((n_2) secondProduct.d()));
            }});

    // インスタンス
    private static volatile IabHelper INSTANCE = null;
    /**
     * Only the Application given to the first getInstance call is stored, because the constructor
     * runs once; arguments to later getInstance calls are ignored.
     */
    private Application app;
    /**
     * sendPurchase casts the owner of this context to the app's application class to read URLs and
     * the user agent.
     */
    private Context mContext;
    /**
     * Assigned only in startSetup. Every other method that uses the client therefore has to run
     * after startSetup.
     */
    private a_2 billingClient;

    // 初期化関連
    private boolean mSetupDone = false;
    /**
     * Both this flag and mSupportResult are written only in onBillingSetupFinished; until then the
     * flag is false and the result is null.
     */
    private boolean mSubscriptionsSupported = false; // 自動更新課金が利用できるかどうかのフラグ
    private IabResult mSupportResult = null; // 自動更新課金の利用可否の結果

    // 自動更新情報取得
    public k_2 purchaseUpdateEvent = new k_2(); // 購入時
    /**
     * processPurchases passes the same list to this field and to purchaseUpdateEvent.
     */
    public k_2 purchases = new k_2();
    /**
     * onProductDetailsResponse passes it a map from product ID to details. launchPurchaseFlow
     * reads the current value from field d and looks products up by ID.
     */
    public k_2 WithProductDetails = new k_2();

    /**
     * 自動更新課金の購入終了を受け取るインターフェース
     */
    public interface OnIabPurchaseFinishedListener {
        /**
         * Called through a Handler posted from a worker thread, on the looper of the thread that
         * created that Handler, with the result parsed from the server's reply.
         */
        public void onIabPurchaseFinished(IabResult result);
    }

    // 自動更新購入時に呼び出されるリスナーオブジェクト。
    // launchPurchaseFlow で設定される。
    private OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    // 非同期処理（購入など）中の操作名より開始フラグ（複数の非同期処理を同時に実施させないため）
    // 現在処理中の防止のためにはこのフラグを利用してください
    private boolean mAsyncInProgress = false;
    /**
     * Holds the name of the running async operation, used only in log and exception text.
     * flagStartAsync sets it and flagEndAsync resets it to empty.
     */
    private String mAsyncOperation = "";

    /**
     * コンストラクタ
     */
    private IabHelper(Application application) {
        // Private, so instances come only from getInstance.
        this.app = application;
        this.mContext = app.getApplicationContext();
    }

    /**
     * IAB初期化セットアップ済みか確認
     */
    private void checkSetupDone(String operation) {
        // mSetupDone turns true at the end of onBillingSetupFinished and false again in dispose,
        // so this throws before setup completes and after dispose.
        if (!mSetupDone) {
            throw new IllegalStateException("--- IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * インスタンスの取得
     */
    public static IabHelper getInstance(Application application) {
        // ダブルチェックロックでシングルトン生成
        if (INSTANCE == null) {
            // Double-checked locking: the volatile INSTANCE lets the unsynchronized first check
            // see a fully built object, and the second check inside the lock stops two threads
            // from each creating one.
            synchronized (IabHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new IabHelper(application);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * IAB初期化セットアップ
     */
    public void startSetup() {
        // Once setup has finished, repeated calls do nothing. dispose clears mSetupDone, so a call
        // after dispose builds a new client.
        if (!mSetupDone) {
            LogUtil.d("--- IAB startSetup Start.");
            b2.a_2 clientParams = new b2.a_2(2);
            Application app = this.app;
            if (app == null) {
                // app is set from the constructor's argument, so this throws only when getInstance
                // was first called with null.
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            // The helper itself is handed to the client here and to c(this) below. Results come
            // back through the overridden callbacks such as onBillingSetupFinished and
            // onPurchasesUpdated.
            b_2 client = new b_2(clientParams, app, this);
            billingClient = client;
            // クライアントを開始する
            if (!(client.a())) {
                LogUtil.d("BillingClient: Start connection...");
                billingClient.c(this);
            }
        }
    }

    /**
     * 自動更新課金の利用可否を取得
     *
     * @return 可否フラグ
     */
    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * 自動更新課金の利用可否結果を取得
     *
     * @return 自動更新課金の利用可否結果
     */
    public IabResult getSubscriptionsSupportResult() {
        // Null until onBillingSetupFinished has run.
        return mSupportResult;
    }

    /**
     * リソースを解放します
     */
    public void dispose() {
        LogUtil.d("--- IAB Disposing.");
        // Cleared before anything else, so checkSetupDone fails after dispose even when the client
        // branch below is skipped.
        mSetupDone = false;
        // Teardown and the clearing of the purchase listener happen only when a() reports true.
        if (billingClient.a()) {
            LogUtil.d("BillingClient can only be used once -- closing connection");
            // 接続を終了する
            b_2 billingclientImpl = (b_2) billingClient;
            billingclientImpl.g(v_2.c(12));
            // Each resource is released in turn. Any exception is logged and swallowed, and the
            // finally block still sets the client's state field.
            try {
                if (billingclientImpl.d != null) {
                    a0_2 skuDetailsResponse = billingclientImpl.d;
                    Context applicationContext = skuDetailsResponse.a;
                    z_2 skuDetailsHelper = skuDetailsResponse.d;
                    skuDetailsHelper.b(applicationContext);
                    skuDetailsResponse.e.b(applicationContext);
                }
                if (billingclientImpl.h != null) {
                    u_2 billingClientServiceConnection = billingclientImpl.h;
                    // Clears c and sets b while holding the connection's lock object a, so other
                    // code synchronizing on the same lock sees both changes together.
                    synchronized (billingClientServiceConnection.a) {
                        billingClientServiceConnection.c = null;
                        billingClientServiceConnection.b = true;
                    }
                }
                // Unbinds only when both h and g are set. Nulling h afterwards means a repeated
                // dispose skips the unbind.
                if (billingclientImpl.h != null && billingclientImpl.g != null) {
                    zzb.e("BillingClient", "Unbinding from service.");
                    billingclientImpl.e.unbindService(billingclientImpl.h);
                    billingclientImpl.h = null;
                }
                billingclientImpl.g = null;
                ExecutorService executorService = billingclientImpl.v;
                if (executorService != null) {
                    // shutdownNow also interrupts tasks already running on the executor, not just
                    // queued ones.
                    executorService.shutdownNow();
                    billingclientImpl.v = null;
                }
            } catch (Exception exception) {
                zzb.g("BillingClient", "There was an exception while ending connection!", exception);
            } finally {
                // Runs even after an exception. queryProductDetails treats state 0 and state 3 the
                // same when it picks the error result for a task that could not be submitted.
                billingclientImpl.a = 3;
            }
            // The listener is cleared only inside this branch, so any reply posted later by
            // onPurchasesUpdated finds it null.
            mPurchaseFinishedListener = null;
        }
    }

    /**
     * 非同期処理開始フラグ
     */
    public void flagStartAsync(String operation) {
        // A second launchPurchaseFlow before onPurchasesUpdated has called flagEndAsync throws
        // here.
        if (mAsyncInProgress) {
            throw new IllegalStateException("--- IAB Can't start async operation ("
                    + operation + ") because another async operation("
                    + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        LogUtil.d("--- IAB Starting async operation: " + operation);
    }

    /**
     * 非同期処理終了フラグ
     */
    public void flagEndAsync() {
        // Does not check that an operation was running; calling it with none in progress just
        // resets the two fields.
        LogUtil.d("--- IAB Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * 自動更新課金開始
     */
    public int launchPurchaseFlow(Activity activity, String productId, OnIabPurchaseFinishedListener listener,
                                  String extraData) {
        // Setup is checked before the async flag is set. In this class only onPurchasesUpdated
        // calls flagEndAsync, so if this method throws or returns an error code afterwards, the
        // flag stays set until a caller clears it.
        checkSetupDone("launchPurchaseFlow");

        // The listener is stored before any validation, so a failed launch leaves the previous
        // listener replaced.
        flagStartAsync("launchPurchaseFlow");

        mPurchaseFinishedListener = listener;

        // A value equal to the sentinel k_2.j counts as "no map yet" and is turned into null.
        Object productDetailsValue = WithProductDetails.d;
        Map<String, i_2> productDetailsMap =
                (Map<String, i_2>) (productDetailsValue == k_2.j ? null : productDetailsValue);
        i_2 productDetails = productDetailsMap.get(productId);
        Log.d(TAG, "ProductDetails :" + productDetails.c);
        String offerToken;
        List<h_2> offerDetails = productDetails.h;
        // Field a of the first entry of the details' list h is used as the offer token; the log
        // labels h as the subscription offer list.
        offerToken = offerDetails.get(0).a;
        Log.d(TAG, "subscriptionOfferDetailsList size :" + offerDetails.size());
        Log.d(TAG, "get offerToken :" + offerToken);

        Object[] objArr = new Object[1];
        g_2 productDetailsParamsBuilder = new g_2(1);
        productDetailsParamsBuilder.c = productDetails;
        if (productDetails.a() != null) {
            productDetails.a().getClass();
            String oneTimeOfferToken = productDetails.a().a;
            if (oneTimeOfferToken != null) {
                productDetailsParamsBuilder.d = oneTimeOfferToken;
            }
        }
        // Set default offer token
        if (TextUtils.isEmpty(offerToken)) {
            throw new IllegalArgumentException("offerToken can not be empty");
        }
        productDetailsParamsBuilder.d = offerToken;
        if (((i_2) productDetailsParamsBuilder.c).h != null && offerToken == null) {
            throw new NullPointerException("offerToken is required for constructing ProductDetailsParams for subscriptions.");
        }

        objArr[0] = new d_2(productDetailsParamsBuilder);

        // Exactly one params entry is built. The type and package-name checks below compare later
        // entries with the first, so a single entry passes them.
        List<Object> paramsSource = new ArrayList<>(1);
        paramsSource.add(Objects.requireNonNull(objArr[0]));
        ArrayList<d_2> paramsList = new ArrayList(Collections.unmodifiableList(paramsSource));
        boolean paramsEmpty = paramsList.isEmpty();
        if (paramsEmpty) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        d_2 firstParams = paramsList.get(0);
        for (int i = 0; i < paramsList.size(); i++) {
            d_2 productParams = paramsList.get(i);
            if (productParams == null) {
                throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
            }
            if (i != 0) {
                i_2 details = productParams.a;
                // Every entry after the first must share the first entry's type, unless that
                // entry's type is play_pass_subs.
                if (!details.d.equals(firstParams.a.d) && !details.d.equals("play_pass_subs")) {
                    throw new IllegalArgumentException("All products should have same ProductType.");
                }
            }
        }
        // Package names must match, unless the first entry or the entry being checked is
        // play_pass_subs. The name is read with optString, so a missing name counts as an empty
        // string.
        String packageName = firstParams.a.b.optString("packageName");
        for (d_2 productParams : paramsList) {
            if (!firstParams.a.d.equals("play_pass_subs") && !productParams.a.d.equals("play_pass_subs")
                    && !packageName.equals(productParams.a.b.optString("packageName"))) {
                throw new IllegalArgumentException("All products must have the same package name.");
            }
        }

        e_2 flowParams = new e_2();
        // a is true when the first product has a non-empty package name; paramsEmpty is already
        // known to be false here.
        flowParams.a = !paramsEmpty && !paramsList.get(0).a.b.optString("packageName").isEmpty();
        // extraData becomes field b. A non-null b, or a set to true, requires the client's k flag
        // further down, or the launch fails with x_2.e.
        flowParams.b = extraData;
        boolean hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
        if (hasOldPurchase && !TextUtils.isEmpty(null)) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }
        flowParams.c = new b2.a_2(1);
        // e is set to an empty list, so skuDetailsList below is empty and the request bundle is
        // filled by the product-details branch at 485.
        flowParams.e = new ArrayList<>();
        flowParams.d = zzai.v(paramsList);

        b_2 instance = (b_2) this.billingClient;
        // launchBillingFlow
        f_2 billingResult;
        // Labeled block: each failure sets billingResult, passes it to f(...) and usually to
        // d(...), then breaks out. Only a started purchase activity reaches the x_2.g assignment
        // at the end.
        launch:
        {
            // This early exit only calls f; it does not pass the result to d as the later failures
            // do.
            if (instance.d == null || instance.d.b == null) {
                billingResult = x_2.o;
                instance.f(v_2.a(12, 2, billingResult));
                break launch;
            }
            if (!instance.a()) {
                billingResult = x_2.h;
                instance.f(v_2.a(2, 2, billingResult));
                instance.d(billingResult);
                break launch;
            }
            ArrayList skuDetailsList = new ArrayList();
            skuDetailsList.addAll((ArrayList) flowParams.e);

            zzai paramsList2 = (zzai) flowParams.d;
            Iterator skuIterator = skuDetailsList.iterator();
            if ((skuIterator.hasNext() ? skuIterator.next() : null) != null) {
                throw new ClassCastException();
            }
            Iterator paramsIterator = paramsList2.iterator();
            // Product ID and type for the request come from the first params entry only.
            d_2 productDetailsParams = (d_2) (paramsIterator.hasNext() ? paramsIterator.next() : null);
            String buyProductId = productDetailsParams.a.c;
            String productType = productDetailsParams.a.d;
            // A subscription purchase needs the client's i flag, which onBillingSetupFinished also
            // uses to decide subscription support.
            if (productType.equals("subs") && !instance.i) {
                zzb.f("BillingClient", "Current client doesn't support subscriptions.");
                billingResult = x_2.j;
                instance.f(v_2.a(9, 2, billingResult));
                instance.d(billingResult);
                break launch;
            }
            if ((flowParams.b != null || flowParams.a) && !instance.k) {
                zzb.f("BillingClient", "Current client doesn't support extra params for buy intent.");
                billingResult = x_2.e;
                instance.f(v_2.a(18, 2, billingResult));
                instance.d(billingResult);
                break launch;
            }
            // With skuDetailsList empty, this multi-item check cannot fail here; the
            // ProductDetails check below needs flag p because paramsList2 has one entry.
            if (skuDetailsList.size() > 1 && !instance.o) {
                zzb.f("BillingClient", "Current client doesn't support multi-item purchases.");
                billingResult = x_2.k;
                instance.f(v_2.a(19, 2, billingResult));
                instance.d(billingResult);
                break launch;
            }
            if (!paramsList2.isEmpty() && !instance.p) {
                zzb.f("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                billingResult = x_2.m;
                instance.f(v_2.a(20, 2, billingResult));
                instance.d(billingResult);
                break launch;
            }
            Future future;
            int failureReason;
            // Flag k selects the full bundle request r_2, with fallback log reason 78. Otherwise
            // the simpler q_2 task is used, with reason 80.
            if (instance.k) {
                String acoountId = (String) flowParams.b;
                String oldSkuPurchaseToken = null;
                String oldSkuPurchaseId = null;
                String originalExternalTransactionId = null;
                String paymentsPurchaseParams = null;

                Bundle bundle = new Bundle();
                // Field b of the client is written into every bundle under
                // playBillingLibraryVersion.
                bundle.putString("playBillingLibraryVersion", instance.b);
                if (!TextUtils.isEmpty(acoountId)) {
                    bundle.putString("accountId", acoountId);
                }
                if (!TextUtils.isEmpty(null)) {
                    bundle.putString("obfuscatedProfileId", null);
                }

                String skuToReplace = null;

                if (!TextUtils.isEmpty(null)) {
                    bundle.putStringArrayList("skusToReplace", new ArrayList<String>(Arrays.asList(skuToReplace)));
                }
                if (!TextUtils.isEmpty(oldSkuPurchaseToken)) {
                    bundle.putString("oldSkuPurchaseToken", oldSkuPurchaseToken);
                }
                if (!TextUtils.isEmpty(oldSkuPurchaseId)) {
                    bundle.putString("oldSkuPurchaseId", oldSkuPurchaseId);
                }
                if (!TextUtils.isEmpty(originalExternalTransactionId)) {
                    bundle.putString("originalExternalTransactionId", originalExternalTransactionId);
                }
                if (!TextUtils.isEmpty(paymentsPurchaseParams)) {
                    bundle.putString("paymentsPurchaseParams", paymentsPurchaseParams);
                }
                // Flags l and u add boolean entries only when set; absent keys are left out rather
                // than stored as false.
                if (instance.l) {
                    bundle.putBoolean("enablePendingPurchases", true);
                }
                if (instance.u) {
                    bundle.putBoolean("enableAlternativeBilling", true);
                }
                if (!skuDetailsList.isEmpty()) {
                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                    new ArrayList<>();
                    new ArrayList<>();
                    new ArrayList<>();
                    new ArrayList<>();
                    Iterator it = skuDetailsList.iterator();

                    if (it.hasNext()) {
                        it.next().getClass();
                        throw new ClassCastException();
                    }
                    if (!skuDetailsTokens.isEmpty()) {
                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                    }
                    if (skuDetailsList.size() > 1) {
                        ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
                        ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                        if (1 < skuDetailsList.size()) {
                            skuDetailsList.get(1).getClass();
                            throw new ClassCastException();
                        }
                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                    }
                } else {
                    // Example with the single product: capacity paramsList.size() - 1 is 0, the
                    // loop runs once with i = 0, offerIdTokens gets one token and the additional
                    // lists stay empty, so additionalSkus is not added.
                    ArrayList<String> additionalProductIds = new ArrayList<>(paramsList.size() - 1);
                    ArrayList<String> additionalProductTypes = new ArrayList<>(paramsList.size() - 1);
                    ArrayList<String> productDetailsTokens = new ArrayList<>();
                    ArrayList<String> offerIdTokens = new ArrayList<>();
                    ArrayList<String> serializedDocIds = new ArrayList<>();
                    for (int i = 0; i < paramsList.size(); i++) {
                        d_2 productDetailsParams2 = paramsList.get(i);
                        i_2 productDetails2 = productDetailsParams2.a;
                        // A product's f is added only when non-empty and its g only when
                        // non-empty, while every entry's b goes into offerIdTokens.
                        if (!productDetails2.f.isEmpty()) {
                            productDetailsTokens.add(productDetails2.f);
                        }
                        offerIdTokens.add(productDetailsParams2.b);
                        if (!TextUtils.isEmpty(productDetails2.g)) {
                            serializedDocIds.add(productDetails2.g);
                        }
                        if (i > 0) {
                            additionalProductIds.add(paramsList.get(i).a.c);
                            additionalProductTypes.add(paramsList.get(i).a.d);
                        }
                    }
                    bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                    if (!productDetailsTokens.isEmpty()) {
                        bundle.putStringArrayList("skuDetailsTokens", productDetailsTokens);
                    }
                    if (!serializedDocIds.isEmpty()) {
                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                    }
                    if (!additionalProductIds.isEmpty()) {
                        bundle.putStringArrayList("additionalSkus", additionalProductIds);
                        bundle.putStringArrayList("additionalSkuTypes", additionalProductTypes);
                    }
                }
                // This branch always puts SKU_OFFER_ID_TOKEN_LIST into the bundle, so a client
                // without flag m fails here with x_2.l.
                if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !instance.m) {
                    billingResult = x_2.l;
                    instance.f(v_2.a(21, 2, billingResult));
                    instance.d(billingResult);
                    break launch;
                }
                boolean hasSkuPackageName;
                // hasSkuPackageName decides below whether request type 15 is possible.
                if (!TextUtils.isEmpty(productDetailsParams.a.b.optString("packageName"))) {
                    bundle.putString("skuPackageName", productDetailsParams.a.b.optString("packageName"));
                    hasSkuPackageName = true;
                } else {
                    hasSkuPackageName = false;
                }
                if (!TextUtils.isEmpty(null)) {
                    bundle.putString("accountName", null);
                }
                // A PROXY_PACKAGE extra on the launching activity's intent is passed on with that
                // package's version name, or the text "package not found" when the lookup fails.
                Intent intent = activity.getIntent();
                if (intent == null) {
                    zzb.f("BillingClient", "Activity's intent is null.");
                } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                    String stringExtra = intent.getStringExtra("PROXY_PACKAGE");
                    bundle.putString("proxyPackage", stringExtra);
                    try {
                        bundle.putString("proxyPackageVersion", instance.e.getPackageManager().getPackageInfo(stringExtra, 0).versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        bundle.putString("proxyPackageVersion", "package not found");
                    }
                }
                // Priority order: flag p with non-empty params gives 17, else flag n with a
                // package name gives 15, else flag l gives 9, else 6. Example: with p true and one
                // product, the result is 17 whatever n and l are.
                int requestType = instance.p && !paramsList2.isEmpty() ? 17
                        : instance.n && hasSkuPackageName ? 15 : instance.l ? 9 : 6;
                r_2 buyIntentTask = new r_2(instance, requestType, buyProductId, productType, flowParams, bundle);
                // The task is submitted with a 5000 ms value, and the get below waits up to
                // another 5000 ms for its Bundle.
                future = instance.e(buyIntentTask, 5000L, null, instance.c);
                failureReason = 78;
            } else {
                future = instance.e(new q_2(instance, buyProductId, productType, 2), 5000L, null, instance.c);
                failureReason = 80;
            }
            try {
                // A null future means the task was not submitted; it is reported with x_2.h and
                // log reason 25.
                if (future == null) {
                    billingResult = x_2.h;
                    instance.f(v_2.a(25, 2, billingResult));
                    instance.d(billingResult);
                    break launch;
                }
                Bundle resultBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                int responseCode = zzb.a("BillingClient", resultBundle);
                String debugMessage = zzb.c("BillingClient", resultBundle);
                // A non-zero code becomes the returned result. The log reason is 23 when a bundle
                // came back, otherwise the 78 or 80 chosen above.
                if (responseCode != 0) {
                    zzb.f("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                    billingResult = x_2.a(responseCode, debugMessage);
                    instance.f(v_2.a(resultBundle != null ? 23 : failureReason, 2, billingResult));
                    instance.d(billingResult);
                    break launch;
                }
                // we got an ok response. Now start the activity, using the pending intent from Google Play.
                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                intent.putExtra("BUY_INTENT", (PendingIntent) resultBundle.getParcelable("BUY_INTENT"));
                activity.startActivity(intent);
            } catch (TimeoutException | CancellationException e) {
                zzb.g("BillingClient", "Time out while launching billing flow. Try to reconnect", e);
                billingResult = x_2.i;
                instance.f(v_2.a(4, 2, billingResult));
                instance.d(billingResult);
                break launch;
            } catch (Exception e) {
                zzb.g("BillingClient", "Exception while launching billing flow. Try to reconnect", e);
                billingResult = x_2.h;
                instance.f(v_2.a(5, 2, billingResult));
                instance.d(billingResult);
                break launch;
            }
            billingResult = x_2.g;
        }
        // The caller gets field a of whichever result was chosen: x_2.g after a started activity,
        // or the failure result otherwise.
        int billingResponse = billingResult.a;
        Log.d(TAG, "launchBillingFlow: BillingResponse " + billingResponse + " " + billingResult.b);
        return billingResponse;
    }

    /**
     * 購入済みの自動更新課金を問い合わせる
     */
    public void queryPurchases() {
        // The not-ready case is only logged; the query is still passed to b(...).
        if (!billingClient.a()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: SUBS");
        o_2 queryParamsBuilder = new o_2();
        queryParamsBuilder.a = "subs";
        // A null result and a null list both end in processPurchases(null), so the purchase fields
        // receive null rather than an empty list.
        billingClient.b(new o_2(queryParamsBuilder), new com.android.billingclient.api.k_2() {
            @Override
            public void onQueryPurchasesResponse(f_2 billingResult, List<Purchase> result) {
                if (billingResult == null) {
                    Log.i(TAG, "queryPurchases: null purchase result");
                    processPurchases(null);
                    return;
                }
                if (result == null) {
                    Log.i(TAG, "queryPurchases: null purchase list");
                    processPurchases(null);
                    return;
                }
                processPurchases(result);
            }
        });
    }

    public void queryPurchasesAsync(final OnIabPurchaseFinishedListener listener) {
        // The Handler is created on the calling thread, so that thread needs a Looper; the
        // listener is later run through it.
        final Handler handler = new Handler();
        if (!billingClient.a()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: SUBS");

        new Thread(new Runnable() {
            @Override
            public void run() {
                o_2 queryParamsBuilder = new o_2();
                queryParamsBuilder.a = "subs";
                billingClient.b(new o_2(queryParamsBuilder), new com.android.billingclient.api.k_2() {
                    @Override
                    public void onQueryPurchasesResponse(f_2 billingResult, List<Purchase> result) {
                        ArrayList sendPurchasesList = new ArrayList();
                        ArrayList sendSignaturesList = new ArrayList();
                        if (billingResult == null) {
                            Log.i(TAG, "queryPurchases: null purchase result");
                            final IabResult nullResult = sendPurchase(billingResult.a, sendPurchasesList.toString(), sendSignaturesList.toString());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onIabPurchaseFinished(nullResult);
                                };
                            });
                            return;
                        }
                        // This result is sent to the server with empty lists before the purchase
                        // list is checked, so a null list still produces a server call whose
                        // result reaches the listener.
                        final IabResult emptyResult = sendPurchase(billingResult.a, sendPurchasesList.toString(), sendSignaturesList.toString());

                        if (result == null) {
                            Log.i(TAG, "queryPurchases: null purchase list");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onIabPurchaseFinished(emptyResult);
                                };
                            });
                            return;
                        }
                        // Each purchase adds its a to one list and its b, wrapped in double
                        // quotes, to the other, skipping nulls. ArrayList.toString joins them, so
                        // signatures s1 and s2 become ["s1", "s2"].
                        for (Purchase purchase : result) {
                            final String purchaseData = purchase.a;
                            if (purchaseData != null) sendPurchasesList.add(purchaseData);
                            final String purchaseSignature = purchase.b;
                            if (purchaseSignature != null) sendSignaturesList.add("\"" + purchaseSignature + "\"");
                        }
                        // With a non-null list the server is called twice: once with empty lists
                        // at 651, whose result is discarded on this path, and once here with the
                        // collected data.
                        final IabResult iabResult = sendPurchase(billingResult.a, sendPurchasesList.toString(), sendSignaturesList.toString());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIabPurchaseFinished(iabResult);
                            };
                        });

                    }
                });
            }
        }).start();
    }

    /**
     * 自動更新課金の購入情報を処理する
     */
    private void processPurchases(List<Purchase> purchases) {
        if (purchases != null) {
            Log.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }

        // isUnchangedPurchaseList returns false for any input, so every call reaches the fields
        // below.
        if (isUnchangedPurchaseList(purchases)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        // The same list object, possibly null, goes to both purchaseUpdateEvent and purchases.
        purchaseUpdateEvent.g(purchases);
        this.purchases.g(purchases);
        if (purchases != null) {
            // Acknowledgement counts are logged only for a non-null list.
            logAcknowledgementStatus(purchases);
        }
    }

    /**
     * Returns false for any input, null included.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> purchases) {
        // 常に変更ありとして扱う
        return false;
    }

    /**
     * ProductDetailsを取得する
     */
    public void queryProductDetails() {
        Log.d(TAG, "queryProductDetails");
        m_2 paramsBuilder = new m_2();
        List<n_2> productList = LIST_OF_PRODUCTS;
        // LIST_OF_PRODUCTS is a fixed two-entry list, so this guard matters only if that list is
        // changed.
        if (productList == null || productList.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        // Types are collected in a set while play_pass_subs is skipped. Example: two "subs"
        // entries give a set of size 1 and pass, while "subs" plus any other non-play_pass_subs
        // type gives size 2 and throws.
        HashSet<Object> productTypes = new HashSet<>();
        for (n_2 product : productList) {
            if (!"play_pass_subs".equals(product.b)) {
                productTypes.add(product.b);
            }
        }
        if (productTypes.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        // zzai.v(productList) becomes the product list of the query parameters, which is then
        // copied into a second m_2.
        paramsBuilder.a = zzai.v(productList);
        m_2 params = new m_2();
        params.a = paramsBuilder.a;
        Log.i(TAG, "queryProductDetailsAsync");
        b_2 instance = (b_2) billingClient;
        // When a() is false, or flag p is missing, onProductDetailsResponse is called directly
        // with an empty list. With a non-OK code there, the cached map is left unchanged.
        if (!instance.a()) {
            f_2 billingResult = x_2.h;
            instance.f(v_2.a(2, 7, billingResult));
            onProductDetailsResponse(billingResult, new ArrayList<>());
            return;
        }
        if (!instance.p) {
            zzb.f("BillingClient", "Querying product details is not supported.");
            f_2 billingResult = x_2.m;
            instance.f(v_2.a(20, 7, billingResult));
            onProductDetailsResponse(billingResult, new ArrayList<>());
            return;
        }
        // The q_2 task gets 30000 ms, p_2 is passed along with it, and results use a Handler on
        // the calling thread's Looper, or the client's c when that thread has none.
        if (instance.e(new q_2(instance, params, this, 0), 30000L, new p_2(1, instance, this),
                Looper.myLooper() == null ? instance.c : new Handler(Looper.myLooper())) == null) {
            f_2 billingResult;
            // A task that was not submitted gets x_2.f when the client's state is neither 0 nor 3,
            // otherwise x_2.h.
            if (instance.a != 0 && instance.a != 3) {
                billingResult = x_2.f;
            } else {
                billingResult = x_2.h;
            }
            instance.f(v_2.a(25, 7, billingResult));
            onProductDetailsResponse(billingResult, new ArrayList<>());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        LogUtil.d("onBillingServiceDisconnected");
        // Connects again with this same helper only when a() reports false, so setup callbacks
        // return here on reconnect.
        if (!billingClient.a()) {
            LogUtil.d("BillingClient: Start connection...");
            billingClient.c(this);
        }
    }

    @Override
    public void onBillingSetupFinished(f_2 billingResult) {
        int returnCode = billingResult.a;
        String debugMessage = billingResult.b;
        Log.d(TAG, "onBillingSetupFinished: " + returnCode + " " + debugMessage);
        // The BillingClient is ready. You can query purchases here.
        if (returnCode == BILLING_RESPONSE_RESULT_OK) {
            queryProductDetails();
            queryPurchases();
        }
        String message = null;
        String sku = null;
        int failureType = 0;
        // 自動更新課金に対応しているか確認する
        f_2 supportResult;
        b_2 instance = (b_2) billingClient;
        // Without a ready client the support result is x_2.h; the branch then logs it through f
        // when its code is non-zero, or through g otherwise.
        if (!instance.a()) {
            supportResult = x_2.h;
            if (supportResult.a != 0) {
                instance.f(v_2.a(2, 5, supportResult));
            } else {
                instance.g(v_2.c(5));
            }
        } else {
            // The client's i flag chooses between x_2.g and x_2.j.
            supportResult = instance.i ? x_2.g : x_2.j;
            if (supportResult.a != 0) {
                zzga failureLog;
                try {
                    // Builds a logging record holding the result code, the debug message and fixed
                    // numbers. If building throws, the error is logged and null is passed to f.
                    zzcn loggingBuilder = zzga.w();
                    zzcn resultBuilder = zzgk.w();
                    int resultCode = supportResult.a;
                    resultBuilder.i();
                    zzgk.s((zzgk) resultBuilder.b, resultCode);

                    String resultMessage = supportResult.b;
                    resultBuilder.i();
                    zzgk.t((zzgk) resultBuilder.b, resultMessage);

                    resultBuilder.i();
                    zzgk.v((zzgk) resultBuilder.b, 9);

                    loggingBuilder.i();
                    zzga.t((zzga) loggingBuilder.b, (zzgk) resultBuilder.d());

                    loggingBuilder.i();
                    zzga.v((zzga) loggingBuilder.b, 5);

                    zzcn clientInfoBuilder = zzhb.t();
                    clientInfoBuilder.i();
                    zzhb.s((zzhb) clientInfoBuilder.b, 2);

                    zzhb clientInfo = (zzhb) clientInfoBuilder.d();
                    loggingBuilder.i();
                    zzga.u((zzga) loggingBuilder.b, clientInfo);
                    failureLog = (zzga) loggingBuilder.d();
                } catch (Exception e) {
                    zzb.g("BillingLogger", "Unable to create logging payload", e);
                    failureLog = null;
                }
                instance.f(failureLog);
            } else {
                zzge successLog;
                try {
                    // Success counterpart of the record above; it also falls back to null when
                    // building throws.
                    zzcn loggingBuilder = zzge.u();
                    loggingBuilder.i();
                    zzge.t((zzge) loggingBuilder.b, 5);
                    zzcn clientInfoBuilder = zzhb.t();
                    clientInfoBuilder.i();
                    zzhb.s((zzhb) clientInfoBuilder.b, 2);
                    zzhb clientInfo = (zzhb) clientInfoBuilder.d();
                    loggingBuilder.i();
                    zzge.s((zzge) loggingBuilder.b, clientInfo);
                    successLog = (zzge) loggingBuilder.d();
                } catch (Exception e2) {
                    zzb.g("BillingLogger", "Unable to create logging payload", e2);
                    successLog = null;
                }

                instance.g(successLog);
            }
        }
        int billingResponse = supportResult.a;
        // Example: code -2 gives IabResult(-2, BILLING_UNAVAILABLE_MESSAGE, -2,
        // BILLING_UNAVAILABLE_URL, true), while code 3 gives IabResult(3, null, 3, null, false).
        if (billingResponse != 0) {
            mSubscriptionsSupported = false;
            switch (billingResponse) {
                case BILLING_RESPONSE_RESULT_FEATURE_NOT_SUPPORT:
                    message = BILLING_UNAVAILABLE_MESSAGE;
                    sku = BILLING_UNAVAILABLE_URL;
                    failureType = 1;
                    break;
                default:
                    break;
            }
            mSupportResult = new IabResult(billingResponse, message, billingResponse, sku, failureType != 0);
        } else {
            mSubscriptionsSupported = true;
            mSupportResult = new IabResult(billingResponse);
        }
        // Set on every path, so checkSetupDone passes even when setup failed or subscriptions are
        // unsupported.
        mSetupDone = true;
    }

    @Override
    public void onProductDetailsResponse(f_2 billingResult, List<i_2> list) {
        // A null result is logged and ignored, leaving WithProductDetails unchanged.
        if (billingResult == null) {
            Log.wtf(TAG, "onProductDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.a;
        String debugMessage = billingResult.b;

        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_OK:
                LogUtil.i("onProductDetailsResponse: " + responseCode + " " + debugMessage);
                int productSize = LIST_OF_PRODUCTS.size();
                // A null list stores an empty map, so later lookups in launchPurchaseFlow return
                // null for every product ID.
                if (list == null) {
                    WithProductDetails.g(Collections.emptyMap());
                    Log.e(TAG, "onProductDetailsResponse: Expected " + productSize + ", Found null ProductDetails. " +
                            "Check to see if the Products you requested are correctly published " +
                            "in the Google Play Console.");
                } else {
                    // Keyed by each detail's c. Example: if two details share an ID, the later one
                    // wins and the count is 1, so the log reports a mismatch against the 2
                    // requested.
                    Map<String, i_2> newMap = new HashMap<>();
                    for (i_2 productDetails : list) {
                        newMap.put(productDetails.c, productDetails);
                    }
                    WithProductDetails.g(newMap);
                    int newProductSize = newMap.size();
                    if (newProductSize == productSize) {
                        LogUtil.i("onProductDetailsResponse: Found " + newProductSize + " ProductDetails");
                    } else {
                        LogUtil.e("onProductDetailsResponse: Expected " + productSize + ", Found " + newProductSize + " ProductDetails. " +
                                "Check to see if the Products you requested are correctly published " +
                                "in the Google Play Console.");
                    }
                }
                break;
            // Error and cancel codes are only logged; the cached map keeps its previous value.
            case -1: // SERVICE_DISCONNECTED
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
            case 3: // BILLING_UNAVAILABLE
            case 4: // ITEM_UNAVAILABLE
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
            case BILLING_RESPONSE_RESULT_ERROR:
            case BILLING_RESPONSE_RESULT_NETWORK_ERROR:
                LogUtil.e("onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case 1: // USER_CANCELED
                LogUtil.i("onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // These response codes are not expected.
            default:
                Log.wtf(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    @Override
    public void onPurchasesUpdated(f_2 billingResult, List<Purchase> purchases) {

        // Throws if setup is not done. The async flag is cleared for every response code that gets
        // past this check, including cancellation and errors.
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.a;
        Log.d(TAG, "onPurchasesUpdated: $responseCode $debugMessage");
        // Only an OK code updates the purchase fields; cancel, already-owned and developer-error
        // codes are only logged, and any other code falls through silently.
        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_OK:
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(purchases);
                }
                break;
            case 1: // USER_CANCELED
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case 7: // ITEM_ALREADY_OWNED
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The Product product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }

        // Final copies let the worker thread read the response code and list.
        final int responseCode2 = responseCode;
        final List<Purchase> purchases2 = purchases;


        // Bound to the Looper of the thread that delivers this callback, which must have one; the
        // listener runs there.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // キャンセルしたときはレシート情報を送らない
                List<String> sendPurchasesList = new ArrayList<String>();
                List<String> sendSignaturesList = new ArrayList<String>();
                IabResult iabResult = null;
                try {
                    // Only an OK code collects receipts. Other codes send empty lists, so a cancel
                    // (code 1) calls sendPurchase(1, "[]", "[]").
                    if (responseCode2 == BILLING_RESPONSE_RESULT_OK) {
                        // If an OK code arrives with a null list, the loop throws, and the catch
                        // below yields a BILLING_RESPONSE_RESULT_ERROR result instead.
                        for (Purchase purchase : purchases2) {
                            final String purchaseData = purchase.a;
                            final String purchaseSignature = purchase.b;
                            if (purchaseData != null) sendPurchasesList.add(purchaseData);
                            if (purchaseSignature != null) sendSignaturesList.add("\"" + purchaseSignature + "\"");
                        }
                    }
                    iabResult = sendPurchase(responseCode2, sendPurchasesList.toString(), sendSignaturesList.toString());
                } catch (Exception e2) {
                    LogUtil.e("--- Failed to parse purchase data.", e2);
                    iabResult = new IabResult(BILLING_RESPONSE_RESULT_ERROR);
                }

                final IabResult finalIabResult = iabResult;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read when the post runs, not when the thread started;
                        // after dispose it is null and nothing is reported or tracked.
                        if (mPurchaseFinishedListener != null) {
                            mPurchaseFinishedListener.onIabPurchaseFinished(finalIabResult);
                            // Adjust フラグが "1" のときは Adjust に購入イベントを送信する
                            if ("1".equals(finalIabResult.getAdjustFlg())) {
                                // An Adjust event is sent only when a listener exists and the
                                // server's result carries the flag "1".
                                Adjust.trackEvent(new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"));
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * サーバに購入状況送信処理
     *
     * @param responseCode     結果コード
     * @param sendPurchasesStr 購入情報の一覧
     * @param sendSignatureStr 購入情報の署名の一覧
     * @return 応答結果
     */
    private IabResult sendPurchase(int responseCode,
                                   String sendPurchasesStr, String sendSignatureStr) {
        try {
            // Authenticates first when AuthUtil.isAuth reports false for the top page URL, so the
            // purchase post below goes out after authentication.
            if (!AuthUtil.isAuth(((GalveVexApplication) mContext.getApplicationContext()).getTopPageUrl())) {
                AuthUtil.auth(((GalveVexApplication) mContext.getApplicationContext()).getApplicationContext());
            }
            LogUtil.d("--- IAB BillingService SendPurchase Request : " + ((GalveVexApplication) mContext.getApplicationContext()).getGoogleSendPurchaseUrl());
            LogUtil.d("--- IAB BillingService SendPurchase Parameter : responseCode = " + responseCode);
            // サーバに購入情報を送信
            ArrayList params = new ArrayList(3);
            params.add(new BasicNameValuePair("return_code", String.valueOf(responseCode)));
            params.add(new BasicNameValuePair("inapp_signature", sendSignatureStr));
            params.add(new BasicNameValuePair("inapp_signed_data", sendPurchasesStr));
            String result = HttpUtil.httpPost4billing(
                    ((GalveVexApplication) mContext.getApplicationContext()).getGoogleSendPurchaseUrl(),
                    params, "SHIFT_JIS", ((GalveVexApplication) mContext.getApplicationContext()).getUserAgent(),
                    ((GalveVexApplication) mContext.getApplicationContext()));
            LogUtil.d("--- IAB Example response " + result);
            // IabResult is built from the server's reply text. Any exception from authentication,
            // the post or parsing becomes BILLING_RESPONSE_RESULT_ERROR.
            return new IabResult(result);
        } catch (Exception e) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR);
        }
    }

    /**
     * ログ処理
     *
     * @param purchases 購入一覧
     */
    private void logAcknowledgementStatus(List<Purchase> purchases) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchases) {
            // A purchase whose JSON has no "acknowledged" key counts as acknowledged, because
            // optBoolean defaults to true here.
            if (purchase.c.optBoolean("acknowledged", true)) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }
}
