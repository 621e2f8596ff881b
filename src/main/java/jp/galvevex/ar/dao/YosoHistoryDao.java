/*
 * Stores and reads rows of t_yoso_history, each holding an _id and a race_y/race_md pair. Each
 * method opens its own database from the helper and closes it in a finally block, and the writes
 * run inside a transaction that is committed only when it succeeds. getYosoDto maps the first
 * three cursor columns, so it relies on _id, race_y and race_md being the table's first columns,
 * in that order.
 */
package jp.galvevex.ar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dto.YosoHistoryDto;

public class YosoHistoryDao {
    
    private GalveVexSQLiteOpenHelper helper = null;

    public YosoHistoryDao( Context context ) {
        helper = new GalveVexSQLiteOpenHelper(context);
    }

    private YosoHistoryDto getYosoDto( Cursor cursor ) {
        
        YosoHistoryDto info = new YosoHistoryDto();
        info.id     = cursor.getLong(0);
        info.raceY  = cursor.getString(1);
        info.raceMd = cursor.getString(2);
        
        return info;
    }
    
    /**
     * 消去データの取得.
     *     
     * @return 予想履歴情報.
     */
    public YosoHistoryDto getRow( YosoHistoryDto param ) {
        
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = null;

        YosoHistoryDto data = new YosoHistoryDto();
        
        try {

            // Matches on an exact race_y and race_md. When not exactly one row matches, the fresh
            // YosoHistoryDto built above is returned instead, never null.
            cursor = db.query("t_yoso_history", null, "race_y=? and race_md=? ",
                    new String[] { param.raceY, param.raceMd }, null, null, null);
            
            // 1件だけ取得できる前提
            if( cursor.getCount() == 1 ) {
                cursor.moveToFirst();
                data = getYosoDto(cursor);
            }
            
        } finally {
            if( cursor != null ) {
                cursor.close();
            }

            db.close();
        }
        
        return data;
    }
    
    /**
     * 消去用データ取得.
     *     
     * @return 予想履歴情報リスト.
     */
    public List<YosoHistoryDto> list(YosoHistoryDto entity) {     
                
        SQLiteDatabase db = helper.getReadableDatabase();
        
        Cursor cursor = null;

        List<YosoHistoryDto> list = null;        

        try {
                                    
            // Reads every row with no filter, sorted by race_y and then race_md ascending, so the
            // earliest pair comes first in the list. An empty table gives an empty list.
            cursor = db.query("t_yoso_history",
                    null,
                    null,
                    null,
                    null, null, "race_y asc, race_md asc");
            
            // 取得レコードをListに
            list = new   ArrayList<YosoHistoryDto>(); 
            cursor.moveToFirst();    
            while ( !cursor.isAfterLast() ) {    
                YosoHistoryDto dto = getYosoDto(cursor);    
                list.add(dto);    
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
     * 予想履歴情報の保存.
     * 
     * 新規の場合は INSERT 更新の場合は UPDATE 処理
     * 
     * @param data 保存データ
     * @return 保存したレコードのID
     */
    public Long save( YosoHistoryDto data ) {
        
        SQLiteDatabase db = helper.getWritableDatabase();        
        Long saveId = -1L;
        db.beginTransaction();
        
        try {
            
            // 変更データを保持するためのクラス
            ContentValues values = new ContentValues();
            values.put( "race_y",       data.raceY  );
            values.put( "race_md",      data.raceMd );
            
            // A null id inserts a row and returns its new id, or -1 if the insert fails. Otherwise
            // the method rewrites race_y and race_md for that _id and returns the id as given,
            // even if no row matched.
            if (data.id == null) {
                saveId = db.insert("t_yoso_history", null, values);
            } else {
                String where = "_id=?";
                db.update("t_yoso_history", values, where, new String[] { String.valueOf(data.id) });
                saveId = data.id;
            }
            
            db.setTransactionSuccessful();

        } finally {
            // The commit happens only because setTransactionSuccessful ran. An exception thrown
            // before that skips it, so the change is rolled back, and the database is closed in
            // either case.
            db.endTransaction();
            db.close();
        }
        
        return saveId;
    }
    
    
    /**
     * 予想履歴情報を削除.
     * 
     * @param id 削除対象ID
     */
    public void delete(Long id) {
        
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        
        try {
            // Deletes the rows whose _id equals the given id, inside its own transaction.
            db.delete("t_yoso_history", "_id=?",  new String [] { String.valueOf(id) } );
            db.setTransactionSuccessful();
        
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
}
