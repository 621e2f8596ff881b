/*
 * Settles bets and reads bet rows from hr_ut_odds, whose single odds column is ut_odds, on top of
 * OddsDao. The private getChildList turns a bet's mark lists into a parameterized uma1/uma2 filter
 * and returns the matching rows sorted by uma1 and then uma2. getHrUtOddsDto converts each row.
 * setPayout compares those rows, or the single bet when houshiki is "0", against the winning pairs
 * and refund horses. updatePurchase copies odds out of hr_ut_odds_temp, which createTempTable
 * builds.
 */
package jp.galvevex.ar.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.dto.HrUtOddsDto;
import jp.galvevex.ar.dto.OddsDto;
import jp.galvevex.ar.util.StringUtil;

public class HrUtOddsUmaDao extends OddsDao {
	/**
	 * Template filled in by updatePurchase. The subquery sets odds for straight (houshiki '0',
	 * shikibetsu '6') rows matched on race keys and horse pair. The exists guard stops rows with
	 * no temp match from being set to null.
	 */
	private static final String UT_ODDS_QUERY =
		"update TABLE_NAME  " +
		" set odds = (" +
		"       select hr_ut_odds_temp.ut_odds" +
		"         from hr_ut_odds_temp" +
		"        where TABLE_NAME.race_y = hr_ut_odds_temp.race_y" +
		"          and TABLE_NAME.race_md = hr_ut_odds_temp.race_md" +
		"          and TABLE_NAME.race_jo_cd = hr_ut_odds_temp.race_jo_cd" +
		"          and TABLE_NAME.race_kai = hr_ut_odds_temp.race_kai" +
		"          and TABLE_NAME.race_hi = hr_ut_odds_temp.race_hi" +
		"          and TABLE_NAME.race_no = hr_ut_odds_temp.race_no" +
		"          and TABLE_NAME.shikibetsu = '6'" +
		"          and TABLE_NAME.houshiki = '0'" +
		"          and hr_ut_odds_temp.uma1 = TABLE_NAME.mark1" +
		"          and hr_ut_odds_temp.uma2 = TABLE_NAME.mark2" +
		"   ) where exists(" +
		"       select 1" +
		"         from hr_ut_odds_temp" +
		"        where TABLE_NAME.race_y = hr_ut_odds_temp.race_y" +
		"          and TABLE_NAME.race_md = hr_ut_odds_temp.race_md" +
		"          and TABLE_NAME.race_jo_cd = hr_ut_odds_temp.race_jo_cd" +
		"          and TABLE_NAME.race_kai = hr_ut_odds_temp.race_kai" +
		"          and TABLE_NAME.race_hi = hr_ut_odds_temp.race_hi" +
		"          and TABLE_NAME.race_no = hr_ut_odds_temp.race_no" +
		"          and TABLE_NAME.shikibetsu = '6'" +
		"          and TABLE_NAME.houshiki = '0'" +
		"          and hr_ut_odds_temp.uma1 = TABLE_NAME.mark1" +
		"          and hr_ut_odds_temp.uma2 = TABLE_NAME.mark2" +
		"   )";
	
	/**
	 * tableName and oddsColumns configure the inherited OddsDao logic for this bet type.
	 */
	public HrUtOddsUmaDao(Context context) {
		super(context);
		tableName = "hr_ut_odds";
		oddsColumns = new String[]{"ut_odds"};
	}
	
	/**
	 * Cursorの中身をDTOに詰め替え
	 **/
	private HrUtOddsDto getHrUtOddsDto(Cursor cursor) {
		HrUtOddsDto dto = new HrUtOddsDto();
		
		dto.id = cursor.getLong(0);
		dto.raceY = cursor.getString(1);
		dto.raceMd = cursor.getString(2);
		dto.raceJoCd = cursor.getString(3);
		dto.raceKai = cursor.getString(4);
		dto.raceHi = cursor.getString(5);
		dto.raceNo = cursor.getString(6);
		dto.uma1 = cursor.getInt(7);
		dto.uma2 = cursor.getInt(8);
		if (cursor.isNull(9)
				|| "".equals(cursor.getString(9))
				|| cursor.getString(9).contains("*")
				|| cursor.getString(9).contains("-")
				) {
			// オッズが無い、あるいは*か-表記の場合はnull
			dto.utOdds = null;
			// stringUtOdds keeps the raw cell in both branches, so markers such as "*" are still
			// available when utOdds is null.
			dto.stringUtOdds = cursor.getString(9);
		} else {
			dto.utOdds = cursor.getDouble(9);
			dto.stringUtOdds = cursor.getString(9);
		}
		
		return dto;
	}
	
	/**
	 * 一時テーブルを作成
	 */
	@Override
	public String createTempTable(SQLiteDatabase db) {
		String sql = "create table hr_ut_odds_temp (" +
				"_id integer primary key not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"uma1 integer not null," +
				"uma2 integer not null," +
				"ut_odds real," +
				"ninki real)";
		// The statement has no if-not-exists clause, so it expects hr_ut_odds_temp not to exist
		// yet; the returned name is that table's name.
		db.execSQL(sql);
		return "hr_ut_odds_temp";
	}
	
	@Override
	public List<HrUtOddsDto> getChildList(Object oddsDto, String _mark1, String _mark2, String _mark3, boolean trio) {
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			return getChildList(db, oddsDto, _mark1, _mark2, _mark3, trio);
		} finally {
			db.close();
		}
	}
	
	private List<HrUtOddsDto> getChildList(SQLiteDatabase db, Object oddsDto, String _mark1, String _mark2, String _mark3, boolean trio) {
		OddsDto dto = new HrUtOddsDto();
		dto.setOddsDto(oddsDto);
		Cursor cursor = null;
		String stmt1 = null;
		String stmt2 = null;
		try {
			String[] args = null;
			String[] mark1 = split(_mark1);
			String[] mark2 = split(_mark2);
			String[] mark3 = split(_mark3);
			// Houshiki "0" and "1" both pair mark1 with mark2, and "2" pairs mark1 with itself. If
			// houshiki matches none of these values, stmt1, stmt2 and args stay null.
			if ("0".equals(dto.houshiki)) {
				args = join(mark1, mark2);
				stmt1 = getStmt(mark1.length);
				stmt2 = getStmt(mark2.length);
			} else if ("1".equals(dto.houshiki)) {
				args = join(mark1, mark2);
				stmt1 = getStmt(mark1.length);
				stmt2 = getStmt(mark2.length);
			} else if ("2".equals(dto.houshiki)) {
				args = join(mark1, mark1);
				stmt1 = getStmt(mark1.length);
				stmt2 = getStmt(mark1.length);
			} else if ("3".equals(dto.houshiki)) {
				args = join(mark1, mark3);
				stmt1 = getStmt(mark1.length);
				stmt2 = getStmt(mark3.length);
			} else if ("4".equals(dto.houshiki)) {
				args = join(mark3, mark1);
				stmt1 = getStmt(mark3.length);
				stmt2 = getStmt(mark1.length);
			} else if ("9".equals(dto.houshiki)) {
				args = join(join(mark1, mark3), mark3, mark1);
				stmt1 = getStmt(mark1.length);
				stmt2 = getStmt(mark3.length);
			}
			
			StringBuffer selection = new StringBuffer();
			selection
				.append("(")
				.append("uma1 in (")
				.append(stmt1)
				.append(") and uma2 in (")
				.append(stmt2)
				.append(")")
				.append(") ");
			// For houshiki "9" the reversed clause puts stmt2 on uma1 and stmt1 on uma2, which
			// matches the trailing mark3, mark1 in args.
			if ("9".equals(dto.houshiki)) {
				// 逆順の組み合わせも条件に加える
				selection
					.append(" or (")
					.append("uma1 in (")
					.append(stmt2)
					.append(") and uma2 in (")
					.append(stmt1)
					.append(")")
					.append(") ");
			}
			// Sorting by uma1 and then uma2 returns the pairs in horse-number order.
			cursor = db.query(
					getTableName(db, dto.getYPara(), trio)
					, null
					, selection.toString()
					, args
					, null
					, null
					, "uma1,uma2"
			);
			List<HrUtOddsDto> ret = new ArrayList<HrUtOddsDto>();;
			// On an empty result, isAfterLast is already true after moveToFirst, so the list comes
			// back empty rather than null.
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				ret.add(getHrUtOddsDto(cursor));
				cursor.moveToNext();
			}
			return ret;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	@Override
	public boolean setPayout(SQLiteDatabase db, BalanceDto dto, String[] umaArray, Integer[] prizeArray, HrRaceDto race) {
		boolean isPayout = false;
		long payout = 0;
		List<HrUtOddsDto> children = null;
		String returnFlg = "0";
		// The child list is fetched through the caller's db, so the connection stays open for the
		// rest of the settlement.
		if (!"0".equals(dto.houshiki)) {
			children = getChildList(db, dto ,dto.mark1, dto.mark2, dto.mark3, true);
		}
		int prizeIdx = 0;
		for (String uma : umaArray) {
			// 馬番が0000、または払戻金が無い場合は飛ばす
			if ("0000".equals(uma) || prizeArray[prizeIdx] == null) {
				prizeIdx++;
				continue;
			}
			// 入着した馬番1,2を取得
			String uma1 = StringUtil.toZeroSuppress(uma.substring(0, 2));
			String uma2 = StringUtil.toZeroSuppress(uma.substring(2, 4));
			if (children == null) {
				// A single bet with no odds leaves the loop without adding winnings, but the
				// refund check after the loop still runs.
				if (dto.odds == null) {
					break;
				}
				if (uma1.equals(dto.mark1) && uma2.equals(dto.mark2)) {
					payout = payout + ((dto.money / 100) * prizeArray[prizeIdx]);
					isPayout = true;
				}
			} else {
				for (HrUtOddsDto child : children) {
					if (uma1.equals(String.valueOf(child.uma1)) && uma2.equals(String.valueOf(child.uma2))) {
						payout = payout + ((dto.money / 100) * prizeArray[prizeIdx]);
						isPayout = true;
					}
				}
			}
			prizeIdx++;
		}
		if (children == null) {
			// A refund horse in either mark returns the full stake on top of any winnings.
			if (isHenkanUma(dto.mark1, race) || isHenkanUma(dto.mark2, race)) {
				payout = payout + dto.money;
				isPayout = true;
			}
		} else {
			for (HrUtOddsDto child : children) {
				if (child.utOdds == null || isHenkanUma(child.uma1.toString(), race) || isHenkanUma(child.uma2.toString(), race)) {
					payout = payout + dto.money;
					isPayout = true;
				}
				// One unpriced child row is enough to set returnFlg to "1" for the whole bet.
				if (child.utOdds == null) {
					returnFlg = "1";
				}
			}
		}
		if (isPayout) {
			dto.payout = payout;
			dto.returnFlg = returnFlg;
		}
		return isPayout;
	}
	
	@Override
	public void updatePurchase(SQLiteDatabase db) {
		// Both tables receive the copy, and both statements need hr_ut_odds_temp to exist.
		String query = UT_ODDS_QUERY.replace("TABLE_NAME", "t_purchase");
		db.execSQL(query);
		query = UT_ODDS_QUERY.replace("TABLE_NAME", "t_balance");
		db.execSQL(query);
	}
}
