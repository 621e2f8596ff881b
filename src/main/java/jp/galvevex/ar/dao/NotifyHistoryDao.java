/*
 * Keeps push-notification history in t_notify_history. importCsv reads a Shift-JIS CSV inside one
 * transaction. Each row replaces any existing row with the same push content id, push timestamp
 * and sequence number. Other methods read every row newest first, read the latest push timestamp,
 * or delete rows up to a given timestamp. Each public method opens its own database from helper
 * and closes it before returning.
 */
package jp.galvevex.ar.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dto.NotifyHistoryDto;
import jp.galvevex.ar.util.LogUtil;

public class NotifyHistoryDao {

    protected GalveVexSQLiteOpenHelper helper = null;

    /**
     * コンストラクタ
     */
    public NotifyHistoryDao(Context context) {
        helper = new GalveVexSQLiteOpenHelper(context);
    }

    /**
     * CsvFileからDBにINSERTする。
     * @param db SQLiteDatabase
     * @param lines 行
     */
    private void csvInsert (SQLiteDatabase db, String lines) {

        // 同一キーのデータがあるかチェック
        Long id = getId(db, lines);
        if (id != null) {
            // データがある場合は更新のため一旦削除
            deleteId (db, id);
        }
        // 行を列値に分割
        Object[] values = parseCsvLine(lines);
        // sql文作成
        StringBuilder sql = new StringBuilder("insert into t_notify_history values(null");
        for (int i = 0; i < values.length; i++) {
            sql.append(",?");
        }
        sql.append(")");
        db.execSQL(sql.toString(), values);
    }

    /**
     * CSVの1行を列値の配列に分割する。
     * @param line 行
     * @return 列値
     */
    private static Object[] parseCsvLine(String line) {
        // A comma inside quotes stays in the field, and a doubled quote inside quotes becomes one
        // quote. For example, "a,b",c,"""" gives [a,b], [c] and ["]. The final field is added
        // after the loop, so "a," yields a trailing empty string.
        List<Object> values = new ArrayList<Object>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        sb.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    sb.append(c);
                }
            } else if (c == '"') {
                inQuotes = true;
                quoted = true;
            } else if (c == ',') {
                values.add(toCsvValue(sb, quoted));
                sb.setLength(0);
                quoted = false;
            } else {
                sb.append(c);
            }
        }
        values.add(toCsvValue(sb, quoted));
        return values.toArray();
    }

    /**
     * CSVの列値を変換する。
     * @param sb 列文字列
     * @param quoted 引用符で囲まれていたか
     * @return 列値
     */
    private static Object toCsvValue(StringBuilder sb, boolean quoted) {
        // Quoted text is returned exactly as written, while unquoted text is trimmed. An unquoted
        // null in any letter case becomes SQL NULL, but "null" in quotes stays the literal string.
        if (quoted) {
            return sb.toString();
        }
        String s = sb.toString().trim();
        if ("null".equalsIgnoreCase(s)) {
            return null;
        }
        return s;
    }

    /**
     * 指定IDのレコードをDBからDELETE
     */
    private void deleteId (SQLiteDatabase db, Long id) {
        db.delete("t_notify_history", "_id = ? ", new String[] { id.toString()});
    }

    /**
     * 列があるか判断して、ある場合はIDを返す。
     * @param db SQLiteDatabase
     * @param lines 行
     * @return id
     */
    private Long getId (SQLiteDatabase db, String lines) {
        Cursor cursor = null;
        try {
            Long id = null;

            // 行をカンマで分割
            String[] data = lines.split(",");
            // プッシュコンテンツID、プッシュ対象時刻、連番をキーとしてIDを求める。
            String[] arg = {
                data[0].replace("\"",""),
                data[1].replace("\"",""),
                data[2].replace("\"","")
            };

            cursor = db.query("t_notify_history", new String[] {"_id"}, "push_contents_id=? and push_timestamp=? and time_stamp=? ", arg,  null, null, null);

            // 該当するデータが存在するかチェックする
            if (cursor.getCount() >= 1) {
                cursor.moveToFirst();
                id = cursor.getLong(0);
            }
            return id;
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * CursorからNotifyHistoryDtoに変換する。
     * @param cursor cursor
     * @return NotifyHistoryDto
     */
    private NotifyHistoryDto getNotifyHistoryDto (Cursor cursor ){
        // Columns are read by position, in the table's own column order, because getAll queries
        // every column.
        NotifyHistoryDto dto = new NotifyHistoryDto();
        dto.id = cursor.getLong(0); // ID
        dto.pushContentsId = cursor.getString(1); // プッシュコンテンツID
        dto.pushTimestamp = cursor.getString(2); // プッシュ対象時刻
        dto.timeStamp =  cursor.getInt(3); // 連番
        dto.pushContents = cursor.getString(4); // プッシュコンテンツ
        dto.pushMessage = cursor.getString(5); // プッシュメッセージ
        dto.pushHistoryTitle = cursor.getString(6); // プッシュ履歴タイトル
        dto.pushHistoryMessage = cursor.getString(7); // プッシュ履歴メッセージ
        dto.pushUrl = cursor.getString(8); // プッシュURL
        dto.pushRaceJoCd = cursor.getString(9); // プッシュ対象競馬場コード
        dto.pushRaceYmd = cursor.getString(10); // プッシュ対象開催年月日
        dto.pushRaceNo = cursor.getString(11); // プッシュ対象レース番号
        dto.pushYobiCd = cursor.getString(12); // プッシュ用曜日コード
        dto.pushHondai10 = cursor.getString(13); // プッシュ対象十日名帯
        dto.pushGradeCd = cursor.getString(14); // プッシュ対象グレードコード
        return dto;
    }

    /**
     * プッシュ通知履歴DBから全プッシュ通知履歴を取得
     *
     * @return プッシュ通知履歴Dtoリスト
     */
    public List<NotifyHistoryDto> getAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            List<NotifyHistoryDto> list = null;
            // push_timestamp列 降順
            cursor = db.query("t_notify_history", null, null, null, null, null, "push_timestamp desc");
            // プッシュ通知履歴
            list = new ArrayList<NotifyHistoryDto>();
            // カーソルをリストに格納
            cursor.moveToFirst();
            while(cursor.isAfterLast() == false){
                list.add(this.getNotifyHistoryDto(cursor));
                cursor.moveToNext();
            }
            return list;
        } finally {
            if(cursor != null){
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * プッシュ通知履歴DBから全プッシュ通知履歴の最新のpushTimestamp取得
     */
    public String getPushTimestamp() {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor        = null;
        String pushTimestamp = "";

        try {
            // 最大値取得(0件時のデフォルト値は「''」)
            cursor = db.query("t_notify_history",
                              new String[] {"MAX(push_timestamp)"},
                              null,
                              null,
                              null,
                              null,
                              null);
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                pushTimestamp = cursor.getString(0);
                cursor.moveToNext();
            }
            // nullの場合は空文字
            pushTimestamp = pushTimestamp != null ? pushTimestamp : "";

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
            db.close();
        }
        return pushTimestamp;
    }

    /**
     * CSVファイルを取り込む。
     * @param fileName ファイル名
     * @param dbName ファイル名の前に付けるパス
     * @return 処理結果(true：正常終了、false：異常終了)
     */
    public final boolean importCsv(String fileName, String dbName) {
        boolean isImportSuccess = true;

        SQLiteDatabase db = helper.getWritableDatabase();
        // トランザクション開始
        db.beginTransaction();

        try {
            // ファイルのインプット準備
            FileInputStream fis  = new FileInputStream(dbName + fileName);
            // ファイルの読み込み
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "Shift-JIS"));

            String line;
            int lineCount = 0;
            while((line=reader.readLine()) != null) {
                lineCount++;
                // 1行目はヘッダー情報のため飛ばす
                if (lineCount == 1) {
                    continue;
                }
                // 空行の場合は処理終了
                if ("".equals(line)) {
                    break;
                }
                // DB登録
                csvInsert(db, line);
                LogUtil.d("---CsvInsert---");
            }
            // The logged count is the number of lines read minus the header.
            LogUtil.d("--InsertCount--" + "  result:" + String.valueOf(lineCount-1));

            // トランザクション成功を設定
            db.setTransactionSuccessful();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            isImportSuccess = false;

        } catch (Exception e) {
            e.printStackTrace();
            isImportSuccess = false;

        } finally {
            // トランザクション終了
            db.endTransaction();
            db.close();
        }
        return isImportSuccess;
    }

    /**
     * 指定したpushTimestamp以前のプッシュ通知履歴をDBからDELETE
     * @param pushTimestamp プッシュ対象時刻文字列
     */
    public void notifyDel (String pushTimestamp) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // トランザクション開始
        db.beginTransaction();

        try {
            int deleteCount =
            db.delete(
                "t_notify_history",
                // 指定のpushTimestamp以前のレコードを削除
                "push_timestamp <=? ",
                new String[] {pushTimestamp});

            // トランザクション成功を設定
            db.setTransactionSuccessful();
            LogUtil.d("--deleteCount--" + " result:" + String.valueOf(deleteCount));

        } finally {
            // トランザクション終了
            db.endTransaction();
            db.close();
        }
    }
}
