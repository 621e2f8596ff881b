// Stand-in for the app's backend and the outside sites it posts to (IPAT/UMACA login pages, the
// video service): a small HTTPS server on 127.0.0.1 that keeps its data in memory, filled from
// its input (accounts that a test or the start command registers, what the app sends it), and
// answers the requests the app makes. The key pair is made by keytool at build time
// (target/stub-server.p12, named by the system property stub.keystore).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStubServer {

    public static final int PORT = 18443;
    private static final Charset SJIS = Charset.forName("Shift_JIS");
    private static final String SESSION_COOKIE = "JVAND";

    /** A request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final byte[] body;
        public final String user;

        Request(String method, String path, Map<String, String> query, Map<String, String> form, byte[] body, String user) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = form;
            this.body = body;
            this.user = user;
        }
    }

    /** A member account of the service. */
    public static final class Account {
        public final String id;
        public final String password;
        /** "1" when paying through a mobile carrier (the account can't be changed in the app). */
        public String carrierRegist = "0";
        /** "1" when locked. */
        public String lock = "0";
        /** Working mode handed to the app. */
        public String mode = "1";
        /** Push registration: token and flag. */
        public String pushToken;
        public String pushFlg;
        /** Notification history rows (14 CSV fields each), newest last. */
        public final List<String[]> history = new ArrayList<String[]>();
        /** Balance rows by server id. */
        public final Map<Long, JSONObject> balances = new LinkedHashMap<Long, JSONObject>();
        /** Prediction marks by race and horse key. */
        public final Map<String, JSONObject> marks = new LinkedHashMap<String, JSONObject>();

        Account(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    /** A race the race data service holds: its runners, win odds and payouts. */
    public static final class Race {
        public final String y, md, jo, kai, hi, no;
        public String yobi = "1";
        public String name = "";
        /** "9" when the race was cancelled. */
        public String dataKbn = "7";
        /** "1" when the payouts are fixed. */
        public String harai = "1";
        /** Runners: frame, horse number, horse id, name. */
        public final List<String[]> runners = new ArrayList<String[]>();
        /**
         * Odds rows by file kind (otaf win/place, owak frame, ouwi quinella/wide, out exacta, ou3f trio,
         * ou3t trifecta): the columns after the race key, numbers and then odds (x10), as the app's table has them
         * (the trifecta file writes its horse numbers in two digits).
         */
        public final Map<String, List<String>> odds = new LinkedHashMap<String, List<String>>();
        /** Payouts by bet type 1-8: combination (as the result file writes it) and yen per 100. */
        public final Map<Integer, List<String[]>> payouts = new HashMap<Integer, List<String[]>>();

        Race(String y, String md, String jo, String kai, String hi, String no) {
            this.y = y;
            this.md = md;
            this.jo = jo;
            this.kai = kai;
            this.hi = hi;
            this.no = no;
        }

        public Race odds(String kind, String columns) {
            List<String> rows = odds.get(kind);
            if (rows == null) {
                rows = new ArrayList<String>();
                odds.put(kind, rows);
            }
            rows.add(columns);
            return this;
        }

        public Race payout(int betType, String combination, String yen) {
            List<String[]> list = payouts.get(betType);
            if (list == null) {
                list = new ArrayList<String[]>();
                payouts.put(betType, list);
            }
            list.add(new String[] {combination, yen});
            return this;
        }
    }

    private static BackendStubServer instance;

    private final HttpsServer server;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> idTokens = new HashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> videos = new HashMap<String, String>();
    private final Map<String, String[]> bettingAccounts = new HashMap<String, String[]>();
    private final List<Race> races = new ArrayList<Race>();
    private long nextBalanceId = 1000000001L;
    private int sessionCount;
    private int payloadCount;
    /** Carrier of the SIM as the carrier service sees it ("1" docomo). */
    public String carrierId = "2";

    private BackendStubServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        putFile("/android/settings.txt", new String(Files.readAllBytes(Paths.get("src/main/assets/settings.txt")), StandardCharsets.UTF_8));
        for (String[] text : new String[][] {
                {"/android/google/g_rri1001.txt", "g_rri1001.txt"}, {"/android/rri0001.txt", "g_rri1001.txt"},
                {"/android/google/g_rri1002.txt", "g_rri1002.txt"}, {"/android/rri0002.txt", "g_rri1002.txt"},
                {"/android/google/g_rri1003.txt", "g_rri1003.txt"}, {"/android/rri0003.txt", "g_rri1003.txt"},
                {"/android/kojin.txt", "kojin.txt"}}) {
            putFile(text[0], new String(Files.readAllBytes(Paths.get("src/main/assets/" + text[1])), StandardCharsets.UTF_8));
        }
        files.put("/android/hamburger.zip", Files.readAllBytes(Paths.get("src/main/assets/hamburger.zip")));
        server.start();
    }

    /** Starts the server once per JVM and returns it. */
    public static synchronized BackendStubServer start() {
        if (instance == null) {
            try {
                instance = new BackendStubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server failed to start", e);
            }
        }
        return instance;
    }

    public static String url(String path) {
        return "https://127.0.0.1:" + PORT + path;
    }

    // ---- data given by a test or the start command ----

    public synchronized Account addAccount(String id, String password) {
        Account account = new Account(id, password);
        accounts.put(id, account);
        return account;
    }

    public synchronized Account account(String id) {
        return accounts.get(id);
    }

    /** A Google or Apple ID token that belongs to an account. */
    public synchronized void addIdToken(String idToken, String accountId) {
        idTokens.put(idToken, accountId);
    }

    /** A text file the server hands out (Shift_JIS, as the app reads it). */
    public synchronized void putFile(String path, String text) {
        files.put(path, text.getBytes(SJIS));
    }

    public synchronized void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    /** A video the auth request plays: the link's "y" parameter and the stream URL. */
    public synchronized void addVideo(String key, String streamUrl) {
        videos.put(key, streamUrl);
    }

    /** An IPAT subscriber (subscriber number, P-ARS, password). */
    public synchronized void addIpatSubscriber(String subscriberId, String pArs, String password) {
        bettingAccounts.put("ipat:" + subscriberId + pArs + password, new String[] {subscriberId});
    }

    /** A UMACA card (card number, birthday yyyyMMdd, password). */
    public synchronized void addUmacaCard(String cardNo, String birthday, String password) {
        bettingAccounts.put("umaca:" + cardNo + birthday + password, new String[] {cardNo});
    }

    /** A race day's race (year, month-day, course, meeting, day, race number). */
    public synchronized Race addRace(String y, String md, String jo, String kai, String hi, String no) {
        Race race = new Race(y, md, jo, kai, hi, no);
        races.add(race);
        return race;
    }

    /** A balance row the member saved on the server (as the balance GET hands it out). */
    public synchronized void addBalance(String accountId, String y, String md, String jo, String kai, String hi, String no,
            String shikibetsu, String mark1, long unitCnt) {
        try {
            long id = nextBalanceId++;
            JSONObject row = new JSONObject().put("balanceId", String.valueOf(id)).put("deleteFlg", "0").put("raceY", y)
                    .put("raceMD", md).put("raceJoCd", jo).put("raceKai", kai).put("raceHi", hi).put("raceNo", no)
                    .put("yobiCd", "1").put("houshiki", "0").put("shikibetsu", shikibetsu).put("subItem", "1")
                    .put("mark1", mark1).put("mark2", "").put("mark3", "").put("unitCnt", String.valueOf(unitCnt))
                    .put("registTime", timestamp()).put("updated", timestamp());
            accounts.get(accountId).balances.put(id, row);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    public List<Request> requests(String path) {
        List<Request> list = new ArrayList<Request>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    list.add(request);
                }
            }
        }
        return list;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(new String(body, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1)
                    : new HashMap<String, String>();
            String user;
            synchronized (this) {
                user = sessions.get(cookie(exchange, SESSION_COOKIE));
            }
            Request request = new Request(exchange.getRequestMethod(), path, query, form, body, user);
            requests.add(request);
            route(exchange, request);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private synchronized void route(HttpExchange exchange, Request r) throws Exception {
        Account user = r.user == null ? null : accounts.get(r.user);
        switch (r.path) {
            case "/ArMember/WAAlAth0001.do": {
                Account account = login(exchange, r);
                sendHtml(exchange, account != null ? "<html><body>ログインしました</body></html>"
                        : "<html><body>ログインIDまたはパスワードが違います</body></html>");
                return;
            }
            case "/ArMember/WAAlAth0002.do": {
                Account account = check(r);
                sendJson(exchange, new JSONObject().put("REGIST_FLG", account == null ? "0" : account.carrierRegist)
                        .put("MESSAGE", account != null && "1".equals(account.carrierRegist)
                                ? "携帯キャリア決済をご利用中のため、アカウントを変更できません。" : ""));
                return;
            }
            case "/ArMember/WAAlAth0003.do": {
                login(exchange, r);
                Account account = check(r);
                JSONObject json = new JSONObject();
                json.put("REGIST_FLG", account == null ? "0" : account.carrierRegist);
                json.put("ACCOUNT_LOCK", account == null ? "0" : account.lock);
                json.put("MODE", account == null ? "" : account.mode);
                json.put("MESSAGE", account == null ? "ログインIDまたはパスワードが違います"
                        : "1".equals(account.carrierRegist) ? "携帯キャリア決済をご利用中のため、アカウントを変更できません。" : "");
                sendJson(exchange, json);
                return;
            }
            case "/ArMember/WAAlAth0005.do": {
                String id = idTokens.get(r.form.get("id_token"));
                Account account = id == null ? null : accounts.get(id);
                sendJson(exchange, new JSONObject().put("ERROR_FLG", account == null ? "not_exist" : "")
                        .put("GALVEVEX_ID", account == null ? "" : account.id)
                        .put("PASSWORD", account == null ? "" : account.password));
                return;
            }
            case "/ArMember/WAAlCar0001.do":
                sendJson(exchange, new JSONObject().put("carrierId", carrierId));
                return;
            case "/ArKeiba/Papp0002.do":
                if (user == null) {
                    sendJson(exchange, new JSONObject().put("comp", "ng"));
                } else {
                    user.pushToken = r.query.get("registratiron_id");
                    user.pushFlg = r.query.get("push_flg");
                    sendJson(exchange, new JSONObject().put("comp", "ok"));
                }
                return;
            case "/ArKeiba/Papp0001.do":
                notifyHistory(exchange, r, user);
                return;
            case "/ArMember/WAAlAnd1002.do":
                sendJson(exchange, user == null
                        ? new JSONObject().put("code", "8").put("title", "購入手続きエラー").put("message", "ログインしてください。")
                        : new JSONObject().put("code", "0").put("developer_payload", "payload-" + user.id + "-" + (++payloadCount)));
                return;
            case "/ArMember/WAAlAnd1004.do":
                sendJson(exchange, purchaseResult(r, user));
                return;
            case "/ArKeiba/AUBLA1002.do":
                sendJson(exchange, balancePut(r, user));
                return;
            case "/ArKeiba/AUBLA1001.do":
                sendJson(exchange, balanceGet(r, user));
                return;
            case "/ArKeiba/AUYOS1001.do":
                sendJson(exchange, yosoSync(r, user));
                return;
            case "/sp/pw_732_i.cgi":
            case "/sp/pw_760_i.cgi":
                sendHtml(exchange, bettingAccounts.containsKey("ipat:" + r.form.get("uu"))
                        ? "<html><body>IPAT 投票メニュー</body></html>"
                        : "<html><body>加入者番号・P-ARS番号・暗証番号をご確認ください</body></html>");
                return;
            case "/sp/umaca/":
                sendHtml(exchange, umacaPage("login"));
                return;
            case "/sp/umaca/pw_732_i.cgi":
                sendHtml(exchange, bettingAccounts.containsKey("umaca:" + r.form.get("uu")) && r.form.get("uh") != null
                        ? umacaPage("menu") : "<html><body>カード番号・生年月日・暗証番号をご確認ください</body></html>");
                return;
            default:
        }
        if (r.path.equals("/ArKeiba/Apdb0001.do")) {
            raceData(exchange, r.query.get("y"), r.query.get("arg1"));
            return;
        }
        if (r.path.startsWith("/ArKeiba/Mvid")) {
            String stream = videos.get(r.query.get("y"));
            sendJson(exchange, stream == null
                    ? new JSONObject().put("CODE", "4").put("MSG", "この動画は配信しておりません。").put("URL_LINK1", "")
                    : new JSONObject().put("CODE", "0").put("URL", stream));
            return;
        }
        byte[] file = files.get(r.path);
        if (file != null) {
            send(exchange, 200, r.path.endsWith(".zip") ? "application/zip" : "text/plain; charset=Shift_JIS", file);
            return;
        }
        if (r.path.endsWith(".txt") || r.path.endsWith(".zip")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Pages the WebViews show, beacons and the rest: a plain page.
        sendHtml(exchange, "<html><body>" + r.path + "</body></html>");
    }

    // ---- accounts ----

    private Account check(Request r) {
        Account account = accounts.get(r.form.get("galvevex_id"));
        return account != null && account.password.equals(r.form.get("password")) ? account : null;
    }

    private Account login(HttpExchange exchange, Request r) {
        Account account = check(r);
        if (account != null && !"1".equals(account.lock)) {
            String session = "s" + (++sessionCount) + Long.toHexString(System.nanoTime());
            sessions.put(session, account.id);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
            return account;
        }
        return null;
    }

    // ---- push history ----

    private void notifyHistory(HttpExchange exchange, Request r, Account user) throws IOException, JSONException {
        if (user == null) {
            send(exchange, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("1".equals(r.query.get("type"))) {
            String timestamp = r.query.get("timestamp");
            List<String[]> kept = new ArrayList<String[]>();
            for (String[] row : user.history) {
                if (row[1].compareTo(timestamp) > 0) {
                    kept.add(row);
                }
            }
            user.history.retainAll(kept);
            sendJson(exchange, new JSONObject().put("comp", "ok"));
            return;
        }
        StringBuilder csv = new StringBuilder("push_contents_id,push_timestamp,time_stamp,push_contents,push_message,"
                + "push_history_title,push_history_message,push_url,push_race_jo_cd,push_race_ymd,push_race_no,"
                + "push_yobi_cd,push_hondai_10,push_grade_cd\r\n");
        for (String[] row : user.history) {
            for (int i = 0; i < row.length; i++) {
                csv.append(i == 0 ? "" : ",").append(row[i] == null ? "null" : "\"" + row[i].replace("\"", "\"\"") + "\"");
            }
            csv.append("\r\n");
        }
        send(exchange, 200, "text/csv; charset=Shift_JIS", csv.toString().getBytes(SJIS));
    }

    // ---- purchase ----

    private JSONObject purchaseResult(Request r, Account user) throws JSONException {
        if (user == null) {
            return new JSONObject().put("code", "8").put("title", "購入手続きエラー").put("message", "ログインしてください。");
        }
        JSONArray receipts = new JSONArray(r.form.get("inapp_signed_data"));
        JSONArray signatures = new JSONArray(r.form.get("inapp_signature"));
        if (!"0".equals(r.form.get("return_code"))) {
            return new JSONObject().put("code", r.form.get("return_code")).put("title", "購入手続き")
                    .put("message", "購入は完了していません。").put("support_error_code", "P" + r.form.get("return_code"));
        }
        if (receipts.length() == 0 || receipts.length() != signatures.length()) {
            return new JSONObject().put("code", "2").put("title", "購入手続き").put("message", "購入済みの商品はありません。");
        }
        for (int i = 0; i < receipts.length(); i++) {
            String payload = receipts.getJSONObject(i).optString("developerPayload");
            if (!payload.startsWith("payload-" + user.id + "-")
                    || !com.android.billingclient.api.PlayStoreStandIn.sign(receipts.getJSONObject(i).toString()).equals(signatures.getString(i))) {
                return new JSONObject().put("code", "9").put("title", "購入手続きエラー")
                        .put("message", "購入情報を確認できませんでした。").put("support_error_code", "P9")
                        .put("mail_to", "support@galvevex.invalid").put("subject", "購入手続きについて")
                        .put("body", "ID: " + user.id);
            }
        }
        return new JSONObject().put("code", "0").put("title", "購入完了").put("message", "ご購入ありがとうございます。")
                .put("adjust_flg", "1");
    }

    // ---- balance ----

    private JSONObject balancePut(Request r, Account user) throws Exception {
        if (user == null) {
            return new JSONObject().put("header", new JSONObject().put("result", "8"));
        }
        JSONObject data = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if ("data.json".equals(entry.getName())) {
                    data = new JSONObject(new String(readAll(zip), StandardCharsets.UTF_8));
                }
            }
        }
        if (data == null) {
            return new JSONObject().put("header", new JSONObject().put("result", "9"));
        }
        String now = timestamp();
        JSONArray sent = data.getJSONObject("body").getJSONArray("balanceList");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject row = sent.getJSONObject(i);
            String given = row.getString("balanceId").trim();
            long id = given.isEmpty() ? nextBalanceId++ : Long.parseLong(given);
            JSONObject stored = new JSONObject();
            for (String key : new String[] {"raceY", "raceMD", "raceJoCd", "raceKai", "raceHi", "raceNo", "houshiki",
                    "shikibetsu", "mark1", "mark2", "mark3"}) {
                stored.put(key, row.getString(key));
            }
            stored.put("yobiCd", row.optString("yobiCd", "1"));
            stored.put("subItem", row.getString("subItem"));
            stored.put("unitCnt", row.getString("money"));
            stored.put("registTime", row.getString("localRegistTime"));
            stored.put("balanceId", String.valueOf(id));
            stored.put("deleteFlg", row.getString("deleteFlg"));
            stored.put("updated", now);
            user.balances.put(id, stored);
            ids.put(new JSONObject().put("balanceId", String.valueOf(id)));
        }
        return new JSONObject().put("header", new JSONObject().put("result", "0"))
                .put("body", new JSONObject().put("balanceList", ids));
    }

    private JSONObject balanceGet(Request r, Account user) throws JSONException {
        if (user == null) {
            return new JSONObject().put("header", new JSONObject().put("result", "8"));
        }
        String since = new JSONObject(r.form.get("data")).getJSONObject("body").getString("syncTime");
        JSONArray list = new JSONArray();
        for (JSONObject row : user.balances.values()) {
            if (row.getString("updated").compareTo(since) > 0) {
                JSONObject copy = new JSONObject(row.toString());
                copy.remove("updated");
                list.put(copy);
            }
        }
        return new JSONObject().put("header", new JSONObject().put("result", "0"))
                .put("body", new JSONObject().put("syncTime", timestamp()).put("balanceList", list));
    }

    // ---- prediction marks ----

    private JSONObject yosoSync(Request r, Account user) throws JSONException {
        if (user == null) {
            return new JSONObject().put("header", new JSONObject().put("result", "8"));
        }
        JSONObject body = new JSONObject(r.form.get("data")).getJSONObject("body");
        String now = timestamp();
        JSONArray sent = body.getJSONArray("yosoList");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject mark = sent.getJSONObject(i);
            mark.put("updated", now);
            user.marks.put(mark.getString("raceY") + mark.getString("raceMD") + mark.getString("raceJoCd")
                    + mark.getString("raceKai") + mark.getString("raceHi") + mark.getString("raceNo")
                    + "_" + mark.getString("horseNo"), mark);
        }
        boolean fromDate = "1".equals(body.getString("syncKbn"));
        String since = body.getString("syncTime");
        String systemDate = body.optString("systemDate");
        JSONArray list = new JSONArray();
        for (JSONObject mark : user.marks.values()) {
            boolean send = fromDate ? (mark.getString("raceY") + mark.getString("raceMD")).compareTo(systemDate) >= 0
                    : mark.getString("updated").compareTo(since) > 0;
            if (send) {
                JSONObject copy = new JSONObject(mark.toString());
                copy.remove("updated");
                list.put(copy);
            }
        }
        return new JSONObject().put("header", new JSONObject().put("result", "0"))
                .put("body", new JSONObject().put("syncTime", now).put("yosoList", list));
    }

    // ---- race data ----

    /**
     * The race data file: y = course, year (2), meeting, day, then "--" and month-day for a race
     * day's races and runners, or race number and month-day (with arg1) for one race's odds.
     */
    private void raceData(HttpExchange exchange, String y, String arg1) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        boolean odds = arg1 != null;
        String stamp = timestamp().substring(0, 14);
        StringBuilder raceCsv = new StringBuilder("header\r\n");
        StringBuilder runnerCsv = new StringBuilder("header\r\n");
        Map<String, StringBuilder> oddsCsv = new LinkedHashMap<String, StringBuilder>();
        int id = 1;
        for (Race race : races) {
            String dayKey = race.jo + race.y.substring(2) + race.kai + race.hi;
            if (odds ? !y.startsWith(dayKey + race.no + race.md) : !y.startsWith(dayKey + "--" + race.md)) {
                continue;
            }
            String key = race.y + "," + race.md + "," + race.jo + "," + race.kai + "," + race.hi + "," + race.no;
            if (odds) {
                // arg1 "8" is the trifecta file alone, which the app filters by the marks it holds
                // (every field quoted); the others are rows of SQL values.
                for (Map.Entry<String, List<String>> kind : race.odds.entrySet()) {
                    if ("8".equals(arg1) != "ou3t".equals(kind.getKey())) {
                        continue;
                    }
                    StringBuilder csv = oddsCsv.get(kind.getKey());
                    if (csv == null) {
                        csv = new StringBuilder("header\r\n");
                        oddsCsv.put(kind.getKey(), csv);
                    }
                    for (String columns : kind.getValue()) {
                        csv.append("ou3t".equals(kind.getKey()) ? "\"" + (id++ + "," + key + "," + columns).replace(",", "\",\"") + "\""
                                : id++ + ",'" + key.replace(",", "','") + "'," + columns).append("\r\n");
                    }
                }
                continue;
            }
            raceCsv.append("RA,").append(key).append(',').append(race.dataKbn).append(",1,0,0,0,0,1,")
                    .append(race.yobi).append(',').append(race.name);
            for (int i = 16; i < 60; i++) {
                raceCsv.append(",0");
            }
            int[] slots = {3, 5, 3, 3, 7, 6, 3, 6};
            for (int betType = 1; betType <= 8; betType++) {
                List<String[]> list = race.payouts.get(betType);
                for (int i = 0; i < slots[betType - 1]; i++) {
                    String[] payout = list != null && i < list.size() ? list.get(i) : new String[] {"", ""};
                    raceCsv.append(',').append(payout[0]).append(',').append(payout[1]);
                }
            }
            for (int i = 132; i < 140; i++) {
                raceCsv.append(",1");
            }
            raceCsv.append(',').append(race.harai).append("\r\n");
            for (String[] runner : race.runners) {
                runnerCsv.append("SE,").append(key).append(',').append(race.dataKbn).append(',').append(runner[0]).append(',')
                        .append(runner[1]).append(',').append(runner[2]).append(',').append(runner[3]).append(",0\r\n");
            }
        }
        String name;
        if (odds) {
            // Named by the race as the app reads its odds tables (course, year, meeting, day, race, month-day).
            for (Map.Entry<String, StringBuilder> csv : oddsCsv.entrySet()) {
                entries.put(csv.getKey() + "_" + y.substring(0, 14) + ".csv", csv.getValue().toString().getBytes(SJIS));
            }
            name = "odds_" + y.substring(0, 14) + ".zip";
        } else {
            entries.put("race_" + stamp + ".csv", raceCsv.toString().getBytes(SJIS));
            entries.put("kyososei_" + stamp + ".csv", runnerCsv.toString().getBytes(SJIS));
            name = "race_" + y.substring(0, 8) + ".zip";
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        send(exchange, 200, "application/zip", zip(entries));
    }

    // ---- UMACA ----

    private String umacaPage(String page) {
        String token = Long.toHexString(System.nanoTime());
        return "<HTML><BODY>UMACA " + page + "<FORM><INPUT TYPE=\"HIDDEN\" NAME=\"uh\" VALUE=\"" + token + "\"></FORM></BODY></HTML>";
    }

    // ---- helpers ----

    private static final Object TIME_LOCK = new Object();
    private static String lastTimestamp = "";

    /** A strictly increasing time stamp yyyyMMddHHmmssSSS. */
    static String timestamp() {
        synchronized (TIME_LOCK) {
            String now = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            if (now.compareTo(lastTimestamp) <= 0) {
                now = String.valueOf(Long.parseLong(lastTimestamp) + 1);
            }
            lastTimestamp = now;
            return now;
        }
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(name)) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    static Map<String, String> parseForm(String text, Charset charset) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String part : text.split("&")) {
            String[] pair = part.split("=", 2);
            map.put(URLDecoder.decode(pair[0], charset.name()), pair.length > 1 ? URLDecoder.decode(pair[1], charset.name()) : "");
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=Shift_JIS", html.getBytes(SJIS));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Writes the given files into a zip. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
