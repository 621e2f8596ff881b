/*
 * Reads and updates pair odds stored in hr_uw_odds for each race and ordered horse pair (uma1,
 * uma2), using the uma_odds column for shikibetsu '4' and wide_lodds for '5'. getChildList turns a
 * bet's mark strings into an uma1/uma2 IN filter shaped by houshiki, queries the main or temp
 * table, and maps each row by column position into HrUwOddsDto. setPayout reuses that expansion on
 * the temp table to match each result pair against a bet and to total payouts and refunds onto the
 * BalanceDto. createTempTable builds hr_uw_odds_temp, whose odds updatePurchase copies into
 * t_purchase and t_balance.
 */
package jp.galvevex.ar.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.dto.HrUwOddsDto;
import jp.galvevex.ar.dto.OddsDto;
import jp.galvevex.ar.util.StringUtil;

public class HrUwOddsDao extends OddsDao {

	/** 馬単の更新クエリ */
	private static final String UMA_ODDS_QUERY = "update TABLE_NAME   set odds = (       select hr_uw_odds_temp.uma_odds         from hr_uw_odds_temp        where TABLE_NAME.race_y = hr_uw_odds_temp.race_y          and TABLE_NAME.race_md = hr_uw_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_uw_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_uw_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_uw_odds_temp.race_hi          and TABLE_NAME.race_no = hr_uw_odds_temp.race_no          and TABLE_NAME.shikibetsu = '4'          and TABLE_NAME.houshiki = '0'          and hr_uw_odds_temp.uma1 = TABLE_NAME.mark1          and hr_uw_odds_temp.uma2 = TABLE_NAME.mark2   ) where exists(       select 1         from hr_uw_odds_temp        where TABLE_NAME.race_y = hr_uw_odds_temp.race_y          and TABLE_NAME.race_md = hr_uw_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_uw_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_uw_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_uw_odds_temp.race_hi          and TABLE_NAME.race_no = hr_uw_odds_temp.race_no          and TABLE_NAME.shikibetsu = '4'          and TABLE_NAME.houshiki = '0'          and hr_uw_odds_temp.uma1 = TABLE_NAME.mark1          and hr_uw_odds_temp.uma2 = TABLE_NAME.mark2   )";

	/** ワイドの更新クエリ */
	private static final String WIDE_ODDS_QUERY = "update TABLE_NAME   set odds = (       select hr_uw_odds_temp.wide_lodds         from hr_uw_odds_temp        where TABLE_NAME.race_y = hr_uw_odds_temp.race_y          and TABLE_NAME.race_md = hr_uw_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_uw_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_uw_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_uw_odds_temp.race_hi          and TABLE_NAME.race_no = hr_uw_odds_temp.race_no          and TABLE_NAME.shikibetsu = '5'          and TABLE_NAME.houshiki = '0'          and hr_uw_odds_temp.uma1 = TABLE_NAME.mark1          and hr_uw_odds_temp.uma2 = TABLE_NAME.mark2   ) where exists(       select 1         from hr_uw_odds_temp        where TABLE_NAME.race_y = hr_uw_odds_temp.race_y          and TABLE_NAME.race_md = hr_uw_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_uw_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_uw_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_uw_odds_temp.race_hi          and TABLE_NAME.race_no = hr_uw_odds_temp.race_no          and TABLE_NAME.shikibetsu = '5'          and TABLE_NAME.houshiki = '0'          and hr_uw_odds_temp.uma1 = TABLE_NAME.mark1          and hr_uw_odds_temp.uma2 = TABLE_NAME.mark2   )";

	/**
	 * 指定したレースの馬単、ワイドのオッズを取得します。
	 */
	@Override
    public List<HrUwOddsDto> getChildList(Object dto, String mark1, String mark2, String mark3, boolean tempTbl) {
		// Opens its own readable database and closes it in finally, after the inner overload has
		// already closed its cursor.
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			return getChildList(db, dto, mark1, mark2, mark3,tempTbl);
		} finally {
			db.close();
		}
	}

	/**
	 * Takes an open database so that setPayout can run the same query on the caller's connection
	 * without closing it.
	 */
	private List<HrUwOddsDto> getChildList(SQLiteDatabase db, Object dto, String mark1, String mark2, String mark3, boolean tempTbl) {
		Cursor cursor = null;

		// houshiki, shikibetsu and the year are read through an OddsDto built from the given dto,
		// which setPayout passes as a BalanceDto.
		OddsDto dto1 = new HrUwOddsDto();
		dto1.setOddsDto(dto);
		try {
			String[] work1 = split(mark1);
			String[] work2 = split(mark2);
			String[] work3 = split(mark3);

			// SQL分の　WHERE句を生成
			String tmpValue1 = null;
			String tmpValue2 = null;
			String[] tmpArg = null;
			// houshiki '0' matches uma1 in work1 and uma2 in work2, and '2' puts both horses in
			// work1, while '1' and '3' also match the reversed order. For '1' with work1 [3] and
			// work2 [5,7], tmpArg is 3,5,7 then 5,7,3, following the placeholders of the forward
			// clause and then the reversed one added below.
			if ("0".equals(dto1.houshiki)) {
				tmpArg = join(work1,work2);
				// Placeholder lists are sized from the same arrays that fill tmpArg, so the bind
				// count matches the arguments.
				tmpValue1 = getStmt(work1.length);
				tmpValue2 = getStmt(work2.length);
			} else if ("1".equals(dto1.houshiki)) {
				tmpArg = join(join(work1, work2), work2, work1);
				tmpValue1 = getStmt(work1.length);
				tmpValue2 = getStmt(work2.length);
			} else if ("2".equals(dto1.houshiki)) {
				tmpArg = join(work1, work1);
				tmpValue1 = getStmt(work1.length);
				tmpValue2 = getStmt(work1.length);
			} else if ("3".equals(dto1.houshiki)) {
				tmpArg = join(join(work1, work3), work3, work1);
				tmpValue1 = getStmt(work1.length);
				tmpValue2 = getStmt(work3.length);
			}

			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("(uma1 in (");
			sqlBuf.append(tmpValue1);
			sqlBuf.append(") and uma2 in (");
			sqlBuf.append(tmpValue2);
			sqlBuf.append(")) ");

			// The reversed clause reuses the two placeholder lists swapped, which relies on the
			// second half of tmpArg already being in that swapped order.
			if ("3".equals(dto1.houshiki) || "1".equals(dto1.houshiki)) {
				sqlBuf.append(" or (uma1 in (");
				sqlBuf.append(tmpValue2);
				sqlBuf.append(") and uma2 in (");
				sqlBuf.append(tmpValue1);
				sqlBuf.append(")) ");
			}

			// ソート順を生成
			StringBuffer orderSQLBuf = new StringBuffer();
			// Rows come back ordered by popularity for the bet type, then by horse numbers.
			if ("4".equals(dto1.shikibetsu)) {
				// 馬単
				orderSQLBuf.append("uma_ninki,uma1,uma2");
			} else {
				// ワイド
				orderSQLBuf.append("wide_ninki,uma1,uma2");
			}

			// A null column list returns every column, and getHrUwOddsDto reads them by position,
			// so the table's column order must match the layout in createTempTable.
			cursor = db.query(
					getTableName(db, dto1.getYPara(), tempTbl),
					null,
					sqlBuf.toString(),
					tmpArg,
					null, null,
					orderSQLBuf.toString());

			List<HrUwOddsDto> list = new ArrayList<HrUwOddsDto>();
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				HrUwOddsDto rtnDto = getHrUwOddsDto(cursor);
				list.add(rtnDto);
				cursor.moveToNext();
			}
			return list;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public HrUwOddsDao(Context context) {
		super(context);

		// Sets the table name and odds columns on fields inherited from OddsDao.
		tableName = "hr_uw_odds";
		oddsColumns = new String[] {"uma_odds", "wide_lodds", "wide_hodds"};
	}

	/**
	 * カーソルから馬単・ワイドオッズDtoに値をセットします。
	 */
	private HrUwOddsDto getHrUwOddsDto(Cursor cursor) {
		HrUwOddsDto dto = new HrUwOddsDto();

		dto.id = cursor.getLong(0);
		dto.raceY = cursor.getString(1);
		dto.raceMd = cursor.getString(2);
		dto.raceJoCd = cursor.getString(3);
		dto.raceKai = cursor.getString(4);
		dto.raceHi = cursor.getString(5);
		dto.raceNo = cursor.getString(6);
		dto.uma1 = cursor.getInt(7);
		dto.uma2 = cursor.getInt(8);

		// A null or empty cell, or one containing '*' or '-', leaves the numeric odds null but
		// keeps the raw text. For example '12.3' gives 12.3, while '---' gives null with the text
		// '---'.
		if (cursor.isNull(9) || "".equals(cursor.getString(9)) || cursor.getString(9).contains("*") || cursor.getString(9).contains("-")) {
			dto.umaOdds = null;
			dto.stringUmaOdds = cursor.getString(9);
		} else {
			dto.umaOdds = cursor.getDouble(9);
			dto.stringUmaOdds = cursor.getString(9);
		}

		if (cursor.isNull(10) || "".equals(cursor.getString(10)) || cursor.getString(10).contains("*") || cursor.getString(10).contains("-")) {
			dto.wideLodds = null;
			dto.stringWideLodds = cursor.getString(10);
		} else {
			dto.wideLodds = cursor.getDouble(10);
			dto.stringWideLodds = cursor.getString(10);
		}

		if (cursor.isNull(11) || "".equals(cursor.getString(11)) || cursor.getString(11).contains("*") || cursor.getString(11).contains("-")) {
			dto.wideHodds = null;
			dto.stringWideHodds = cursor.getString(11);
		} else {
			dto.wideHodds = cursor.getDouble(11);
			dto.stringWideHodds = cursor.getString(11);
		}

		return dto;
	}

	@Override
	public String createTempTable(SQLiteDatabase db) {
		// The column order here is the order getHrUwOddsDto reads by index, and uma_ninki and
		// wide_ninki supply the sort order in getChildList.
		StringBuilder strBuf = new StringBuilder();
		strBuf.append("create table hr_uw_odds_temp (");
		strBuf.append("_id integer primary key not null");
		strBuf.append(",race_y text not null");
		strBuf.append(",race_md text not null");
		strBuf.append(",race_jo_cd text not null");
		strBuf.append(",race_kai text not null");
		strBuf.append(",race_hi text not null");
		strBuf.append(",race_no text not null");
		strBuf.append(",uma1 integer not null");
		strBuf.append(",uma2 integer not null");
		strBuf.append(",uma_odds real");
		strBuf.append(",wide_lodds real");
		strBuf.append(",wide_hodds real");
		strBuf.append(",uma_ninki real");
		strBuf.append(",wide_ninki real");
		strBuf.append(")");

		db.execSQL(strBuf.toString());

		return "hr_uw_odds_temp";
	}

	@Override
	public boolean setPayout(SQLiteDatabase db, BalanceDto dto, String[] result, Integer[] paybac, HrRaceDto raceDto) {
		// result and paybac are parallel arrays: each result entry is a four-digit pair whose
		// payback sits at the same index, so idx must advance on every path.
		boolean rtnFlg = false;
		// 返還フラグ
		String returnFlg = "0";
		// 払戻金額
		long payout = 0;

		List<HrUwOddsDto> list = null;
		// houshiki '0' is a single pair checked directly against mark1 and mark2. Other kinds
		// expand into their combinations from the temp table.
		if (!"0".equals(dto.houshiki)) {
			list = getChildList(db, dto, dto.mark1, dto.mark2, dto.mark3, true);
		}

		int idx = 0;
		for (String tmp : result) {
			String uma = "0000";
			// '0000' marks an empty result slot.
			if (uma.equals(tmp)) {
				idx++;
				continue;
			}
			if (paybac[idx] == null) {
				// 払戻がなかった
				idx++;
				continue;
			}

			// The first two digits are the first horse and the next two the second. After zero
			// suppression '0305' gives '3' and '5', which then compare with the mark strings and
			// with String.valueOf(uma1).
			String tmpUma1 = StringUtil.toZeroSuppress(tmp.substring(0, 2));
			String tmpUma2 = StringUtil.toZeroSuppress(tmp.substring(2, 4));

			if (list == null) {
				// When a single bet has no odds, the remaining results are not scanned.
				if (dto.odds == null) {
					break;
				}
				if (tmpUma1.equals(dto.mark1) && tmpUma2.equals(dto.mark2)) {
					rtnFlg = true;
					// The stake is counted in units of 100, so money 300 with payback 1250 adds 3
					// × 1250 = 3750.
					payout += dto.money / 100 * paybac[idx];
				}
			} else {
				for (HrUwOddsDto result1 : list) {
					if (tmpUma1.equals(String.valueOf(result1.uma1)) && tmpUma2.equals(String.valueOf(result1.uma2))) {
						rtnFlg = true;
						payout += (dto.money / 100 * paybac[idx]);
					}
				}
			}
			idx++;
		}

		if (list == null) {
			// If either horse of the pair is one that isHenkanUma reports for this race, the full
			// stake is refunded on top of any payout.
			if (this.isHenkanUma(dto.mark1,raceDto) || this.isHenkanUma(dto.mark2,raceDto)) {
				rtnFlg = true;
				payout = payout + dto.money;
			}
		} else {
			for (HrUwOddsDto result1 : list) {
				// Each combination with null umaOdds under shikibetsu '4', or with a horse that
				// isHenkanUma reports, adds one stake. returnFlg becomes '1' only in the null-odds
				// case.
				if (("4".equals(dto.shikibetsu) && result1.umaOdds == null) || this.isHenkanUma(result1.uma1.toString(),raceDto) || this.isHenkanUma(result1.uma2.toString(),raceDto)) {
					rtnFlg = true;
					payout = payout + dto.money;
				}

				if ("4".equals(dto.shikibetsu) && result1.umaOdds == null) {
					returnFlg = "1";
				}
			}
		}

		// When nothing matched, the dto is left unchanged and false is returned.
		if (rtnFlg) {
			dto.payout = payout;
			dto.returnFlg = returnFlg;
			// 払戻があった場合にのみTrueを返す。
			return true;
		}

		return false;
	}

	@Override
	public void updatePurchase(SQLiteDatabase db) {
		// The EXISTS condition limits each update to rows with a matching temp row, since
		// otherwise the scalar subquery would set odds to null on every other row. Only houshiki
		// '0' rows with shikibetsu '4' or '5' are touched, and the wide update copies wide_lodds.
		db.execSQL(UMA_ODDS_QUERY.replace("TABLE_NAME", "t_purchase"));
		db.execSQL(UMA_ODDS_QUERY.replace("TABLE_NAME", "t_balance"));
		db.execSQL(WIDE_ODDS_QUERY.replace("TABLE_NAME", "t_purchase"));
		db.execSQL(WIDE_ODDS_QUERY.replace("TABLE_NAME", "t_balance"));
	}
}
