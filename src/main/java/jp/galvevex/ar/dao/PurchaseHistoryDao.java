/*
 * Reads and writes rows of t_purchase_history, each holding an _id, race_y and race_md. Every
 * method opens its own database from the helper and closes it before returning, and the writes run
 * inside a transaction that commits only if no exception escapes. Rows are mapped by column
 * position, because the queries ask for all columns.
 */
package jp.galvevex.ar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dto.PurchaseHistoryDto;
import jp.galvevex.ar.util.LogUtil;

/**
* 購入履歴クラス.
*/
public class PurchaseHistoryDao {

	/** GalveVexSQLiteOpenHelper */
	private GalveVexSQLiteOpenHelper helper = null;

	public PurchaseHistoryDao(Context context) {
		helper = new GalveVexSQLiteOpenHelper(context);
	}

	/**
	 * 年月日を指定して、購入履歴を取得する。
	 *
	 * @param purchaseHistoryDto
	 * @return
	 */
	public PurchaseHistoryDto getRow(PurchaseHistoryDto purchaseHistoryDto) {
		// Copies a row only when exactly one matches the year and month-day. For zero or several
		// matches it returns a new DTO with null fields, never null.
		SQLiteDatabase db = helper.getReadableDatabase();
		PurchaseHistoryDto result = new PurchaseHistoryDto();
		Cursor cursor = null;

		try {
			cursor = db.query("t_purchase_history", null,
					"race_y=? and race_md=? ", new String[] {
							purchaseHistoryDto.raceY, purchaseHistoryDto.raceMd }, null, null,
					null);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = getPurchaseHistoryDto(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return result;
	}

	/**
	 * 購入履歴リストを取得する.
	 *
	 * @return
	 */
	public List<PurchaseHistoryDto> list(PurchaseHistoryDto purchaseHistoryDto) {
		// Rows are sorted by race_y and then race_md, both ascending. With no rows the result is
		// an empty list.
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = db
					.query("t_purchase_history",
							null,
							null,
							null,
							null,
							null,
							"race_y asc, race_md asc");
			List<PurchaseHistoryDto> resultList = new ArrayList<PurchaseHistoryDto>();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				resultList.add(getPurchaseHistoryDto(cursor));
			}
			return resultList;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
	}

	/**
	 * PurchaseHistoryDtoを保存する.
	 *
	 * @param purchaseHistoryDto
	 */
	public Long save(PurchaseHistoryDto purchaseHistoryDto) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Long seq = null;
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			values.put("race_y", purchaseHistoryDto.raceY);
			values.put("race_md", purchaseHistoryDto.raceMd);

			// A null id inserts a new row and returns the new row id from SQLiteDatabase.insert,
			// which is -1 on failure. Otherwise the row with that id is updated and the given id
			// is returned even if no row matched.
			seq = purchaseHistoryDto.id;
			if (seq == null) {
				seq = db.insert("t_purchase_history", null, values);
			} else {
				db.update("t_purchase_history", values,
						"_id=?", new String[] { String.valueOf(seq) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		return seq;
	}

	/**
	 * 購買履歴のIDを指定して削除する.
	 * @param id ID
	 */
	public void delete(Long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Deletes at most the one row whose _id matches.
			db.delete("t_purchase_history",
					"_id=?", new String[] { String.valueOf(id) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 年月日を指定して購入履歴を削除する.
	 *
	 * @param raceY 開催年
	 * @param raceMd 開催月日
	 */
	public void deleteYMDData(String raceY, String raceMd) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			LogUtil.d("delete unused data -> " + "t_purchase_history");
			// Deletes every row for that year and month-day, whatever its _id.
			db.delete("t_purchase_history",
					"race_y =? and race_md =? ", new String[] {
							raceY, raceMd });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	private PurchaseHistoryDto getPurchaseHistoryDto(Cursor cursor) {
		PurchaseHistoryDto dto = new PurchaseHistoryDto();
		// Positions 0, 1 and 2 assume the table's column order is _id, race_y, race_md.
		dto.id = cursor.getLong(0);
		dto.raceY = cursor.getString(1);
		dto.raceMd = cursor.getString(2);
		return dto;
	}
}
