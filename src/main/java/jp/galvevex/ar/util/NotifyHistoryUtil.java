/*
 * Synchronises local notification history with a server, one run at a time. getNotifyHistory lets
 * the first caller run notifyHistory while later callers poll until the shared isExecute flag
 * clears, and then every caller returns the shared result flag. notifyHistory first removes
 * leftover .csv files, downloads a CSV through getCsvFile with type 0 and imports it through the
 * DAO. If the import worked and a push timestamp is stored, it sends a type 1 request whose JSON
 * reply must carry "ok" in "comp". It then deletes records older than a computed cutoff and
 * removes the CSV files again.
 */
package jp.galvevex.ar.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.dao.NotifyHistoryDao;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * <P>
 * mAJIN! より取得したCSVファイルを内部DBにINSERTまたはDELETEするUtil
 * </P>
 */

public final class NotifyHistoryUtil {

    /**
     * Set on entry to and cleared on exit from notifyHistory. It is volatile so that a waiting
     * thread sees the latest value.
     */
    private static volatile boolean isExecute = false;

    /** 結果 true:成功 false:失敗 */
    private static volatile boolean result = false;

    /** archive csv file name */
    private static final String CSV_FILE_NAME = "t_notify_history.csv";

    /** jra-van ar history util */
    private static NotifyHistoryUtil instance = new NotifyHistoryUtil();

    /** DATE_FORMATチェック用文字列 */
    static final String DATE_FORMAT = "yyyyMMddHHmmss";

    /** 属性：GET*/
    private static final int getType = 0;

    /** 属性：DELETE */
    private static final int delType = 1;

    /** 履歴CSVダウンロードディレクトリ  */
    private static final String HISTORY_PATH = "/history/";

    /**
     * CSVファイル取得
     * @param context
     *    context
     * @param timestamp
     *    リクエストするタイムスタンプ
     * @param path
     *    CSV保存ディレクトリ
     * @param type
     *    csv get || csv delete
     * @return true or false
     */
    private static boolean getCsvFile(Context context, String timestamp, String path, int type) {
        // The cast needs the application object, taken either directly or through
        // getApplicationContext; any other class there raises ClassCastException.
        GalveVexApplication application;
        if (context instanceof GalveVexApplication) {
            application = (GalveVexApplication) context;
        } else {
            application = (GalveVexApplication) context.getApplicationContext();
        }

        //Authcookie有り無しチェック
        if (!AuthUtil.isAuth(application.getTopPageUrl())) {
            // When no auth cookie exists for the top page URL, one authentication attempt is made
            // and the cookie is checked again. Either failure returns false before any request is
            // sent.
            if (!AuthUtil.auth(context)) {
                LogUtil.d("        ---Auth Error---");
                return false;
            }
            if (!AuthUtil.isAuth(application.getTopPageUrl())) {
                LogUtil.d("        ---Auth Error---");
                return false;

            }
        }

        InputStream csvContext = null;
        FileOutputStream saveContext = null;
        HttpResponse res = null;
        int resultCode = 0;
        boolean csvResult = false;

        //リクエストURL設定
        StringBuffer url = new StringBuffer();
        // Query layout: history URL + "?timestamp=" + timestamp + "&type=" + type. For example,
        // the first call in notifyHistory (empty timestamp, type 0) produces
        // "...?timestamp=&type=0".
        url.append(application.getMajinHistoryUrl());
        url.append("?timestamp=");
        url.append(timestamp);
        url.append("&type=" + String.valueOf(type));
        LogUtil.d("        ---URL---    =>" + url.toString());

        try{
            //csv取得リクエスト送信
            res = HttpUtil.get(url.toString(), "Shift-JIS", application.getUserAgent());
            // Only HTTP 200 enters the branch below; any other status leaves csvResult false, so
            // the method logs the code and returns false.
            resultCode = res.getStatusLine().getStatusCode();

            //csv登録処理
            if (resultCode == HttpURLConnection.HTTP_OK) {
                HttpEntity entity = res.getEntity();
                // The flag is set optimistically and then cleared by the branches that detect a
                // failure.
                csvResult = true;

                if (type == getType){
                    //csv取得
                    csvContext = entity.getContent();
                    //csv保存
                    saveContext = new FileOutputStream(path + CSV_FILE_NAME);

                    // The body is copied in chunks of up to 10000 bytes into path + CSV_FILE_NAME,
                    // truncating any file already there, which is the file csvImport later reads.
                    byte b[] = new byte[10000];
                    int len = 0;
                    //csvファイル保存
                    while ((len = csvContext.read(b)) > 0) saveContext.write(b, 0, len);
                } else if (1 == type){
                    // The reply is decoded as Shift-JIS and parsed as JSON. A missing "comp" key
                    // or invalid JSON throws, and the catch below turns that into false.
                    String csvDeleteResult = EntityUtils.toString(entity, "Shift-JIS");
                    JSONObject deleteJson = new JSONObject(csvDeleteResult);
                    if(!"ok".equals(deleteJson.getString("comp"))){
                        csvResult = false;
                    }

                } else {
                    csvResult = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including the request itself, returns false; the finally block still
            // closes whichever streams were opened.
            return false;
        }finally {
            // A return inside finally replaces the value from try or catch, so a failed close
            // makes the method return false even after a successful download.
            try {
                //InputStream,OutputStreamは確実にClose
                if (csvContext != null) csvContext.close();
                if (saveContext != null) saveContext.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        LogUtil.d("        ---HTTP StatusCode---   =>" + String.valueOf(resultCode));
        return csvResult;
    }

    /**
     * CSVFileインポート処理
     * @param context
     *    context
     * @param path
     *    path
     * @return true or false
     */
    private static boolean csvImport(Context context, String path)
    {

        // Delegates to the DAO with the file name and directory, so the CSV must already have been
        // written there by getCsvFile.
        NotifyHistoryDao dao = new NotifyHistoryDao(context);
        return dao.importCsv(CSV_FILE_NAME, path);

    }

    /**
     * Public entry point. The caller blocks either while running the sync itself or while waiting
     * for another thread's run, then gets the shared outcome.
     */
    public static boolean getNotifyHistory(Context context)
    {
        //スレッドを取得
        Thread nowThread = Thread.currentThread();
        LogUtil.d("---NotifyHistory Start --- " + nowThread.getName());

        // The flag is checked and set under a lock, so only one thread starts a sync and the
        // others wait for it to finish.
        boolean runHere;
        // Testing and setting the flag inside one class-level lock means only one thread sees
        // runHere as true per run.
        synchronized (NotifyHistoryUtil.class) {
            runHere = !isExecute;
            if (runHere) isExecute = true;
        }
        if (runHere) {
            NotifyHistoryUtil notifyHistoryUtil = instance;
            notifyHistoryUtil.notifyHistory(context);
        } else {
            //実行中の処理が終わるまで待機する
            while (isExecute) {
                // Waiters poll every 2000 ms. An interrupt is only logged and the loop keeps
                // going, so the thread leaves only when isExecute becomes false.
                try {
                    LogUtil.d("    !!!!!!!!!!     getNotifyHistory Sleep     !!!!!!!!!!");
                    //処理を待つ
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // A thread that waited returns the result written by the run it waited for, because
        // notifyHistory sets result before it clears isExecute.
        LogUtil.d("---NotifyHistory End --- " + nowThread.getName() + " => " + String.valueOf(result));
        return result;
    }

    /**
     * 作成日より7日以上前のデーターを削除する
     */
    private static boolean historyDel(Context context) {
        // Cutoff is 7 days before now, moved to 23:59:59 and formatted as yyyyMMddHHmmss. A run on
        // day D therefore gives day D-7 at 235959, and the milliseconds are dropped by the format.
        try {
            //処理日を取り出す (Calendar 現在時刻に)
            Calendar cal = Calendar.getInstance();
            //処理日から7日前の日付
            cal.add(Calendar.DAY_OF_MONTH, -7);
            //Calendar 23:59:59に
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            String deleteTimestamp = df.format(cal.getTimeInMillis());

            LogUtil.d("        ---deleteTimestamp---   =>" + deleteTimestamp);

                NotifyHistoryDao notifyHistoryDao = new NotifyHistoryDao(context);
                // The DAO receives the cutoff as a 14-character string in DATE_FORMAT.
                notifyHistoryDao.notifyDel(deleteTimestamp);

        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Synchronised on the single instance, which adds an object lock on top of the class-level
     * flag check done by getNotifyHistory.
     */
    private synchronized void notifyHistory(Context context) {

        // The result is reset at the start so that a success from an earlier run is not reported
        // for this one.
        isExecute = true;
        result = false;

        LogUtil.d("    !!!!!!!!!!     notifyHistory Start     !!!!!!!!!!");

        try {
            //CSVフォルダ設定
            String path = context.getFilesDir().getPath() + HISTORY_PATH;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            //前処理 csv削除
            String[] filterArray = {".csv"};

            //FileUtil clear
            FileUtil.removeFile(path, filterArray);

            NotifyHistoryDao notifyHistoryDao = new NotifyHistoryDao(context);

            //①CSVファイル取得
            boolean resultCsv = getCsvFile(context, "", path, getType);
            LogUtil.d("        ---getCsv---  =>" + String.valueOf(resultCsv));
            //③CSVファイルDB登録
            boolean resultCsvImport = false;
            // Import is attempted only when the download succeeded.
            if (resultCsv) resultCsvImport = csvImport(context, path);
            LogUtil.d("        ---csvFileImport---   =>" + String.valueOf(resultCsvImport));
            //②サーバリクエストTimeStampより請求
            String requestTimeStamp = notifyHistoryDao.getPushTimestamp();
            LogUtil.d("        ---requestTimeStamp---   =>" + requestTimeStamp);
            boolean requestResult = true;
            // The delete request is sent only after a successful import and with a non-empty
            // stored timestamp; otherwise requestResult stays true and this step counts as passed.
            if(resultCsvImport && requestTimeStamp != null && !"".equals(requestTimeStamp)) requestResult = getCsvFile(context, requestTimeStamp, path, delType);
            LogUtil.d("        ---deleteRequest---   =>" + requestResult);
            //④作成して1週間以上経過した履歴を削除する
            boolean delResult = historyDel(context);
            // Old-record deletion runs even when earlier steps failed, and the CSV files are
            // removed again afterwards in every non-exception path.
            LogUtil.d("        ---deleteRecord---    =>" + String.valueOf(delResult));

            //⑥FileUtil clear
            FileUtil.removeFile(path, filterArray);
            //⑦正常処理完了
            if (resultCsv && resultCsvImport && delResult && requestResult){
                // Success requires all four step flags to be true.
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();

            isExecute = false;
        }
        // Clearing the flag after the try covers both the normal and the exception path and
        // releases threads polling in getNotifyHistory. It must come after result is written.
        isExecute = false;

        LogUtil.d("    !!!!!!!!!!     notifyHistory End     !!!!!!!!!!");

    }

}
