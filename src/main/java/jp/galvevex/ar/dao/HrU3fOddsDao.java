/*
 * Reads and settles three-horse ordered combinations kept in hr_u3f_odds or its temp copy.
 * getChildList expands a bet's three mark lists by houshiki into an SQL filter over uma1 to uma3
 * and maps each row to an HrU3fOddsDto. setPayout uses those rows, or the bet's own marks when
 * houshiki is "0", to total winnings and refunds into the BalanceDto. createTempTable fixes the
 * column order that getHrU3fOddsDto reads by position, and updatePurchase copies temp odds into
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
import jp.galvevex.ar.dto.HrU3fOddsDto;
import jp.galvevex.ar.dto.OddsDto;
import jp.galvevex.ar.util.StringUtil;

public class HrU3fOddsDao extends OddsDao {
	/**
	 * The same correlated subquery appears twice: the set clause fetches the matching temp odds,
	 * and the exists filter leaves rows without a match untouched instead of setting them to null.
	 * TABLE_NAME is replaced as plain text.
	 */
	private static final String U3F_ODDS_QUERY = "update TABLE_NAME   set odds = (       select hr_u3f_odds_temp.u3f_odds         from hr_u3f_odds_temp        where TABLE_NAME.race_y = hr_u3f_odds_temp.race_y          and TABLE_NAME.race_md = hr_u3f_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_u3f_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_u3f_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_u3f_odds_temp.race_hi          and TABLE_NAME.race_no = hr_u3f_odds_temp.race_no          and TABLE_NAME.shikibetsu = '7'          and TABLE_NAME.houshiki = '0'          and hr_u3f_odds_temp.uma1 = TABLE_NAME.mark1          and hr_u3f_odds_temp.uma2 = TABLE_NAME.mark2          and hr_u3f_odds_temp.uma3 = TABLE_NAME.mark3   ) where exists(       select 1         from hr_u3f_odds_temp        where TABLE_NAME.race_y = hr_u3f_odds_temp.race_y          and TABLE_NAME.race_md = hr_u3f_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_u3f_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_u3f_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_u3f_odds_temp.race_hi          and TABLE_NAME.race_no = hr_u3f_odds_temp.race_no          and TABLE_NAME.shikibetsu = '7'          and TABLE_NAME.houshiki = '0'          and hr_u3f_odds_temp.uma1 = TABLE_NAME.mark1          and hr_u3f_odds_temp.uma2 = TABLE_NAME.mark2          and hr_u3f_odds_temp.uma3 = TABLE_NAME.mark3   )";
	
	public HrU3fOddsDao(Context context) {
		super(context);
		// Points the inherited tableName and oddsColumns at this table and its single odds column.
		tableName = "hr_u3f_odds";
		oddsColumns = new String[] { "u3f_odds" };
	}
	@Override
	public List<HrU3fOddsDto> getChildList(Object dto, String m1,
			String m2, String m3, boolean tempTable) {
		// This overload opens and closes its own connection, closing it in finally even when the
		// query throws; setPayout uses the private overload so its caller's connection stays open.
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			return getChildList(db, dto, m1, m2, m3, tempTable);
		} finally {
			db.close();
		}
	}
	
	private List<HrU3fOddsDto> getChildList(SQLiteDatabase db, Object dto, String m1, String m2, String m3, boolean tempTable) {
		OddsDto where = new HrU3fOddsDto();
		where.setOddsDto(dto);
		
		Cursor c = null;
		
		try {
			String[] m1List = split(m1);
			String[] m2List = split(m2);
			String[] m3List = split(m3);
			
			String[] whereValues = null;
			String m1Stmts = null;
			String m2Stmts = null;
			String m3Stmts = null;
			
			// whereValues must list arguments in the same order as the placeholders appear in
			// cond; for "0" that is a single clause taking m1, then m2, then m3.
			if ("0".equals(where.houshiki)) {
				whereValues = join(m1List, m2List, m3List);
				m1Stmts = getStmt(m1List.length);
				m2Stmts = getStmt(m2List.length);
				m3Stmts = getStmt(m3List.length);
				
			} else if ("1".equals(where.houshiki) || "6".equals(where.houshiki)) {
				// 123 132 213 231 312 321
				whereValues = join(join(join(join(join(join(join(join(join(join(join(
						m1List, m2List, m3List),
								m1List, m3List),
								m2List),
								m2List, m1List),
								m3List),
								m2List, m3List),
								m1List),
								m3List, m1List),
								m2List),
								m3List, m2List),
								m1List);
				// Each placeholder string keeps its own list's size, so every permutation clause
				// appended below consumes exactly the values appended here for it.
				m1Stmts = getStmt(m1List.length);
				m2Stmts = getStmt(m2List.length);
				m3Stmts = getStmt(m3List.length);
			} else if ("2".equals(where.houshiki)) {
				// Every position draws from m1List only, so the values are m1List three times.
				whereValues = join(m1List, m1List, m1List);
				m1Stmts = getStmt(m1List.length);
				m2Stmts = getStmt(m1List.length);
				m3Stmts = getStmt(m1List.length);
			} else if ("3".equals(where.houshiki)) {
				// 133 313 331
				whereValues = join(join(join(join(join(m1List, m3List, m3List), m3List, m1List), m3List), m3List, m3List), m1List);
				// m2Stmts is sized by m3List here, so the base clause reads m1, m3, m3 and matches
				// the first value group.
				m1Stmts = getStmt(m1List.length);
				m2Stmts = getStmt(m3List.length);
				m3Stmts = getStmt(m3List.length);
			}
			
			// 条件
			StringBuffer cond = new StringBuffer(" ( uma1 in (")
			.append(m1Stmts)
			.append(") and uma2 in (")
			.append(m2Stmts)
			.append(") and uma3 in (")
			.append(m3Stmts)
			.append(")) ");
			
			// The two extra clauses consume the second and third value groups in the same order
			// they were joined.
			if ("3".equals(where.houshiki)) {
				// n313
				// uma1 m3list uma2 m1list uma3 m3list
				cond.append(" or (uma1 in (").append(m3Stmts).append(") and uma2 in (").append(m1Stmts).append(") and uma3 in (").append(m3Stmts).append(")) ");
				// n331
				// uma1 m3list uma2 m3list uma3 m1list
				cond.append(" or (uma1 in (").append(m3Stmts).append(") and uma2 in (").append(m3Stmts).append(") and uma3 in (").append(m1Stmts).append(")) ");
			}
			
			if ("6".equals(where.houshiki) ||
					"1".equals(where.houshiki)) {
				// n132
				cond.append(" or (uma1 in (").append(m1Stmts).append(") and uma2 in (").append(m3Stmts).append(") and uma3 in (").append(m2Stmts).append(")) ");
				// n213
				cond.append(" or (uma1 in (").append(m2Stmts).append(") and uma2 in (").append(m1Stmts).append(") and uma3 in (").append(m3Stmts).append(")) ");
				// n231
				cond.append(" or (uma1 in (").append(m2Stmts).append(") and uma2 in (").append(m3Stmts).append(") and uma3 in (").append(m1Stmts).append(")) ");
				// n312
				cond.append(" or (uma1 in (").append(m3Stmts).append(") and uma2 in (").append(m1Stmts).append(") and uma3 in (").append(m2Stmts).append(")) ");
				// n321
				cond.append(" or (uma1 in (").append(m3Stmts).append(") and uma2 in (").append(m2Stmts).append(") and uma3 in (").append(m1Stmts).append(")) ");
			}
			
			String table = getTableName(db, where.getYPara(), tempTable);
			// Passing null columns returns every column in table order, which getHrU3fOddsDto
			// relies on; rows come back sorted by ninki, then by horse numbers.
			c = db.query(table, null, cond.toString(), whereValues, null, null, "ninki,uma1,uma2,uma3");
			
			List<HrU3fOddsDto> list = new ArrayList<HrU3fOddsDto>();
			// On an empty result isAfterLast is already true, so an empty list is returned.
			c.moveToFirst();
			while(!c.isAfterLast()) {
				list.add(getHrU3fOddsDto(c));
				c.moveToNext();
			}
			return list;
		} finally {
			if(c!=null) 
				c.close();
		}
	}
	
	/**
	 * Reads by position: 0 is _id, 1 to 6 are the race keys, 7 to 9 are the horses, and 10 is the
	 * odds; column 11 (ninki) is not read.
	 */
	private HrU3fOddsDto getHrU3fOddsDto(Cursor c) {
		HrU3fOddsDto dto = new HrU3fOddsDto();
		int i=0;
		dto.id = c.getLong(i++);
		dto.raceY = c.getString(i++);
		dto.raceMd = c.getString(i++);
		dto.raceJoCd = c.getString(i++);
		dto.raceKai = c.getString(i++);
		dto.raceHi = c.getString(i++);
		dto.raceNo = c.getString(i++);
		dto.uma1 = c.getInt(i++);
		dto.uma2 = c.getInt(i++);
		dto.uma3 = c.getInt(i++);
		// An empty value, or text containing "*" or "-", gives null numeric odds while the raw
		// text is kept; setPayout treats null odds as a refund.
		if (c.isNull(i) || "".equals(c.getString(i)) || c.getString(i).contains("*") || c.getString(i).contains("-")) {
			dto.u3fOdds = null;
			dto.stringU3fOdds = c.getString(i++);
		} else {
			dto.u3fOdds = c.getDouble(i++);
			dto.stringU3fOdds = c.getString(i++);
		}
		return dto;
	}
	@Override
	public String createTempTable(SQLiteDatabase db) {
		// The column order here must match the indexes used in getHrU3fOddsDto.
		db.execSQL("create table hr_u3f_odds_temp " 
				+ "("
				+ "_id integer primary key not null,"
				+ "race_y text not null,"
				+ "race_md text not null,"
				+ "race_jo_cd text not null,"
				+ "race_kai text not null,"
				+ "race_hi text not null,"
				+ "race_no text not null,"
				+ "uma1 integer not null,"
				+ "uma2 integer not null,"
				+ "uma3 integer not null,"
				+ "u3f_odds real,"
				+ "ninki real"
				+ ")" 
		);
		return "hr_u3f_odds_temp";
	}
	@Override
	public boolean setPayout(SQLiteDatabase db, BalanceDto balance, String[] tokens, Integer[] billing, HrRaceDto r) {
		// 0:無しの場合はフィルタリング不要
		List<HrU3fOddsDto> childList = null;
		// Houshiki "0" is a single combination, so the bet's marks are compared directly and no
		// lookup is made.
		if (!"0".equals(balance.houshiki)) {
			childList = getChildList(db, balance, balance.mark1, balance.mark2, balance.mark3, true);
		}
		
		long payout = 0;
		boolean isTotal = false;
		String under = "0";
		// j indexes billing in step with tokens, so it is also advanced on the skip path.
		int j = 0;
		for(String token : tokens) {
			if ("000000".equals(token) || billing[j] == null) {
				j++;
				continue;
			}
			// Each token holds three two-character horse numbers, e.g. "010203" gives "01", "02",
			// "03" before suppression, and these are compared with mark strings or String.valueOf
			// of the horse numbers.
			String m1 = StringUtil.toZeroSuppress(token.substring(0,2));
			String m2 = StringUtil.toZeroSuppress(token.substring(2,4));
			String m3 = StringUtil.toZeroSuppress(token.substring(4,6));
			if (childList == null) {
				// break only stops the token scan; the refund step below still runs.
				if (balance.odds == null) {
					// 未確定
					break;
				}
				if (m1.equals(balance.mark1) && m2.equals(balance.mark2) && m3.equals(balance.mark3)) {
					// e.g. money 300 and billing 1250 add (300/100)*1250 = 3750.
					payout += (balance.money / 100) * billing[j];
					isTotal = true;
				}
			} else {
				// Every child row matching the token adds the winning amount once.
				for(HrU3fOddsDto dto : childList) {
					if (m1.equals(String.valueOf(dto.uma1)) && m2.equals(String.valueOf(dto.uma2)) && m3.equals(String.valueOf(dto.uma3))) {
						payout += (balance.money / 100) * billing[j];
						isTotal = true;
					}
				}
			}
			j++;
		}
		
		// 返還
		if (childList == null) {
			// A refund adds the full stake, money, not a multiple of billing.
			if (isHenkanUma(balance.mark1, r) || isHenkanUma(balance.mark2, r) || isHenkanUma(balance.mark3, r)) {
				// 返還馬を含む
				payout += balance.money;
				isTotal = true;
			}
		} else {
			for(HrU3fOddsDto dto : childList) {
				// Each qualifying child adds the whole stake, e.g. two such rows with money 200
				// add 400.
				if (dto.u3fOdds == null || isHenkanUma(dto.uma1.toString(), r) || isHenkanUma(dto.uma2.toString(), r) || isHenkanUma(dto.uma3.toString(), r)) {
					payout += balance.money;
					isTotal = true;
				}
				if (dto.u3fOdds == null) {
					// returnFlg becomes "1" if any child row lacked numeric odds.
					under = "1";
				}
			}
		}
		
		// When nothing matched or was refunded, balance is left unchanged and false is returned.
		if (isTotal) {
			balance.payout = payout;
			balance.returnFlg = under;
			return true;
		}
		return false;
	}
	@Override
	public void updatePurchase(SQLiteDatabase db) {
		// Both tables get the same update, each matched on race keys and horse marks.
		db.execSQL(U3F_ODDS_QUERY.replace("TABLE_NAME", "t_purchase"));
		db.execSQL(U3F_ODDS_QUERY.replace("TABLE_NAME", "t_balance"));
	}
	
}
