/*
 * Logs in to and out of the server through the shared WebView cookie store, and checks stored
 * login, IPAT and UMACA settings. The companion's static methods delegate login to one private
 * instance whose @Synchronized executeAuth overloads run one at a time. Each login first clears
 * cookies through removeCookie, posts the ID and password, and then records the auth state with
 * isAuth, which looks for a marker in the cookies. That state and the ID are written into the
 * GalveVexApplication object, and FCM registration follows it. Google sign-in is separate:
 * startGoogleLogin reports an ID token through callbacks, and verifyIdToken posts it to the
 * server.
 */
package jp.galvevex.ar.util

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

import app.collect.ListUtil

import credentialfactory.CredentialProviderFactory

import jp.galvevex.ar.common.GalveVexApplication

import credentials.CredentialCallback
import credentials.CredentialProvider
import credentials.GetCredentialRequest
import credentials.GetCredentialResponse
import credentials.GoogleIdCredential
import credentials.SystemCredentialProvider

import credentialexceptions.GetCancelledException
import credentialexceptions.GetCredentialException
import credentialexceptions.GetProviderConfigException
import credentialexceptions.NoCredentialException
import credentialexceptions.WrappedException

import org.apache.http.HttpResponse
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import org.json.JSONObject

import googleid.GoogleIdOption

import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.UUID
import java.util.function.Consumer

/**
 * 認証処理を行う。ログインやログアウトなど。
 */
class AuthUtil private constructor() {

    companion object {
        private val instance = AuthUtil()

        /**
         * 認証処理を実行する
         *
         * @param context コンテキスト
         * @return 認証結果 true:認証完了 false:未認証
         */
        @JvmStatic
        fun auth(context: Context): Boolean {
            // True only when executeAuth got a body back, using the ID and password stored in
            // preferences and the application's login URL.
            return instance.executeAuth(context)
        }

        /**
         * 認証処理を実行する
         *
         * @param context  コンテキスト
         * @param url      ログインURL
         * @param galvevexId JRAVANID
         * @param password パスワード
         * @return レスポンスボディ 認証失敗時はnull
         */
        @JvmStatic
        fun auth(context: Context, url: String, galvevexId: String?, password: String?): String? {
            // Uses the context itself when it is the GalveVexApplication, otherwise its
            // application context; any other type throws ClassCastException. The same lookup
            // recurs in the methods below.
            val application = context as? GalveVexApplication ?: context.applicationContext as GalveVexApplication
            return instance.executeAuth(context, application, url, galvevexId, password)
        }

        /**
         * クッキーの作成
         *
         * @param name   名
         * @param value  値
         * @param path   パス
         * @param domain ドメイン
         * @param date   日付
         * @return クッキー文字列
         */
        fun createCookieString(name: String?, value: String?, path: String?, domain: String?, date: Date?): String {
            // Builds "name=value; path=...; domain=...; " and appends "expires=<date>;" only for a
            // non-null date; a null argument is appended by StringBuffer as the text null.
            // Example: ("a", "b", "/", "h", null) gives "a=b; path=/; domain=h; ".
            val sb = StringBuffer()
            sb.append(name)
            sb.append("=")
            sb.append(value)
            sb.append("; path=")
            sb.append(path)
            sb.append("; domain=")
            sb.append(domain)
            sb.append("; ")

            if (date != null) {
                sb.append("expires=")
                sb.append(HttpUtil.toGMTString(date))
                sb.append(";")
            }

            return sb.toString()
        }

        /**
         * クッキー取得処理
         *
         * @param url URL
         * @return クッキー
         */
        @JvmStatic
        fun getCookie(url: String?): String? {
            // Expired cookies are removed and the store is synced before reading, so the returned
            // string leaves out cookies that have already expired; null when the URL has none.
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeExpiredCookie()

            val cookieSyncManager = CookieSyncManager.getInstance()
            cookieSyncManager.sync()

            val cookieManager2 = CookieManager.getInstance()
            return cookieManager2.getCookie(url)
        }

        /**
         * 認証済みどうかのチェック
         *
         * @param url URL
         * @return true:認証済み false:未認証
         */
        @JvmStatic
        fun isAuth(url: String?): Boolean {
            val cookie = getCookie(url)
            // Authentication is judged only by a fixed marker substring in the URL's cookie
            // string; a null cookie means not authenticated.
            return cookie != null && cookie.contains("JVAND")
        }

        /**
         * ローカルストレージのIPAT設定が取得できるかチェックする
         *
         * @param context コンテキスト
         * @return  true:IPAT設定登録済み  false:IPAT設定未登録
         */
        @JvmStatic
        fun isIpatRegisted(context: Context): Boolean {

            val subscriberId = PreferencesUtil.getSubscriberId(context)
            val pArs = PreferencesUtil.getPArs(context)
            val application = context as? GalveVexApplication ?: context.applicationContext as GalveVexApplication
            // A non-blank password held in the application object wins; otherwise the stored
            // preference is used, so a password kept only in memory still counts as registered.
            val password = if (ValidateUtil.isNullOrEmptyWithTrim(application.ipatPassword)) {
                PreferencesUtil.getIpatPassword(context)
            } else {
                application.ipatPassword
            }

            // All three values must be non-blank after trimming; one blank or null value makes the
            // result false.
            return !ValidateUtil.isNullOrEmptyWithTrim(subscriberId) &&
                    !ValidateUtil.isNullOrEmptyWithTrim(pArs) &&
                    !ValidateUtil.isNullOrEmptyWithTrim(password)
        }

        /**
         * ローカルストレージのIPAT設定が取得できるかチェックする（パスワードは対象外）
         *
         * @param context コンテキスト
         * @return  true:IPAT設定登録済み  false:IPAT設定未登録
         */
        @JvmStatic
        fun isIpatRegistedForGoole(context: Context): Boolean {

            val subscriberId = PreferencesUtil.getSubscriberId(context)
            val pArs = PreferencesUtil.getPArs(context)

            // Same check as isIpatRegisted without the password, so it can be true while
            // isIpatRegisted is false.
            return !ValidateUtil.isNullOrEmptyWithTrim(subscriberId) &&
                    !ValidateUtil.isNullOrEmptyWithTrim(pArs)
        }

        /**
         * ローカルストレージの GALVEVEX ID が取得できるかチェックする
         *
         * @param context コンテキスト
         * @return true: GALVEVEX ID 登録済み false: GALVEVEX ID 未登録
         */
        fun isGalvevexIdRegisted(context: Context): Boolean {
            val id = PreferencesUtil.getGalveVexId(context)
            // trim with it <= ' ' strips every character up to and including space, so an ID of
            // only spaces or control characters counts as unregistered.
            return !(id == null || "" == id.trim { it <= ' ' })
        }

        /**
         * ローカルストレージのパスワードが取得できるかチェックする
         *
         * @param context コンテキスト
         * @return true: パスワード登録済み false: パスワード未登録
         */
        @JvmStatic
        fun isPasswordRegisted(context: Context): Boolean {
            val password = PreferencesUtil.getPassword(context)
            return !(password == null || "" == password.trim { it <= ' ' })
        }

        /**
         * ローカルストレージのJravanId、パスワードが取得できるかチェックする
         *
         * @param context コンテキスト
         * @return true:ログイン設定登録済み false:ログイン設定未登録
         */
        @JvmStatic
        fun isRegisted(context: Context): Boolean {
            val galvevexId = PreferencesUtil.getGalveVexId(context)
            val password = PreferencesUtil.getPassword(context)
            // Requires both values; the null checks come first, so trim is never called on null.
            return galvevexId != null &&
                    password != null &&
                    "" != galvevexId.trim { it <= ' ' } &&
                    "" != password.trim { it <= ' ' }
        }

        /**
         * ローカルストレージのUMACA設定が取得できるかチェックする
         *
         * @param context コンテキスト
         * @return  true:UMACA設定登録済み  false:UMACA設定未登録
         */
        @JvmStatic
        fun isUmacaRegisted(context: Context): Boolean {

            val cardId = PreferencesUtil.getUmacaCardId(context)
            val birthday = PreferencesUtil.getUmacaBirthday(context)
            val application = context as? GalveVexApplication ?: context.applicationContext as GalveVexApplication
            // Same precedence as the IPAT password: the application's non-blank value, else the
            // stored one.
            val password = if (ValidateUtil.isNullOrEmptyWithTrim(application.umacaPassword)) {
                PreferencesUtil.getUmacaPassword(context)
            } else {
                application.umacaPassword
            }

            return !ValidateUtil.isNullOrEmptyWithTrim(cardId) &&
                    !ValidateUtil.isNullOrEmptyWithTrim(birthday) &&
                    !ValidateUtil.isNullOrEmptyWithTrim(password)
        }

        /**
         * ローカルストレージのUMACA設定が取得できるかチェックする（パスワードは対象外）
         *
         * @param context コンテキスト
         * @return  true:UMACA設定登録済み  false:UMACA設定未登録
         */
        @JvmStatic
        fun isUmacaRegistedForGoogle(context: Context): Boolean {

            val cardId = PreferencesUtil.getUmacaCardId(context)
            val birthday = PreferencesUtil.getUmacaBirthday(context)

            // Card ID and birthday only; the password is not checked.
            return !ValidateUtil.isNullOrEmptyWithTrim(cardId) &&
                    !ValidateUtil.isNullOrEmptyWithTrim(birthday)
        }

        /**
         * クッキーの削除
         *
         * @param context コンテキスト
         */
        @JvmStatic
        fun removeCookie(context: Context) {
            val application = context as? GalveVexApplication ?: context.applicationContext as GalveVexApplication

            // 認証済みの場合は、サーバ側でPUSH解除
            if (isAuth(application.topPageUrl)) {
                // Runs before any cookie is touched, and only when isAuth sees the marker, so the
                // unregistration happens while the session cookies still exist.
                FCMUtil.unregisterWithServer(context)
            }

            val cookieManager = CookieManager.getInstance()
            val cookie = cookieManager.getCookie(application.topPageUrl)
            val tz = TimeZone.getTimeZone("GMT")

            // Each cookie is expired by rewriting it with a past date rather than deleted
            // directly; removeAllCookie below is the fallback.
            if (cookie != null) {
                // Splits the header on semicolons; dropLastWhile removes trailing empty pieces,
                // e.g. "a=1; b=2;" becomes "a=1" and " b=2".
                val cookies = cookie.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for(cookieName in cookies) {
                    if (!ValidateUtil.isNullOrEmptyWithTrim(cookieName)) {
                        val cookieToken = cookieName.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // Only pieces that split into exactly two tokens are rewritten: " b=2"
                        // gives " b" and "2", but "c=x=y" gives three tokens and "d=" loses its
                        // empty value and leaves one, so both are skipped.
                        if (cookieToken != null && cookieToken.size == 2) {
                            val cal = GregorianCalendar(tz)
                            // The expiry is the current GMT time moved back by one step of
                            // calendar field 5, so the rewritten cookie carries an earlier date
                            // for removeExpiredCookie to drop.
                            cal.add(5, -1)
                            val cookieVal = createCookieString(
                                cookieToken[0].trim { it <= ' ' },
                                cookieToken[1].trim { it <= ' ' },
                                "/",
                                application.host,
                                cal.time
                            )
                            val cookieManager2 = CookieManager.getInstance()
                            // Writes the expired copy for the application's host with path "/",
                            // using the trimmed name and value from the two tokens.
                            cookieManager2.setCookie(application.host, cookieVal)
                            val cookieManager3 = CookieManager.getInstance()
                            // Session cookies are cleared, expired ones purged and the store
                            // synced on every matched cookie, not once after the loop.
                            cookieManager3.removeSessionCookie()
                            val cookieManager4 = CookieManager.getInstance()
                            cookieManager4.removeExpiredCookie()
                            val cookieSyncManager2 = CookieSyncManager.getInstance()
                            cookieSyncManager2.sync()
                        }
                    }
                }
                // If the marker cookie survived the per-cookie expiry, every cookie in the store
                // is removed.
                if (isAuth(application.topPageUrl)) {
                    val cookieManager5 = CookieManager.getInstance()
                    cookieManager5.removeAllCookie()
                }
            }

            // Logs only whether a cookie remains, then marks the application unauthenticated
            // whatever the cookie state.
            val cookieManager6 = CookieManager.getInstance()
            LogUtil.d("--- Auth check " + (if (cookieManager6.getCookie(application.topPageUrl) != null) "present" else "none"))
            application.setAuth(false, null)
        }

        /**
         * Google認証登録処理開始
         *
         * @param context コンテキスト
         * @param onSuccess 成功時にIDトークンを受け取る
         * @param onError 失敗時にエラー種別を受け取る
         */
        @JvmStatic
        fun startGoogleLogin(context: Context, onSuccess: Consumer<String>, onError: Consumer<String>) {
            // サーバ用のクライアントIDを取得
            val clientId = PreferencesUtil.getSetting(context, "google_oauth2_web_client_id")
            // A fresh random nonce per call, passed with the client ID read from settings into the
            // single GoogleIdOption.
            val nonce = UUID.randomUUID().toString()
            val option = GoogleIdOption(clientId, nonce)

            val options = ArrayList<GoogleIdOption>()
            options.add(option)

            // The list has one option, so emptyOrSingleton returns a one-element listOf copy.
            val request = GetCredentialRequest(ListUtil.emptyOrSingleton(options))
            val cancellationSignal: CancellationSignal = CancellationSignal()
            val executor = AsyncTask.THREAD_POOL_EXECUTOR
            val callback: CredentialCallback = object : CredentialCallback {
                override fun onResult(result: GetCredentialResponse) {

                    val credential = result.credential

                    // Only a GoogleIdCredential with the ID-token type string is accepted; any
                    // other credential falls through to the log and the no_credential error below.
                    if(credential is GoogleIdCredential) {
                        if(credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
                            val id: String
                            val idToken: String
                            val diaplayName: String?
                            val familyName: String?
                            val givenName: String?
                            val phoneNumber: String?
                            val profilePictureUri: Uri?

                            // GoogleIdCredentialのdata部
                            val data = credential.data

                            val bundle = Bundle()
                            // A missing ID or ID token fails the !! checks and an empty one fails
                            // require; either exception is caught and rethrown as WrappedException
                            // from onResult, so neither onSuccess nor onError is called.
                            try {
                                // id
                                id = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID")!!

                                // idToken
                                idToken = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN")!!

                                // displayName
                                diaplayName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME")

                                // familyName
                                familyName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME")

                                // givenName
                                givenName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME")

                                // profilePictureUri
                                profilePictureUri = if (Build.VERSION.SDK_INT >= 33) {
                                    // From API 33 the typed getParcelable overload is used; older
                                    // releases use the untyped one.
                                    data.getParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI", Uri::class.java)
                                } else {
                                    data.getParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI")
                                }

                                // phoneNumber
                                phoneNumber = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER")

                                // bundle
                                bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", id);
                                bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", idToken);
                                bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME", diaplayName);
                                bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME", familyName);
                                bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME", givenName);
                                bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER", phoneNumber);
                                bundle.putParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI", profilePictureUri);
                                require(id.isNotEmpty()) { "id should not be empty" }
                                require(idToken.isNotEmpty()) { "idToken should not be empty" }


                            } catch (e: Exception) {
                                throw WrappedException(e)
                            }

                            // onSuccess receives only the ID token string.
                            onSuccess.accept(idToken)
                            return
                        }
                    }


                    LogUtil.e("Google login failed: Unrecognized credential type. Check if the option and credential match.")
                    // Reported with the same code as a NoCredentialException in onError, so
                    // callers cannot tell the two cases apart.
                    onError.accept("no_credential")
                }

                override fun onError(exception: GetCredentialException) {
                    val msg = exception.message
                    var errorType = "unknown"

                    // The cancel code needs both a GetCancelledException and a message containing
                    // the phrase; e.g. a GetCancelledException with a null message stays unknown
                    // and is logged.
                    if((exception is GetCancelledException) && (msg != null)) {
                        if(msg.contains("Cancelled by user")) {
                            errorType = "cancel"
                        }
                    }

                    // Any exception that matches neither check keeps the code unknown.
                    if(exception is NoCredentialException) {
                        errorType = "no_credential"
                    }

                    // Every error except a user cancel is logged before onError receives the code.
                    if(!"cancel".equals(errorType)) {
                        LogUtil.e("Google login failed: errorType= ${errorType}, errorMessage= ${exception.message}")
                    }

                    onError.accept(errorType)
                }
            }

            val factory = CredentialProviderFactory()
            factory.context = context
            var provider: CredentialProvider? = null
            // API 34 and above prefer the system provider when it is available on the device and
            // fall back to the factory; API 33 and below always use the factory. The two ranges
            // cover every SDK level.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val p = SystemCredentialProvider(context)
                if (p.isAvailableOnDevice()) {
                    provider = p
                }
                if (provider == null) {
                    provider = factory.createProvider()
                }
            } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.TIRAMISU) {
                provider = factory.createProvider()
            }
            // With no provider, the callback's onError runs synchronously on the calling thread
            // with a provider-configuration exception, mapped to an error code like any other.
            if (provider == null) {
                callback.onError(
                    GetProviderConfigException(
                        "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION",
                        "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added",
                    ),
                )
                return
            }
            provider.onGetCredential(
                context,
                request,
                cancellationSignal,
                executor,
                callback,
            )
        }

        /**
         * GalveVex サーバにIDトークンを検証する
         *
         * @param application アプリケーション
         * @param state ステート
         * @param idToken IDトークン
         * @return 検証結果・GalvevexID・パスワード
         */
        @JvmStatic
        fun verifyIdToken(application: GalveVexApplication, state: String?, idToken: String?): HashMap<String, String>? {

            // A blank state or token returns null without any request.
            if (ValidateUtil.isNullOrEmptyWithTrim(state) || ValidateUtil.isNullOrEmptyWithTrim(idToken)) {
                LogUtil.e("Verify ID token failed due to invalid parameters.")
                return null
            }

            val paramList = ArrayList<NameValuePair>(2)
            // The state sent is the given state, the text _getidpass_ and the current time in
            // milliseconds, e.g. state abc at time 1000 is sent as abc_getidpass_1000.
            paramList.add(BasicNameValuePair("state", "${state}_getidpass_${Date().time}"))
            paramList.add(BasicNameValuePair("id_token", idToken))

            // Posts to the application's ID-token URL with Shift-JIS and the app's user agent; an
            // empty or blank reply returns null below.
            val responseString = HttpUtil.httpPost(
                application.idTokenUrl,
                paramList,
                "Shift-JIS",
                application.userAgent,
                application
            )

            if (ValidateUtil.isNullOrEmptyWithTrim(responseString)) {
                LogUtil.e("Verify ID token failed due to empty response.")
                return null
            }

            return try {
                // CRLF pairs are removed first and only then does a remaining LF become |||; the
                // reverse order would turn each CRLF into a CR followed by |||.
                val parseString = responseString.replace("\r\n", "").replace("\n", "|||")
                val json = JSONObject(parseString)

                // getString throws when a key is missing, so a returned map always holds exactly
                // ERROR_FLG, GALVEVEX_ID and PASSWORD; a parse or lookup failure is logged and
                // yields null.
                HashMap<String, String>().apply {
                    put("ERROR_FLG", json.getString("ERROR_FLG"))
                    put("GALVEVEX_ID", json.getString("GALVEVEX_ID"))
                    put("PASSWORD", json.getString("PASSWORD"))
                }
            } catch (e: Exception) {
                LogUtil.e("Verify ID token failed due to a exception.", e)
                null
            }
        }
    }


    /**
     * 認証処理実行
     *
     * @param context コンテキスト
     * @return 認証結果 true:認証完了 false:未認証
     */
    @Synchronized
    private fun executeAuth(context: Context): Boolean {
        // Reads the stored ID and password; the login runs even when they are blank, and then only
        // clears cookies and auth state before returning false.
        val application = context as? GalveVexApplication ?: context.applicationContext as GalveVexApplication
        val galvevexId = PreferencesUtil.getGalveVexId(context)
        val password = PreferencesUtil.getPassword(context)
        // True means a response body came back; the auth state set inside may still be false when
        // the marker cookie is absent.
        return executeAuth(context, application, application.loginUrl, galvevexId, password) != null
    }

    /**
     * 認証処理実行
     *
     * @param context  コンテキスト
     * @param url      ログインURL
     * @param galvevexId JRAVANID
     * @param password パスワード
     * @return レスポンスボディ 認証失敗時はnull
     */
    @Synchronized
    private fun executeAuth(context: Context, application: GalveVexApplication, url: String, galvevexId: String?, password: String?): String? {

        LogUtil.d("--- Auth start  " + Thread.currentThread().name + " ---")

        // Sets up cookie syncing and acceptance, then logs out first: removeCookie clears the
        // store and may unregister FCM, so every attempt starts unauthenticated.
        CookieSyncManager.createInstance(context)
        CookieSyncManager.getInstance().startSync()
        CookieManager.getInstance().setAcceptCookie(true)
        removeCookie(context)
        application.setAuth(false, null)
        LogUtil.d("--- Auth cookie " + (if (getCookie(url) != null) "present" else "none") + " ---")

        // Blank credentials end here with null, after the logout above has already taken effect.
        if (ValidateUtil.isNullOrEmptyWithTrim(galvevexId) || ValidateUtil.isNullOrEmptyWithTrim(password)) {
            LogUtil.d("--- Auth End    " + Thread.currentThread().name + " ---")
            return null
        }

        val params = ArrayList<NameValuePair>(3)
        params.add(BasicNameValuePair("galvevex_id", galvevexId))
        params.add(BasicNameValuePair("password", password))

        var response: HttpResponse?
        var body: String? = null

        try {
            LogUtil.d("--- Auth exec   " + Thread.currentThread().name + " ---")
            // POST実行
            response = HttpUtil.post(url, params, "Shift-JIS", application.userAgent, application)

            // ステータスコード確認
            if (response == null) {
                // A null response records status 0 and leaves body null.
                application.httpStatus = 0
            } else {
                application.httpStatus = response.statusLine.statusCode

                // The body is decoded as Shift-JIS; a non-JSON body is kept in responseBody even
                // when the status is an error.
                body = EntityUtils.toString(response.entity, "Shift-JIS")

                // JSON以外の場合はレスポンスボディを保持
                if (!ValidateUtil.isJsonObject(body)) {
                    application.responseBody = body
                }

                // ステータスコードが200以外の場合はエラー
                if (application.httpStatus != 200) {
                    // Any status other than 200 discards the body, so only a 200 POST can produce
                    // a result without the GET below.
                    body = null
                }
            }
        } catch (clienterr: Exception) {
            // A POST exception ends the login with null; the logout above still stands.
            LogUtil.d("--- Auth End    " + Thread.currentThread().name + " ---")
            return null
        }

        // POST結果が200・503以外の場合はtermUrlにGETし、503ならそのレスポンスを使用する
        try {
            // The term URL is fetched only after a POST status other than 200 and 503, including
            // 0; its body becomes the result only when that GET itself returns 503. Exceptions
            // here are swallowed, leaving status and body as they were.
            if (application.httpStatus != 200 && application.httpStatus != 503) {

                // GET実行
                response = HttpUtil.get(application.termUrl, null, application.userAgent)

                // ステータスコード確認
                if (response == null) {
                    application.httpStatus = 0
                } else {
                    application.httpStatus = response.statusLine.statusCode

                    if (application.httpStatus == 503) {
                        body = EntityUtils.toString(response.entity, "Shift-JIS")
                        // JSON以外の場合はレスポンスボディを保持
                        if (!ValidateUtil.isJsonObject(body)) {
                            application.responseBody = body
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }

        // レスポンスデータが無い場合はエラー
        if (body == null) {
            // Reached when neither a 200 POST nor a 503 GET supplied a body.
            LogUtil.d("--- Auth End    " + Thread.currentThread().name + " ---")
            return null
        }

        // 認証状態変更を設定
        application.setAuth(isAuth(application.topPageUrl), galvevexId)

        // FCMをサーバーに登録させる
        if (isAuth(application.topPageUrl)) {
            // The auth state above comes from the cookie check, not from the body, and FCM is
            // registered only when that check passes.
            FCMUtil.registerWithServer(context)
        }

        LogUtil.d("--- Auth cookie " + (if (getCookie(application.topPageUrl) != null) "present" else "none"))
        LogUtil.d("--- Auth End    " + Thread.currentThread().name + " ---")
        // The body may be returned while the auth state is false, for example a 503 body from the
        // term URL.
        return body
    }
}
