/*
 * Reads and settles odds for three-horse combinations stored as uma1, uma2, uma3 and u3f_odds, on
 * top of the OddsDao base that supplies helper, split, join, getStmt, getTableName and
 * isHenkanUma. getChildList turns a bet's houshiki and its three umaban strings into a where
 * clause of in-lists plus a matching positional argument array, queries the odds table and maps
 * each row through getHrU3fOddsDto. setPayout reuses that expansion on an already open database to
 * settle a BalanceDto against payout strings and refund horses. createTempTable must run, and
 * hr_u3f_odds_temp must hold rows, before updatePurchase copies its odds into t_purchase and
 * t_balance.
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

public class HrU3fOddsUmaDao extends OddsDao {

	/**
	 * Opens its own readable database and closes it in the finally block, so it is closed even
	 * when the query throws; setPayout calls the private overload instead, so the caller's open
	 * database is left open.
	 */
	@Override
	public List<HrU3fOddsDto> getChildList(Object target, String umaban1, String umaban2, String umaban3, boolean flag) {
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			return getChildList(db, target, umaban1, umaban2, umaban3, flag);
		} finally {
			db.close();
		}
	}
	
	/**
	 * target is copied into a HrU3fOddsDto through setOddsDto so that houshiki and getYPara can be
	 * read from it.
	 */
	private List<HrU3fOddsDto> getChildList(SQLiteDatabase db, Object target, String umaban1, String umaban2, String umaban3, boolean flag) {
		OddsDto param = new HrU3fOddsDto();
		param.setOddsDto(target);

		Cursor c = null;
		try {
			// 馬番の配列を作成
			String[] umaban_array1 = split(umaban1);
			String[] umaban_array2 = split(umaban2);
			String[] umaban_array3 = split(umaban3);

			String[] umabans = null;
			String stmt1 = null;
			String stmt2 = null;
			String stmt3 = null;

			// db.query binds umabans positionally, so the arrays must be joined in exactly the
			// order their in-lists are appended to sb below; each getStmt call is sized by the
			// array that fills that in-list.
			if ("0".equals(param.houshiki)) {
				// パラメータ
				umabans = join(umaban_array1, umaban_array2, 
						umaban_array3);

				// where句
				stmt1 = getStmt(umaban_array1.length);
				stmt2 = getStmt(umaban_array2.length);
				stmt3 = getStmt(umaban_array3.length);

			} else if ("1".equals(param.houshiki) || "6".equals(param.houshiki)) {
				// パラメータ（全ての並び順）
				umabans = join(join(join(join(join(join(join(join(join(join(join(umaban_array1, umaban_array2,
						umaban_array3), umaban_array1, umaban_array3), umaban_array2), umaban_array2, umaban_array1),
						umaban_array3), umaban_array2, umaban_array3), umaban_array1), umaban_array3, umaban_array1),
						umaban_array2), umaban_array3, umaban_array2), umaban_array1);

				// where句
				stmt1 = getStmt(umaban_array1.length);
				// The nested joins produce the six orders 1-2-3, 1-3-2, 2-1-3, 2-3-1, 3-1-2 and
				// 3-2-1, which match the six clauses built for houshiki 1 and 6 further down.
				stmt2 = getStmt(umaban_array2.length);
				stmt3 = getStmt(umaban_array3.length);
			} else if ("2".equals(param.houshiki)) {
				// パラメータ
				umabans = join(umaban_array1, umaban_array1,
						umaban_array1);

				// where句
				stmt1 = getStmt(umaban_array1.length);
				// Houshiki 2 draws all three positions from umaban1 alone, so one array fills
				// every in-list.
				stmt2 = getStmt(umaban_array1.length);
				stmt3 = getStmt(umaban_array1.length);
			} else if ("3".equals(param.houshiki)) {
				// パラメータ
				umabans = join(join(join(join(join(umaban_array1, umaban_array3, umaban_array3),
						umaban_array3, umaban_array1), umaban_array3),
						umaban_array3, umaban_array3), umaban_array1);

				// where句
				stmt1 = getStmt(umaban_array1.length);
				// Houshiki 3 puts umaban1 in one position and umaban3 in the other two; the joins
				// give the orders 1-3-3, 3-1-3 and 3-3-1, matching the two extra clauses appended
				// below.
				stmt2 = getStmt(umaban_array3.length);
				stmt3 = getStmt(umaban_array3.length);
			}

			// This first clause serves every houshiki; the branches below only add or clauses.
			StringBuffer sb = new StringBuffer();
			sb.append(" ( uma1 in (");
			sb.append(stmt1);
			sb.append(") and uma2 in (");
			sb.append(stmt2);
			sb.append(") and uma3 in (");
			sb.append(stmt3);
			sb.append(")) ");

			if ("3".equals(param.houshiki)) {
				sb.append(" or (uma1 in (");
				sb.append(stmt3);
				sb.append(") and uma2 in (");
				sb.append(stmt1);
				sb.append(") and uma3 in (");
				sb.append(stmt3);
				sb.append("))  or (uma1 in (");
				sb.append(stmt3);
				sb.append(") and uma2 in (");
				sb.append(stmt3);
				sb.append(") and uma3 in (");
				sb.append(stmt1);
				sb.append(")) ");
			}

			// Adds the other five permutations. For example, with umaban1 "1", umaban2 "2" and
			// umaban3 "3", rows 1-2-3, 1-3-2, 2-1-3, 2-3-1, 3-1-2 and 3-2-1 all match.
			if ("6".equals(param.houshiki) || "1".equals(param.houshiki)) {
				sb.append(" or (uma1 in (");
				sb.append(stmt1);
				sb.append(") and uma2 in (");
				sb.append(stmt3);
				sb.append(") and uma3 in (");
				sb.append(stmt2);
				sb.append("))  or (uma1 in (");
				sb.append(stmt2);
				sb.append(") and uma2 in (");
				sb.append(stmt1);
				sb.append(") and uma3 in (");
				sb.append(stmt3);
				sb.append("))  or (uma1 in (");
				sb.append(stmt2);
				sb.append(") and uma2 in (");
				sb.append(stmt3);
				sb.append(") and uma3 in (");
				sb.append(stmt1);
				sb.append("))  or (uma1 in (");
				sb.append(stmt3);
				sb.append(") and uma2 in (");
				sb.append(stmt1);
				sb.append(") and uma3 in (");
				sb.append(stmt2);
				sb.append("))  or (uma1 in (");
				sb.append(stmt3);
				sb.append(") and uma2 in (");
				sb.append(stmt2);
				sb.append(") and uma3 in (");
				sb.append(stmt1);
				sb.append(")) ");
			}
			// The table name comes from the base class, chosen from the year parameter and flag;
			// setPayout passes true.
			String table = getTableName(db, param.getYPara(), flag);

			// A null column list returns every column in table order, which getHrU3fOddsDto relies
			// on; rows come back sorted by uma1, uma2 and uma3.
			c = db.query(table, null, sb.toString(), umabans, null, null, "uma1,uma2,uma3");

			List<HrU3fOddsDto> childList = new ArrayList<HrU3fOddsDto>();
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				childList.add(getHrU3fOddsDto(c));
				c.moveToNext();
			}
			return childList;
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * tableName and oddsColumns are the values the base class works with for this odds type.
	 */
	public HrU3fOddsUmaDao(Context context) {
		super(context);
		tableName = "hr_u3f_odds";
		oddsColumns = new String[]{"u3f_odds"}; 
	}

	/**
	 * Reads columns by position, so the table must keep the order _id, six race columns, uma1 to
	 * uma3, then the odds column.
	 */
	private HrU3fOddsDto getHrU3fOddsDto(Cursor c) {
		HrU3fOddsDto dto = new HrU3fOddsDto();

		int i = 0;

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

		// 登録したオッズ
		if (c.isNull(i) || "".equals(c.getString(i)) || c.getString(i).contains("*") || c.getString(i).contains("-")) {
			// Null, empty, or text containing * or - gives a null u3fOdds, with any text kept in
			// stringU3fOdds; setPayout treats a null u3fOdds as a refund and sets returnFlg to 1.
			dto.u3fOdds = null;
			dto.stringU3fOdds = c.getString(i);
		} else {
			dto.u3fOdds = c.getDouble(i);
			dto.stringU3fOdds = c.getString(i);
		}
		return dto;
	}

	@Override
	public String createTempTable(SQLiteDatabase db) {

		// Has the same layout as createTempTable's counterpart with an extra ninki column; the
		// table must not already exist, since SQLite rejects create table on an existing name.
		String table = "hr_u3f_odds_temp";

		// テーブル作成
		db.execSQL("create table " + table + " (" +
				"_id integer primary key not null," +
				"race_y text not null," +
				"race_md text not null," +
				"race_jo_cd text not null," +
				"race_kai text not null," +
				"race_hi text not null," +
				"race_no text not null," +
				"uma1 integer not null," +
				"uma2 integer not null," +
				"uma3 integer not null," +
				"u3f_odds real," +
				"ninki real" +
		")");
		return table;

	}

	/**
	 * 配当を設定します。
	 * @param db
	 * @param dto
	 * @param payArray
	 * @param payInt
	 * @param syousaiDto
	 * @return 払戻がある場合true
	 */
	@Override
	public boolean setPayout(SQLiteDatabase db, BalanceDto dto,
			String[] payArray, Integer[] payInt, HrRaceDto syousaiDto) {

		// dto is changed only when payflag ends true; otherwise payout and returnFlg keep their
		// old values.
		boolean payflag = false;
		long payout = 0;

		// 払い戻し金を取得したいオッズからキャッシュ
		List<HrU3fOddsDto> oddsList = null;
		// Any houshiki other than 0 is expanded into every concrete combination, so hits and
		// refunds are checked per combination.
		if (!"0".equals(dto.houshiki)) {
			oddsList = getChildList(db, dto, dto.mark1, dto.mark2, dto.mark3, true);
		}

		// 払い戻し金
		int i = 0;
		// i indexes payInt in step with payArray, so payInt must be at least as long as payArray.
		for (String paystr : payArray) {

			// 全て「0」でない、払戻がある場合はすべて払戻計算
			if (!"000000".equals(paystr) && payInt[i] != null) {

				// Each payout string holds three two-character horse numbers; these are compared
				// with mark strings and String.valueOf of ints, so "010203" must yield "1", "2"
				// and "3".
				String p1 = StringUtil.toZeroSuppress(paystr.substring(0, 2));
				String p2 = StringUtil.toZeroSuppress(paystr.substring(2, 4));
				String p3 = StringUtil.toZeroSuppress(paystr.substring(4, 6));

				if (oddsList == null) {
					if (dto.odds == null) {
						// A single bet without odds stops the whole payout scan; the refund check
						// below still runs.
						break;
					} else {
						// 的中した買い目の払戻を計算
						if (p1.equals(dto.mark1) && p2.equals(dto.mark2) && p3.equals(dto.mark3)) {
							// Money is counted in units of 100 with integer division: money 550
							// and payInt 1230 give 5 * 1230 = 6150.
							payout += ((dto.money / 100L) * payInt[i]);
							payflag = true;
						}
					}
				} else {

					// 払い戻し対象金が設定された的中から払戻
					for (HrU3fOddsDto childDto : oddsList) {
						// Each matching combination adds the full dto.money times the payout.
						if (p1.equals(String.valueOf(childDto.uma1)) 
								&& p2.equals(String.valueOf(childDto.uma2)) 
								&& p3.equals(String.valueOf(childDto.uma3))) {

							payout += ((dto.money / 100L) * payInt[i]);
							payflag = true;
						}
					}

				}

			}

			i++;

		}

		String returnFlg = "0";

		// A single bet refunds its whole stake once if any of its three marks is a refund horse.
		if (oddsList == null) {
			// 返還馬が1頭でもいれば賭け金を払戻に加算
			if (isHenkanUma(dto.mark1, syousaiDto) || isHenkanUma(dto.mark2, syousaiDto) || isHenkanUma(dto.mark3, syousaiDto)) {
				payout += dto.money;
				payflag = true;
			}
		} else {
			// 1頭でも返還馬がいれば払戻にその馬券で選択した賭け金を加算。
			// オッズ未発表だったら「仮返還」ステータスに加筆
			for (HrU3fOddsDto childDto : oddsList) {
				
				// Each expanded combination whose odds are missing or that includes a refund horse
				// adds the full dto.money again, so three such combinations with money 100 add
				// 300.
				if (childDto.u3fOdds == null || 
						isHenkanUma(childDto.uma1.toString(), syousaiDto) || isHenkanUma(childDto.uma2.toString(), syousaiDto) || isHenkanUma(childDto.uma3.toString(), syousaiDto)) {
					
					payout += dto.money;
					payflag = true;
				}
				
				if (childDto.u3fOdds == null) {
					returnFlg = "1";
				}
			}
		}

		if (payflag) {
			dto.payout = payout;		// 払戻
			dto.returnFlg = returnFlg;
			return true;
		}

		return false;
	}

	@Override
	public void updatePurchase(SQLiteDatabase db) {
		// The exists clause limits the update to rows with a matching temp row; without it the
		// subquery would set odds to null on every other row.
		String purchase = "update TABLE_NAME " + 
				"  set odds = (" + 
				"       select hr_u3f_odds_temp.u3f_odds " + 
				"        from hr_u3f_odds_temp " +
				"       where TABLE_NAME.race_y = hr_u3f_odds_temp.race_y " + 
				"         and TABLE_NAME.race_md = hr_u3f_odds_temp.race_md " + 
				"         and TABLE_NAME.race_jo_cd = hr_u3f_odds_temp.race_jo_cd " + 
				"         and TABLE_NAME.race_kai = hr_u3f_odds_temp.race_kai " + 
				"         and TABLE_NAME.race_hi = hr_u3f_odds_temp.race_hi " + 
				"         and TABLE_NAME.race_no = hr_u3f_odds_temp.race_no " + 
				"         and TABLE_NAME.shikibetsu = '7' " + 
				"         and TABLE_NAME.houshiki = '0' " +
				"         and hr_u3f_odds_temp.uma1 = TABLE_NAME.mark1 " + 
				"         and hr_u3f_odds_temp.uma2 = TABLE_NAME.mark2 " + 
				"         and hr_u3f_odds_temp.uma3 = TABLE_NAME.mark3 " +
				"  ) where exists( " +
				"      select 1 " +
				"        from hr_u3f_odds_temp " +
				"       where TABLE_NAME.race_y = hr_u3f_odds_temp.race_y " + 
				"         and TABLE_NAME.race_md = hr_u3f_odds_temp.race_md " + 
				"         and TABLE_NAME.race_jo_cd = hr_u3f_odds_temp.race_jo_cd " + 
				"         and TABLE_NAME.race_kai = hr_u3f_odds_temp.race_kai " + 
				"         and TABLE_NAME.race_hi = hr_u3f_odds_temp.race_hi " + 
				"         and TABLE_NAME.race_no = hr_u3f_odds_temp.race_no " + 
				"         and TABLE_NAME.shikibetsu = '7' " + 
				"         and TABLE_NAME.houshiki = '0' " +
				"         and hr_u3f_odds_temp.uma1 = TABLE_NAME.mark1 " + 
				"         and hr_u3f_odds_temp.uma2 = TABLE_NAME.mark2 " + 
				"         and hr_u3f_odds_temp.uma3 = TABLE_NAME.mark3 " +
				"  )";
		// The same statement text serves both tables; TABLE_NAME is swapped by plain text
		// replacement.
		purchase = purchase.replace("TABLE_NAME", "t_purchase");
		db.execSQL(purchase);
		
		String balance = "update TABLE_NAME " + 
				"  set odds = (" + 
				"       select hr_u3f_odds_temp.u3f_odds " + 
				"        from hr_u3f_odds_temp " +
				"       where TABLE_NAME.race_y = hr_u3f_odds_temp.race_y " + 
				"         and TABLE_NAME.race_md = hr_u3f_odds_temp.race_md " + 
				"         and TABLE_NAME.race_jo_cd = hr_u3f_odds_temp.race_jo_cd " + 
				"         and TABLE_NAME.race_kai = hr_u3f_odds_temp.race_kai " + 
				"         and TABLE_NAME.race_hi = hr_u3f_odds_temp.race_hi " + 
				"         and TABLE_NAME.race_no = hr_u3f_odds_temp.race_no " + 
				"         and TABLE_NAME.shikibetsu = '7' " + 
				"         and TABLE_NAME.houshiki = '0' " +
				"         and hr_u3f_odds_temp.uma1 = TABLE_NAME.mark1 " + 
				"         and hr_u3f_odds_temp.uma2 = TABLE_NAME.mark2 " + 
				"         and hr_u3f_odds_temp.uma3 = TABLE_NAME.mark3 " +
				"  ) where exists( " +
				"      select 1 " +
				"        from hr_u3f_odds_temp " +
				"       where TABLE_NAME.race_y = hr_u3f_odds_temp.race_y " + 
				"         and TABLE_NAME.race_md = hr_u3f_odds_temp.race_md " + 
				"         and TABLE_NAME.race_jo_cd = hr_u3f_odds_temp.race_jo_cd " + 
				"         and TABLE_NAME.race_kai = hr_u3f_odds_temp.race_kai " + 
				"         and TABLE_NAME.race_hi = hr_u3f_odds_temp.race_hi " + 
				"         and TABLE_NAME.race_no = hr_u3f_odds_temp.race_no " + 
				"         and TABLE_NAME.shikibetsu = '7' " + 
				"         and TABLE_NAME.houshiki = '0' " +
				"         and hr_u3f_odds_temp.uma1 = TABLE_NAME.mark1 " + 
				"         and hr_u3f_odds_temp.uma2 = TABLE_NAME.mark2 " + 
				"         and hr_u3f_odds_temp.uma3 = TABLE_NAME.mark3 " +
				"  )";
		balance = balance.replace("TABLE_NAME", "t_balance");
		db.execSQL(balance);
	}


}
