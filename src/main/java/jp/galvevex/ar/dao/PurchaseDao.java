/*
 * Reads and writes purchase rows in the SQLite table t_purchase through a GalveVexSQLiteOpenHelper
 * created per instance. Every public method opens its own database from the helper and closes it
 * in a finally block, so no connection outlives one call; writes also run inside a transaction
 * that is marked successful only after the statement returns. Full-row reads go through
 * getPurchaseDto, while list queries fill only the columns they select and leave the other
 * PurchaseDto fields at their defaults. Comma-separated id strings are split by splitIds and bound
 * as one ? placeholder per id, never pasted into the SQL.
 */
package jp.galvevex.ar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.StringUtil;
import jp.galvevex.ar.util.ValidateUtil;

public class PurchaseDao {

/**
 * Created in the constructor and used by every method to open a fresh readable or writable
 * database.
 */
private GalveVexSQLiteOpenHelper helper = null;

	/**
	 * エンティティを保存します。
	 * 
	 * @param dto
	 * @return
	 */
	public Long save(PurchaseDto dto) {
		// The insert or update runs in a transaction that is committed only if
		// setTransactionSuccessful is reached; any exception skips it, so endTransaction rolls
		// back.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();

		// A null id means a new row; otherwise the existing row with that _id is overwritten and
		// the same id is returned.
		Long ret = dto.id;
		try {

			ContentValues values = new ContentValues();
			values.put("purchase_history_id", dto.purchaseHistoryId);
			values.put("race_y", dto.raceY);
			values.put("race_md", dto.raceMd);
			values.put("race_jo_cd", dto.raceJoCd);
			values.put("race_kai", dto.raceKai);
			values.put("race_hi", dto.raceHi);
			values.put("race_no", dto.raceNo);
			values.put("yobi_cd", dto.yobiCd);
			values.put("houshiki", dto.houshiki);
			values.put("shikibetsu", dto.shikibetsu);
			values.put("kaime1", dto.kaime1);
			values.put("kaime2", dto.kaime2);
			values.put("child_count", dto.childCount);
			values.put("mark1", dto.mark1);
			values.put("mark2", dto.mark2);
			values.put("mark3", dto.mark3);
			values.put("odds", dto.stringOdds);
			values.put("money", dto.money);
			values.put("regist_time", dto.registTime);
			values.put("data_kbn", dto.dataKbn);
			values.put("odds_flg", dto.oddsFlg);
			values.put("harai_flg", dto.haraiFlg);

			if (ret == null) {
				// SQLiteDatabase.insert returns the new row id, or -1 if the insert failed, and
				// that value is what the caller receives.
				ret =  db.insert("t_purchase", null, values);
			} else {
				db.update("t_purchase", values, "_id=?",
						new String[] { String.valueOf(ret) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		return ret;
	}

	/**
	 * エンティティリストを保存します。
	 * 
	 * @param dtolist
	 * @return
	 */
	public ArrayList<Long> save(ArrayList<PurchaseDto> dtolist) {
		// The whole list is written in a single transaction, so one failing row rolls back every
		// row of the call.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();

		ArrayList<Long> retids = new ArrayList<Long>();

		try {
			// Both statements are compiled once and re-bound for each dto; every index is bound
			// again on every pass, so no value from the previous row can leak into the next.
			String insSql = "insert into t_purchase(purchase_history_id,race_y,race_md,race_jo_cd,race_kai,race_hi,race_no,yobi_cd,houshiki,shikibetsu,kaime1,kaime2,child_count,mark1,mark2,mark3,odds,money,regist_time,data_kbn,odds_flg,harai_flg) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			SQLiteStatement insStat = db.compileStatement(insSql);

			String updSql = "update t_purchase set purchase_history_id = ? ,race_y = ? ,race_md = ? ,race_jo_cd = ? ,race_kai = ? ,race_hi = ? ,race_no = ? ,yobi_cd = ? ,houshiki = ? ,shikibetsu = ? ,kaime1 = ? ,kaime2 = ? ,child_count = ? ,mark1 = ? ,mark2 = ? ,mark3 = ? ,odds = ? ,money = ? ,regist_time = ? ,data_kbn = ? ,odds_flg = ? ,harai_flg = ? where _id = ? ";
			SQLiteStatement updStat = db.compileStatement(updSql);

			for (PurchaseDto dto : dtolist) {
				Long retid = dto.id;
				// As in the single save, a null id selects insert and a non-null id selects update
				// by _id, bound as parameter 23.
				if (retid == null) {
					insStat.bindLong(1, 0);
					insStat.bindString(2, dto.raceY);
					insStat.bindString(3, dto.raceMd);
					insStat.bindString(4, dto.raceJoCd);
					insStat.bindString(5, dto.raceKai);
					insStat.bindString(6, dto.raceHi);
					insStat.bindString(7, dto.raceNo);
					insStat.bindString(8, dto.yobiCd);
					insStat.bindString(9, dto.houshiki);
					insStat.bindString(10, dto.shikibetsu);
					insStat.bindString(11, dto.kaime1);
					insStat.bindString(12, dto.kaime2);
					insStat.bindLong(13, dto.childCount);
					insStat.bindString(14, dto.mark1);
					// Only mark2, mark3 and the odds text are checked for null, because bindString
					// rejects null; all other string fields must be non-null here.
					if(dto.mark2 == null) {
						insStat.bindNull(15);
					} else {
						insStat.bindString(15, dto.mark2);
					}
					if(dto.mark3 == null) {
						insStat.bindNull(16);
					} else {
						insStat.bindString(16, dto.mark3);
					}
					if(dto.stringOdds == null) {
						insStat.bindNull(17);
					} else {
						insStat.bindString(17, dto.stringOdds);
					}
					insStat.bindLong(18, dto.money);
					insStat.bindString(19, dto.registTime);
					insStat.bindString(20, dto.dataKbn);
					insStat.bindString(21, dto.oddsFlg);
					insStat.bindString(22, dto.haraiFlg);
					// The generated row id replaces the null id so that the returned list holds a
					// usable id for each dto.
					retid =  insStat.executeInsert();
				} else {
					updStat.bindLong(1, 0);
					updStat.bindString(2, dto.raceY);
					updStat.bindString(3, dto.raceMd);
					updStat.bindString(4, dto.raceJoCd);
					updStat.bindString(5, dto.raceKai);
					updStat.bindString(6, dto.raceHi);
					updStat.bindString(7, dto.raceNo);
					updStat.bindString(8, dto.yobiCd);
					updStat.bindString(9, dto.houshiki);
					updStat.bindString(10, dto.shikibetsu);
					updStat.bindString(11, dto.kaime1);
					updStat.bindString(12, dto.kaime2);
					updStat.bindLong(13, dto.childCount);
					updStat.bindString(14, dto.mark1);
					if(dto.mark2 == null) {
						updStat.bindNull(15);
					} else {
						updStat.bindString(15, dto.mark2);
					}
					if(dto.mark3 == null) {
						updStat.bindNull(16);
					} else {
						updStat.bindString(16, dto.mark3);
					}
					if(dto.stringOdds == null) {
						updStat.bindNull(17);
					} else {
						updStat.bindString(17, dto.stringOdds);
					}
					updStat.bindLong(18, dto.money);
					updStat.bindString(19, dto.registTime);
					updStat.bindString(20, dto.dataKbn);
					updStat.bindString(21, dto.oddsFlg);
					updStat.bindString(22, dto.haraiFlg);
					updStat.bindLong(23, dto.id);
					updStat.executeInsert();
				}

				// retids keeps the input order: position i holds the new id for an inserted dto or
				// the unchanged id for an updated one.
				retids.add(retid);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		return retids;
	}

	public PurchaseDao(Context context) {
		helper = new GalveVexSQLiteOpenHelper(context);
	}

	/**
	 * カンマ区切りの購入ＩＤ文字列をバインド用の配列に分割します。
	 * 
	 * @param idList
	 * @return
	 */
	private static String[] splitIds(String idList) {
		String[] ids = idList.split(",");
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ids[i].trim();
		}
		return ids;
	}

	/**
	 * PurchaseDtoを作成します。
	 * 
	 * @param c
	 * @return
	 */
	private PurchaseDto getPurchaseDto(Cursor c) {
		PurchaseDto dto = new PurchaseDto();
		dto.id = c.getLong(0);
		dto.purchaseHistoryId = c.getLong(1);
		dto.raceY = c.getString(2);
		dto.raceMd = c.getString(3);
		dto.raceJoCd = c.getString(4);
		dto.raceKai = c.getString(5);
		dto.raceHi = c.getString(6);
		dto.raceNo = c.getString(7);
		dto.yobiCd = c.getString(8);
		dto.houshiki = c.getString(9);
		dto.shikibetsu = c.getString(10);
		dto.kaime1 = c.getString(11);
		dto.kaime2 = c.getString(12);
		dto.childCount = c.getInt(13);
		dto.mark1 = c.getString(14);
		dto.mark2 = c.getString(15);
		dto.mark3 = c.getString(16);
		// Odds text is parsed as a number only when it is present and free of "*" and "-"; for
		// example "12.5" gives odds 12.5, while "---" or "" gives odds null. stringOdds always
		// keeps the raw text either way.
		if (c.isNull(17) || "".equals(c.getString(17))
				|| c.getString(17).contains("*") || c.getString(17).contains("-")) {
			dto.odds = null;
			dto.stringOdds = c.getString(17);
		} else {
			dto.odds = c.getDouble(17);
			dto.stringOdds = c.getString(17);
		}
		dto.money = c.getInt(18);
		dto.registTime = c.getString(19);
		dto.dataKbn = c.getString(20);
		dto.oddsFlg = c.getString(21);
		dto.haraiFlg = c.getString(22);

		return dto;
	}

	/**
	 * エンティティを削除します。
	 * 
	 * @param key
	 * @return
	 */
	public void delete(Long key) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Removes at most the one row whose _id matches; a missing id deletes nothing and
			// raises no error.
			db.delete("t_purchase", "_id=? ",
					new String[] { String.valueOf(key) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 購入DBを削除します。(指定した購入履歴に対して）
	 * 
	 * @param keyPurchaseHistoryId
	 */
	public void deleteHistory(Long keyPurchaseHistoryId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Removes every purchase row that belongs to the given purchase history id in one
			// statement.
			db.delete("t_purchase", "purchase_history_id=? ", new String[] { String.valueOf(keyPurchaseHistoryId) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * エンティティを取得します
	 * 
	 * @param key
	 * @return
	 */
	public PurchaseDto get(long key) {
		// Expects a row with that _id to exist, because the cursor is read right after moveToFirst
		// without checking its result.
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;

		try {
			c = db.query("t_purchase", null, "_id=? ", new String[] { String.valueOf(key) },
					null, null, null);
			c.moveToFirst();

			PurchaseDto dto = getPurchaseDto(c);

			return dto;
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
	}

	/**
	 * 全エンティティを取得します
	 * 
	 * @return
	 */
	public List<PurchaseDto> getAll() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;

		List<PurchaseDto> list = new ArrayList<PurchaseDto>();
		// Cursorのインスタンス取得
		try {
			// Rows are fetched in pages of 1000 using SQLite's "LIMIT offset,count" form, ordered
			// by regist_time.
			int size = 1000; // 取得できるレコード数
			int from = 0; // 読み込み行番号
			// no numbers rows from 1 across all pages, so the numbering continues from one page to
			// the next.
			int no = 1;

			// 取得レコード数が1000以上になる場合は処理を繰り返す
			for (;; from = from + size) {
				c = db.query("t_purchase", null, null, null,
						null, null, "regist_time", String.valueOf(from) + "," + String.valueOf(size));

				LogUtil.d("cursor.count " + String.valueOf(c.getCount()));

				c.moveToFirst();
				while (c.isAfterLast() == false) {
					PurchaseDto dto = getPurchaseDto(c);

					// parentId is set to the row's own id and no to its running position in the
					// list.
					dto.parentId = dto.id;
					dto.no = no;

					list.add(dto);
					c.moveToNext();
					no++;
				}

				// 指定したsize未満の場合、ループ完了
				if (c.getCount() < size) {
					break;
				}
				// 処理のために一度閉じる
				c.close();

			}

			return list;
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
	}

	/**
	 * 配列で渡された購入ＩＤをもとにレース情報を取得します
	 * 
	 * @param keys
	 * @return List<PurchaseDto>
	 */
	public List<PurchaseDto> getFromSelectedId(ArrayList<Long> keys) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;

		List<PurchaseDto> list = new ArrayList<PurchaseDto>();

		// idのstring配列を作成
		ArrayList<String> stringKeys = new ArrayList<String>();
		for ( Long key : keys ) {
			stringKeys.add(String.valueOf(key));
		}

		try {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

			builder.setTables("t_purchase");

			String[] arrayKeys = (String[])stringKeys.toArray(new String[stringKeys.size()]);

		    // Builds one ? per key, for example three keys give "_id IN (?,?,?)". No order is
		    // given, so no follows the cursor's order, not the order of keys.
		    c = builder.query(db,
		        null,
		        "_id IN ("+ TextUtils.join(",", Collections.nCopies(stringKeys.size(), "?")) + ")",
		        arrayKeys,
		        null, null, null);

		    int no = 1;
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				PurchaseDto dto = getPurchaseDto(c);

				dto.parentId = dto.id;
				dto.no = no;

				list.add(dto);
				c.moveToNext();
				no++;
			}

			return list;
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}

	}

	/**
	 * 購入ＤＢのレース情報を式別ごとに取得します。
	 * 
	 * @return
	 */
	public List<PurchaseDto> getOddsYPara() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;

		List<PurchaseDto> list = new ArrayList<PurchaseDto>();
		// Cursorのインスタンス取得
		try {
			// Returns rows with data_kbn other than "9" and odds_flg other than "4", grouped and
			// ordered by year, month-day, jo code, race number, yobi code and shikibetsu, so each
			// group yields one dto with only those race fields and shikibetsu set.
			c = db.query("t_purchase", new String[] {"race_y","race_md","race_jo_cd","race_kai","race_hi","race_no", "yobi_cd", "shikibetsu"}, 
					"data_kbn <> ? and odds_flg <> ?", new String[] { "9", "4" }, "race_y,race_md,race_jo_cd,race_no,yobi_cd,shikibetsu", null,
					"race_y,race_md,race_jo_cd,race_no,yobi_cd,shikibetsu");

			c.moveToFirst();
			while (c.isAfterLast() == false) {
				PurchaseDto dto = new PurchaseDto();
				dto.raceY = c.getString(0);
				dto.raceMd = c.getString(1);
				dto.raceJoCd = c.getString(2);
				dto.raceKai = c.getString(3);
				dto.raceHi = c.getString(4);
				dto.raceNo = c.getString(5);
				dto.yobiCd = c.getString(6);
				dto.shikibetsu = c.getString(7);

				list.add(dto);
				c.moveToNext();
			}

			return list;
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
	}

	/**
	 * 一覧から選択した購入情報を取得します
	 * 
	 * @param purchaseIdList
	 * @return
	 */
	public List<PurchaseDto> getPurchaseList(String purchaseIdList) {
		Cursor c = null;
		// A null or blank id string returns null before any database is opened, so callers must
		// handle null as well as an empty list.
		if (ValidateUtil.isNullOrEmptyWithTrim(purchaseIdList)) {
			return null;
		}
		SQLiteDatabase db = helper.getReadableDatabase();

		List<PurchaseDto> list = new ArrayList<PurchaseDto>();

		try {
			// Only race and mark columns are read, so the resulting dtos have no id, money or
			// flags.
			String[] columns = { "race_y", "race_md", "race_jo_cd", "race_kai",
					"race_hi", "yobi_cd", "race_no", "mark1", "mark2", "mark3" };

			String[] ids = splitIds(purchaseIdList);
			StringBuffer sb = new StringBuffer();
			sb.append("_id in (");
			// One ? is created for each split id; for example "4,9" gives "_id in (?,?)" with args
			// {"4","9"}.
			sb.append(TextUtils.join(",", Collections.nCopies(ids.length, "?")));
			sb.append(")");
			c = db.query("t_purchase", columns, sb.toString(), ids,
					null, null, "race_y,race_md,race_jo_cd,race_no");

			c.moveToFirst();
			while (c.isAfterLast() == false) {
				PurchaseDto dto = new PurchaseDto();
				// 購入リスト用取得
				dto.raceY = c.getString(0);
				dto.raceMd = c.getString(1);
				dto.raceJoCd = c.getString(2);
				dto.raceKai = c.getString(3);
				dto.raceHi = c.getString(4);
				dto.yobiCd = c.getString(5);
				dto.raceNo = c.getString(6);
				dto.mark1 = c.getString(7);
				dto.mark2 = c.getString(8);
				dto.mark3 = c.getString(9);

				list.add(dto);
				c.moveToNext();
			}

			return list;
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}

	}

	/**
	 * 購入一覧の集計情報を取得します。
	 * 
	 * @return
	 */
	public PurchaseDto getPurchaseSummary() {
		// The aggregate query always returns exactly one row. It holds the row count, the total of
		// child_count, and the total of child_count times money times 100; for example child_count
		// 6 and money 2 add 1200.
		String[] columns = { "count(*)", "sum(child_count)", "sum(child_count * money * 100)" };
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;
		PurchaseDto purchaseDto = new PurchaseDto();

		try {
			c = db.query("t_purchase", columns, null, null, null, null, null);
			// If no row is read, the totals stay at whatever new PurchaseDto gives them.
			if(c.getCount() == 1) {
				c.moveToFirst();
				purchaseDto.totalCount = c.getLong(0);
				purchaseDto.totalChildCount = c.getLong(1);
				purchaseDto.totalMoney = c.getLong(2);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}

		return purchaseDto;
	}

	/**
	 * レース情報一覧を取得します。
	 * 
	 * @param purchaseIdList
	 *            （パラメタでわたされるのは購入ＩＤのカンマ区切り文字列）
	 * @return
	 */
	public List<PurchaseDto> getRaceList(String purchaseIdList) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;

		List<PurchaseDto> list = new ArrayList<PurchaseDto>();
		try {
			// "distinct" is put in front of the first column name so that the SELECT removes
			// duplicate races bought more than once.
			String[] columns = { "distinct race_y", "race_md", "race_jo_cd",
					"yobi_cd", "race_no" };

			StringBuffer sb = new StringBuffer();
			String[] args = null;
			// With a null id string the selection stays empty and args stays null, so the query
			// has no WHERE clause and lists races from every row.
			if (purchaseIdList != null) {
				args = splitIds(purchaseIdList);
				sb.append("_id in (");
				sb.append(TextUtils.join(",", Collections.nCopies(args.length, "?")));
				sb.append(")");
			}
			c = db.query("t_purchase", columns, sb.toString(), args,
					null, null, "race_y,race_md,race_jo_cd,race_no");

			c.moveToFirst();
			while (c.isAfterLast() == false) {
				PurchaseDto dto = new PurchaseDto();
				// 購入リスト用取得
				dto.raceY = c.getString(0);
				dto.raceMd = c.getString(1);
				dto.raceJoCd = c.getString(2);
				dto.yobiCd = c.getString(3);
				dto.raceNo = c.getString(4);

				list.add(dto);
				c.moveToNext();
			}

			return list;
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
	}

	/**
	 * 開催中止レースリスト
	 * 
	 * @param purchaseIdList
	 * @return
	 */
	public List<PurchaseDto> getRaceStopList(String purchaseIdList) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;

		List<PurchaseDto> list = new ArrayList<PurchaseDto>();
		try {
			String[] columns = { "distinct race_y", "race_md", "race_jo_cd",
					"race_kai", "race_hi", "yobi_cd", "race_no" };

			StringBuffer sb = new StringBuffer();
			ArrayList<String> args = new ArrayList<String>();
			// Rows with data_kbn "9" are always required; "9" is the first bound argument, so the
			// id placeholders must follow it in the same order.
			sb.append("data_kbn = ? ");
			args.add("9");
			// For example "4,8" gives "data_kbn = ?  and _id in (?,?)" with args {"9","4","8"}; a
			// null id string checks only data_kbn.
			if (purchaseIdList != null) {
				String[] ids = splitIds(purchaseIdList);
				sb.append(" and _id in (");
				sb.append(TextUtils.join(",", Collections.nCopies(ids.length, "?")));
				sb.append(")");
				Collections.addAll(args, ids);
			}
			c = db.query("t_purchase", columns, sb.toString(), args.toArray(new String[args.size()]), null,
					null, "race_y,race_md,race_jo_cd,race_no");

			c.moveToFirst();
			while (c.isAfterLast() == false) {
				PurchaseDto dto = new PurchaseDto();
				// 購入リスト用取得
				dto.raceY = c.getString(0);
				dto.raceMd = c.getString(1);
				dto.raceJoCd = c.getString(2);
				dto.raceKai = c.getString(3);
				dto.raceHi = c.getString(4);
				dto.yobiCd = c.getString(5);
				dto.raceNo = c.getString(6);

				list.add(dto);
				c.moveToNext();
			}

			return list;
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
	}

	/**
	 * 同じ年月日のレコード数を返します。
	 * 
	 * @return
	 */
	public int getRaceYMDCount(String raceY, String raceMd) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;

		try {
			// count(*) always returns one row, so the 0 branch is only a guard; the result is the
			// number of purchases for that year and month-day.
			c = db.query("t_purchase", new String[] {"count(*)"}, "race_y = ? and race_md = ? ",
					new String[] {raceY, raceMd}, null, null, null);
			if (c.getCount() == 1) {
				c.moveToFirst();
				return c.getInt(0);
			} else {
				return 0;
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
	}

	/**
	 * 購入ＤＢのレース情報を取得します
	 * 
	 * @return
	 */
	public List<PurchaseDto> getRaceYPara() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;

		List<PurchaseDto> list = new ArrayList<PurchaseDto>();
		// Cursorのインスタンス取得
		try {
			// 取り消し以外で、的中表示がしていないもの
			c = db.query("t_purchase",
					new String[] { "distinct race_y", "race_md", "race_jo_cd", "race_kai", "race_hi", "yobi_cd" }, 
					"data_kbn <> ? and harai_flg <> ? ", new String[] { "9", "1" }, null, null, "race_y,race_md,race_jo_cd,race_kai,race_hi");

			c.moveToFirst();
			while (c.isAfterLast() == false) {
				PurchaseDto dto = new PurchaseDto();
				// 購入リスト用取得
				dto.raceY = c.getString(0);
				dto.raceMd = c.getString(1);
				dto.raceJoCd = c.getString(2);
				dto.raceKai = c.getString(3);
				dto.raceHi = c.getString(4);
				dto.yobiCd = c.getString(5);

				list.add(dto);
				c.moveToNext();
			}

			return list;
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
	}

	/**
	 * 指定レースの式別8の購入データから、方式に応じて各位置の馬番マップを作成します。
	 * 
	 * @param hrRaceDto
	 * @return
	 */
	public Map<String,String>[] getU3tList(HrRaceDto hrRaceDto) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;

		Map<String,String> baseMap = new HashMap<String, String>();
		Map<String,String> partnerMap = new HashMap<String, String>();
		Map<String,String> middleMap = new HashMap<String, String>();

		try {
			String[] colums = {"houshiki", "mark1", "mark2", "mark3"};
			String query = "race_y = ? and race_md = ? and race_jo_cd = ? and race_kai = ? and race_hi = ? and race_no = ? and shikibetsu = ? ";	// 条件

			// shikibetsu is compared as the text "8", because String.valueOf(8) is bound as a
			// string argument.
			c = db.query("t_purchase", colums, query, new String[] {hrRaceDto.raceY, hrRaceDto.raceMd, hrRaceDto.raceJoCd, hrRaceDto.raceKai, hrRaceDto.raceHi, hrRaceDto.raceNo, String.valueOf(8)}, null, null, null);

			c.moveToFirst();
			while (c.isAfterLast() == false) {
				String houshiki = c.getString(0);
				String mark1 = c.getString(1);
				String mark2 = c.getString(2);
				String mark3 = c.getString(3);

				// Each houshiki value chooses which mark column goes into which map. For example,
				// a row with houshiki "3" passes mark1 to base and mark3 to both partner and
				// middle; "9" passes mark1 and mark3 to all three; "A" passes all three marks to
				// all three.
				if ("0".equals(houshiki) || "1".equals(houshiki) || "6".equals(houshiki)) {
					StringUtil.addMap(baseMap, mark1, true);
					StringUtil.addMap(partnerMap, mark2, true);
					StringUtil.addMap(middleMap, mark3, true);

				} else if("2".equals(houshiki)) {
					StringUtil.addMap(baseMap, mark1, true);
					StringUtil.addMap(partnerMap, mark1, true);
					StringUtil.addMap(middleMap, mark1, true);

				} else if("3".equals(houshiki)) {
					StringUtil.addMap(baseMap, mark1, true);
					StringUtil.addMap(partnerMap, mark3, true);
					StringUtil.addMap(middleMap, mark3, true);

				} else if("4".equals(houshiki)) {
					StringUtil.addMap(baseMap, mark3, true);
					StringUtil.addMap(partnerMap, mark1, true);
					StringUtil.addMap(middleMap, mark3, true);

				} else if("5".equals(houshiki)) {
					StringUtil.addMap(baseMap, mark3, true);
					StringUtil.addMap(partnerMap, mark3, true);
					StringUtil.addMap(middleMap, mark1, true);

				} else if("7".equals(houshiki)) {
					StringUtil.addMap(baseMap, mark1, true);
					StringUtil.addMap(partnerMap, mark3, true);
					StringUtil.addMap(middleMap, mark2, true);

				} else if("8".equals(houshiki)) {
					StringUtil.addMap(baseMap, mark3, true);
					StringUtil.addMap(partnerMap, mark1, true);
					StringUtil.addMap(middleMap, mark2, true);

				} else if("9".equals(houshiki)) {
					StringUtil.addMap(baseMap, mark1, true);
					StringUtil.addMap(baseMap, mark3, true);

					StringUtil.addMap(partnerMap, mark1, true);
					StringUtil.addMap(partnerMap, mark3, true);

					StringUtil.addMap(middleMap, mark1, true);
					StringUtil.addMap(middleMap, mark3, true);

				} else if("A".equals(houshiki)) {
					StringUtil.addMap(baseMap, mark1, true);
					StringUtil.addMap(baseMap, mark2, true);
					StringUtil.addMap(baseMap, mark3, true);

					StringUtil.addMap(partnerMap, mark1, true);
					StringUtil.addMap(partnerMap, mark2, true);
					StringUtil.addMap(partnerMap, mark3, true);

					StringUtil.addMap(middleMap, mark1, true);
					StringUtil.addMap(middleMap, mark2, true);
					StringUtil.addMap(middleMap, mark3, true);

				}

				c.moveToNext();
			}

			// This creates a raw Map array, because Java cannot create a generic array directly;
			// callers index it as 0 for base, 1 for partner and 2 for middle.
			return new Map[] {baseMap, partnerMap, middleMap};
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();

		}
}

	/**
	 * 購入金額を更新します。
	 * 
	 * @param purchaseDto
	 */
	public void updateMoney(PurchaseDto purchaseDto) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			// Only the money column is written; the row is found by purchaseDto.id, and all other
			// columns stay as they are.
			values.put("money", purchaseDto.money);

			db.update("t_purchase", values, "_id=?", new String[] { String.valueOf(purchaseDto.id) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 *  レ－ス情報（追・的・キャ)の情報を更新します。
	 * @param hrRaceDto
	 */
	public void updateRaceInfo(HrRaceDto hrRaceDto, boolean isDataKbn, boolean isOddsFlg, boolean isHaraiFlg) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			if (isDataKbn) {
				values.put("data_kbn", hrRaceDto.dataKbn);
			}

			if (isOddsFlg) {
				values.put("odds_flg", hrRaceDto.oddsFlg);
			}

			if (isHaraiFlg) {
				values.put("harai_flg", hrRaceDto.haraiFlg);
			}

			// Updates every purchase row of the race whatever its shikibetsu or houshiki, matching
			// on year, month-day, jo code, kai, hi and race number.
			db.update("t_purchase", values,
					  "race_y = ? and race_md = ? and race_jo_cd = ? and race_kai = ? and race_hi = ? and race_no = ?",
					  new String[] { hrRaceDto.raceY, hrRaceDto.raceMd, hrRaceDto.raceJoCd, hrRaceDto.raceKai, hrRaceDto.raceHi, hrRaceDto.raceNo });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

}
