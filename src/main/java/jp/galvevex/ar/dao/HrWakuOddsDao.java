/*
 * Reads and updates odds for pairs of waku numbers stored in SQLite, extending OddsDao.
 * getChildList turns a purchase or balance record's houshiki and marks into a parameterised where
 * clause over waku1 and waku2. It maps each result row to an HrWakuOddsDto. setPayout uses that
 * expansion, or the record's own marks when houshiki is "0", to add up winnings and refunds for
 * one record. createTempTable builds hr_waku_odds_temp and updatePurchase copies its odds into
 * t_purchase and t_balance, so the temp table must exist and be filled first.
 */
package jp.galvevex.ar.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.dto.HrWakuOddsDto;
import jp.galvevex.ar.dto.OddsDto;

/**
 * 枠連Daoクラス
 *
 */
public class HrWakuOddsDao extends OddsDao {

	/**
	 * 目保持構造から目一覧取得
	 *
	 * @param obj 保持構造
	 * @param mark1 指定目
	 * @param mark2 選択目
	 * @param mark3 選択目
	 * @param isPurchase true:購入情報　false:残高情報
	 * @return　目のリスト
	 */
	@Override
	public List<HrWakuOddsDto> getChildList(Object obj, String mark1, String mark2, String mark3, boolean isPurchase) {
		// The public overload owns the connection: it opens a readable database and closes it in
		// finally, even when the query throws. setPayout instead passes its own open db to the
		// private overload.
		SQLiteDatabase db = this.helper.getReadableDatabase();
		try {
			return this.getChildList(db, obj, mark1, mark2, mark3, isPurchase);
		} finally {
			db.close();
		}
	}
	
	/**
	 * 指定DBから目一覧取得
	 *
	 * @param mark1 指定目
	 * @param mark2 選択目
	 * @param mark3 選択目
	 * @param isPurchase true:購入情報　false:残高情報
	 * @return　目のリスト
	 */
	private List<HrWakuOddsDto> getChildList(SQLiteDatabase db, Object obj, String mark1, String mark2, String mark3,
			boolean isPurchase) {

        // Copying obj into an HrWakuOddsDto exposes houshiki and the value from getYPara, which
        // choose the where clause and the table.
        OddsDto oddsDto = new HrWakuOddsDto();
        oddsDto.setOddsDto(obj);
        
		List<HrWakuOddsDto> cs = null;
		Cursor c = null;

		try {
			String[] marks1 = this.split(mark1);
			String[] marks2 = this.split(mark2);
			String[] marks3 = this.split(mark3);
			
			// 方式ごとに検索条件と引数を組み立てる
			String[] w = null;
			String queryStmt1 = null;
			String queryStmt2 = null;
			// Each branch fills w in the same order the placeholders appear in the clause built
			// below, since SQLite binds selection arguments by position.
			if ("0".equals(oddsDto.houshiki)) {
				w = join(marks1, marks2);
				queryStmt1 = this.getStmt(marks1.length);
				queryStmt2 = this.getStmt(marks2.length);
			} else if ("1".equals(oddsDto.houshiki)) {
				// For houshiki "1", marks1={1,2} and marks2={3} give w={1,2,3,3,1,2}. The first
				// three values bind "waku1 in (marks1) and waku2 in (marks2)" and the last three
				// bind the swapped clause appended below.
				w = join(join(marks1, marks2), marks2, marks1);
				queryStmt1 = this.getStmt(marks1.length);
				queryStmt2 = this.getStmt(marks2.length);
			} else if ("2".equals(oddsDto.houshiki)) {
				// Houshiki "2" uses one mark set for both positions, with the same values bound
				// twice; the "waku1 <> waku2" condition added later drops pairs of the same
				// number.
				w = join(marks1, marks1);
				queryStmt1 = this.getStmt(marks1.length);
				queryStmt2 = queryStmt1;
			} else if ("3".equals(oddsDto.houshiki)) {
				w = join(join(marks1, marks3), marks3, marks1);
				queryStmt1 = this.getStmt(marks1.length);
				queryStmt2 = this.getStmt(marks3.length);
			} else if ("4".equals(oddsDto.houshiki)) {
				// Houshiki "4" puts marks3 on waku1 and marks1 on waku2, with no swapped clause.
				w = join(marks3, marks1);
				queryStmt1 = this.getStmt(marks3.length);
				queryStmt2 = this.getStmt(marks1.length);
			} else if ("9".equals(oddsDto.houshiki)) { 
				w = join(marks3, marks1);
				// Both placeholder lists are sized to the joined array, and w then holds that array
				// once for each list, so the placeholder count and the bind count match.
				queryStmt1 = this.getStmt(w.length);
				queryStmt2 = this.getStmt(w.length);
				w = join(w, w);
			}

			StringBuffer sb = new StringBuffer("waku1 in (");
			sb.append(queryStmt1);
			sb.append(") and waku2 in (");
			sb.append(queryStmt2);
			sb.append(") ");

			// AND binds tighter than OR in SQL, so the clause reads as (first pair) or (swapped
			// pair).
			if ("3".equals(oddsDto.houshiki) || "1".equals(oddsDto.houshiki)) {
				sb.append(" or (waku1 in (");
				sb.append(queryStmt2);
				sb.append(") and waku2 in (");
				sb.append(queryStmt1);
				sb.append(")) ");
			}

			if ("2".equals(oddsDto.houshiki)) {
				sb.append(" and waku1 <> waku2");
			}

			// A null column list selects every column, which getHrWakuOddsDto reads by position;
			// rows come back ordered by ninki, then waku1, then waku2.
			c = db.query(this.getTableName(db,
					oddsDto.getYPara(),
					isPurchase), 
					null, 
					sb.toString(), 
					w, 
					null, 
					null, 
					"ninki,waku1,waku2");

			cs = new ArrayList<HrWakuOddsDto>();
			// On an empty cursor moveToFirst leaves it after the last row, so the loop adds
			// nothing and an empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				cs.add(this.getHrWakuOddsDto(c));
				c.moveToNext();
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		return cs;
	}

	/**
	 * Correlated update for the table whose name replaces TABLE_NAME. Only rows with shikibetsu
	 * '3' and houshiki '0' whose race keys and mark1/mark2 match a temp row get that row's
	 * waku_odds. The exists clause leaves other rows' odds alone, which the subquery by itself
	 * would set to null.
	 */
	private static final String WAKU_ODDS_QUERY = 
			"update TABLE_NAME   set odds = (" 
			+ "       select hr_waku_odds_temp.waku_odds" 
			+ "         from hr_waku_odds_temp" 
			+ "        where TABLE_NAME.race_y = hr_waku_odds_temp.race_y" 
			+ "          and TABLE_NAME.race_md = hr_waku_odds_temp.race_md" 
			+ "          and TABLE_NAME.race_jo_cd = hr_waku_odds_temp.race_jo_cd" 
			+ "          and TABLE_NAME.race_kai = hr_waku_odds_temp.race_kai" 
			+ "          and TABLE_NAME.race_hi = hr_waku_odds_temp.race_hi" 
			+ "          and TABLE_NAME.race_no = hr_waku_odds_temp.race_no" 
			+ "          and TABLE_NAME.shikibetsu = '3'" 
			+ "          and TABLE_NAME.houshiki = '0'" 
			+ "          and hr_waku_odds_temp.waku1 = TABLE_NAME.mark1" 
			+ "          and hr_waku_odds_temp.waku2 = TABLE_NAME.mark2" 
			+ "   ) where exists(" 
			+ "       select 1" 
			+ "         from hr_waku_odds_temp" 
			+ "        where TABLE_NAME.race_y = hr_waku_odds_temp.race_y" 
			+ "          and TABLE_NAME.race_md = hr_waku_odds_temp.race_md" 
			+ "          and TABLE_NAME.race_jo_cd = hr_waku_odds_temp.race_jo_cd" 
			+ "          and TABLE_NAME.race_kai = hr_waku_odds_temp.race_kai" 
			+ "          and TABLE_NAME.race_hi = hr_waku_odds_temp.race_hi" 
			+ "          and TABLE_NAME.race_no = hr_waku_odds_temp.race_no" 
			+ "          and TABLE_NAME.shikibetsu = '3'" 
			+ "          and TABLE_NAME.houshiki = '0'" 
			+ "          and hr_waku_odds_temp.waku1 = TABLE_NAME.mark1" 
			+ "          and hr_waku_odds_temp.waku2 = TABLE_NAME.mark2" 
			+ "   )"; 

	public HrWakuOddsDao(Context context) {
		super(context);
		this.tableName = "hr_waku_odds";
		this.oddsColumns = new String[] {"waku_odds"};
	}

	private HrWakuOddsDto getHrWakuOddsDto(Cursor c) {
		HrWakuOddsDto p = new HrWakuOddsDto();

		p.id = c.getLong(0);
		p.raceY = c.getString(1);
		p.raceMd = c.getString(2);
		p.raceJoCd = c.getString(3);
		p.raceKai = c.getString(4);
		p.raceHi = c.getString(5);
		p.raceNo = c.getString(6);
		p.waku1 = c.getInt(7);
		p.waku2 = c.getInt(8);

		// Odds text that is null, empty, or contains "*" or "-" is kept only as text with wakuOdds
		// null; setPayout treats such a pair as refunded.
		if (c.isNull(9) || "".equals(c.getString(9)) || c.getString(9).contains("*")
				|| c.getString(9).contains("-")) {
			p.wakuOdds = null;
			p.stringWakuOdds = c.getString(9);
		} else {
			p.wakuOdds = c.getDouble(9);
			p.stringWakuOdds = c.getString(9);
		}
		
		return p;
	}

	@Override
	public String createTempTable(SQLiteDatabase db) {
		// Column positions 0 to 9 match the indexes getHrWakuOddsDto reads, and the returned name
		// is the table WAKU_ODDS_QUERY reads from.
		db.execSQL("create table hr_waku_odds_temp ("
				+ "_id integer primary key not null,"
				+ "race_y text not null,"
				+ "race_md text not null,"
				+ "race_jo_cd text not null,"
				+ "race_kai text not null,"
				+ "race_hi text not null,"
				+ "race_no text not null,"
				+ "waku1 integer not null,"
				+ "waku2 integer not null,"
				+ "waku_odds real,"
				+ "ninki real)");

		return "hr_waku_odds_temp";
	}

	@Override
	public boolean setPayout(SQLiteDatabase db, BalanceDto dto, String[] mark, Integer[] num, HrRaceDto rdto) {
		// returnFlg becomes "1" only when an expanded pair has no numeric odds.
		boolean isHit = false; // 的中
		long returnAmount = 0; // 返還額
		String returnFlg = "0";
		List<HrWakuOddsDto> children = null;

		// A houshiki other than "0" is expanded into its waku pairs from the purchase tables; for
		// "0", children stays null and dto.mark1/dto.mark2 is the only pair.
		if (!"0".equals(dto.houshiki)) {
			children = this.getChildList(db, dto, dto.mark1, dto.mark2, dto.mark3, true);
		}

		// mark and num are parallel arrays, so i is advanced on every path, including skipped "00"
		// and null-payout entries.
		int i = 0;
		for (String k : mark) {
			if ("00".equals(k)) {
				i++;
				continue;
			}

			if (num[i] == null) {
				i++;
				continue;
			}

			// Each mark is read as two one-character parts, compared as strings with the dto marks
			// or with the children's waku numbers.
			String mark1 = k.substring(0, 1);
			String mark2 = k.substring(1, 2);

			if (children == null) {
				// For a single pair with null odds the whole loop stops, so no winnings are added,
				// though a refund can still follow below.
				if (dto.odds == null) {
					break;
				} else {
					if(mark1.equals(dto.mark1) && mark2.equals(dto.mark2)) {
						isHit = true;
						// Payout is per 100 of stake: money 300 and num 540 give 3 * 540 = 1620.
						returnAmount += dto.money / 100 * num[i];
					}
				}
			} else {
				// Every expanded pair matching the mark adds the same money/100 * num[i], so
				// duplicate pairs in children each count.
				for (HrWakuOddsDto p : children) {
					if (mark1.equals(String.valueOf(p.waku1))
						&& mark2.equals(String.valueOf(p.waku2))) {
						isHit = true;
						returnAmount += (dto.money / 100 * num[i]);
					}
				}
			}
			
			i++;
		}
		
		// 返還判定
		if(children == null){
			// A single pair is refunded in full, and counts as a hit, when either mark passes
			// isHenkanWaku, or when both marks are equal and pass isHenkanDWaku.
			if (isHenkanWaku(dto.mark1, rdto) || isHenkanWaku(dto.mark2, rdto)
					|| (dto.mark1.equals(dto.mark2) && isHenkanDWaku(dto.mark1, rdto))) {
				returnAmount += dto.money;
				isHit = true;
			}
		} else {
			for (HrWakuOddsDto p : children) {
				// Each expanded pair that has no numeric odds or meets the same checks adds the
				// whole dto.money again.
				if(p.wakuOdds == null || isHenkanWaku(p.waku1.toString(), rdto) || isHenkanWaku(p.waku2.toString(), rdto) 
						|| (p.waku1.toString().equals(p.waku2.toString()) && isHenkanDWaku(p.waku1.toString(), rdto)) ){
					returnAmount += dto.money;
					isHit = true;
				}
				if(p.wakuOdds == null) {
					returnFlg = "1";
				}
			}
		}

		// dto is changed only on a hit; otherwise payout and returnFlg keep their earlier values.
		if (isHit) {
			dto.payout = returnAmount;
			dto.returnFlg = returnFlg;
		}

		return isHit;
	}

	/**
	 * 購入・残高のオッズ更新
	 *
	 * @param db
	 */
	@Override
	public void updatePurchase(SQLiteDatabase db) {
		// 購入
		db.execSQL(WAKU_ODDS_QUERY.replace("TABLE_NAME", "t_purchase"));

		// 残高
		db.execSQL(WAKU_ODDS_QUERY.replace("TABLE_NAME", "t_balance"));
	}

}
