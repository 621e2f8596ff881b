/*
 * Sends HTTP GET and POST requests with Apache HttpClient and shares cookies with the WebView
 * CookieManager. Each request builds a new DefaultHttpClient with a browser-compatible cookie
 * policy, a 3 second connect timeout, a 30 second read timeout and an optional User-Agent. It then
 * sends CookieManager's cookies for the URL as a Cookie header. After the POST variants run,
 * syncCookie copies the client's cookies back into CookieManager, and their redirect handler lets
 * setWorkingMode update the application's working mode from a matching Location header. The string
 * wrappers return the body on status 200 and null otherwise; httpPost4billing also reports 503 as
 * "503".
 */
package jp.galvevex.ar.util;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.galvevex.ar.common.GalveVexApplication;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.AllClientPNames;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * HttpUtility class.
 *
 */
public class HttpUtil {
    /**
     * HTTPステータス: OK
     */
    private static final int HTTP_STATUS_OK = 200;
    /**
     * HTTPステータス: Service Unavailable
     */
    private static final int HTTP_STATUS_503 = 503;

    /**
     * URLエンコードする. nullの場合は空文字を返す.
     * 
     * @param str0
     *            String
     * @return String
     */
    public static String encode(final String str0) {
        String str = str0;
        // Null becomes an empty string rather than being passed on, so callers can concatenate the
        // result directly.
        if (str == null) {
            return "";
        }
        str = StringUtil.encodeUrl(str);
        return str;
    }

    /**
     * GETリクエストを送信する.
     *
     * @param url
     *            String
     * @param charset
     *            String
     * @param userAgent
     *            String
     * @return HttpResponse
     */
    public static HttpResponse get(final String url, final String charset,
            final String userAgent) {

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        final SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", factory, 443));

        final DefaultHttpClient http = new DefaultHttpClient();
        final SingleClientConnManager mgr = new SingleClientConnManager(
                http.getParams(), schemeRegistry);

        new DefaultHttpClient(mgr, http.getParams());

        @SuppressWarnings("deprecation")
        DefaultHttpClient client = new DefaultHttpClient();

        client.getParams().setParameter(
                AllClientPNames.COOKIE_POLICY, CookieSpecs.BROWSER_COMPATIBILITY);
        // Timeouts are in milliseconds: 3000 to open the connection and 30000 while waiting for
        // data.
        client.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(3000));
        client.getParams().setParameter(
                CoreConnectionPNames.SO_TIMEOUT, new Integer(30000));

        // Without a user agent, the client keeps its own default header.
        if (userAgent != null) {
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                    userAgent);
        }

        final HttpGet request = new HttpGet(url);

        // Reads the WebView cookies for this URL as one header string. A null result means none
        // are stored, and no Cookie header is sent.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            request.setHeader("Cookie", cookie);
            syncCookie(client);
        }

        try {
            // No redirect handler is set on this client, so a GET never updates the working mode.
            HttpResponse response = client.execute(request);
            return response;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null means execute failed, and callers must check for it.
        return null;
    }

    /**
     * GETリクエストを送信し、レスポンス本文を返す.
     *
     * @param urlStr
     *            String
     * @param charset
     *            String
     * @param userAgent
     *            String
     * @return String
     */
    public static String httpGet(final String urlStr, final String charset,
            final String userAgent) {
        HttpResponse response;
        try {
            response = get(urlStr, charset, userAgent);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status but 200 yields null without reading the body.
            if (statusCode != HTTP_STATUS_OK) {
                return null;
            }

            HttpEntity entity = response.getEntity();
            // The charset argument is only the fallback, used when the response's Content-Type
            // names no charset.
            return EntityUtils.toString(entity, charset);
        } catch (Exception e) {
            // Any exception from the request or from decoding the body is printed and ends in
            // null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * POSTリクエストを送信し、レスポンス本文を返す.
     *
     * @param urlStr
     *            String
     * @param nameValuePairs
     *            List
     * @param charset
     *            String
     * @param userAgent
     *            userAgent
     * @param application
     *            GalveVexApplication
     * @return String
     */
    public static String httpPost(final String urlStr,
            final List<NameValuePair> nameValuePairs, final String charset,
            final String userAgent, final GalveVexApplication application) {
        HttpResponse response;
        try {
            // post has already copied response cookies into CookieManager, and applied any
            // working-mode redirect, before this status check.
            response = post(urlStr, nameValuePairs, charset, userAgent, application);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 counts as success; every other status, 503 included, returns null here.
            if (statusCode != HTTP_STATUS_OK) {
                return null;
            }

            HttpEntity entity = response.getEntity();
            return EntityUtils.toString(entity, charset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * POSTリクエストを送信し、レスポンス本文を返す. 503の場合は"503"を返す.
     *
     * @param urlStr
     *            String
     * @param nameValuePairs
     *            List
     * @param charset
     *            String
     * @param userAgent
     *            userAgent
     * @param application
     *            GalveVexApplication
     * @return String
     */
    public static String httpPost4billing(final String urlStr,
            final List<NameValuePair> nameValuePairs, final String charset,
            final String userAgent, final GalveVexApplication application) {
        HttpResponse response;
        try {
            response = post(urlStr, nameValuePairs, charset, userAgent, application);
            final int statusCode = response.getStatusLine().getStatusCode();
            // 503 is tested before the generic non-200 check, so callers can tell
            // service-unavailable apart from other failures, which still give null.
            if (statusCode == HTTP_STATUS_503) {
                return "503";
            } else if (statusCode != HTTP_STATUS_OK) {
                return null;
            }

            HttpEntity entity = response.getEntity();
            // Decoded the same way as httpPost, with charset as the fallback encoding.
            return EntityUtils.toString(entity, charset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * POSTリクエストを送信する.
     *
     * @param url
     *            String
     * @param nameValuePairs
     *            List
     * @param charset
     *            String
     * @param userAgent
     *            userAgent
     * @param application
     *            GalveVexApplication
     * @return HttpResponse
     */
    public static HttpResponse post(final String url,
            final List<NameValuePair> nameValuePairs, final String charset,
            final String userAgent, final GalveVexApplication application) {

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        final SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", factory, 443));

        final DefaultHttpClient http = new DefaultHttpClient();
        final SingleClientConnManager mgr = new SingleClientConnManager(
                http.getParams(), schemeRegistry);

        new DefaultHttpClient(mgr, http.getParams());

        @SuppressWarnings("deprecation")
        DefaultHttpClient client = new DefaultHttpClient();

        client.getParams().setParameter(
                AllClientPNames.COOKIE_POLICY, CookieSpecs.BROWSER_COMPATIBILITY);

        client.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(3000));
        client.getParams().setParameter(
                CoreConnectionPNames.SO_TIMEOUT, new Integer(30000));

        if (userAgent != null) {
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                    userAgent);
        }

        // A new request and client on every call, so CookieManager is the only cookie state shared
        // between requests.
        final HttpPost request = new HttpPost(url);

        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            request.setHeader("Cookie", cookie);
        }

        // Stays null when building the entity or executing fails, and the wrappers treat that as
        // failure.
        HttpResponse response = null;
        try {
            // A null list sends the POST with no body.
            if (nameValuePairs != null) {
                // The form values are encoded with the charset parameter when one is given;
                // otherwise UrlEncodedFormEntity uses the library default encoding.
                request.setEntity(charset != null
                        ? new UrlEncodedFormEntity(nameValuePairs, charset)
                        : new UrlEncodedFormEntity(nameValuePairs));
            }

            // A fresh context per request, so execution state never carries over between calls.
            HttpContext localContext = new BasicHttpContext();
            // Consulted each time the client follows a redirect. setWorkingMode runs first and
            // then the default resolution of the Location header, so every hop whose target
            // matches updates the mode.
            client.setRedirectHandler(new DefaultRedirectHandler() {
                @Override
                public URI getLocationURI(
                        final HttpResponse response,
                        final HttpContext context)
                                throws ProtocolException {

                    setWorkingMode(response, application);

                    return super.getLocationURI(response, context);
                }
            });
            response = client.execute(request, localContext);
            // Runs only after a successful execute. It copies cookies set by the response or its
            // redirect hops into CookieManager, where later requests read them.
            syncCookie(client);
        } catch (Exception ex) {
            // Failures are printed and the null response is returned.
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * バイト列をPOSTリクエストで送信する.
     *
     * @param url
     *            String
     * @param byteData
     *            byte[]
     * @param userAgent
     *            userAgent
     * @param application
     *            GalveVexApplication
     * @return HttpResponse
     */
    public static HttpResponse postByBytesArray(final String url, byte[] byteData,
          final String userAgent, final GalveVexApplication application) {

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        final SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", factory, 443));

        final DefaultHttpClient http = new DefaultHttpClient();
        final SingleClientConnManager mgr = new SingleClientConnManager(
                http.getParams(), schemeRegistry);

        new DefaultHttpClient(mgr, http.getParams());

        @SuppressWarnings("deprecation")
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(
                AllClientPNames.COOKIE_POLICY, CookieSpecs.BROWSER_COMPATIBILITY);
        client.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(3000));
        client.getParams().setParameter(
                CoreConnectionPNames.SO_TIMEOUT, new Integer(30000));

        if (userAgent != null) {
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                    userAgent);
        }

        final HttpPost request = new HttpPost(url);

        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            request.setHeader("Cookie", cookie);
        }

        // Labels the raw byte body as generic binary data; no form encoding is involved.
        request.setHeader("Content-Type", "application/octet-stream");

        HttpResponse response = null;
        try {
            // Sits inside the try, so a failure building the body also leaves response null.
            request.setEntity(new ByteArrayEntity(byteData));

            HttpContext localContext = new BasicHttpContext();
            // Same redirect handling as post, so binary uploads also update the working mode.
            client.setRedirectHandler(new DefaultRedirectHandler() {
                @Override
                public URI getLocationURI(
                        final HttpResponse response,
                        final HttpContext context)
                                throws ProtocolException {

                    setWorkingMode(response, application);

                    return super.getLocationURI(response, context);
                }
            });
            response = client.execute(request, localContext);
            // Cookies from the upload response reach CookieManager just as they do for form posts.
            syncCookie(client);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * リダイレクト情報から動作モードを更新する.
     * URLからモード名を取得
     *
     * @param response
     *            HttpResponse
     * @param application
     *            GalveVexApplication
     */
    private static void setWorkingMode(final HttpResponse response,
            final GalveVexApplication application) {

        Header[] locationHeader = response.getHeaders("Location");
        // A response without a Location header leaves the mode unchanged.
        if (locationHeader.length <= 0) {
            // リダイレクトが無い場合は何もしない
            return;
        }

        // Headers are tried in order. The first one that points at the application's host and the
        // transition path wins, and later headers are ignored.
        for (Header header : locationHeader) {
            String locationUrlStr = header.getValue();
            try {
                // Parsing as a URI separates host, path and query. A malformed value throws and is
                // skipped by the catch below.
                URI locationUri = new URI(locationUrlStr);
                // ホストがアプリで使用しているもので、Pathが画面遷移対象の場合のみ更新する
                if (application.getHost().equals(locationUri.getHost())
                        && "/ArKeiba/Mena1002Tran.do".equals(locationUri.getPath())) {
                    // The query is decoded as UTF-8 and the first authm wins, e.g.
                    // x=1&authm=2&authm=3 passes 2. With no authm, updateWorkingMode receives
                    // null.
                    List<NameValuePair> params = URLEncodedUtils.parse(locationUri, "UTF-8");
                    String authm = null;
                    for (NameValuePair param : params) {
                        if ("authm".equals(param.getName())) {
                            authm = param.getValue();
                            break;
                        }
                    }

                    application.updateWorkingMode(authm);
                    return;
                }
            } catch (Exception ex) {
                // 解析できないヘッダーは無視して次へ
            }
        }
    }

    /**
     * HttpClientのCookieをCookieManagerへ同期する.
     *
     * @param client
     *            DefaultHttpClient
     */
    private static void syncCookie(final DefaultHttpClient client) {
        // Copies every cookie in the client's store into CookieManager, then prunes expired
        // entries. With a null or empty store, only the prune and sync run.
        CookieStore cookies = client.getCookieStore();
        if (cookies != null) {
            List<Cookie> list = cookies.getCookies();
            if (!list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    Cookie cookie = list.get(i);
                    if (cookie != null) {
                        // Builds a Set-Cookie style string. For example, name sid, value abc, path
                        // / with no expiry and the secure flag gives sid=abc; path=/;  secure;
                        StringBuffer sb = new StringBuffer();
                        sb.append(cookie.getName());
                        sb.append("=");
                        sb.append(cookie.getValue());
                        sb.append("; path=");
                        sb.append(cookie.getPath());
                        sb.append("; ");
                        // expire
                        if (cookie.getExpiryDate() != null) {
                            sb.append("expires=");
                            // The expiry uses the cookie expires format from toGMTString. A cookie
                            // without one is stored with no expires attribute.
                            sb.append(toGMTString(cookie.getExpiryDate()));
                            sb.append(";");
                        }
                        if (cookie.isSecure()) {
                            sb.append(" secure;");
                        }
                        // HttpOnly is carried over only when the cookie exposes raw attributes
                        // through ClientCookie and the server sent that attribute.
                        if (cookie instanceof ClientCookie
                                && ((ClientCookie) cookie).containsAttribute("httponly")) {
                            sb.append(" HttpOnly;");
                        }
                        // Stored with the cookie's domain as the URL argument of setCookie.
                        CookieManager.getInstance().setCookie(
                                cookie.getDomain(), sb.toString());
                        // CookieSyncManager.getInstance throws unless createInstance ran earlier
                        // in the process. The store is synced after each cookie and once more
                        // after pruning.
                        CookieSyncManager.getInstance().sync();
                    }
                }
            }
        }
        CookieManager cookieManager = CookieManager.getInstance();
        // Pruning runs even when nothing was copied, so every call clears expired entries from
        // CookieManager.
        cookieManager.removeExpiredCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Cookieのexpires形式(GMT)の文字列に変換する.
     *
     * @param date
     *            Date
     * @return String
     */
    public static String toGMTString(final Date date) {
        // Splits the format so the year comes from a GMT calendar as a plain number between the
        // two patterns. The result reads weekday, unpadded day, month and year joined by hyphens,
        // then HH:mm:ss GMT, with US English names.
        SimpleDateFormat df = new SimpleDateFormat("EEE, d-MMM-",
                Locale.US);
        SimpleDateFormat sdf = new SimpleDateFormat(" HH:mm:ss 'GMT'",
                Locale.US);

        // Both formatters and the calendar use GMT, so the result does not depend on the device's
        // time zone.
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        df.setTimeZone(gmt);
        sdf.setTimeZone(gmt);

        Calendar cal = new GregorianCalendar(gmt);
        cal.setTimeInMillis(date.getTime());

        StringBuilder sb = new StringBuilder();
        sb.append(df.format(date));
        sb.append(cal.get(Calendar.YEAR));
        sb.append(sdf.format(date));
        return sb.toString();
    }
}
