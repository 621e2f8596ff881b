/*
 * Synchronizes locally stored balance records with a server. balanceSync first uploads pending
 * local rows through put, and it downloads changes made since the stored sync time only when put
 * returns "0". The upload builds a zipped JSON body in memory, posts it, and writes the returned
 * server ids back to the matching local rows in one transaction. The download deletes rows flagged
 * for deletion, inserts or updates the rest, purges outdated history, odds and payout data, and
 * records the new sync time. Results are string codes: "0" success, "8" authentication failure,
 * "9" other failure, or the server's own header result.
 */
package jp.galvevex.ar.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.galvevex.ar.common.Constants;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dao.BalanceDao;
import jp.galvevex.ar.dao.BalanceHistoryDao;
import jp.galvevex.ar.dao.TimeStampDao;
import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.BalanceHistoryDto;
import jp.galvevex.ar.dto.TimeStampDto;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 収支情報同期処理を行う
 */
public class BalanceSyncUtil {
    /** 日付フォマート */
    private static final String DATE_FORMAT = "yyyyMMddHHmmssSSS";
    /** サーバーID初期値 */
    private static final String SERVER_ID_INIT_VALUE = "          ";
    /** 処理区分（PUT） */
    private static final String BALANCE_PUT_COMMON_PROCESS_ID = "PR_ANDRO_C_ON_UDBL_001_01";
    /** 処理区分（GET） */
    private static final String BALANCE_GET_COMMON_PROCESS_ID = "PR_ANDRO_C_ON_UDBL_001_02";
    /** 式別（1頭指定） */
    private static final String SHIKIBETSU_1 = "1";
    /** 式別（1頭指定） */
    private static final String SHIKIBETSU_2 = "2";
    /** 式別（2頭・順不同） */
    private static final String SHIKIBETSU_3 = "3";
    /** 式別（2頭・順不同） */
    private static final String SHIKIBETSU_4 = "4";
    /** 式別（2頭・順不同） */
    private static final String SHIKIBETSU_5 = "5";
    /** 式別（馬単） */
    private static final String SHIKIBETSU_6 = "6";
    /** 式別（３連複） */
    private static final String SHIKIBETSU_7 = "7";
    /** 式別（３連単） */
    private static final String SHIKIBETSU_8 = "8";
    /** 方式 → 改名２(馬単、３連単以外) */
    private static final Map<String, String> HOUSHIKI1 = new HashMap<String, String>();
    /** 方式 → 改名２(馬単、３連単) */
    private static final Map<String, String> HOUSHIKI2 = new HashMap<String, String>();
    static {
        // Codes "1" to "9" and "A" map to display labels stored in kaime2. updateBalanceProcess
        // uses HOUSHIKI1 for every shikibetsu except "6" and "8", which take HOUSHIKI2.
        HOUSHIKI1.put("1", "ﾌｫｰﾒｰｼｮﾝ");
        HOUSHIKI1.put("2", "ﾎﾞｯｸｽ");
        HOUSHIKI1.put("3", "1軸流し");
        HOUSHIKI1.put("4", "2着流し");
        HOUSHIKI1.put("5", "3着流し");
        HOUSHIKI1.put("6", "2軸流し");
        HOUSHIKI1.put("7", "1, 3着流し");
        HOUSHIKI1.put("8", "2, 3着流し");
        HOUSHIKI1.put("9", "1軸流しﾏﾙﾁ");
        HOUSHIKI1.put("A", "2軸流しﾏﾙﾁ");

        // Differs from HOUSHIKI1 only for codes "3" and "6"; the other eight labels are identical.
        HOUSHIKI2.put("1", "ﾌｫｰﾒｰｼｮﾝ");
        HOUSHIKI2.put("2", "ﾎﾞｯｸｽ");
        HOUSHIKI2.put("3", "1着流し");
        HOUSHIKI2.put("4", "2着流し");
        HOUSHIKI2.put("5", "3着流し");
        HOUSHIKI2.put("6", "1, 2着流し");
        HOUSHIKI2.put("7", "1, 3着流し");
        HOUSHIKI2.put("8", "2, 3着流し");
        HOUSHIKI2.put("9", "1軸流しﾏﾙﾁ");
        HOUSHIKI2.put("A", "2軸流しﾏﾙﾁ");
    }

    /** context */
    private Context context;
    /** アプリケーション情報 */
    private GalveVexApplication appBean;

    /**
     * コンストラクタ
     *
     * @param context
     *            コンテキスト
     */
    public BalanceSyncUtil(Context context) {
        // appBean must be the application object. Any other context is replaced by its application
        // context, and the cast fails if that is not a GalveVexApplication.
        this.context = context;
        if (context instanceof GalveVexApplication) {
            this.appBean = (GalveVexApplication) context;
        } else {
            this.appBean = (GalveVexApplication) context.getApplicationContext();
        }
    }

    /**
     * 収支情報同期処理 → 送信処理 → 受信処理
     *
     * @return String 同期処理処理状況 1:異常発生（軽微） 8:認証エラー 9:異常発生（高）
     */
    public String balanceSync() {
        // The upload must succeed first. Any non-"0" code from put, including "8" after its local
        // purge, is returned without attempting the download.
        String putResult = put();
        if (!"0".equals(putResult)) {
            return putResult;
        }
        TimeStampDao timeStampDao = new TimeStampDao(context);
        // 以前受信したことがあるかチェック
        String syncTime = "00000000000000000";
        String updateFlag = "0";
        // The "1" matches the dataShubets value that updateTimeStamp saves, so a previous
        // successful download makes this non-null and switches to the incremental path with
        // updateFlag "1".
        TimeStampDto timeStampDto = timeStampDao.getRow("1");
        if (timeStampDto != null) {
            updateFlag = "1";
            syncTime = timeStampDto.syncTime;
        }
        try {
            return doBalanceGetSync(syncTime, updateFlag);
        } catch (JSONException e) {
            e.printStackTrace();
            return "9";
        }
    }

    /**
     * 収支情報PUT処理
     *
     * @return 1:異常発生（軽微） 8:認証エラー 9:異常発生（高）
     */
    public String put() {
        // Starts as "9", so any path that does not explicitly succeed reports a serious failure.
        // This includes an I/O or JSON exception, an HTTP status other than 200, an unparsable
        // body and an id count mismatch.
        String result = "9";
        // Authentication is checked against the top page URL before anything is read or sent. On
        // failure, rows flagged deleted are purged and "8" is returned.
        if (!AuthUtil.isAuth(appBean.getTopPageUrl())) {
            deleteLocalData();
            return "8";
        }
        List<BalanceDto> balanceDtoList = new BalanceDao(context)
                .getBalancePutInfo();
        // 送信データ無
        if (balanceDtoList.size() == 0) {
            result = "0";
            return result;
        }
        try {
            // Building the upload may also write registration times and numbers back through
            // BalanceDao before anything is sent.
            byte[] uploadData = creatPutZipData(balanceDtoList);
            HttpResponse response = null;
            response = HttpUtil.postByBytesArray(appBean.getBalancePutUrl(),
                    uploadData, appBean.getUserAgent(), appBean);
            // -1 stands for no response or no status line, so the 200 check fails and result stays
            // "9".
            int statusCode = -1;
            if (response != null && response.getStatusLine() != null) {
                statusCode = response.getStatusLine().getStatusCode();
            }
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                String strResult = null;
                try {
                    // A read failure is only logged and leaves strResult null; the isJsonObject
                    // check then decides whether parsing happens.
                    strResult = EntityUtils.toString(entity, "UTF-8");
                } catch (Exception e) {
                    // キャッチして無処理
                    e.printStackTrace();
                }
                if (ValidateUtil.isJsonObject(strResult)) {
                    JSONObject jsonObj = new JSONObject(strResult);
                    // resultの値を取得
                    String resultStr = jsonObj.getJSONObject("header")
                            .getString("result");
                    // Server codes are handled as follows: "9" keeps the failure, "8" also purges
                    // deleted local rows, and "0" stores the returned ids. Any other value purges
                    // deleted local rows while result stays "9".
                    if ("9".equals(resultStr)) {
                        result = "9";
                    } else if ("8".equals(resultStr)) {
                        result = "8";
                        deleteLocalData();
                    } else if ("0".equals(resultStr)) {
                        // 正常終了
                        // 解析
                        JSONObject jsonObjBody = jsonObj.getJSONObject("body");
                        JSONArray balanceJSONArray = jsonObjBody
                                .getJSONArray("balanceList");
                        // The response array is paired with the sent list by position, so its
                        // length must equal the number of rows uploaded. For example, 3 rows sent
                        // but 2 ids returned stores nothing and returns "9".
                        if (balanceDtoList.size() == balanceJSONArray.length()) {
                            if (updateBalancePutList(balanceDtoList,
                                    balanceJSONArray)) {
                                result = "0";
                                // Rows flagged deleted are purged only after the server has
                                // acknowledged their upload and the ids have been saved.
                                deleteLocalData();
                            }
                        }
                    } else {
                        deleteLocalData();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 収支情報PUTデータを作成
     *
     * @param balanceList
     *            収支一覧
     * @return 作成済みPUTデータ
     * @throws IOException
     */
    private byte[] creatPutZipData(List<BalanceDto> balanceList)
            throws IOException {
        // Produces a ZIP holding a single entry, data.json, whose JSON is written piece by piece
        // instead of through JSONObject. Every value, numeric or not, is written as a quoted
        // string.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(baos);
            // The buffer wraps the zip stream, so it must be flushed before closeEntry. Otherwise
            // the tail of the JSON would stay in the buffer and be missing from the entry.
            OutputStream out = new BufferedOutputStream(zipOutputStream);
            ZipEntry zipData = new ZipEntry("data.json");
            zipOutputStream.putNextEntry(zipData);
            // JSON作成
            write(out, "{\"header\":");
            write(out, "{\"caller\":\"");
            write(out, BALANCE_PUT_COMMON_PROCESS_ID);
            write(out, "\"}");
            write(out, ",\"body\":{");
            write(out, "\"balanceList\":[");
            int num = 0;
            // One timestamp is taken per upload. Rows lacking a registration time or number all
            // share it and are told apart by localNum: the first such row gets 0, the next 1, and
            // so on.
            String time = DateUtil.getCurrDateTimeFormatted(DATE_FORMAT);
            BalanceDao balanceDao = new BalanceDao(context);
            int index = 0;
            for (BalanceDto balanceDto : balanceList) {
                // If either value is missing, both are replaced, and the new pair is passed to
                // setRegistTimeAndNumber with the number as a Long.
                if (ValidateUtil.isNullOrEmptyWithTrim(balanceDto.terminalRegistTime)
                        || ValidateUtil.isNullOrEmptyWithTrim(balanceDto.number)) {
                    balanceDto.terminalRegistTime = time;
                    balanceDto.number = String.valueOf(num);
                    num++;
                    balanceDao.setRegistTimeAndNumber(balanceDto.id,
                            balanceDto.terminalRegistTime,
                            Long.valueOf(balanceDto.number));
                }
                // サーバーIDが未設定の場合は初期値を設定
                if (ValidateUtil.isNullOrEmptyWithTrim(balanceDto.serverId)) {
                    // A row the server has never acknowledged has no server id, so ten spaces are
                    // sent as balanceId instead of an empty value.
                    balanceDto.serverId = SERVER_ID_INIT_VALUE;
                }
                // 1回目判定
                if (index == 0) {
                    write(out, "{");
                    index++;
                } else {
                    write(out, ",{");
                }
                write(out, "\"balanceId\":\"");
                write(out, balanceDto.serverId);
                write(out, "\"");
                write(out, ",\"raceY\":\"");
                write(out, balanceDto.raceY);
                write(out, "\"");
                write(out, ",\"raceMD\":\"");
                write(out, balanceDto.raceMd);
                write(out, "\"");
                write(out, ",\"raceJoCd\":\"");
                write(out, balanceDto.raceJoCd);
                write(out, "\"");
                write(out, ",\"raceKai\":\"");
                write(out, balanceDto.raceKai);
                write(out, "\"");
                write(out, ",\"raceHi\":\"");
                write(out, balanceDto.raceHi);
                write(out, "\"");
                write(out, ",\"raceNo\":\"");
                write(out, balanceDto.raceNo);
                write(out, "\"");
                write(out, ",\"houshiki\":\"");
                write(out, balanceDto.houshiki);
                write(out, "\"");
                write(out, ",\"shikibetsu\":\"");
                write(out, balanceDto.shikibetsu);
                write(out, "\"");
                write(out, ",\"subItem\":\"");
                // The local childCount is sent under the subItem key, the same key the download
                // parses back into childCount.
                write(out, balanceDto.childCount);
                write(out, "\"");
                write(out, ",\"mark1\":\"");
                write(out, balanceDto.mark1);
                write(out, "\"");
                write(out, ",\"mark2\":\"");
                write(out, balanceDto.mark2);
                write(out, "\"");
                write(out, ",\"mark3\":\"");
                write(out, balanceDto.mark3);
                write(out, "\"");
                write(out, ",\"money\":\"");
                write(out, balanceDto.money);
                write(out, "\"");
                write(out, ",\"localRegistTime\":\"");
                write(out, balanceDto.terminalRegistTime);
                write(out, "\"");
                write(out, ",\"localNum\":\"");
                write(out, balanceDto.number);
                write(out, "\"");
                write(out, ",\"deleteFlg\":\"");
                // delFlg is uploaded as well, so locally deleted rows reach the server before
                // deleteLocalData purges them.
                write(out, balanceDto.delFlg);
                write(out, "\"");
                write(out, "}");
            }
            // Closes balanceList, then body, then the outer object.
            write(out, "]");
            write(out, "}");
            write(out, "}");
            out.flush();
            zipOutputStream.closeEntry();
        } finally {
            if (zipOutputStream != null) {
                // Closing the zip stream finishes the archive in baos, so toByteArray is read only
                // after this finally block. The block also closes the stream when writing fails.
                zipOutputStream.close();
            }
        }
        return baos.toByteArray();
    }

    /**
     * 文字列を書き込む
     *
     * @param out
     *            出力先
     * @param data
     *            書き込み文字列
     * @throws IOException
     */
    private void write(OutputStream out, Object data) throws IOException {
        // A null value writes nothing, which leaves an empty string between the surrounding
        // quotes. Other values are written as their toString encoded in UTF-8.
        if (data != null) {
            out.write(data.toString().getBytes("UTF-8"));
        }
    }

    /**
     * 収支情報PUT後、結果保存
     *
     * @param list
     *            収支一覧
     * @param balanceArray
     *            JSON配列
     * @return true:完了、false:DB更新失敗
     */
    private boolean updateBalancePutList(List<BalanceDto> list,
            JSONArray balanceArray) {
        // All rows are updated on one writable database inside a single transaction, with the dto
        // list and the JSON array paired by index i.
        BalanceDao balanceDao = new BalanceDao(context);
        SQLiteDatabase db = new GalveVexSQLiteOpenHelper(context)
                .getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < list.size(); i++) {
                BalanceDto dto = list.get(i);
                JSONObject balanceJson;
                String itemServerId = null;
                try {
                    balanceJson = balanceArray.getJSONObject(i);
                    itemServerId = balanceJson.getString("balanceId");
                } catch (JSONException e) {
                    // Returning inside the try skips setTransactionSuccessful, so endTransaction
                    // rolls back every update already made in this loop.
                    return false;
                }
                // The server balanceId is parsed with Long.valueOf and stored together with sync
                // flag "1" for the local row id.
                balanceDao.updateBalancePutInfo(dto.id,
                        Long.valueOf(itemServerId), "1", db);
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            // endTransaction and close run on every path, including the early false return.
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 収支情報GET同期処理
     *
     * @param syncTime
     *            同期時間
     * @param updateFlag
     *            0:初回、1:追加分
     * @return String 同期処理処理状況 1:異常発生（軽微） 8:認証エラー 9:異常発生（高）
     * @throws JSONException
     */
    private String doBalanceGetSync(String syncTime, String updateFlag)
            throws JSONException {
        // The request is a single form field named data carrying the JSON built by creatGetParam.
        List<NameValuePair> paramerList = creatGetParam(syncTime);
        HttpResponse httpRes = HttpUtil.post(appBean.getBalanceGetUrl(),
                paramerList, "UTF-8", appBean.getUserAgent(), appBean);
        int statusCode = -1;
        if (httpRes != null) {
            if (httpRes.getStatusLine() != null) {
                statusCode = httpRes.getStatusLine().getStatusCode();
            }
        }
        if (statusCode == 200) {
            HttpEntity responseEntity = httpRes.getEntity();
            String result = null;
            try {
                result = EntityUtils.toString(responseEntity, "UTF-8");
            } catch (Exception e) {
                // キャッチして無処理
                e.printStackTrace();
            }
            // An unreadable or non-object body counts as a serious failure.
            if (!ValidateUtil.isJsonObject(result)) {
                return "9";
            }
            JSONObject jsonObj = new JSONObject(result);
            String resultValue = jsonObj.getJSONObject("header").getString(
                    "result");
            // Any server code other than "0" is passed straight to the caller. Unlike put, no
            // local data is purged here.
            if (!"0".equals(resultValue)) {
                return resultValue;
            }
            // Records are split by deleteFlg: "1" collects server ids to delete, "0" collects
            // objects to insert or update, and any other value is ignored. The term maps use
            // raceY+raceMD as both key and value, so duplicates collapse to one entry. A
            // 4-character raceY and a 4-character raceMD give an 8-character key, which
            // updateBalanceProcess splits back at position 4.
            List<Long> delBalanceIdList = new ArrayList<Long>();
            List<JSONObject> updateBalanceList = new ArrayList<JSONObject>();
            Map<String, String> delTermMap = new HashMap<String, String>();
            Map<String, String> updateTermMap = new HashMap<String, String>();

            JSONObject jsonObjBody = jsonObj.getJSONObject("body");
            JSONArray balanceJSONArray = jsonObjBody
                    .getJSONArray("balanceList");
            if (balanceJSONArray != null && balanceJSONArray.length() > 0) {
                for (int i = 0; i < balanceJSONArray.length(); i++) {
                    JSONObject jsonObject = balanceJSONArray.getJSONObject(i);
                    String del = jsonObject.getString("deleteFlg");
                    if ("1".equals(del)) {
                        delBalanceIdList.add(jsonObject.getLong("balanceId"));
                        delTermMap.put(
                                jsonObject.getString("raceY")
                                        + jsonObject.getString("raceMD"),
                                jsonObject.getString("raceY")
                                        + jsonObject.getString("raceMD"));
                    } else if ("0".equals(del)) {
                        updateBalanceList.add(jsonObject);
                        updateTermMap.put(
                                jsonObject.getString("raceY")
                                        + jsonObject.getString("raceMD"),
                                jsonObject.getString("raceY")
                                        + jsonObject.getString("raceMD"));
                    }
                }
            }
            // 削除処理
            if (delBalanceIdList.size() != 0) {
                // Deletions are applied before inserts and updates.
                deleteBalance(delBalanceIdList);
            }

            // 追加修正
            if (updateBalanceList.size() != 0) {
                updateBalanceProcess(updateBalanceList, updateTermMap);
            }
            // 古情報削除
            deleteOutOfDateInfo(delTermMap);
            // 古いオッズ、払戻情報の削除
            RaceOddsUtil.removeUnusedData(context, delTermMap);
            // 同期情報登録
            updateTimeStamp(jsonObjBody.getString("syncTime"), updateFlag);
        } else {
            return "9";
        }
        return "0";
    }

    /**
     * 追加済み、修正済み収支リスト処理
     *
     * @param balanceList
     *            更新or適用収支一覧
     * @param termMap
     *            レース_期間マップ
     */
    public void updateBalanceProcess(List<JSONObject> balanceList,
            Map<String, String> termMap) throws JSONException {
        // レース情報取得
        BalanceHistoryDao oddsTimeDao;
        // Each distinct term key must be at least 8 characters. It is split into raceY and raceMD
        // and mapped to its history id, so the lookup runs once per term rather than once per
        // record.
        Map<String, Long> raceIDMap = new HashMap<String, Long>();
        for (String raceAndMonth : termMap.keySet()) {
            String raceY = raceAndMonth.substring(0, 4);
            String raceMd = raceAndMonth.substring(4, 8);
            oddsTimeDao = new BalanceHistoryDao(context);
            Long historyID = oddsTimeDao.getBalanceHistoryId(raceY, raceMd);
            raceIDMap.put(raceAndMonth, historyID);
        }
        BalanceDao balanceDao = new BalanceDao(context);
        // 登録処理
        for (JSONObject balance : balanceList) {
            // BalanceDto
            Long historyID = raceIDMap.get(balance.getString("raceY")
                    + balance.getString("raceMD"));
            // Each server record becomes a new BalanceDto marked synced (syncFlg "1") and not
            // deleted. Its parent id is 0, and its odds, payout and status flags start at zero.
            BalanceDto balanceDto = new BalanceDto();
            balanceDto.serverId = balance.getString("balanceId");
            balanceDto.balanceHistoryId = historyID;
            balanceDto.balanceParentId = (long) 0;
            balanceDto.raceY = balance.getString("raceY");
            balanceDto.raceMd = balance.getString("raceMD");
            balanceDto.raceJoCd = balance.getString("raceJoCd");
            balanceDto.raceKai = balance.getString("raceKai");
            balanceDto.raceHi = balance.getString("raceHi");
            balanceDto.raceNo = balance.getString("raceNo");
            balanceDto.yobiCd = balance.getString("yobiCd");
            balanceDto.houshiki = balance.getString("houshiki");
            balanceDto.shikibetsu = balance.getString("shikibetsu");
            // 改名１
            balanceDto.kaime1 = Constants.SHIKIBETSU
                    .get(balanceDto.shikibetsu);
            balanceDto.childCount = Integer.parseInt(balance
                    .getString("subItem"));
            balanceDto.mark1 = balance.getString("mark1");
            balanceDto.mark2 = balance.getString("mark2");
            balanceDto.mark3 = balance.getString("mark3");
            balanceDto.odds = 0d;
            // money is filled from the server field unitCnt, although the upload sends it under
            // the money key.
            balanceDto.money = Long.parseLong(balance.getString("unitCnt"));
            // Only the first 14 characters (yyyyMMddHHmmss) of registTime are kept, and they are
            // reformatted as yyyy-MM-dd HH:mm:ss. A shorter string throws.
            String registTime = balance.getString("registTime").substring(0, 14);
            balanceDto.registTime = DateUtil.formatDate(
                    DateUtil.convertYYYYMMDDHHMMSSToDate(registTime),
                    "yyyy-MM-dd HH:mm:ss");
            balanceDto.dataKbn = "0";
            balanceDto.oddsFlg = "0";
            balanceDto.returnFlg = "0";
            balanceDto.payout = (long) 0;
            balanceDto.haraiFlg = "0";
            balanceDto.syncFlg = "1";
            balanceDto.delFlg = "0";

            // 改名２
            if (!"0".equals(balanceDto.houshiki)) {
                if (SHIKIBETSU_6.equals(balanceDto.shikibetsu)
                        || SHIKIBETSU_8.equals(balanceDto.shikibetsu)) {
                    balanceDto.kaime2 = HOUSHIKI2.get(balanceDto.houshiki);

                } else {
                    balanceDto.kaime2 = HOUSHIKI1.get(balanceDto.houshiki);
                }
            } else {
                if ("0".equals(balanceDto.houshiki)) {
                    // With houshiki "0", kaime2 is built from the marks. Shikibetsu 1 or 2 uses
                    // mark1 alone, 3 to 5 joins mark1 and mark2 with "-", 6 joins them with "→", 7
                    // joins all three marks with "-", and 8 joins them with "→". For example,
                    // shikibetsu "8" with marks 3, 7, 1 gives "3→7→1". Any other shikibetsu leaves
                    // kaime2 unset.
                    if (SHIKIBETSU_1.equals(balanceDto.shikibetsu)
                            || SHIKIBETSU_2.equals(balanceDto.shikibetsu)) {
                        balanceDto.kaime2 = balanceDto.mark1;
                    } else if (SHIKIBETSU_3.equals(balanceDto.shikibetsu)
                            || SHIKIBETSU_4.equals(balanceDto.shikibetsu)
                            || SHIKIBETSU_5.equals(balanceDto.shikibetsu)) {
                        balanceDto.kaime2 = new StringBuilder(balanceDto.mark1)
                                .append("-").append(balanceDto.mark2)
                                .toString();
                    } else if (SHIKIBETSU_6.equals(balanceDto.shikibetsu)) {
                        balanceDto.kaime2 = new StringBuilder(balanceDto.mark1)
                                .append("→").append(balanceDto.mark2).toString();
                    } else if (SHIKIBETSU_7.equals(balanceDto.shikibetsu)) {
                        balanceDto.kaime2 = new StringBuilder(balanceDto.mark1)
                                .append("-").append(balanceDto.mark2)
                                .append("-").append(balanceDto.mark3)
                                .toString();

                    } else if (SHIKIBETSU_8.equals(balanceDto.shikibetsu)) {
                        balanceDto.kaime2 = new StringBuilder(balanceDto.mark1)
                                .append("→").append(balanceDto.mark2)
                                .append("→").append(balanceDto.mark3)
                                .toString();
                    }
                }
            }
            // Each record is written with its own call. A JSONException on a later record does not
            // undo calls already made for earlier records in this loop.
            balanceDao.updateBalanceInfo(balanceDto);
        }
    }

    /**
     * 収支情報作成
     *
     * @param syncTime
     *            同期時間
     * @return 収支情報パラメータ一覧
     * @throws JSONException
     */
    private List<NameValuePair> creatGetParam(String syncTime)
            throws JSONException {
        JSONObject body;
        JSONObject json = new JSONObject();
        JSONObject header = new JSONObject();
        // Yields {"header":{"caller":...},"body":{"syncTime":...}}, the same header shape the
        // upload writes by hand.
        header.put("caller", BALANCE_GET_COMMON_PROCESS_ID);
        body = new JSONObject();
        body.put("syncTime", syncTime);
        json.put("header", header);
        json.put("body", body);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("data", json.toString()));
        return nvps;
    }

    /**
     * 収支情報受信処理後、受信、保存、同期時間管理
     *
     * @param syncTime
     *            同期時間
     * @param type
     *            0:初回同期、1:追加同期
     */
    public void updateTimeStamp(String syncTime, String type) {
        // type is passed to save unchanged: "0" for the first sync, "1" for later ones.
        // dataShubets "1" matches the row balanceSync reads back.
        TimeStampDao timeStampDao = new TimeStampDao(context);
        TimeStampDto timeStamp = new TimeStampDto();
        timeStamp.dataShubets = "1";
        timeStamp.syncTime = syncTime;
        timeStampDao.save(timeStamp, type);
    }

    /**
     * 期限切れ情報削除
     *
     * @param delTermMap
     *            レース、期間マップ
     */
    private void deleteOutOfDateInfo(Map<String, String> delTermMap) {
        // 購入履歴テーブルデータを取得
        BalanceHistoryDao oddsTimeDao = new BalanceHistoryDao(context);
        // History rows from getDeleteHistoryId are deleted, and their terms are added to the
        // caller's delTermMap. That map is changed in place so the odds cleanup that follows also
        // covers those terms.
        List<BalanceHistoryDto> timeDtoList = oddsTimeDao.getDeleteHistoryId();
        // 期間一覧とレースID一覧を作成する
        if (timeDtoList != null && timeDtoList.size() != 0) {
            // レースIDリスト
            HashMap<String, String> historyIds = new HashMap<String, String>();
            for (BalanceHistoryDto data : timeDtoList) {
                // レースID
                historyIds.put(String.valueOf(data.id),
                        String.valueOf(data.id));
                // 期間
                delTermMap.put(data.raceY + data.raceMd, data.raceY
                        + data.raceMd);
            }
            // 購入履歴テーブルのレコードを削除する
            oddsTimeDao.delete(StringUtil.hashMapKeyToString(historyIds, "",
                    ","));
        }
    }

    /**
     * 収支情報を削除
     *
     * @param delBalanceId
     *            削除対象のサーバーID一覧
     */
    private void deleteBalance(List<Long> delBalanceId) {
        BalanceDao pDao = new BalanceDao(context);

        // Each server id is deleted with its own call; an empty list does nothing.
        for (long serverId : delBalanceId) {
            pDao.deleteBalanceByServerId(serverId);
        }
    }

    /**
     * ローカルデータ情報削除
     */
    public void deleteLocalData() {
        // Deleted balance rows are purged first, then deleted history rows, then odds and payout
        // data for their terms. Unlike deleteOutOfDateInfo, this method builds its own term map
        // and runs the odds cleanup itself.
        BalanceDao balanceDao = new BalanceDao(context);
        BalanceHistoryDao odtimedao = new BalanceHistoryDao(context);
        // 収支情報の削除区分=1の場合、物理削除する
        balanceDao.deleteBalanceByDelFlg();
        // 購入履歴テーブルの削除区分=1の場合、物理削除する
        // 購入履歴テーブルデータを取得
        List<BalanceHistoryDto> timeDtoList = odtimedao.getDeleteHistoryId();
        // 期間一覧とレースID一覧を作成する
        if (timeDtoList != null && timeDtoList.size() > 0) {
            // レースIDリスト
            HashMap<String, String> historyIds = new HashMap<String, String>();
            // 期間
            HashMap<String, String> delTermMap = new HashMap<String, String>();
            // Same collection as in deleteOutOfDateInfo: ids and terms go into maps, so repeats
            // collapse to one entry.
            for (BalanceHistoryDto data : timeDtoList) {
                // レースID
                historyIds.put(String.valueOf(data.id),
                        String.valueOf(data.id));
                // 期間
                delTermMap.put(data.raceY + data.raceMd, data.raceY
                        + data.raceMd);
            }
            // 購入履歴テーブルのレコードを削除する
            odtimedao.delete(StringUtil.hashMapKeyToString(historyIds, "", ","));
            // オッズ、払戻の削除
            RaceOddsUtil.removeUnusedData(context, delTermMap);
        }

    }

}
