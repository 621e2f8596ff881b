/*
 * Loads pair-odds rows (uma1, uma2 and three odds columns) from a year-dependent table, expands a
 * bet's marks into the pairs it covers by its houshiki, and uses them to total payouts and refunds
 * for drawn numbers. setPayout calls the private getChildList on the caller's open database; the
 * public getChildList opens and closes its own. createTempTable builds the hr_uw_odds_temp staging
 * table that updatePurchase later reads, so it must be created and filled first. The tableName and
 * oddsColumns fields set in the constructor are inherited state for the base class.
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
import jp.galvevex.ar.util.StringUtil;

public class HrUwOddsUmaDao extends OddsDao {
	
	
	/**
	 * TABLE_NAME is a placeholder replaced before running; sets odds from uma_odds only on
	 * shikibetsu '4', houshiki '0' rows whose race key and mark1/mark2 match uma1/uma2. The exists
	 * clause is needed because without it every other row would be updated with the empty
	 * subquery's NULL.
	 */
	private static final String UMA_ODDS_QUERY = "update TABLE_NAME   set odds = (       select hr_uw_odds_temp.uma_odds         from hr_uw_odds_temp        where TABLE_NAME.race_y = hr_uw_odds_temp.race_y          and TABLE_NAME.race_md = hr_uw_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_uw_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_uw_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_uw_odds_temp.race_hi          and TABLE_NAME.race_no = hr_uw_odds_temp.race_no          and TABLE_NAME.shikibetsu = '4'          and TABLE_NAME.houshiki = '0'          and hr_uw_odds_temp.uma1 = TABLE_NAME.mark1          and hr_uw_odds_temp.uma2 = TABLE_NAME.mark2   ) where exists(       select 1         from hr_uw_odds_temp        where TABLE_NAME.race_y = hr_uw_odds_temp.race_y          and TABLE_NAME.race_md = hr_uw_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_uw_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_uw_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_uw_odds_temp.race_hi          and TABLE_NAME.race_no = hr_uw_odds_temp.race_no          and TABLE_NAME.shikibetsu = '4'          and TABLE_NAME.houshiki = '0'          and hr_uw_odds_temp.uma1 = TABLE_NAME.mark1          and hr_uw_odds_temp.uma2 = TABLE_NAME.mark2   )";
	
	/**
	 * Same shape as UMA_ODDS_QUERY but for shikibetsu '5', copying wide_lodds; wide_hodds is not
	 * copied to odds.
	 */
	private static final String WIDE_ODDS_QUERY = "update TABLE_NAME   set odds = (       select hr_uw_odds_temp.wide_lodds         from hr_uw_odds_temp        where TABLE_NAME.race_y = hr_uw_odds_temp.race_y          and TABLE_NAME.race_md = hr_uw_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_uw_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_uw_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_uw_odds_temp.race_hi          and TABLE_NAME.race_no = hr_uw_odds_temp.race_no          and TABLE_NAME.shikibetsu = '5'          and TABLE_NAME.houshiki = '0'          and hr_uw_odds_temp.uma1 = TABLE_NAME.mark1          and hr_uw_odds_temp.uma2 = TABLE_NAME.mark2   ) where exists(       select 1         from hr_uw_odds_temp        where TABLE_NAME.race_y = hr_uw_odds_temp.race_y          and TABLE_NAME.race_md = hr_uw_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_uw_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_uw_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_uw_odds_temp.race_hi          and TABLE_NAME.race_no = hr_uw_odds_temp.race_no          and TABLE_NAME.shikibetsu = '5'          and TABLE_NAME.houshiki = '0'          and hr_uw_odds_temp.uma1 = TABLE_NAME.mark1          and hr_uw_odds_temp.uma2 = TABLE_NAME.mark2   )";
	
	public HrUwOddsUmaDao(Context context) {
		
		super(context);
		
		tableName = "hr_uw_odds";
		oddsColumns = new String[] {
				"uma_odds",
				"wide_lodds",
				"wide_hodds",
		};
	}
	
	/**
	 * Reads by column position, so the table's column order must match the temp table layout (_id,
	 * race key, uma1, uma2, then the three odds).
	 */
	private HrUwOddsDto getHrUwOddsDto(final Cursor cursor) {
		
		final HrUwOddsDto hrUwOdds = new HrUwOddsDto();
		
		hrUwOdds.id = cursor.getLong(0);
		hrUwOdds.raceY = cursor.getString(1);
		hrUwOdds.raceMd = cursor.getString(2);
		hrUwOdds.raceJoCd = cursor.getString(3);
		hrUwOdds.raceKai = cursor.getString(4);
		hrUwOdds.raceHi = cursor.getString(5);
		hrUwOdds.raceNo = cursor.getString(6);
		hrUwOdds.uma1 = cursor.getInt(7);
		hrUwOdds.uma2 = cursor.getInt(8);
		
		// An odds cell counts as numeric only if it is non-null, non-empty and has no '*' or '-';
		// e.g. "12.5" gives 12.5, while "***" gives a null number but keeps "***" as the string.
		if ((cursor.isNull(9) == false) &&
				("".equals(cursor.getString(9)) == false) &&
				(cursor.getString(9).contains("*") == false) &&
				(cursor.getString(9).contains("-") == false)) {
			
			hrUwOdds.umaOdds = cursor.getDouble(9);
			hrUwOdds.stringUmaOdds = cursor.getString(9);
			
		} else {
			
			hrUwOdds.umaOdds = null;
			hrUwOdds.stringUmaOdds = cursor.getString(9);
			
		}
		
		if ((cursor.isNull(10) == false) &&
				("".equals(cursor.getString(10)) == false) &&
				(cursor.getString(10).contains("*") == false) &&
				(cursor.getString(10).contains("-") == false)) {
			
			hrUwOdds.wideLodds = cursor.getDouble(10);
			hrUwOdds.stringWideLodds = cursor.getString(10);
			
		} else {
			
			hrUwOdds.wideLodds = null;
			hrUwOdds.stringWideLodds = cursor.getString(10);
			
		}
		
		if ((cursor.isNull(11) == false) &&
				("".equals(cursor.getString(11)) == false) &&
				(cursor.getString(11).contains("*") == false) &&
				(cursor.getString(11).contains("-") == false)) {
			
			hrUwOdds.wideHodds = cursor.getDouble(11);
			hrUwOdds.stringWideHodds = cursor.getString(11);
			
		} else {
			
			hrUwOdds.wideHodds = null;
			hrUwOdds.stringWideHodds = cursor.getString(11);
			
		}
		
		return hrUwOdds;
	}
	
	/**
	 * execSQL throws if hr_uw_odds_temp already exists, since the statement has no "if not
	 * exists"; the returned name lets callers fill the table.
	 */
	@Override
	public String createTempTable(final SQLiteDatabase db) {
		
		/* Temporary table definition */
		final StringBuffer sql = new StringBuffer();
		sql.append("create table hr_uw_odds_temp ");
		sql.append("(");
		sql.append("_id integer primary key not null,");
		sql.append("race_y text not null,");
		sql.append("race_md text not null,");
		sql.append("race_jo_cd text not null,");
		sql.append("race_kai text not null,");
		sql.append("race_hi text not null,");
		sql.append("race_no text not null,");
		sql.append("uma1 integer not null,");
		sql.append("uma2 integer not null,");
		sql.append("uma_odds real,");
		sql.append("wide_lodds real,");
		sql.append("wide_hodds real,");
		sql.append("uma_ninki real,");
		sql.append("wide_ninki real");
		sql.append(")");
		
		db.execSQL(sql.toString());
		
		return "hr_uw_odds_temp";
		
	}
	
	/**
	 * The database is closed in finally even when the query throws; the list is fully built before
	 * that, so it stays usable.
	 */
	@Override
	public List<HrUwOddsDto> getChildList(Object parent, String mark1, String mark2, String mark3, boolean isLibraryDb) {
		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		try {
			
			return getChildList(db, parent, mark1, mark2, mark3, isLibraryDb);
			
		} finally {
			db.close();
		}
	}
	
	/**
	 * 馬連／ワイドのオッズを取得する
	 * @param db SQLiteDatabaseインスタンス
	 * @param parent 賭け式のパラメータ
	 * @param mark1 印1
	 * @param mark2 印2
	 * @param mark3 印3
	 * @param isLibraryDb テーブル名の取得に渡すフラグ
	 * @return 馬連／ワイドのオッズ一覧
	 */
	private List<HrUwOddsDto> getChildList(SQLiteDatabase db, Object parent, String mark1, String mark2, String mark3, boolean isLibraryDb) {
		
		Cursor cursor = null;
		// The dto only carries the bet parameters copied from parent that are read below:
		// houshiki, shikibetsu and the year parameter.
		final HrUwOddsDto sql = new HrUwOddsDto();
		sql.setOddsDto(parent);
		
		try {
			
			String stmt1 = null;
			String stmt2 = null;
			
			String[] m1 = this.split(mark1);
			String[] m2 = this.split(mark2);
			String[] m3 = this.split(mark3);
			String[] param = null;
			
			// The param array must list values in the same order as the placeholders in stmt1 and
			// stmt2 as they appear in the where clause.
			if ("0".equals(sql.houshiki)) {
				
				param = this.join(m1, m2);
				stmt1 = getStmt(m1.length);
				stmt2 = getStmt(m2.length);
				
			} else if ("1".equals(sql.houshiki)) {
				
				// Both orders are matched, so the values are m1,m2 for the first group and m2,m1
				// for the or-group added below.
				param = this.join(this.join(m1, m2), m2, m1);
				stmt1 = getStmt(m1.length);
				stmt2 = getStmt(m2.length);
				
			} else if ("2".equals(sql.houshiki)) {
				
				// m1 is used on both sides, so every pair drawn from the one mark set is selected.
				param = this.join(m1, m1);
				stmt1 = getStmt(m1.length);
				stmt2 = getStmt(m1.length);
				
			} else if ("3".equals(sql.houshiki)) {
				
				param = this.join(this.join(m1, m3), m3, m1);
				stmt1 = getStmt(m1.length);
				stmt2 = getStmt(m3.length);
				
			}
			
			final StringBuffer where = new StringBuffer();
			where.append("(uma1 in (");
			where.append(stmt1);
			where.append(") and uma2 in (");
			where.append(stmt2);
			where.append(")) ");
			
			// Only houshiki '1' and '3' add the reversed group, matching the doubled param arrays
			// built above.
			if ("3".equals(sql.houshiki) || "1".equals(sql.houshiki)) {
				
				where.append(" or (uma1 in (");
				where.append(stmt2);
				where.append(") and uma2 in (");
				where.append(stmt1);
				where.append(")) ");
			}
			
			final StringBuffer orderBy = new StringBuffer();
			
			if ("4".equals(sql.shikibetsu)) {
				orderBy.append("uma1,uma2");
			} else {
				orderBy.append("uma1,uma2");
			}
			
			String table = this.getTableName(db, sql.getYPara(), isLibraryDb);
			cursor = db.query(table, null, where.toString(), param, null, null, orderBy.toString());
			
			final List<HrUwOddsDto> arrayList = new ArrayList<HrUwOddsDto>();
			
			// On an empty result moveToFirst fails and isAfterLast is true, so an empty list is
			// returned.
			cursor.moveToFirst();
			
			while (cursor.isAfterLast() == false) {
				arrayList.add(getHrUwOddsDto(cursor));
				cursor.moveToNext();
			}
			
			return arrayList;
			
		} finally {
			
			if (cursor != null) {
				cursor.close();
			}
			
		}
		
	}
	
	@Override
	public boolean setPayout(SQLiteDatabase db, BalanceDto parent, String[] randomNumber, Integer[] count, HrRaceDto race) {
		
		List<HrUwOddsDto> resultList = null;
		boolean ret = false;
		String returnFlg = "0";
		
		// For houshiki '0' the bet is one pair, compared directly with parent.mark1 and mark2;
		// other houshiki expand to the covered pairs.
		if ("0".equals(parent.houshiki) == false) {
			resultList = this.getChildList(db, parent, parent.mark1, parent.mark2, parent.mark3, true);
		}
		
		long tempPayout = 0;
		int idx = 0;
		
		for (String randNum : randomNumber) {
			
			// idx still advances on skipped entries so count stays aligned with randomNumber,
			// which count must be at least as long as.
			if ("0000".equals(randNum) || (count[idx] == null)) {
				idx++;
				continue;
			}
			
			// A drawn number such as "0305" is split into "03" and "05" before zero suppression,
			// for comparison with the marks.
			final String mark1 = StringUtil.toZeroSuppress(randNum.substring(0, 2));
			final String mark2 = StringUtil.toZeroSuppress(randNum.substring(2, 4));
			
			if (resultList == null) {
				
				if (parent.odds != null) {
					if ((mark1.equals(parent.mark1)) && (mark2.equals(parent.mark2))) {
						// money is divided by 100 in integer arithmetic, then multiplied by the
						// count; e.g. money 250 and count 120 give 2 × 120 = 240.
						tempPayout = tempPayout + ((parent.money / 100) * count[idx]);
						ret = true;
					}
				} else {
					// Without odds on a single-pair bet, the loop stops and no hit is added.
					break;
				}
				
			} else {
				
				for (HrUwOddsDto o : resultList) {
					
					if ((mark1.equals(String.valueOf(o.uma1))) &&
							(mark2.equals(String.valueOf(o.uma2)))) {
						tempPayout = tempPayout + ((parent.money / 100) * count[idx]);
						ret = true;
					}
					
				}
				
			}
			
			idx++;
			
		}
		
		if (resultList == null) {
			
			if ((isHenkanUma(parent.mark1, race)) ||
					(isHenkanUma(parent.mark2, race))) {
				
				// A single-pair bet is refunded its full money when isHenkanUma is true for either
				// mark.
				tempPayout = tempPayout + parent.money;
				ret = true;
			}
			
		} else {
			
			for (HrUwOddsDto o : resultList) {
				
				// && binds tighter than ||, so a row is refunded when it is shikibetsu '4' with no
				// uma odds, or when either horse passes isHenkanUma.
				if ("4".equals(parent.shikibetsu) && (o.umaOdds == null)
						|| isHenkanUma(o.uma1.toString(), race) || isHenkanUma(o.uma2.toString(), race)) {
					
					tempPayout = tempPayout + parent.money;
					ret = true;
				}
				
				if ("4".equals(parent.shikibetsu) && (o.umaOdds == null)) {
					returnFlg = "1";
				}
				
			}
			
		}
		
		// parent is written only when some hit or refund was found; otherwise it is left
		// unchanged.
		if (ret) {
			
			parent.payout = tempPayout;
			parent.returnFlg = returnFlg;
			
			return true;
		} else {
			
			return false;
		}
		
	}
	
	@Override
	public void updatePurchase(final SQLiteDatabase db) {
		
		// hr_uw_odds_temp must already hold the new odds; both tables are updated in turn.
		db.execSQL(UMA_ODDS_QUERY.replace("TABLE_NAME", "t_purchase"));
		db.execSQL(UMA_ODDS_QUERY.replace("TABLE_NAME", "t_balance"));
		db.execSQL(WIDE_ODDS_QUERY.replace("TABLE_NAME", "t_purchase"));
		db.execSQL(WIDE_ODDS_QUERY.replace("TABLE_NAME", "t_balance"));
		
	}
	
}
