package jp.galvevex.ar.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class GalveVexSQLiteOpenHelper extends SQLiteOpenHelper{

	/// データベースバージョン
	public static final int DB_VERSION_20110615 = 1;
	public static final int DB_VERSION_20110816 = 2;
	public static final int DB_VERSION_20110927 = 3;
	public static final int DB_VERSION_20111213 = 4;
	public static final int DB_VERSION_20150707 = 5;
	public static final int DB_VERSION_20181015 = 6;
	/**
	 * The constructor hands this value to SQLiteOpenHelper, so it is also the newVersion that
	 * every onUpgrade call receives. An installed database below this number is upgraded on its
	 * next open.
	 */
	public static final int DB_VERSION = DB_VERSION_20181015;

	public  static final String DB_NAME = "GALVEVEX_DB";	/// JRA-VANAR DB名
	
	/**
	 * Asset folder read by importDbVersion20110927. The part of each file name before its first
	 * dot names the target table.
	 */
	private static final String ODDS_DATA_PATH = "odds";	/// おっつのassetsデータパス
	
	/**
	 * Used only to reach the assets when the odds files are imported.
	 */
	private Context context;	// アプリケーションコンテキスト
	
	public GalveVexSQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}
	
	/// DBバージョン20150707のテーブル変更
	///
	/// sync_flgカラムが無いテーブルを作り直し、既存データを移行する
	/// 
	private void alterDbVersion20150707(SQLiteDatabase db){
		// The t_yoso check runs before the transaction opens, while the t_balance check runs
		// inside it. A table that already has sync_flg is left as it is.
		boolean isExsitsSyncFlgYosoColumn 
			= existsColumnInTable(db, "t_yoso", "sync_flg");

		// The rename, recreate, copy and drop all run in one transaction. If a step fails, t_yoso
		// keeps its old name instead of being left behind as t_yoso_tmp.
		db.beginTransaction();
		try{
			// The column set changes (yoso_history_id goes, sync_flg comes), so the rows move
			// through a renamed copy: rename, create the new table, copy, then drop the copy.
			if(isExsitsSyncFlgYosoColumn == false){
				// t_yosoテーブル
				db.execSQL("alter table t_yoso rename to t_yoso_tmp");
				db.execSQL(
					"create table t_yoso("
					// yoso_history_idは持たない
					+ "_id integer primary key autoincrement not null,"
					+ "race_y text not null,"
					+ "race_md text not null,"
					+ "race_jo_cd text not null,"
					+ "race_kai text not null,"
					+ "race_hi text not null,"
					+ "race_no text not null,"
					+ "horse_no text,"
					+ "uma text,"
					+ "yoso text,"
					// 同期フラグ
					+ "sync_flg text not null default '0'"
					+ ")"
				);
				// Copied rows keep their _id and get sync_flg '1' instead of the column default
				// '0'. The yoso_history_id values are not carried over.
				db.execSQL("insert into t_yoso(_id,race_y,race_md,race_jo_cd,race_kai,race_hi,race_no,horse_no,uma,yoso,sync_flg) select _id,race_y,race_md,race_jo_cd,race_kai,race_hi,race_no,horse_no,uma,yoso,'1' from t_yoso_tmp");
				// 旧テーブルを削除 
				db.execSQL("drop table t_yoso_tmp");
			}
			// Same rename, recreate, copy and drop sequence for t_balance, which also gains
			// server_id, del_flg, terminal_regist_time and number.
			if(existsColumnInTable(db, "t_balance", "sync_flg") == false){
				// t_balanceテーブル
				db.execSQL("alter table t_balance rename to t_balance_tmp");
				db.execSQL(
					"create table t_balance("
					+ "_id integer primary key autoincrement not null,"
					+ "server_id integer default null,"
					+ "balance_history_id integer not null,"
					+ "balance_parent_id integer not null,"
					+ "race_y text not null,"
					+ "race_md text not null,"
					+ "race_jo_cd text not null,"
					+ "race_kai text not null,"
					+ "race_hi text not null,"
					+ "race_no text not null,"
					+ "yobi_cd integer not null,"
					+ "houshiki text not null,"
					+ "shikibetsu text not null,"
					+ "kaime1 text not null,"
					+ "kaime2 text not null,"
					+ "child_count integer not null,"
					+ "mark1 text not null,"
					+ "mark2 text,"
					+ "mark3 text,"
					+ "odds real,"
					+ "money text not null,"
					+ "regist_time text not null,"
					+ "data_kbn text not null,"
					+ "odds_flg text not null,"
					+ "harai_flg text not null,"
					+ "return_flg text not null,"
					+ "payout integer not null,"
					// 同期フラグ
					+ "sync_flg text not null default '0',"
					+ "del_flg text not null default '0',"
					+ "terminal_regist_time text default null,"
					+ "number integer default null"
					+ ")"
				);
				// server_id, del_flg, terminal_regist_time and number are left out of the column
				// list, so copied rows take their defaults (NULL, '0', NULL, NULL). sync_flg is
				// set to '1' for each copied row. The insert list and the select list pair up by
				// position, which is why payout and harai_flg appear in the same order in both.
				db.execSQL(
					"insert into t_balance("
					// サーバーＩＤを抜かし
					+ "_id,"
					+ "balance_history_id,"
					+ "balance_parent_id,"
					+ "race_y,"
					+ "race_md,"
					+ "race_jo_cd,"
					+ "race_kai,"
					+ "race_hi,"
					+ "race_no,"
					+ "yobi_cd,"
					+ "houshiki,"
					+ "shikibetsu,"
					+ "kaime1,"
					+ "kaime2,"
					+ "child_count,"
					+ "mark1,"
					+ "mark2,"
					+ "mark3,"
					+ "odds,"
					+ "money,"
					+ "regist_time,"
					+ "data_kbn,"
					+ "odds_flg,"
					+ "return_flg,"
					+ "payout,harai_flg,"
					// 同期フラグ
					+ "sync_flg"
					+ ") "
					+ "select "
					+ "_id,"
					+ "balance_history_id,"
					+ "balance_parent_id,"
					+ "race_y,"
					+ "race_md,"
					+ "race_jo_cd,"
					+ "race_kai,"
					+ "race_hi,"
					+ "race_no,"
					+ "yobi_cd,"
					+ "houshiki,"
					+ "shikibetsu,"
					+ "kaime1,"
					+ "kaime2,"
					+ "child_count,"
					+ "mark1,"
					+ "mark2,"
					+ "mark3,"
					+ "odds,"
					+ "money,"
					+ "regist_time,"
					+ "data_kbn,"
					+ "odds_flg,"
					+ "return_flg,"
					+ "payout,"
					+ "harai_flg,"
					// 同期フラグ
					+ "'1' from t_balance_tmp"
				);
				// 旧テーブルを削除 
				db.execSQL("drop table t_balance_tmp");
			}
			// This is reached only when every statement has succeeded. Without it, endTransaction
			// rolls back the rename and copy and leaves the old tables in place.
			db.setTransactionSuccessful();
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}
		finally{
			db.endTransaction();
		}	
	}

	/// DBバージョン20181015のデータクリーニング
	///
	private void cleaningDataDbVersion20181015(SQLiteDatabase db){
		// Runs six updates, one for each mark column of t_balance and of t_purchase. Each sets
		// that column to NULL on rows where it holds the string '0'; rows with other values are
		// untouched.
		db.beginTransaction();
		try {
			{
				// balanceテーブル。マークの0のデータを空データにする
				String markArray[] = new String[]{
					"mark1", "mark2", "mark3"};
				for(String mark: markArray){
					ContentValues cv = new ContentValues();
					// The cast selects the put(String, String) overload, so the column is written
					// as SQL NULL; a bare null would match several overloads.
					cv.put(mark, (String) null);
					db.update(
						"t_balance"
						, cv
						, (mark + " = ?")
						, new String[]{"0"}
					);
				}
			}
			{
				// purchaseテーブル。マークの0のデータを空データにする
				String markArray[] = new String[]{
					"mark1", "mark2", "mark3"};
				for(String mark: markArray){
					ContentValues cv = new ContentValues();
					cv.put(mark, (String) null);
					db.update(
						"t_purchase"
						, cv
						, (mark + " = ?")
						, new String[]{"0"}
					);
				}
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			db.endTransaction();
		}
	}

	/// DBバージョン20110615のテーブル作成
	///
	private void createDbVersion20110615(SQLiteDatabase db){
		// Has no existence check and is called only from onCreate, where the database is new.
		db.beginTransaction();
		try{
			// 予想テーブル
			db.execSQL(
				"create table t_yoso (" +
				"_id integer primary key autoincrement not null," +
				"yoso_history_id integer not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"horse_no text," +
				"uma text," +
				"yoso text" +
				")"
			);
			
			// 予想履歴情報テーブル
			db.execSQL(
				"create table t_yoso_history (" +
				"_id integer primary key autoincrement not null," +
				"race_y text not null," +
				"race_md text not null" +
				")"
			);
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			db.endTransaction();
		} 
	}
	
	/// DBバージョン20110927のテーブル作成
	///
	private void createDbVersion20110927(SQLiteDatabase db){
		// Only t_purchase is checked. If it exists, none of the twelve tables below is created, so
		// the group is treated as present or absent as a whole.
		if(existsTable(db, "t_purchase") == true){
			return;
		}
		
		db.beginTransaction();
		try{
			// 馬券購入テーブル
			db.execSQL(
				"create table t_purchase (" +
				"_id integer primary key autoincrement not null," +
				"purchase_history_id integer not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"yobi_cd integer not null," +
				"houshiki text not null," +
				"shikibetsu text not null," +
				"kaime1 text not null," +
				"kaime2 text not null," +
				"child_count integer not null," +
				"mark1 text not null," +
				"mark2 text," +
				"mark3 text," +
				"odds real," +
				"money text not null," +
				"regist_time text not null," +
				"data_kbn text not null," +
				"odds_flg text not null," +
				"harai_flg text not null" +
				")"
			);
			
			// 馬券購入履歴情報テーブル
			db.execSQL(
				"create table t_purchase_history (" +
				"_id integer primary key autoincrement not null," +
				"race_y text not null," +
				"race_md text not null" +
				")"
			);	
			
			// おっサンテーブル
			db.execSQL(
				"create table t_balance (" +
				"_id integer primary key autoincrement not null," +
				"balance_history_id integer not null," +
				"balance_parent_id integer not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"yobi_cd integer not null," +
				"houshiki text not null," +
				"shikibetsu text not null," +
				"kaime1 text not null," +
				"kaime2 text not null," +
				"child_count integer not null," +
				"mark1 text not null," +
				"mark2 text," +
				"mark3 text," +
				"odds real," +
				"money text not null," +
				"regist_time text not null," +
				"data_kbn text not null," +
				"odds_flg text not null," +
				"harai_flg text not null," +
				"return_flg text not null," +
				"payout integer not null" +
				")"
			);
			
			// おっサン履歴情報テーブル
			db.execSQL(
				"create table t_balance_history (" +
				"_id integer primary key autoincrement not null," +
				"race_y text not null," +
				"race_md text not null" +
				")"
			);	
			
			// レース情報テーブル
			db.execSQL(
				"create table hr_race (" +
				"_id integer primary key autoincrement not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"data_kbn text not null," +
				"race_flg text not null," +
				"stop_flg text not null," +
				"this_flg text not null," +
				"zenba_flg text not null," +
				"tenko_flg text not null," +
				"odds_flg text not null," +
				"yobi_cd text," +
				"hondai10 text," +
				"ret_u01 text," +
				"ret_u02 text," +
				"ret_u03 text," +
				"ret_u04 text," +
				"ret_u05 text," +
				"ret_u06 text," +
				"ret_u07 text," +
				"ret_u08 text," +
				"ret_u09 text," +
				"ret_u10 text," +
				"ret_u11 text," +
				"ret_u12 text," +
				"ret_u13 text," +
				"ret_u14 text," +
				"ret_u15 text," +
				"ret_u16 text," +
				"ret_u17 text," +
				"ret_u18 text," +
				"ret_u19 text," +
				"ret_u20 text," +
				"ret_u21 text," +
				"ret_u22 text," +
				"ret_u23 text," +
				"ret_u24 text," +
				"ret_u25 text," +
				"ret_u26 text," +
				"ret_u27 text," +
				"ret_u28 text," +
				"ret_w1 text," +
				"ret_w2 text," +
				"ret_w3 text," +
				"ret_w4 text," +
				"ret_w5 text," +
				"ret_w6 text," +
				"ret_w7 text," +
				"ret_w8 text," +
				"ret_d1 text," +
				"ret_d2 text," +
				"ret_d3 text," +
				"ret_d4 text," +
				"ret_d5 text," +
				"ret_d6 text," +
				"ret_d7 text," +
				"ret_d8 text," +
				"tan_no1 text," +
				"tan_gaku1 text," +
				"tan_no2 text," +
				"tan_gaku2 text," +
				"tan_no3 text," +
				"tan_gaku3 text," +
				"fuku_no1 text," +
				"fuku_gaku1 text," +
				"fuku_no2 text," +
				"fuku_gaku2 text," +
				"fuku_no3 text," +
				"fuku_gaku3 text," +
				"fuku_no4 text," +
				"fuku_gaku4 text," +
				"fuku_no5 text," +
				"fuku_gaku5 text," +
				"waku_no1 text," +
				"waku_gaku1 text," +
				"waku_no2 text," +
				"waku_gaku2 text," +
				"waku_no3 text," +
				"waku_gaku3 text," +
				"uma_no1 text," +
				"uma_gaku1 text," +
				"uma_no2 text," +
				"uma_gaku2 text," +
				"uma_no3 text," +
				"uma_gaku3 text," +
				"wide_no1 text," +
				"wide_gaku1 text," +
				"wide_no2 text," +
				"wide_gaku2 text," +
				"wide_no3 text," +
				"wide_gaku3 text," +
				"wide_no4 text," +
				"wide_gaku4 text," +
				"wide_no5 text," +
				"wide_gaku5 text," +
				"wide_no6 text," +
				"wide_gaku6 text," +
				"wide_no7 text," +
				"wide_gaku7 text," +
				"ut_no1 text," +
				"ut_gaku1 text," +
				"ut_no2 text," +
				"ut_gaku2 text," +
				"ut_no3 text," +
				"ut_gaku3 text," +
				"ut_no4 text," +
				"ut_gaku4 text," +
				"ut_no5 text," +
				"ut_gaku5 text," +
				"ut_no6 text," +
				"ut_gaku6 text," +
				"u3f_no1 text," +
				"u3f_gaku1 text," +
				"u3f_no2 text," +
				"u3f_gaku2 text," +
				"u3f_no3 text," +
				"u3f_gaku3 text," +
				"u3t_no1 text," +
				"u3t_gaku1 text," +
				"u3t_no2 text," +
				"u3t_gaku2 text," +
				"u3t_no3 text," +
				"u3t_gaku3 text," +
				"u3t_no4 text," +
				"u3t_gaku4 text," +
				"u3t_no5 text," +
				"u3t_gaku5 text," +
				"u3t_no6 text," +
				"u3t_gaku6 text," +
				"sell_flg_tan text," +
				"sell_flg_fuku text," +
				"sell_flg_waku text," +
				"sell_flg_uma text," +
				"sell_flg_wide text," +
				"sell_flg_ut text," +
				"sell_flg_u3f text," +
				"sell_flg_u3t text," +
				"harai_flg text not null" +
				")"
			);
			
			// 競争馬情報テーブル
			db.execSQL(
				"create table hr_kyososei (" +
				"_id integer primary key autoincrement not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"data_kbn text not null," +
				"waku text," +
				"uma text not null," +
				"horse_no text not null," +
				"bamei text not null," +
				"ijo_kbn text" +
				")"
			);
			
			// 単勝・複勝オッズテーブル
			db.execSQL(
				"create table hr_tf_odds (" +
				"_id integer primary key autoincrement not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"uma integer not null," +
				"tan_odds real," +
				"fuku_lodds real," +
				"fuku_hodds real," +
				"tan_ninki real," +
				"fuku_ninki real" +
				")"
			);	

			// 枠連オッズテーブル
			db.execSQL(
				"create table hr_waku_odds (" +
				"_id integer primary key autoincrement not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"waku1 integer not null," +
				"waku2 integer not null," +
				"waku_odds real," +
				"ninki real" +
				")"
			);	

			// 馬連・ワイドオッズテーブル
			db.execSQL(
				"create table hr_uw_odds (" +
				"_id integer primary key autoincrement not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"uma1 integer not null," +
				"uma2 integer not null," +
				"uma_odds real," +
				"wide_lodds real," +
				"wide_hodds real," +
				"uma_ninki real," +
				"wide_ninki real" +
				")"
			);	
			
			// 馬単オッズテーブル
			db.execSQL(
				"create table hr_ut_odds (" +
				"_id integer primary key autoincrement not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"uma1 integer not null," +
				"uma2 integer not null," +
				"ut_odds real," +
				"ninki real" +
				")"
			);	
			
			// ３連複オッズテーブル
			db.execSQL(
				"create table hr_u3f_odds (" +
				"_id integer primary key autoincrement not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"uma1 integer not null," +
				"uma2 integer not null," +
				"uma3 integer not null," +
				"u3f_odds real," +
				"ninki real" +
				")"
			);	
			
			// ３連単オッズテーブル
			db.execSQL(
				"create table hr_u3t_odds (" +
				"_id integer primary key autoincrement not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"uma1 integer not null," +
				"uma2 integer not null," +
				"uma3 integer not null," +
				"u3t_odds real," +
				"ninki real" +
				")"
			);	
			
			// All twelve tables commit together. A failure in any create leaves none of them, so
			// the t_purchase check stays accurate.
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			db.endTransaction();
		} 
	}
	
	/// DBバージョン20111213のテーブル作成
	///
	private void createDbVersion20111213(SQLiteDatabase db){
		// Returns when the table already exists, so the repeated calls from onUpgrade change
		// nothing after the first.
		if(existsTable(db, "t_notify_history") == true){
			return;
		}
		
		db.beginTransaction();
		try{
			// 通知履歴テーブル作成
			db.execSQL(
				"create table t_notify_history (" +
				"_id integer primary key autoincrement not null," +
				"push_contents_id text not null," +
				"push_timestamp text not null," +
				"time_stamp Integer not null," +
				"push_contents text not null," +
				"push_message text not null," +
				"push_history_title text," +
				"push_history_message text," +
				"push_url text not null," +
				"push_race_jo_cd text," +
				"push_race_ymd text," +
				"push_race_no text," +
				"push_yobi_cd text," +
				"push_hondai_10 text," +
				"push_grade_cd text" +
				")"
			);
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			db.endTransaction();
		} 
	}
	
	/// DBバージョン20150707のテーブル作成
	///
	private void createDbVersion20150707(SQLiteDatabase db){
		// data_shubetsu is the primary key, so t_sync_time holds at most one sync time per data
		// kind.
		if(existsTable(db, "t_sync_time") == true){
			return;
		}
		
		db.beginTransaction();
		try{
			// 同期時間テーブル作成
			db.execSQL(
				"create table t_sync_time(" +
				"data_shubetsu text primary key not null," +
				"sync_time text not null" +
				")"
			);
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			db.endTransaction();
		}
	}
		
	/// カラム存在チェック
	///
	private boolean existsColumnInTable(
		SQLiteDatabase inDatabase,
		String inTableName,
		String columnToCheck
	){
	    Cursor mCursor = null;
	    try {
			StringBuilder strbuf = new StringBuilder()
				.append("PRAGMA table_info(")
				.append(inTableName)
				.append(")")
			;
	        mCursor = inDatabase.rawQuery(strbuf.toString(), null);
	        // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
			if(mCursor != null){
		        mCursor.moveToFirst();
		        int nameColumnIndex = mCursor.getColumnIndex("name");
		        if(nameColumnIndex != -1){
		        	for(; mCursor.isAfterLast() == false; mCursor.moveToNext()){
		        		String columnName = mCursor.getString(nameColumnIndex);
		        		if(columnToCheck.equals(columnName)){
		        			return true;
		        		}
		        	}
		        }
		    }
	    } 
	    catch (Exception Exp) {
			throw new RuntimeException(Exp);
	    }
	    finally{
			// カーソルクローズ
			if(mCursor != null){
				mCursor.close();
			}
	    }
	    return false;
	}
	

	
	/// おっつのインポート
	///
	private void importDbVersion20110927(SQLiteDatabase db){
		// Counts rows in hr_tf_odds. Any row there means the odds were loaded before, and then no
		// file is imported, not even into the other odds tables.
		Cursor cursor = null;
		boolean skipFlag = false;
		try{
			// 単勝・複勝オッズテーブルにデータが登録されているかチェック
			cursor = db.query(
				"hr_tf_odds", new String[]{"count(*)"}, 
				null, null, 
				null, null, null
			);
			
			// count(*) without grouping yields exactly one row, so this check only guards the
			// read.
			if(cursor.getCount() == 1){
				cursor.moveToFirst();
				if(cursor.getInt(0) > 0){
					skipFlag = true;
				}
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally{
			// カーソルクローズ
			if(cursor != null){
				cursor.close();
			}
		}
		
		if(skipFlag == true){
			// ファイル取込をスキップ
			return;
		}
		
		db.beginTransaction();
		try{
			AssetManager assetsManager = this.context.getResources().getAssets();
			
			// おっつassetsディレクトリのリスト取得
			String[] list = assetsManager.list(ODDS_DATA_PATH);
			
			// Each file name is split on dots, and the first piece names the table; for example,
			// hr_tf_odds.csv loads into hr_tf_odds. A name with no dot is used whole.
			for(String fileName : list){
				// テーブル名取り出し
				String[] tableNames = fileName.split("\\.");
				
				// ファイル読み込み
				BufferedReader br 
					= new BufferedReader(
						new InputStreamReader(
							assetsManager.open(ODDS_DATA_PATH + "/" + fileName),
							"Shift-JIS"
						)
					);
				
				// 1行ずつ取込
				String string;
				long rowCount = 0;
				// After the header line, each line is placed unchanged inside values(...), decoded
				// as Shift-JIS. It must therefore already be a comma-separated list of SQL
				// literals, one per table column in table order, including _id.
				while((string = br.readLine()) != null){
					rowCount++;
					if(rowCount == 1){
						// 1行目はヘッダー行のため、スキップ
						continue;
					}
					// インポート
					db.execSQL(
						"insert into " + tableNames[0] + " values(" + string + ")"
					);
				}
			}
			// All files commit together. Only IOException is wrapped here; SQL errors pass up
			// unchanged. In both cases the finally block ends the transaction without a commit, so
			// no partial import remains to satisfy the hr_tf_odds check.
			db.setTransactionSuccessful();
		}
		catch(IOException Exp){
			throw new RuntimeException(Exp);
		}
		finally{
			db.endTransaction();
		}
	}

	/// テーブルの存在チェック
	///
	public boolean existsTable(
		SQLiteDatabase inDatabase,
		String inTableName
	){
		Cursor cursor = null;
		try{
			// sqlite_master holds one row per schema object, and names are unique, so the count is
			// 1 for an existing table and 0 otherwise. A view or index with that name does not
			// count, because of the type filter.
			cursor = inDatabase.query(
				"sqlite_master",
				new String[]{"name"},
				// type と name 列でテーブル存在判定
				"type = ? and name = ?",
				new String[]{"table", inTableName},
				null, null, null
			);
			return (cursor.getCount() == 1);
		}
		catch(Exception Exp){
	    	throw new RuntimeException(Exp);
		}
		finally{
			// カーソルクローズ
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The order is required. alterDbVersion20150707 renames t_yoso and t_balance, which exist
		// only after the two create steps before it. createDbVersion20110615 builds t_yoso in its
		// old form, which the alter step then rebuilds with sync_flg and without yoso_history_id.
		// The import comes after the odds tables exist.
		createDbVersion20110615(db);
		createDbVersion20110927(db);
		importDbVersion20110927(db);
		createDbVersion20111213(db);
		// DBバージョン20150707のテーブル変更
		alterDbVersion20150707(db);
		createDbVersion20150707(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a database that started at version 1 gets the swap. A single UPDATE exchanges the
		// two columns because both right-hand sides read the row's values from before the update;
		// for example, kai '3' and hi '5' become kai '5' and hi '3'.
		if(oldVersion == DB_VERSION_20110615){
			// 開催回と開催日を入れ替える
			db.execSQL("update " + "t_yoso" + " set race_kai = race_hi, race_hi = race_kai;");
		}
		// These checks use newVersion, which is always DB_VERSION (6) from the constructor, so
		// every block below runs on any upgrade, whatever oldVersion is. The existence checks
		// inside the steps make already-applied ones return without change. Example from version
		// 3: t_purchase exists, so the 20110927 create returns; the import is skipped if
		// hr_tf_odds has rows; then t_notify_history is created, sync_flg is added, t_sync_time is
		// created and the marks are cleaned.
		if(newVersion >= DB_VERSION_20110927){
			createDbVersion20110927(db);
			importDbVersion20110927(db);
		}
		if(newVersion >= DB_VERSION_20111213){
			createDbVersion20111213(db);
		}
		if(newVersion >= DB_VERSION_20150707){
			// DBバージョン20150707のテーブル変更
			alterDbVersion20150707(db);
			createDbVersion20150707(db);
		}
		if(newVersion >= DB_VERSION_20181015){
			// DBバージョン20181015のデータクリーニング
			cleaningDataDbVersion20181015(db);
		}
	}
}
