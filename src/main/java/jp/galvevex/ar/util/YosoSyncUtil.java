/*
 * Sends the device's unsynced prediction marks to the server, stores the marks the server returns,
 * and then deletes local marks older than the keep period. startYosoSync and startYosoBalanceSync
 * each run yosoSync on a new thread, and the second starts the balance sync only after a "0"
 * result. yosoSync calls sync only for userKbn "1" and runs deleteOutOfDateInfo in every case.
 * sync reads the last sync time for data kind "2", posts the JSON built by createParam, and flags
 * the sent rows as synced. It then saves the returned rows and their dates, and finally stores the
 * server's syncTime as the start point of the next sync.
 */
package jp.galvevex.ar.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.dao.TimeStampDao;
import jp.galvevex.ar.dao.YosoDao;
import jp.galvevex.ar.dao.YosoHistoryDao;
import jp.galvevex.ar.dto.TimeStampDto;
import jp.galvevex.ar.dto.YosoDto;
import jp.galvevex.ar.dto.YosoHistoryDto;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予想印の同期処理.
 * 未同期の予想印をサーバーへ送信し、サーバーから返された予想印を保存する.
 */
public class YosoSyncUtil {

    /**
     * Sent unchanged as header.caller in every request built by createParam.
     */
    private static final String YOSO_SYNC_COMMON_PROCESS_ID = "PR_ANDRO_C_ON_UDYS_001_01";
    /** t_sync_time のデータ種別（予想印）. */
    private static final String DATA_SHUBETSU_YOSO = "2";
    /**
     * Sent as syncTime when no timestamp row for data kind "2" exists yet, so the very first sync
     * has a value to send.
     */
    private static final String SYNC_TIME_INIT_VALUE = "00000000000000000";

    private Context context;

    /**
     * Supplies the auth check URL, the sync URL, the user agent and the number of days to keep.
     */
    private GalveVexApplication appBean;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public YosoSyncUtil(Context context) {
        this.context = context;
        // The application is used directly; any other context is swapped for its application, so
        // the cast requires the app's Application class to be GalveVexApplication.
        if (context instanceof GalveVexApplication) {
            this.appBean = (GalveVexApplication) context;
        } else {
            this.appBean = (GalveVexApplication) context.getApplicationContext();
        }
    }

    /**
     * 予想印の同期をバックグラウンドで開始する.
     *
     * @param syncKbn 同期種別 0:前回同期以降の差分 1:システム日付以降の全件
     * @param systemDate システム日付(yyyyMMdd)
     * @param userKbn ユーザ区分 0:同期なし（端末内の古い予想印の削除のみ） 1:同期あり
     */
    public void startYosoSync(final String syncKbn, final String systemDate, final String userKbn) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                yosoSync(syncKbn, systemDate, userKbn);
            }
        }).start();
    }

    /**
     * 予想印と収支の同期をバックグラウンドで開始する.
     */
    public void startYosoBalanceSync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The balance sync is skipped on an auth failure ("8"), on an error ("9") or on
                // any other non-"0" server result. A null systemDate makes the old-row deletion
                // fall back to today.
                if ("0".equals(yosoSync("0", null, "1"))) {
                    new BalanceSyncUtil(context).balanceSync();
                }
            }
        }).start();
    }

    /**
     * 予想印の同期処理
     *
     * @return 0:正常終了 8:認証エラー 9:異常発生
     */
    String yosoSync(String syncKbn, String systemDate, String userKbn) {
        // Stays "0" when userKbn is not "1", so a user without sync still gets old rows deleted
        // and a success result.
        String result = "0";
        if ("1".equals(userKbn)) {
            try {
                result = sync(syncKbn, systemDate);
            } catch (Exception e) {
                LogUtil.w("yoso sync failed", e);
                result = "9";
            }
        }
        deleteOutOfDateInfo(systemDate);
        return result;
    }

    private String sync(String syncKbn, String systemDate) throws Exception {
        // Returns before any DB read or network call, so the local rows and the stored sync time
        // stay as they were.
        if (!AuthUtil.isAuth(appBean.getTopPageUrl())) {
            return "8";
        }
        YosoDao yosoDao = new YosoDao(context);
        TimeStampDao timeStampDao = new TimeStampDao(context);
        TimeStampDto timeStampDto = timeStampDao.getRow(DATA_SHUBETSU_YOSO);
        String syncTime = timeStampDto == null ? SYNC_TIME_INIT_VALUE : timeStampDto.syncTime;

        // Snapshot of the rows with syncFlg "0" taken before the post; only rows that match it are
        // later flagged as synced.
        List<YosoDto> sendList = yosoDao.getYosoSyncInfo("0");
        HttpResponse response = HttpUtil.post(appBean.getYosoSyncUrl(),
                createParam(syncKbn, systemDate, syncTime, sendList), "UTF-8", appBean.getUserAgent(), appBean);
        // On a transport failure nothing local changes: rows stay "0" and the old sync time is
        // kept, so the next call sends them again.
        if (response == null || response.getStatusLine() == null
                || response.getStatusLine().getStatusCode() != 200) {
            return "9";
        }
        HttpEntity entity = response.getEntity();
        String body = EntityUtils.toString(entity, "UTF-8");
        if (!ValidateUtil.isJsonObject(body)) {
            return "9";
        }
        JSONObject json = new JSONObject(body);
        String resultValue = json.getJSONObject("header").getString("result");
        // A non-"0" server result is returned as is, before any local row is touched.
        if (!"0".equals(resultValue)) {
            return resultValue;
        }
        // 送信済みの予想印を同期済みにする
        for (YosoDto unsynced : yosoDao.getYosoSyncInfo("0")) {
            // The unsynced rows are read again here. A mark the user changed while the request was
            // running differs in yoso from the snapshot, so it stays "0" and goes out next time.
            if (isSent(unsynced, sendList)) {
                unsynced.syncFlg = "1";
                yosoDao.saveYosoInfo(unsynced);
            }
        }

        // A missing body, yosoList or syncTime throws JSONException, which yosoSync turns into
        // "9". By then the sent rows are already flagged, but the sync time is not yet saved.
        JSONObject jsonBody = json.getJSONObject("body");
        JSONArray yosoList = jsonBody.getJSONArray("yosoList");
        YosoHistoryDao historyDao = new YosoHistoryDao(context);
        for (int i = 0; i < yosoList.length(); i++) {
            JSONObject yoso = yosoList.getJSONObject(i);
            YosoDto dto = new YosoDto();
            dto.raceY = yoso.getString("raceY");
            // The JSON key is "raceMD", the same spelling createParam sends.
            dto.raceMd = yoso.getString("raceMD");
            dto.raceJoCd = yoso.getString("raceJoCd");
            dto.raceKai = yoso.getString("raceKai");
            dto.raceHi = yoso.getString("raceHi");
            dto.raceNo = yoso.getString("raceNo");
            dto.horseNo = yoso.getString("horseNo");
            dto.yoso = yoso.getString("yoso");
            // Marks from the server are stored as synced, so they are not sent back on the next
            // sync.
            dto.syncFlg = "1";
            yosoDao.saveYosoInfo(dto);

            // 予想印のある日付を履歴に登録
            YosoHistoryDto history = new YosoHistoryDto();
            history.raceY = dto.raceY;
            history.raceMd = dto.raceMd;
            // History is keyed on year plus month-day only. A row is inserted only when getRow
            // returns one with a null id, so each date is recorded once however many marks it has.
            if (historyDao.getRow(history).id == null) {
                historyDao.save(history);
            }
        }

        TimeStampDto newTimeStamp = new TimeStampDto();
        newTimeStamp.dataShubets = DATA_SHUBETSU_YOSO;
        newTimeStamp.syncTime = jsonBody.getString("syncTime");
        // The second argument tells save whether a timestamp row for data kind "2" existed before
        // this sync: "0" means none, "1" means one.
        timeStampDao.save(newTimeStamp, timeStampDto == null ? "0" : "1");
        return "0";
    }

    /**
     * All eight fields must match. Objects.equals lets null fields match null.
     */
    private static boolean isSent(YosoDto target, List<YosoDto> sendList) {
        for (YosoDto sent : sendList) {
            if (Objects.equals(target.raceY, sent.raceY) && Objects.equals(target.raceMd, sent.raceMd)
                    && Objects.equals(target.raceJoCd, sent.raceJoCd) && Objects.equals(target.raceKai, sent.raceKai)
                    && Objects.equals(target.raceHi, sent.raceHi) && Objects.equals(target.raceNo, sent.raceNo)
                    && Objects.equals(target.horseNo, sent.horseNo) && Objects.equals(target.yoso, sent.yoso)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 送信パラメータ作成 {"header":{"caller":…},"body":{"syncKbn","systemDate","syncTime","yosoList":[…]}}
     */
    private List<NameValuePair> createParam(String syncKbn, String systemDate, String syncTime,
            List<YosoDto> sendList) throws JSONException {
        // Each row uses the same keys the response parser reads. An empty list still produces a
        // request, so the server can return its marks.
        JSONArray yosoList = new JSONArray();
        for (YosoDto dto : sendList) {
            JSONObject yoso = new JSONObject();
            yoso.put("raceY", dto.raceY);
            yoso.put("raceMD", dto.raceMd);
            yoso.put("raceJoCd", dto.raceJoCd);
            yoso.put("raceKai", dto.raceKai);
            yoso.put("raceHi", dto.raceHi);
            yoso.put("raceNo", dto.raceNo);
            yoso.put("horseNo", dto.horseNo);
            yoso.put("yoso", dto.yoso);
            yosoList.put(yoso);
        }
        JSONObject body = new JSONObject();
        body.put("syncKbn", syncKbn);
        // A null systemDate, as startYosoBalanceSync passes, is sent as an empty string.
        body.put("systemDate", systemDate == null ? "" : systemDate);
        body.put("syncTime", syncTime);
        body.put("yosoList", yosoList);
        JSONObject header = new JSONObject();
        header.put("caller", YOSO_SYNC_COMMON_PROCESS_ID);
        JSONObject json = new JSONObject();
        json.put("header", header);
        json.put("body", body);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // The whole JSON goes out as one form field named "data".
        nvps.add(new BasicNameValuePair("data", json.toString()));
        return nvps;
    }

    /**
     * 保存期間（システム日付から yoso_local_keep_days 日）を過ぎた予想印を削除する.
     */
    private void deleteOutOfDateInfo(String systemDate) {
        String today = ValidateUtil.isNullOrEmptyWithTrim(systemDate)
                ? DateUtil.getCurrDateTimeFormatted("yyyyMMdd") : systemDate;
        // Subtracts getLocalKeepDays days from today. The substrings below take the year from
        // characters 0–4 and the month-day from 4–8, so limit must be in yyyyMMdd form.
        String limit = DateUtil.getAfterNDays(today, -appBean.getLocalKeepDays());
        new YosoDao(context).deleteRecord(limit.substring(0, 4), limit.substring(4, 8));
        YosoHistoryDao historyDao = new YosoHistoryDao(context);
        for (YosoHistoryDto history : historyDao.list(null)) {
            // The rows are compared as strings, which keeps date order only because both sides are
            // fixed-width yyyyMMdd digits. A row dated exactly on limit is kept.
            if ((history.raceY + history.raceMd).compareTo(limit) < 0) {
                historyDao.delete(history.id);
            }
        }
    }
}
