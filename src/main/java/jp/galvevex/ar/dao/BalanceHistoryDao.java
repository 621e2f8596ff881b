/*
 * Stores and removes balance-history rows in SQLite, each tied to a race year and month-day and
 * identified by _id. getBalanceHistoryId returns the id for a date, inserting a row when no single
 * match exists. delete removes the chosen ids along with their t_balance rows in one transaction.
 * getDeleteHistoryId lists rows newest first past a fixed offset, and each public method opens and
 * closes its own database.
 */
package jp.galvevex.ar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dto.BalanceHistoryDto;
import jp.galvevex.ar.util.LogUtil;

/**
 * 収支履歴Dao
 */
public class BalanceHistoryDao {

	/** Helper */
	private GalveVexSQLiteOpenHelper helper = null;

	/**
	 * コンストラクタ
	 */
	public BalanceHistoryDao(Context context) {
		helper = new GalveVexSQLiteOpenHelper(context);
	}

	/**
	 * データを取得する
	 *
	 * @param cursor Cursor
	 * @return 収支履歴Dto
	 */
	private BalanceHistoryDto getBalanceHistoryDto(Cursor cursor) {

		// Reads by column position, so the cursor must have _id, race_y and race_md as its first
		// three columns in that order.
		BalanceHistoryDto dto = new BalanceHistoryDto();

		dto.id =      cursor.getLong(0);
		dto.raceY =   cursor.getString(1);
		dto.raceMd =  cursor.getString(2);

		return dto;
	}

	/**
	 * 収支履歴を削除する
	 *
	 * @param balanceHistoryIds 収支履歴ID（カンマ区切り）
	 */
	public void delete(String balanceHistoryIds) {

		// For example "5, 7" splits to {"5","7"} and builds "?,?", so the same array binds both
		// deletes below.
		String[] ids = splitList(balanceHistoryIds);
		String inList = placeholders(ids.length);

		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		try {

			// 収支平均・計を削除する
			db.delete(
				"t_balance",
				"balance_history_id in (" + inList + ")",
				ids
			);

			// 収支履歴を削除する
			db.delete(
				"t_balance_history",
				"_id in (" + inList + ")",
				ids
			);

			// t_balance rows go first, then their histories; if either delete throws,
			// endTransaction rolls both back because success was never marked.
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 存在しないデータを削除 t_balance_history
	 * @param raceY 開催年
	 * @param raceMd 開催月日
	 */
	public void deleteYMDData(String raceY, String raceMd) {

		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		try {

			// 存在しないデータを削除 t_balance_history
			LogUtil.d("delete unused data -> t_balance_history");

			String whereClause = "race_y =? and race_md =? ";
			String args[] = { raceY, raceMd };

			db.delete(
				"t_balance_history",
				whereClause,
				args
			);

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 収支履歴IDを取得する
	 *
	 * @param raceY  競走年
	 * @param raceMd 競走月日
	 * @return 収支履歴ID
	 */
	public Long getBalanceHistoryId(String raceY, String raceMd) {
		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		Cursor cursor = null;

		Long id = null;

		try {

			String whereClause = "race_y=? and race_md=? ";
			String args[] = { raceY, raceMd };

			cursor = db.query(
					"t_balance_history",
					new String[] {"_id"},
					whereClause, args, null, null, null);

			// Only exactly one match reuses the existing id; zero or several matches fall through
			// to an insert.
			if (cursor.getCount() == 1) {
				// 既存レコードが存在する

				cursor.moveToFirst();

				id = cursor.getLong(0);

			} else {

				// データをINSERTする
				ContentValues values = new ContentValues();

				values.put("race_y",  raceY);
				values.put("race_md", raceMd);

				// insert returns the new row id, or -1 if SQLite rejects the row.
				id = db.insert("t_balance_history", null, values);
			}

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();

			if (cursor != null) {
				cursor.close();
			}

			db.close();
		}

		return id;
	}

	/**
	 * 削除する収支履歴を取得する
	 *
	 * @return 削除対象の収支履歴
	 */
	public List<BalanceHistoryDto> getDeleteHistoryId() {

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = null;

		List<BalanceHistoryDto> list = new ArrayList<BalanceHistoryDto>();

		try {
			String sql = "select *" +
					" from t_balance_history" +
					" order by race_y desc, race_md desc" +
					" limit ? offset ?" ;

			// Both limit and offset bind the same value, so that many rows are skipped from the
			// newest date and at most that many more are returned.
			cursor = db.rawQuery(sql, new String[]{"113", "113"});

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				list.add(getBalanceHistoryDto(cursor));
				cursor.moveToNext();
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}

			db.close();
		}

		return list;
	}

	/**
	 * Null yields an empty array; otherwise each comma-separated piece is trimmed, so " 3 ,4"
	 * gives {"3","4"}.
	 */
	private static String[] splitList(String values) {
		if (values == null) {
			return new String[0];
		}
		String[] parts = values.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/**
	 * Builds a comma-joined run of count question marks, for example 3 gives "?,?,?" and 0 gives
	 * an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

}
