/*
 * Stores one sync-time string per data_shubetsu in t_sync_time. getRow reads it back, and save
 * inserts or updates it according to mode. Each call opens and closes its own database.
 */
package jp.galvevex.ar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dto.TimeStampDto;

/**
 * 同期日時の処理を行うクラス.
 */
public class TimeStampDao {

	/** GalveVexSQLiteOpenHelper */
	private GalveVexSQLiteOpenHelper helper = null;

	/**
	 * コンストラクタ.
	 * @param context Context
	 */
	public TimeStampDao(Context context) {
		helper = new GalveVexSQLiteOpenHelper(context);
	}

	/**
	 * データ種別を指定して、同期日時を取得する。
	 *
	 * @param dataShubets
	 *            データ種別
	 * @return
	 */
	public TimeStampDto getRow(String dataShubets) {
		SQLiteDatabase db = helper.getReadableDatabase();
		TimeStampDto timeStampDto = null;
		Cursor cursor = null;
		try {
			cursor = db.query("t_sync_time",
					new String[] { "sync_time" },
					"data_shubetsu=?",
					new String[] { dataShubets },
					null, null, null);
			// Zero or several matching rows leave the result null, so null means no single stored
			// time.
			if (cursor.getCount() == 1) {
				timeStampDto = new TimeStampDto();
				cursor.moveToFirst();
				timeStampDto.syncTime = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return timeStampDto;
	}

	/**
	 * TimeStampDtoを保存する.
	 *
	 * @param timeStampDto 保存に使用する DTOオブジェクト
	 * @param mode 処理モード
	 */
	public void save(TimeStampDto timeStampDto, String mode) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();

		try {
			// Mode "0" inserts both columns and mode "1" only updates sync_time. Any other mode
			// writes nothing but still commits.
			if ("0".equals(mode)) {
				// 新規登録
				ContentValues values = new ContentValues();
				values.put("data_shubetsu", timeStampDto.dataShubets);
				values.put("sync_time", timeStampDto.syncTime);

				db.insert("t_sync_time", null, values);
			} else if ("1".equals(mode)) {
				// 更新登録
				ContentValues values = new ContentValues();
				values.put("sync_time", timeStampDto.syncTime);

				// Updates every row with that data_shubetsu. If none exists, nothing is inserted.
				db.update("t_sync_time",
						values,
						"data_shubetsu = ?",
						new String[] { timeStampDto.dataShubets });
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
