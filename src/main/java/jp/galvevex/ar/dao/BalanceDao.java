/*
 * Reads, aggregates and writes purchase records in the SQLite table t_balance through an open
 * helper built from an Android Context. Every public method opens its own database from the helper
 * and closes it in a finally block; only updateBalancePutInfo works on a database the caller
 * passes in. Read methods move each cursor row into a BalanceDto, either all columns by position
 * in getBalanceDto or only the aggregate columns in getBalanceDtoSum. Write methods wrap their
 * statements in a transaction, so a thrown exception ends the transaction before
 * setTransactionSuccessful is reached. Payout updates chain calls: updatePayout first loads
 * eligible rows through the private getDetail, then writes each row that OddsDao.setPayout
 * accepts.
 */
package jp.galvevex.ar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.util.StringUtil;

/**
 * Holds no state besides the helper, so separate instances built from the same Context each open
 * and close their own database handles.
 */
public class BalanceDao {

	/**
	 * Source of every readable or writable database used here; each method calls close on the
	 * database it got before returning.
	 */
	private GalveVexSQLiteOpenHelper helper = null;

	public BalanceDao(Context c) {
		helper = new GalveVexSQLiteOpenHelper(c);
	}

	/**
	 * t_balanceの全件を取得
	 * @return
	 */
	public List<BalanceDto> getAll() {
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		Cursor c = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		List<BalanceDto> list;

		try {
			String sql = "t_balance";
			String[] columns = null;
			// Null columns selects every column, which getBalanceDto then reads by position.
			c = db.query(sql, columns, null, null, null, null, null);

			list = new ArrayList<BalanceDto>();
			c.moveToFirst();

			while (!c.isAfterLast()) {
				list.add(getBalanceDto(c));
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return list;
	}


	/**
	 * 購入一覧表示
	 * @param raceY
	 * @param raceMd
	 * @param raceKey
	 * @return
	 */
	public List<BalanceDto> getDetail(String raceY, String raceMd, String raceKey) {
		Cursor c = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		List<BalanceDto> list;

		try {
			String sql = "t_balance";
			// The two placeholders in the selection below are filled in this order: year first,
			// then month-day.
			String[] selectionArgs = {raceY, raceMd};
			StringBuffer order = new StringBuffer();
			// Only whether raceKey is null matters; its value is never bound. A non-null key sorts
			// by venue code and numeric race number before registration time, while null sorts by
			// registration time and parent id only.
			if (raceKey != null) {
				// round(race_no) makes the sort numeric, so race 10 follows race 9 instead of race
				// 1.
				order.append("race_jo_cd,round(race_no),");
			}
			// Sorting by balance_parent_id after regist_time keeps rows that share a parent next
			// to each other.
			order.append("regist_time,balance_parent_id");

			c = db.query(
					sql,
					null,
					"race_y =? AND race_md = ? AND del_flg = '0'",
					selectionArgs,
					null,
					null,
					order.toString()
				);

			list = new ArrayList<BalanceDto>();

			c.moveToFirst();
			while (!c.isAfterLast()) {
				list.add(getBalanceDto(c));
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return list;
	}

	/**
	 * カラム別名設定
	 * @param tableColumn
	 * @param selection
	 * @return
	 */
	public String getNameAs(final String tableColumn, final String selection) {
		// Builds an aggregate column that keeps the column's name, e.g. ("payout", "SUM") gives
		// "SUM(payout) as payout", so the cursor column name matches the table column.
		return selection + "(" + tableColumn
			+ ") as " + tableColumn;
	}

	/**
	 * 集計情報を取得
	 * @return
	 */
	public List<BalanceDto> getSum() {
		Cursor c = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		List<BalanceDto> list;

		try {
			String sql = "t_balance";
			// The order here must match the indexes in getBalanceDtoSum: 0 year, 1 month-day, 2
			// yobi_cd, 3 money total, 4 payout total, 5 row count.
			String[] columns = {"race_y", "race_md", "yobi_cd", "SUM(money*child_count) as money"
				, getNameAs("payout", "SUM")
				, getNameAs("_id", "COUNT") };
			String selection = "del_flg= '0'";

			// Rows are grouped per day, and yobi_cd is not grouped, so SQLite takes its value from
			// one row of each group. Days come out newest first.
			c = db.query(
					sql,
					columns,
					selection,
					null,
					"race_y,race_md",
					null,
					"race_y desc,race_md desc"
				);

			list = new ArrayList<BalanceDto>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				list.add(getBalanceDtoSum(c));
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return list;
	}

	/**
	 * サマリー表示のデータを取得
	 * @param raceY
	 * @param raceMd
	 * @return
	 */
	public ArrayList getSum(String raceY, String raceMd) {
		// On success the list holds six positional entries: 0 row count, 1 money total, 2 payout
		// total, 3 return rate, 4 payout minus money, 5 child_count total. It stays empty when the
		// cursor does not hold exactly one row.
		ArrayList arrlist = new ArrayList();
		String[] columns = {getNameAs("_id", "COUNT"), "SUM(money*child_count) as money"
			, getNameAs("payout", "SUM")
			, getNameAs("child_count", "SUM") };
		String[] selectionArgs = {raceY, raceMd};
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;
		String sql = "t_balance";

		try {
			// No GROUP BY is given, so the aggregates cover every non-deleted row of the given day
			// in a single result row.
			c = db.query(
					sql,
					columns,
					"race_y =? AND race_md = ? AND del_flg = '0'",
					selectionArgs,
					null,
					null,
					null
				);

			if (c.getCount() == 1) {
				c.moveToFirst();
				arrlist.add(0, c.getInt(0));
				arrlist.add(1, c.getLong(1));
				arrlist.add(2, c.getLong(2));
				// The rate is computed only when both totals are positive, which also keeps the
				// divide away from zero; otherwise index 3 holds the Double 0.0 instead of a
				// BigDecimal.
				if ((c.getLong(2) > 0) && (c.getLong(1) > 0)) {
					BigDecimal bdDecimal = new BigDecimal("100");
					BigDecimal bdDecimal2 = BigDecimal.valueOf(c.getLong(2));
					// The quotient is cut to 3 decimals, multiplied by 100 and cut to 1 decimal.
					// Payout 2000 and money 3000 give 0.666, then 66.600, then 66.6.
					arrlist.add(3, bdDecimal2.divide(BigDecimal.valueOf(c.getLong(1))
							, 3, BigDecimal.ROUND_DOWN)
							.multiply(bdDecimal).setScale(1, BigDecimal.ROUND_DOWN));
				} else {
					arrlist.add(3, 0.0);
				}
				// Net result, e.g. payout 1500 minus money 1000 gives 500; it is negative when
				// less was paid out than spent.
				arrlist.add(4, c.getLong(2) - c.getLong(1));
				arrlist.add(5, c.getInt(3));
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return arrlist;
	}


	/**
	 * 払戻対象となるレースの情報を取得
	 * @param registTime
	 * @return
	 */
	public List<BalanceDto> getUpdatePayout(String registTime) {
		Cursor c = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "t_balance";
		// The "distinct" prefix on the first column makes the whole select distinct, so each race
		// appears once however many purchases it has.
		String[] columns = {"distinct race_y", "race_md", "race_jo_cd", "race_kai", "race_hi", "race_no", "yobi_cd"};
		// Fixed arguments for data_kbn <> '9', harai_flg <> '1' and del_flg = '0', in the order of
		// the placeholders below.
		String[] selectionArgs = {
				"9", "1", "0"
		};
		StringBuffer sb = new StringBuffer()
				.append("data_kbn <> ? and harai_flg <> ? and del_flg = ? ");
		if (registTime != null) {
			sb.append(" and regist_time = ? ");
			// The array is replaced, not extended, so that it holds four values once the
			// regist_time placeholder has been added.
			selectionArgs = new String[] {
					"9", "1", "0", registTime
			};
		}

		List<BalanceDto> list;

		try {

			c = db.query(sql, columns, sb.toString(),
					selectionArgs, null, null, "race_y,race_md,race_jo_cd,race_kai,race_hi,race_no");

			list = new ArrayList<BalanceDto>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				BalanceDto dto = new BalanceDto();
				dto.raceY = c.getString(0);
				dto.raceMd = c.getString(1);
				dto.raceJoCd = c.getString(2);
				dto.raceKai = c.getString(3);
				dto.raceHi = c.getString(4);
				dto.raceNo = c.getString(5);
				dto.yobiCd = c.getString(6);

				list.add(dto);
				c.moveToNext();
			}

		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return list;
	}

	/**
	 * オッズ更新対象となるレースの情報を取得
	 * @param raceY
	 * @param raceMd
	 * @return
	 */
	public List<BalanceDto> getOddsYPara(String raceY, String raceMd) {
		Cursor c = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "t_balance";
		// The column order fixes the getString indexes 0 to 7 read in the loop below.
		String[] columns = new String[] {"race_y", "race_md", "race_jo_cd", "race_kai", "race_hi", "race_no", "yobi_cd", "shikibetsu" };
		String selection = "race_y = ? and race_md = ? and data_kbn <> ? and odds_flg <> ? and del_flg = ?";
		// Excludes data_kbn '9', odds_flg '4' and deleted rows for the given day.
		String[] selectionArgs = { raceY, raceMd, "9", "4", "0" };
		// race_kai and race_hi are selected but not grouped, so their values come from one row of
		// each group.
		String groupBy = "race_y,race_md,race_jo_cd,race_no,yobi_cd,shikibetsu";
		List<BalanceDto> list;

		try {
			// The groupBy string is passed twice, as GROUP BY and as ORDER BY, so there is one row
			// per race and bet type, sorted by the same keys.
			c = db.query(sql, columns, selection, selectionArgs, groupBy, null, groupBy);
			list = new ArrayList<BalanceDto>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				BalanceDto dto = new BalanceDto();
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

		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return list;
	}

	/**
	 * 払戻対象となるレースの情報を取得
	 * @return
	 */
	public List<BalanceDto> getRaceYPara() {
		Cursor c = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "t_balance";
		// Unlike getUpdatePayout, no race_no is selected, so the result holds one row per day and
		// venue rather than per race.
		String[] columns = new String[] {"distinct race_y", "race_md", "race_jo_cd", "race_kai", "race_hi", "yobi_cd" };
		String selection = "data_kbn <> ? and harai_flg <> ? and del_flg = ? ";
		String[] selectionArgs = { "9", "1", "0" };
		String groupBy = "race_y,race_md,race_jo_cd,race_kai,race_hi";
		List<BalanceDto> list;

		try {
			// groupBy is passed only as the ORDER BY argument; the distinct select does the
			// de-duplication.
			c = db.query(sql, columns, selection, selectionArgs, null, null, groupBy);
			list = new ArrayList<BalanceDto>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				BalanceDto dto = new BalanceDto();
				dto.raceY = c.getString(0);
				dto.raceMd = c.getString(1);
				dto.raceJoCd = c.getString(2);
				dto.raceKai = c.getString(3);
				dto.raceHi = c.getString(4);
				dto.yobiCd = c.getString(5);

				list.add(dto);
				c.moveToNext();
			}

		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return list;
	}

	/**
	 * 式別8の購入データから、着順ごとの購入馬番マップを作成
	 * @param dto
	 * @return 1着・2着・3着それぞれのマップ
	 */
	public Map<String, String>[] getU3tList(HrRaceDto dto) {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Index 0, 1 and 2 of the returned array are these three maps; each collects marks through
		// StringUtil.addMap.
		HashMap<String, String> first = new HashMap<String, String>();
		HashMap<String, String> second = new HashMap<String, String>();
		HashMap<String, String> third = new HashMap<String, String>();
		Cursor c = null;

		try {
			String sql = "t_balance";
			String[] columns = {"houshiki", "mark1", "mark2", "mark3"};
			String selection = "race_y = ? and race_md = ? and race_jo_cd = ? and race_kai = ? and race_hi = ? and race_no = ? and shikibetsu = ? and del_flg = ? ";
			// Only rows of shikibetsu 8 that are not deleted are read for the given race.
			String[] selectionArgs = {
					dto.raceY, dto.raceMd, dto.raceJoCd, dto.raceKai, dto.raceHi, dto.raceNo,
					String.valueOf(8),
					"0"
			};
			c = db.query(sql, columns, selection, selectionArgs, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String houshiki = c.getString(0);
				String mark1 = c.getString(1);
				String mark2 = c.getString(2);
				String mark3 = c.getString(3);
				// Houshiki "0", "1" and "6" take the else branch, which maps mark1, mark2 and
				// mark3 to the first, second and third map in turn. Any other code not listed
				// below adds nothing.
				if (!"0".equals(houshiki) && !"1".equals(houshiki) && !"6".equals(houshiki)) {
					if ("2".equals(houshiki)) {
						StringUtil.addMap(first, mark1, true);
						StringUtil.addMap(second, mark1, true);
						StringUtil.addMap(third, mark1, true);
					} else if ("3".equals(houshiki)) {
						StringUtil.addMap(first, mark1, true);
						StringUtil.addMap(second, mark3, true);
						StringUtil.addMap(third, mark3, true);
					} else if ("4".equals(houshiki)) {
						StringUtil.addMap(first, mark3, true);
						StringUtil.addMap(second, mark1, true);
						StringUtil.addMap(third, mark3, true);
					} else if ("5".equals(houshiki)) {
						StringUtil.addMap(first, mark3, true);
						StringUtil.addMap(second, mark3, true);
						StringUtil.addMap(third, mark1, true);
					} else if ("7".equals(houshiki)) {
						StringUtil.addMap(first, mark1, true);
						StringUtil.addMap(second, mark3, true);
						StringUtil.addMap(third, mark2, true);
					} else if ("8".equals(houshiki)) {
						StringUtil.addMap(first, mark3, true);
						StringUtil.addMap(second, mark1, true);
						StringUtil.addMap(third, mark2, true);
					} else if ("9".equals(houshiki)) {
						StringUtil.addMap(first, mark1, true);
						StringUtil.addMap(first, mark3, true);
						StringUtil.addMap(second, mark1, true);
						StringUtil.addMap(second, mark3, true);
						StringUtil.addMap(third, mark1, true);
						StringUtil.addMap(third, mark3, true);
					} else if ("A".equals(houshiki)) {
						StringUtil.addMap(first, mark1, true);
						StringUtil.addMap(first, mark2, true);
						StringUtil.addMap(first, mark3, true);
						StringUtil.addMap(second, mark1, true);
						StringUtil.addMap(second, mark2, true);
						StringUtil.addMap(second, mark3, true);
						StringUtil.addMap(third, mark1, true);
						StringUtil.addMap(third, mark2, true);
						StringUtil.addMap(third, mark3, true);
					}
				} else {
					StringUtil.addMap(first, mark1, true);
					StringUtil.addMap(second, mark2, true);
					StringUtil.addMap(third, mark3, true);
				}
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return new Map[]{first, second, third};
	}

	/**
	 * 払戻の更新を行う
	 * @param dto
	 * @param shikibetsu
	 * @param returnFlg
	 * @param payout
	 */
	public void updateHenkan(HrRaceDto dto, int shikibetsu, String returnFlg, String payout) {
		// 返還フラグと返還金額を更新する
		if (!"00".equals(returnFlg)
				&& !"0000".equals(returnFlg)
				&& !"000000".equals(returnFlg)) {
			// Nothing is written unless returnFlg is exactly "00", "0000" or "000000"; any other
			// length or content returns here.
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		try {
			// The payout is recomputed from each row's stored money. With money 500, child_count 2
			// and payout argument 350, 500 / 100 * 2 * 350 gives 3500. return_flg is set to '1'
			// for every row of the race and bet type, with no del_flg or harai_flg filter.
			String sql = "update t_balance set data_kbn = ?, return_flg = '1', payout = money / 100 * child_count * ?  "
					+ "where race_y = ? and race_md = ? and race_jo_cd = ? and race_kai = ? and race_hi = ? and race_no = ? and shikibetsu = ? ";
			// Bind values follow the placeholder order: data_kbn, payout, then the six race keys
			// and the shikibetsu.
			db.execSQL(sql, new String[]{
				dto.dataKbn, payout, dto.raceY, dto.raceMd, dto.raceJoCd, dto.raceKai, dto.raceHi, dto.raceNo, String.valueOf(shikibetsu)
			});
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 払戻の更新を行う
	 * @param oddsDao
	 * @param dto
	 * @param shikibetsu
	 * @param yen
	 * @param harai
	 */
	public void updatePayout(OddsDao oddsDao, HrRaceDto dto, int shikibetsu, String[] yen, Integer[] harai) {
		// getDetail opens and closes its own readable database, so it must finish before the
		// writable database below is opened; an empty result returns without opening a
		// transaction.
		List<BalanceDto> list = getDetail(dto, shikibetsu);

		if (list.size() < 1) return;
		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		try {
			for (BalanceDto balance: list) {
				// setPayout gets the open database and each row; only rows for which it returns
				// true are written, and the DTO's returnFlg and payout at that point are the
				// values stored.
				if (oddsDao.setPayout(db, balance, yen, harai, dto)) {
					StringBuffer sb = new StringBuffer();
					sb.append("update ");
					sb.append("t_balance");
					sb.append(" set ");
					sb.append("return_flg");
					sb.append(" = ?, ");
					sb.append("payout");
					sb.append(" = ? ");
					sb.append(" where ");
					sb.append("_id");
					sb.append(" = ? ");
					db.execSQL(sb.toString(), new String[]{
						balance.returnFlg, String.valueOf(balance.payout), String.valueOf(balance.id)
					});
				}
			}

			// All row updates share one transaction, so an exception from setPayout or execSQL
			// discards every update of this call.
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * レース情報の更新を行う
	 * @param dto
	 */
	public void updateRaceInfo(HrRaceDto dto, boolean dataKbnChangeFlg, boolean oddsFlgChangeFlg, boolean haraiFlgChangeFlg) {

		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		try {
			StringBuffer sb = new StringBuffer();
			List<String> bindArgs = new ArrayList<String>();
			sb.append("update t_balance set ");
			// Each enabled flag adds one "column = ?" and its value to bindArgs in the same order,
			// so placeholders and arguments stay aligned.
			if (dataKbnChangeFlg) {
				sb.append("data_kbn = ?");
				bindArgs.add(dto.dataKbn);
			}
			if (oddsFlgChangeFlg) {
				// A comma goes before a clause only if an earlier clause was added, so any
				// combination of the three flags yields a comma-separated list.
				if (dataKbnChangeFlg) {
					sb.append(", ");
				}
				sb.append("odds_flg = ?");
				bindArgs.add(dto.oddsFlg);
			}
			if (haraiFlgChangeFlg) {
				if (dataKbnChangeFlg || oddsFlgChangeFlg) {
					sb.append(", ");
				}
				sb.append("harai_flg = ?");
				bindArgs.add(dto.haraiFlg);
			}
			if ("9".equals(dto.dataKbn)) {
				// When data_kbn is "9", every matching row also gets return_flg '1' and a payout
				// equal to money times child_count, e.g. money 300 and child_count 2 give 600.
				sb.append(", return_flg = '1', payout = money * child_count ");
			}

			sb.append(" where race_y = ? and race_md = ? and race_jo_cd = ? and race_kai = ? and race_hi = ? and race_no = ?");
			// The race keys are added after the SET values because their placeholders come last in
			// the SQL.
			bindArgs.add(dto.raceY);
			bindArgs.add(dto.raceMd);
			bindArgs.add(dto.raceJoCd);
			bindArgs.add(dto.raceKai);
			bindArgs.add(dto.raceHi);
			bindArgs.add(dto.raceNo);

			db.execSQL(sb.toString(), bindArgs.toArray());

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 指定したレースに対する、対応する式別分の払戻可能なデータを取得
	 * @param dto
	 * @param shikibetsu
	 * @return
	 */
	private List<BalanceDto> getDetail(HrRaceDto dto, int shikibetsu) {
		Cursor c = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "t_balance";
		// Only rows of the race and bet type that are not deleted and whose harai_flg is not '1'
		// are returned.
		String selection = "race_y = ? and race_md = ? and race_jo_cd = ? and race_kai = ? and race_hi = ? and race_no = ? and shikibetsu = ? and harai_flg <> ? and del_flg = ? ";
		String[] selectionArgs = {
				dto.raceY, dto.raceMd, dto.raceJoCd, dto.raceKai, dto.raceHi, dto.raceNo,
				String.valueOf(shikibetsu),
				"1",
				"0"
		};

		List<BalanceDto> list;

		try {
			// Null columns selects the full row, as getBalanceDto needs.
			c = db.query(sql, null, selection, selectionArgs, null, null, null);
			list = new ArrayList<BalanceDto>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				list.add(getBalanceDto(c));
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return list;
	}

	/**
	 * 未確定の購入情報を日別に集計して取得
	 * @return
	 */
	public List<BalanceDto> getUnFixedSum() {
		Cursor c = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "t_balance";
		// Same column layout as getSum() so getBalanceDtoSum can read both results by position.
		String[] columns = {"race_y", "race_md", "yobi_cd", "SUM(money*child_count) as money"
			, getNameAs("payout", "SUM")
			, getNameAs("_id", "COUNT")};
		// Rows with data_kbn '9' or harai_flg '1' are left out, so each day's totals cover only
		// the rest.
		String selection = "data_kbn <> ? and harai_flg <> ? and del_flg = '0'";
		String[] selectionArgs = {"9", "1"};
		String groupBy = "race_y,race_md";
		List<BalanceDto> list;


		try {
			c = db.query(
					sql,
					columns,
					selection,
					selectionArgs,
					groupBy,
					null,
					"race_y desc,race_md desc"
				);


			list = new ArrayList<BalanceDto>();

			c.moveToFirst();
			while (!c.isAfterLast()) {
				list.add(getBalanceDtoSum(c));
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return list;
	}

	/**
	 * 購入情報を購入履歴情報でリンクさせるためのIDを指定してインサートする
	 * @param balanceDto
	 * @param balanceHistoryId
	 */
	public Long save(PurchaseDto balanceDto, Long balanceHistoryId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		long rowId = 0L;
		try {
			ContentValues values = new ContentValues();
			values.put("balance_history_id", balanceHistoryId);
			// The parent id starts at 0 and is replaced below by the new row's own id.
			values.put("balance_parent_id", 0);
			values.put("race_y", balanceDto.raceY);
			values.put("race_md", balanceDto.raceMd);
			values.put("race_jo_cd", balanceDto.raceJoCd);
			values.put("race_kai", balanceDto.raceKai);
			values.put("race_hi", balanceDto.raceHi);
			values.put("race_no", balanceDto.raceNo);
			values.put("yobi_cd", balanceDto.yobiCd);
			values.put("houshiki", balanceDto.houshiki);
			values.put("shikibetsu", balanceDto.shikibetsu);
			values.put("kaime1", balanceDto.kaime1);
			values.put("kaime2", balanceDto.kaime2);
			values.put("child_count", balanceDto.childCount);
			values.put("mark1", balanceDto.mark1);
			values.put("mark2", balanceDto.mark2);
			values.put("mark3", balanceDto.mark3);
			values.put("odds", balanceDto.stringOdds);
			// money is stored as 100 times the DTO value, e.g. 3 is stored as 300.
			values.put("money", balanceDto.money * 100);
			values.put("regist_time", balanceDto.registTime);
			values.put("data_kbn", balanceDto.dataKbn);
			values.put("odds_flg", balanceDto.oddsFlg);
			values.put("harai_flg", balanceDto.haraiFlg);
			// del_flgは常に0でインサートする
			values.put("del_flg", "0");

			// For data_kbn "9" the row is inserted with return_flg 1 and the full stake as payout:
			// money 3 and childCount 2 give 3 * 100 * 2 = 600.
			if ("9".equals(balanceDto.dataKbn)) {
				values.put("return_flg", 1);
				values.put("payout", balanceDto.money * 100 * balanceDto.childCount);
			} else {
				values.put("return_flg", 0);
				values.put("payout", 0);
			}

			// The insert and the self-referencing parent update share the transaction, so the row
			// is never committed with parent id 0. An insert returning 42 gets balance_parent_id
			// 42.
			rowId = db.insert("t_balance", null, values);
			ContentValues uptValues = new ContentValues();
			uptValues.put("balance_parent_id", rowId);
			String[] whereArgs = {String.valueOf(rowId)};
			db.update("t_balance", uptValues, "_id = ?",
					whereArgs);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		return rowId;
	}

	/**
	 * BalanceDaoクラスのメソッド。t_balanceへのインサートを行う。
	 * @param list
	 * @param balanceHistoryId
	 * @param balanceParentId
	 * @param registTime
	 */
	public void insert(ArrayList<BalanceDto> list, Long balanceHistoryId, Long balanceParentId, String registTime) {
		// Unlike save, money and payout are stored as the DTO holds them, with no factor of 100,
		// and every row gets the passed parent id and regist time.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();

		try {
			for (int i = 0; i < list.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("balance_history_id", balanceHistoryId);
				values.put("balance_parent_id", balanceParentId);
				values.put("race_y", list.get(i).raceY);
				values.put("race_md", list.get(i).raceMd);
				values.put("race_jo_cd", list.get(i).raceJoCd);
				values.put("race_kai", list.get(i).raceKai);
				values.put("race_hi", list.get(i).raceHi);
				values.put("race_no", list.get(i).raceNo);
				values.put("yobi_cd", list.get(i).yobiCd);
				values.put("houshiki", list.get(i).houshiki);
				values.put("shikibetsu", list.get(i).shikibetsu);
				values.put("kaime1", list.get(i).kaime1);
				values.put("kaime2", list.get(i).kaime2);
				values.put("child_count", list.get(i).childCount);
				values.put("mark1", list.get(i).mark1);
				// mark2, mark3 and odds are put only when non-null, so a missing value leaves the
				// column to its table default.
				if (list.get(i).mark2 != null) values.put("mark2", list.get(i).mark2);
				if (list.get(i).mark3 != null) values.put("mark3", list.get(i).mark3);
				if (list.get(i).stringOdds != null) values.put("odds", list.get(i).stringOdds);
				values.put("money", list.get(i).money);
				values.put("regist_time", registTime);
				values.put("data_kbn", list.get(i).dataKbn);
				values.put("odds_flg", list.get(i).oddsFlg);
				values.put("harai_flg", list.get(i).haraiFlg);
				values.put("return_flg", list.get(i).returnFlg);
				values.put("payout", list.get(i).payout);
				values.put("del_flg", "0");
				// The new row id is written back into the DTO, and its parentPosition and childFlg
				// are reset, so the caller's list reflects the stored rows.
				list.get(i).id = db.insert("t_balance", null, values);
				list.get(i).parentPosition = 0;
				list.get(i).childFlg = false;

			}
			// All rows of the list commit together or not at all.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * BalanceDaoクラスのメソッド。t_balanceの削除を行う。
	 * @param id
	 */
	public void delete(Long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();

		try {
			String[] whereArgs = {String.valueOf(id)};
			// Removes the row physically, unlike deleteBalanceKari, which only marks it.
			db.delete("t_balance", "_id=? ", whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * BalanceDaoクラスのメソッド。del_flgを元にデータの削除を行う。
	 */
	public void deleteBalanceByDelFlg() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();

		try {
			String sql = "del_flg= '1'";
			// Physically removes every row already marked del_flg '1', such as rows marked by
			// deleteBalanceKari.
			db.delete("t_balance", sql, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * t_balanceから購入情報を取得する。
	 * @return
	 */
	public List<BalanceDto> getBalancePutInfo() {
		List<BalanceDto> list = new ArrayList<BalanceDto>();

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = null;

		try {
			String sql = "t_balance";
			String[] parameters = {"0"};
			// The column order fixes the getters' indexes 0 to 17 in the loop below.
			c = db.query(sql, new String[] {
				"_id", "server_id", "race_y", "race_md", "race_jo_cd", "race_kai",
				"race_hi", "race_no", "houshiki", "shikibetsu", "child_count", "mark1",
				"mark2", "mark3", "money", "del_flg", "terminal_regist_time", "number"
			}, "sync_flg = ? ", parameters, null, null, null);
			if (c != null) {
				BalanceDto dto = null;
				c.moveToFirst();
				while (!c.isAfterLast()) {
					dto = new BalanceDto();
					dto.id = c.getLong(0);
					dto.serverId = c.getString(1);
					dto.raceY = c.getString(2);
					dto.raceMd = c.getString(3);
					dto.raceJoCd = c.getString(4);
					dto.raceKai = c.getString(5);
					dto.raceHi = c.getString(6);
					dto.raceNo = c.getString(7);
					dto.houshiki = c.getString(8);
					dto.shikibetsu = c.getString(9);
					dto.childCount = c.getInt(10);
					dto.mark1 = c.getString(11);
					dto.mark2 = c.getString(12);
					dto.mark3 = c.getString(13);
					dto.money = c.getLong(14);
					dto.delFlg = c.getString(15);
					dto.terminalRegistTime = c.getString(16);
					dto.number = c.getString(17);

					list.add(dto);
					c.moveToNext();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return list;
	}

	/**
	 * BalanceDaoクラスのメソッド。sync_flg・del_flgを更新して論理削除を行う。
	 * @param id
	 */
	public void deleteBalanceKari(Long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues updateValues = new ContentValues();
			// Setting sync_flg to '0' makes the deleted row show up again in getBalancePutInfo.
			updateValues.put("sync_flg", "0");
			updateValues.put("del_flg", "1");
			String whereClause = "_id = ?";
			String[] whereArgs = {String.valueOf(id)};
			db.update("t_balance", updateValues, whereClause,
					whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * BalanceDaoクラスのメソッド。server_idを元に削除を行う。
	 * @param id
	 */
	public void deleteBalanceByServerId(Long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();

		try {
			String[] whereArgs = {String.valueOf(id)};
			db.delete("t_balance", "server_id=? ", whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 指定レース年月日の購入件数をカウント
	 * @param raceY
	 * @param raceMd
	 * @return
	 */
	public int getRaceYMDCount(String raceY, String raceMd) {
		Cursor c = null;
		SQLiteDatabase db = helper.getReadableDatabase();

		int count = 0;
		try {
			// Counts only rows of the given day with del_flg '0'.
			String[] selectionArgs = {raceY, raceMd, "0",};
			c = db.query(
				"t_balance",
				new String[]{"count(*)"},
				"race_y = ? and race_md = ? and del_flg = ? ",
				selectionArgs,
				null,
				null,
				null
			);

			// count(*) returns one row even when nothing matches, in which case it holds 0.
			if (c.getCount() == 1) {
				c.moveToFirst();
				count = c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}

		return count;
	}

	/**
	 * 同じserver_idの購入情報が未登録の場合にインサートする
	 * @param dto
	 */
	public void updateBalanceInfo(BalanceDto dto) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = null;

		db.beginTransaction();
		int count = 0;

		try {

			// The lookup and the insert run in one transaction, so a row whose server_id already
			// exists is skipped instead of duplicated.
			cursor = db.query(
				"t_balance",
				new String[]{"count(*)"},
				"server_id = ?",
				new String[]{String.valueOf(dto.serverId)},
				null,
				null,
				null
			);

			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}

			if (count == 0) {
				String sql = "t_balance";
				ContentValues values = new ContentValues();
				values.put("server_id", dto.serverId);
				values.put("balance_history_id", dto.balanceHistoryId);
				// Whatever parent id the DTO carries is replaced below by the new row's own id, as
				// in save.
				values.put("balance_parent_id", dto.balanceParentId);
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
				values.put("odds", dto.odds);
				values.put("money", dto.money);
				values.put("regist_time", dto.registTime);
				values.put("data_kbn", dto.dataKbn);
				values.put("odds_flg", dto.oddsFlg);
				values.put("return_flg", dto.returnFlg);
				values.put("payout", dto.payout);
				values.put("harai_flg", dto.haraiFlg);
				values.put("sync_flg", dto.syncFlg);
				values.put("del_flg", dto.delFlg);
				long rowId = db.insert(sql, null, values);
				ContentValues uptValues = new ContentValues();
				uptValues.put("balance_parent_id", rowId);
				String[] whereArgs = {String.valueOf(rowId)};
				db.update("t_balance", uptValues, "_id = ?",
						whereArgs);
				// The transaction is marked successful only when a row was inserted; otherwise it
				// ends without any change.
				db.setTransactionSuccessful();
			}

		} finally {
			// The cursor is closed before the transaction ends and the database closes.
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * t_balanceのserver_idとsync_flgを更新する。
	 * @param balanceId
	 * @param serverId
	 * @param syncFlg
	 * @param db
	 */
	public void updateBalancePutInfo(Long balanceId, Long serverId,
			String syncFlg, SQLiteDatabase db) {
		// Runs on the caller's database without its own transaction or close, so the caller owns
		// the transaction and the connection.
		ContentValues updateValues = new ContentValues();
		updateValues.put("server_id", serverId);
		updateValues.put("sync_flg", syncFlg);
		String whereClause = "_id = ?";
		String[] whereArgs = {String.valueOf(balanceId)};
		db.update("t_balance", updateValues, whereClause,
				whereArgs);
	}

	/**
	 * 購入情報を更新する
	 * @param id
	 * @param terminalRegistTime
	 * @param number
	 */
	public void setRegistTimeAndNumber(Long id, String terminalRegistTime,
			Long number) {

		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		try {
			ContentValues values = new ContentValues();
			// Sets the terminal registration time and number for the row with this _id.
			values.put("terminal_regist_time", terminalRegistTime);
			values.put("number", number);
			String whereClause = "_id = ?";
			String[] whereArgs = {String.valueOf(id)};
			db.update("t_balance", values, whereClause,
					whereArgs);
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * BalanceDtoクラスをt_balanceテーブルのレコードから作成
	 * @param c
	 * @return
	 */
	private BalanceDto getBalanceDto(Cursor c) {
		BalanceDto dto = new BalanceDto();
		// Indexes 0 to 26 assume the table's column order from a full-row query; a query with
		// fewer or reordered columns would fill the wrong fields.
		dto.id = c.getLong(0);
		dto.serverId = c.getString(1);
		dto.balanceHistoryId = c.getLong(2);
		dto.balanceParentId = c.getLong(3);
		dto.raceY = c.getString(4);
		dto.raceMd = c.getString(5);
		dto.raceJoCd = c.getString(6);
		dto.raceKai = c.getString(7);
		dto.raceHi = c.getString(8);
		dto.raceNo = c.getString(9);
		dto.yobiCd = c.getString(10);
		dto.houshiki = c.getString(11);
		dto.shikibetsu = c.getString(12);
		dto.kaime1 = c.getString(13);
		dto.kaime2 = c.getString(14);
		dto.childCount = c.getInt(15);
		dto.mark1 = c.getString(16);
		dto.mark2 = c.getString(17);
		dto.mark3 = c.getString(18);
		// Odds text that is null, empty, or contains '*' or '-' is kept only as text with odds
		// null; "12.5" gives odds 12.5 and text "12.5".
		if (c.isNull(19) || "".equals(c.getString(19)) || c.getString(19).contains("*")
				|| c.getString(19).contains("-")) {
			dto.odds = null;
			dto.stringOdds = c.getString(19);
		} else {
			dto.odds = c.getDouble(19);
			dto.stringOdds = c.getString(19);
		}
		dto.money = c.getLong(20);
		dto.registTime = c.getString(21);
		dto.dataKbn = c.getString(22);
		dto.oddsFlg = c.getString(23);
		dto.haraiFlg = c.getString(24);
		dto.returnFlg = c.getString(25);
		dto.payout = c.getLong(26);

		return dto;
	}

	/**
	 * 保有情報のサマリーをBalanceDtoクラスに格納
	 * @param c
	 * @return
	 */
	private BalanceDto getBalanceDtoSum(Cursor c) {
		BalanceDto dto = new BalanceDto();
		// Indexes 0 to 5 match the column order of getSum() and getUnFixedSum().
		dto.raceY = c.getString(0);
		dto.raceMd = c.getString(1);
		dto.yobiCd = c.getString(2);
		dto.money = c.getLong(3);
		dto.payout = c.getLong(4);
		dto.kensu = c.getInt(5);
		// Net result, e.g. payout 800 and money 1000 give -200.
		dto.total = dto.payout - dto.money;
		// As in getSum(String, String), the rate is cut to 3 decimals, multiplied by 100 and cut
		// to 1 decimal; payout 1234 and money 1000 give "123.4". Without a positive payout and
		// money it is "0.0".
		if ((dto.payout > 0) && (dto.money > 0)) {
			BigDecimal bdDecimal = new BigDecimal("100");
			BigDecimal bdDecimal2 = BigDecimal.valueOf(dto.payout.longValue());
			dto.sumKaishu = String.valueOf(bdDecimal2.divide(BigDecimal.valueOf(dto.money.longValue())
					, 3, BigDecimal.ROUND_DOWN)
					.multiply(bdDecimal).setScale(1, BigDecimal.ROUND_DOWN));
		} else {
			dto.sumKaishu = "0.0";
		}

		return dto;
	}

}
