/*
 * Reads and writes rows of the t_yoso table. Each row holds a yoso value for one horse in a race,
 * where the race is identified by race_y, race_md, race_jo_cd, race_kai, race_hi and race_no, and
 * sync_flg is "0" while the row is pending and "1" after updateYosoSyncFlag has run. Every public
 * method opens its own database from the helper, runs one query or one transaction, and closes the
 * database in a finally block, so no connection is held between calls. Query rows become YosoDto
 * objects through getYosoDto, which reads columns by position. getNotSynchronizedFlg and
 * getYosoSyncInfo("0") find the pending rows, and updateYosoSyncFlag turns every pending row to
 * "1".
 */
package jp.galvevex.ar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dto.YosoDto;

public class YosoDao {
    
    /**
     * Built once per DAO instance; each method asks it for a database and closes that database
     * before returning.
     */
    private GalveVexSQLiteOpenHelper helper = null;

    public YosoDao( Context context ) {
        helper = new GalveVexSQLiteOpenHelper(context);
    }

    /**
     * Maps the current cursor row by column index, so it relies on t_yoso's columns being ordered
     * _id, race_y, race_md, race_jo_cd, race_kai, race_hi, race_no, horse_no, uma, yoso, sync_flg.
     * Each query that calls it passes a null projection, so the cursor columns follow the table
     * definition. The cursor must already be positioned on a row.
     */
    private YosoDto getYosoDto( Cursor cursor ) {
        
        YosoDto info = new YosoDto();
        info.id       = cursor.getLong(0);
        info.raceY    = cursor.getString(1);
        info.raceMd   = cursor.getString(2);
        info.raceJoCd = cursor.getString(3);
        info.raceKai  = cursor.getString(4);
        info.raceHi   = cursor.getString(5);
        info.raceNo   = cursor.getString(6);
        info.horseNo  = cursor.getString(7);
        info.uma      = cursor.getString(8);
        info.yoso     = cursor.getString(9);
        info.syncFlg  = cursor.getString(10);
        
        return info;
    }

    /**
     * 過去レースの予想情報削除.
     * 
     * @param  過去日パラメータ.
     */
    public void deleteRecord( String raceY, String raceMd ) {
        
        SQLiteDatabase db =  helper.getWritableDatabase();
        
        db.beginTransaction();
        
        try {

            // Deletes rows strictly before the given point: any earlier race_y, or the same race_y
            // with an earlier race_md. With raceMd "0105", a row of the same year at "0104" is
            // removed and one at "0105" is kept. raceY is bound twice because it appears in both
            // halves of the condition.
            String sql = "race_y< ? or ( race_y= ? and race_md< ? ) ";
            
            db.delete("t_yoso", sql, new String[] { raceY, raceY, raceMd});
            
            // Without this call, endTransaction rolls the delete back.
            db.setTransactionSuccessful();
        
        } finally {
            
            db.endTransaction();
            db.close();
        }
    }
    
    /**
     * 同期未実施データ有無チェック.
     * 
     * 同期未実施データが存在する：1
     * 存在しない：0
     * 
     * @return フラグ
     */
    public String getNotSynchronizedFlg() {
        SQLiteDatabase db;
        // Only the opening of the database is done under the class lock; the query and the close
        // run outside it.
        synchronized (YosoDao.class) {
            db = helper.getReadableDatabase();
        }
        Cursor cursor = null;
        try {
            // The limit "1" stops after the first matching row, because only existence matters.
            // The result is returned as a string flag: "1" when at least one row has sync_flg="0",
            // and "0" otherwise.
            cursor = db.query(
                    "t_yoso",
                    new String[] { "sync_flg" },
                    "sync_flg=?",
                    new String[] { "0" },
                    null,
                    null,
                    null,
                    "1");
            
            if( cursor.getCount() > 0 ) {
                return "1";
            } else {
                return "0";
            }
            
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
            db.close();
        }
    }
    
    public YosoDto getRow( YosoDto param ) {
        
        SQLiteDatabase db = helper.getReadableDatabase();
        
        Cursor cursor = null;
        
        // Returned unchanged when the query does not yield exactly one row, so both zero and
        // several matches give this freshly built DTO, never null.
        YosoDto data = new YosoDto();
        
        try {
            
            StringBuffer sqlBuf = new StringBuffer();            
            // The six race-key conditions always take six parameters. The trailing "and " is
            // completed by the branch below that matches which of uma and horseNo are set.
            sqlBuf.append("race_y=? and race_md=? and race_jo_cd=? and race_kai=? and race_hi=? and race_no=? and ");
            
            String[] sqlParam = null;
            
            // When both are set, a row matches on either uma or horse_no. Eight parameters are
            // bound, in the same order as the placeholders.
            if ( param.uma != null && param.horseNo != null ) {
                
                sqlBuf.append(" (uma=? or horse_no=? ) ");
                sqlParam = new String[8];
                sqlParam[0] = param.raceY;
                sqlParam[1] = param.raceMd;
                sqlParam[2] = param.raceJoCd;
                sqlParam[3] = param.raceKai;
                sqlParam[4] = param.raceHi;
                sqlParam[5] = param.raceNo;
                sqlParam[6] = param.uma;
                sqlParam[7] = param.horseNo;
            
            } else if ( param.uma != null ) {
                
                sqlBuf.append("uma=?");
                sqlParam = new String[7];
                sqlParam[0] = param.raceY;
                sqlParam[1] = param.raceMd;
                sqlParam[2] = param.raceJoCd;
                sqlParam[3] = param.raceKai;
                sqlParam[4] = param.raceHi;
                sqlParam[5] = param.raceNo;
                sqlParam[6] = param.uma;

            } else if ( param.horseNo != null ) {
                
                sqlBuf.append("horse_no=?");
                sqlParam = new String[7];
                sqlParam[0] = param.raceY;
                sqlParam[1] = param.raceMd;
                sqlParam[2] = param.raceJoCd;
                sqlParam[3] = param.raceKai;
                sqlParam[4] = param.raceHi;
                sqlParam[5] = param.raceNo;
                sqlParam[6] = param.horseNo;

            }
            
            cursor = db.query("t_yoso", null, sqlBuf.toString(),
                    sqlParam, null, null, null);
            
            // 1件だけ取得できる前提
            if( cursor.getCount() == 1 ) {
                cursor.moveToFirst();
                data = getYosoDto(cursor);
            }
            
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
            
            db.close();
        }
        
        return data;
    }
    
    /**
     * 同期情報の取得.
     *     
     * @return 予想情報リスト.
     */
    public List<YosoDto> getYosoSyncInfo( String syncFlg ) {
        
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = null;

        List<YosoDto> list = null;
        
        try {

            // Returns every row whose sync_flg equals the argument; passing "0" gives the rows
            // still waiting for synchronisation.
            cursor = db.query("t_yoso", null, "sync_flg=?",
                    new String[] { syncFlg }, null, null, null);
            
            list = new ArrayList<YosoDto>();
            if( cursor != null ) {
                // On an empty result, moveToFirst fails and isAfterLast is already true, so the
                // loop is skipped and an empty list is returned.
                cursor.moveToFirst();
                while ( !cursor.isAfterLast() ) {
                    YosoDto entity = getYosoDto(cursor);
                    list.add(entity);
                    cursor.moveToNext();
                }
            }
            
        } finally {
            if( cursor != null ) {
                cursor.close();
            }

            db.close();
        }
        
        return list;
    }    

    /**
     * 馬毎の予想情報リストを取得.
     * 
     * @param  検索パラメータ.
     * @return 予想情報リスト.
     */
    public List<YosoDto> list(YosoDto param) {     
                
        SQLiteDatabase db = helper.getReadableDatabase();
        
        Cursor cursor = null;

        List<YosoDto> list = null;        

        try {
            
            StringBuffer sqlBuf = new StringBuffer();            
            // Builds the six race-key conditions. One more condition is appended below, chosen by
            // the first non-null of uma, horseNo and umaKumi, in that order.
            sqlBuf.append("race_y");
            sqlBuf.append("=? and ");
            sqlBuf.append("race_md");
            sqlBuf.append("=? and ");
            sqlBuf.append("race_jo_cd");
            sqlBuf.append("=? and ");
            sqlBuf.append("race_kai");
            sqlBuf.append("=? and ");
            sqlBuf.append("race_hi");
            sqlBuf.append("=? and ");
            sqlBuf.append("race_no");
            sqlBuf.append("=? and ");
            
            String[] sqlParam = null;
            
            // Unlike getRow, uma takes precedence when both are set, and horse_no is then not part
            // of the condition.
            if ( param.uma != null ) {
                
                sqlBuf.append("uma");
                sqlBuf.append("=?");
                
                sqlParam = new   String [] { 
                        param.raceY, 
                        param.raceMd, 
                        param.raceJoCd, 
                        param.raceKai, 
                        param.raceHi, 
                        param.raceNo, 
                        param.uma };    
            
            } else if ( param.horseNo != null ) {
                
                sqlBuf.append("horse_no");
                sqlBuf.append("=?");
                
                sqlParam = new   String [] { 
                        param.raceY, 
                        param.raceMd, 
                        param.raceJoCd, 
                        param.raceKai, 
                        param.raceHi, 
                        param.raceNo, 
                        param.horseNo };

            } else if ( param.umaKumi != null ) {

                // A running index fills the parameter slots with the six race-key values, then one
                // per umaKumi entry, then one per horseKumi entry, matching the order of the
                // placeholders. For umaKumi {"a","b"} and horseKumi {"3"}, the array has 9 slots
                // and the race key is followed by ( uma in (?,?) or horse_no in (?)).
                int index = 0;
                
                sqlParam = new   String [  param.umaKumi.length + 6 + param.horseKumi.length  ];
                
                sqlParam[ index++ ] = param.raceY;
                sqlParam[ index++ ] = param.raceMd;
                sqlParam[ index++ ] = param.raceJoCd;
                sqlParam[ index++ ] = param.raceKai;
                sqlParam[ index++ ] = param.raceHi;
                sqlParam[ index++ ] = param.raceNo;                
                

                int i = 0;
                
                sqlBuf.append(" ( ");
                sqlBuf.append("uma");
                sqlBuf.append(" in (");
                for ( String row : param.umaKumi ) {
                    // The counter i puts a comma before every placeholder except the first in each
                    // in-list.
                    if ( i != 0 ) {
                        sqlBuf.append(",");
                    }
                    sqlBuf.append("?");
                    sqlParam[ index++ ] = row;
                    ++i;
                }
                
                // Reset so the horse_no list also starts without a leading comma.
                i = 0;
                
                sqlBuf.append(" ) or  ");
                sqlBuf.append("horse_no");
                sqlBuf.append(" in (");
                for ( String row : param.horseKumi ) {
                    if ( i != 0 ) {
                        sqlBuf.append(",");
                    }
                    sqlBuf.append("?");
                    sqlParam[ index++ ] = row;
                    ++i;
                }
                
                sqlBuf.append(" )) ");

            }
                        
            cursor = db.query("t_yoso",
                    null,
                    sqlBuf.toString(),
                    sqlParam,
                    null, null, null);
            
            // 取得レコードをListに
            list = new   ArrayList<YosoDto>(); 
            // Copies every row into the list, as getYosoSyncInfo does; an empty result leaves the
            // list empty.
            cursor.moveToFirst();    
            while ( !cursor.isAfterLast() ) {    
                YosoDto entity = getYosoDto(cursor);    
                list.add(entity);    
                cursor.moveToNext();    
            }
            
        } finally {    
            if ( cursor != null ) {    
                cursor.close();    
            }    
        
            db.close();    
        }
        
        return list;
        
    }
    
    /**
     * 予想情報の保存.
     * 
     * 新規の場合は INSERT 更新の場合は UPDATE 処理
     * 
     * @param data 保存データ
     * @return 保存したレコードのID
     */
    public Long save(YosoDto data) {
        
        SQLiteDatabase db = helper.getWritableDatabase();        
        // On insert this becomes the new row id, or -1 when SQLiteDatabase.insert reports a
        // failure.
        Long saveId = -1L;        
        db.beginTransaction();
        
        try {
            
            // 変更データを保持するためのクラス
            ContentValues values = new ContentValues();
            values.put("race_y", data.raceY);
            values.put("race_md", data.raceMd);
            values.put("race_jo_cd", data.raceJoCd);
            values.put("race_kai", data.raceKai);
            values.put("race_hi", data.raceHi);
            values.put("race_no", data.raceNo);
            values.put("horse_no", data.horseNo);
            values.put("uma", data.uma);
            values.put("yoso", data.yoso);
            values.put("sync_flg", data.syncFlg);
            
            // A null id inserts a new row. Otherwise the row with that _id is overwritten with all
            // ten columns, and the given id is returned whether or not any row matched.
            if (data.id == null) {
                saveId = db.insert("t_yoso", null, values);
            } else {
                String where = "_id=?";
                db.update("t_yoso", values, where, new String[] { String.valueOf(data.id) });
                saveId = data.id;
            }
            
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
        }
        
        return saveId;
    }    

    /**
     * 予想情報の保存.
     * 予想情報のみ更新.
     * 
     * @param data 保存データ
     */
    public void saveYosoInfo( YosoDto data ) {

        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        
        try {
            
            // 更新データ作成
            ContentValues values = new ContentValues();
            // The first attempt writes only yoso and sync_flg, keyed on the race and horse_no, so
            // uma and the other columns of an existing row are left as they are.
            values.put("yoso", data.yoso);
            values.put("sync_flg", data.syncFlg);

            // 更新実行
            int count = db.update("t_yoso", values, 
                    "race_y =? and race_md =? and race_jo_cd =? and race_kai =? and race_hi =? and race_no =? and horse_no =? ",
                    new String[] { data.raceY, data.raceMd, data.raceJoCd, data.raceKai, data.raceHi, data.raceNo, data.horseNo });

            // 該当レコードがない場合はinsert
            if (count == 0) {
                // On the insert path, the same ContentValues also gets the key columns. uma is set
                // to null on the caller's DTO too, so the new row carries horse_no and no uma. The
                // update and the insert share one transaction, so either the change is committed
                // or nothing is.
                data.uma = null;    // カラム定義合わせ
                values.put("race_y", data.raceY);
                values.put("race_md", data.raceMd);
                values.put("race_jo_cd", data.raceJoCd);
                values.put("race_kai", data.raceKai);
                values.put("race_hi", data.raceHi);
                values.put("race_no", data.raceNo);
                values.put("horse_no", data.horseNo);
                values.put("uma", data.uma);
                values.put("yoso", data.yoso);
                values.put("sync_flg", data.syncFlg);                
                db.insert("t_yoso", null, values);
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
        }
        
    }
    
    /**
     * 予想情報を削除.
     * 
     * @param id 予想履歴ID
     */
    public void delete(Long id) {
        
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        
        try {
            
            // Removes every t_yoso row whose yoso_history_id equals the given id, which may be
            // more than one row.
            db.delete("t_yoso", "yoso_history_id=? ", new String [] {  String.valueOf(id)  } );
            
            db.setTransactionSuccessful();
        
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    /**
     * 予想同期フラグ更新.
     *
     */
    public void updateYosoSyncFlag() {
        
        SQLiteDatabase db = helper.getWritableDatabase();        
        db.beginTransaction();
        
        try {
            
            // 変更データを保持するためのクラス
            ContentValues values = new ContentValues();
            // Marks every pending row (sync_flg "0") as "1" in a single statement; rows already at
            // "1" are not touched.
            values.put("sync_flg", "1");

            db.update("t_yoso", values, "sync_flg=?", new String[] { "0" });
            
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
        }
    }    
    
}
