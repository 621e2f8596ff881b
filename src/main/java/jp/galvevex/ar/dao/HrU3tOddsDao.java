/*
 * Loads, queries and settles odds for three-horse ordered combinations, keyed by race fields and
 * horse numbers uma1 to uma3. setPattern compiles filters from the marks. insert keeps only CSV
 * lines matching one of those filters and writes their fields into the table createTempTable
 * makes, named tableName plus "_temp". getChildList expands a bet's marks by its houshiki code
 * into IN conditions and reads rows from the temp or main table. setPayout totals winnings and
 * refunds from those rows, and updatePurchase copies temp odds into t_purchase and t_balance.
 */
package jp.galvevex.ar.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.dto.HrU3tOddsDto;
import jp.galvevex.ar.dto.OddsDto;
import jp.galvevex.ar.util.StringUtil;

/**
 * 三連単オッズDAO
 * 
 */
public class HrU3tOddsDao extends OddsDao {

	/**
	 * TABLE_NAME is replaced by the target table name before running. The exists clause limits the
	 * update to rows with a matching temp row. Without it, the scalar subquery would set odds to
	 * NULL on every unmatched row. Only rows with shikibetsu '8' and houshiki '0' are touched, and
	 * mark1 to mark3 must equal uma1 to uma3 in order.
	 */
	private static final String U3T_ODDS_QUERY = "update TABLE_NAME   set odds = (       select hr_u3t_odds_temp.u3t_odds         from hr_u3t_odds_temp        where TABLE_NAME.race_y = hr_u3t_odds_temp.race_y          and TABLE_NAME.race_md = hr_u3t_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_u3t_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_u3t_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_u3t_odds_temp.race_hi          and TABLE_NAME.race_no = hr_u3t_odds_temp.race_no          and TABLE_NAME.shikibetsu = '8'          and TABLE_NAME.houshiki = '0'          and hr_u3t_odds_temp.uma1 = TABLE_NAME.mark1          and hr_u3t_odds_temp.uma2 = TABLE_NAME.mark2          and hr_u3t_odds_temp.uma3 = TABLE_NAME.mark3   ) where exists(       select 1         from hr_u3t_odds_temp        where TABLE_NAME.race_y = hr_u3t_odds_temp.race_y          and TABLE_NAME.race_md = hr_u3t_odds_temp.race_md          and TABLE_NAME.race_jo_cd = hr_u3t_odds_temp.race_jo_cd          and TABLE_NAME.race_kai = hr_u3t_odds_temp.race_kai          and TABLE_NAME.race_hi = hr_u3t_odds_temp.race_hi          and TABLE_NAME.race_no = hr_u3t_odds_temp.race_no          and TABLE_NAME.shikibetsu = '8'          and TABLE_NAME.houshiki = '0'          and hr_u3t_odds_temp.uma1 = TABLE_NAME.mark1          and hr_u3t_odds_temp.uma2 = TABLE_NAME.mark2          and hr_u3t_odds_temp.uma3 = TABLE_NAME.mark3   )";
	
	/** 子リストの並び順. */
	protected String childOrderBy = "ninki,uma1,uma2,uma3";

	/**
	 * コンストラクタ。
	 * 
	 * @param context アプリケーションコンテキスト
	 */
	public HrU3tOddsDao(Context context) {
		super(context);
		// insert appends "_temp" to this value, so it must stay consistent with the name
		// createTempTable creates.
		tableName = "hr_u3t_odds";
		oddsColumns = new String[]{"u3t_odds"};
	}

	/**
	 * カーソルの現在行から三連単オッズDTOを生成する
	 * 
	 * @param cursor カーソル
	 * @return 三連単オッズDTO
	 */
	private HrU3tOddsDto getHrU3tOddsDto(Cursor cursor) {
		// Reads columns by position, which assumes the table's column order: _id, six race fields,
		// uma1 to uma3, then the odds value at index 10. The query selects all columns, so a
		// schema with a different order would shift every field.
		HrU3tOddsDto dto = new HrU3tOddsDto();

		dto.id = cursor.getLong(0);
		dto.raceY = cursor.getString(1);
		dto.raceMd = cursor.getString(2);
		dto.raceJoCd = cursor.getString(3);
		dto.raceKai = cursor.getString(4);
		dto.raceHi = cursor.getString(5);
		dto.raceNo = cursor.getString(6);
		dto.uma1 = cursor.getInt(7);
		dto.uma2 = cursor.getInt(8);
		dto.uma3 = cursor.getInt(9);
		
		// Null, empty, or text containing "*" or "-" (for example "----") leaves u3tOdds null
		// while keeping the raw text. setPayout treats a null u3tOdds as a combination to refund.
		if (cursor.isNull(10) || "".equals(cursor.getString(10))
				|| cursor.getString(10).contains("*") 
				|| cursor.getString(10).contains("-")) {
			dto.u3tOdds = null;
			dto.stringU3tOdds = cursor.getString(10);
		} else {
			dto.u3tOdds = cursor.getDouble(10);
			dto.stringU3tOdds = cursor.getString(10);
		}

		return dto;
	}

	/**
	 * 一時テーブルを作成する
	 * 
	 * @param db SQLiteDatabaseインスタンス
	 * @return String テーブルの名前
	 */
	@Override
	public String createTempTable(SQLiteDatabase db) {

		// Twelve columns. insert binds values positionally with no column list, so each CSV line
		// must supply exactly twelve fields in this order, starting with _id.
		db.execSQL("create table hr_u3t_odds_temp (" +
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
				"u3t_odds real," +
				"ninki real)");
		
		return "hr_u3t_odds_temp";
	}

	/**
	 * 挿入
	 * 
	 * @param db SQLiteDatabaseインスタンス
	 * @param csv データのCSV
	 */
	@Override
	public void insert(SQLiteDatabase db, String csv) {

		// The three patterns come from setPattern, so it must run with the current marks before
		// lines are inserted.
		Matcher matcher1 = pattern1.matcher(csv);
		Matcher matcher2 = pattern2.matcher(csv);
		Matcher matcher3 = pattern3.matcher(csv);
		
		// A line is stored if its first, second or third horse field matches the corresponding
		// mark. Lines that match none are dropped without error.
		if (matcher1.matches() || matcher2.matches() || matcher3.matches()) {
			// One placeholder is built per parsed field. For example, 12 fields produce twelve "?"
			// separated by commas, and the values are bound rather than concatenated into the SQL.
			Object[] values = parseCsvValues(csv);
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				placeholders.append(i == 0 ? "?" : ",?");
			}
			db.execSQL("insert into " + tableName + "_temp" +
					" values(" + placeholders + ")", values);
		}
	}

	/**
	 * CSV行を項目値の配列に分解する
	 * 
	 * @param csv データのCSV
	 * @return 項目値の配列
	 */
	private static Object[] parseCsvValues(String csv) {
		// Splits on commas outside quotes. A doubled quote inside quotes yields one literal quote.
		// Whitespace is kept inside quotes and dropped outside them. quoted records whether the
		// current field had quotes, so only an unquoted NULL becomes null. For example,
		// "1","NULL",NULL, 2 gives "1", "NULL", null and "2". Empty input gives a single empty
		// string, and a trailing comma adds a final empty field.
		List<Object> values = new ArrayList<Object>();
		StringBuilder value = new StringBuilder();
		boolean inQuotes = false;
		boolean quoted = false;

		for (int i = 0; i < csv.length(); i++) {
			char c = csv.charAt(i);
			if (inQuotes) {
				if (c != '"') {
					value.append(c);
				} else if (i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
					value.append('"');
					i++;
				} else {
					inQuotes = false;
				}
			} else if (c == '"') {
				inQuotes = true;
				quoted = true;
			} else if (c == ',') {
				values.add(!quoted && "NULL".equalsIgnoreCase(value.toString()) ? null : value.toString());
				value.setLength(0);
				quoted = false;
			} else if (!Character.isWhitespace(c)) {
				value.append(c);
			}
		}
		values.add(!quoted && "NULL".equalsIgnoreCase(value.toString()) ? null : value.toString());

		return values.toArray();
	}

	/**
	 * Patternのセット
	 * 
	 * @param marks 印配列
	 */
	@Override
	public void setPattern(String[] marks) {
		// Each pattern requires a run of quoted 1-to-4-digit fields, then the mark inside quotes,
		// then a comma. Seven leading fields (_id plus six race fields) put marks[0] on uma1;
		// eight and nine put marks[1] and marks[2] on uma2 and uma3. Each mark is inserted as a
		// regex group, so an alternation such as 3|5 accepts either number.
		pattern1 = Pattern.compile("^(\"\\d{1,4}\"\\,){7}\"(" + marks[0] + ")\"\\,.*$");
		pattern2 = Pattern.compile("^(\"\\d{1,4}\"\\,){8}\"(" + marks[1] + ")\"\\,.*$");
		pattern3 = Pattern.compile("^(\"\\d{1,4}\"\\,){9}\"(" + marks[2] + ")\"\\,.*$");
	}

	/**
	 * 子DTOリストの取得
	 * 
	 * @param obj 親Dtoオブジェクト
	 * @param mark1 印1
	 * @param mark2 印2
	 * @param mark3 印3
	 * @param temp true:一時テーブルに対して処理、false:本テーブルに対して処理
	 * @return 子DTOリスト
	 */
	@Override
	public List<HrU3tOddsDto> getChildList(Object obj, String mark1, String mark2, 
			String mark3, boolean temp) {
		// Opens its own readable database and closes it in finally after either return.
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			List<HrU3tOddsDto> list = getChildList(db, obj, mark1, mark2, mark3, temp);

			// 式別毎に取得件数が異なるため、取得出来た件数が正しくなかったら本テーブルを参照する
			OddsDto oddsDto = new HrU3tOddsDto();
			oddsDto.setOddsDto(obj);
			
			// The first result is accepted only when it is non-empty and its size equals the
			// parent's childCount. For example, childCount 6 with only 4 rows found triggers a
			// second query on the main table.
			if (list != null && list.size() >= 1 && 
					list.size() == oddsDto.childCount) {
				return list;
			}

			return getChildList(db, obj, mark1, mark2, mark3, false);
		} finally {
			db.close();
		}
	}

	/**
	 * 子DTOリストの取得
	 * 
	 * @param db SQLiteDatabaseインスタンス
	 * @param obj 親Dtoオブジェクト
	 * @param mark1 印1
	 * @param mark2 印2
	 * @param mark3 印3
	 * @param temp true:一時テーブルに対して処理、false:本テーブルに対して処理
	 * @return 子DTOリスト
	 */
	private List<HrU3tOddsDto> getChildList(SQLiteDatabase db, Object obj, 
			String mark1, String mark2, String mark3, boolean temp) {
		// For each houshiki code, args lists the mark values in the same order the IN lists appear
		// in the clause. Code "2" uses mark1 for all positions. Codes "3" to "5" place mark1 in
		// one position and mark3 in the other two. Codes "6" to "8" rotate mark1 to mark3. An
		// unlisted code leaves the lists null, so the clause reads "in (null)" and matches
		// nothing.
		String uma1stmt = null;
		String uma2stmt = null;
		String uma3stmt = null;
		String[] args = null;
		Cursor cursor = null;
			
		OddsDto oddsDto = new HrU3tOddsDto();
		oddsDto.setOddsDto(obj);

		try {
			String[] uma1 = split(mark1);
			String[] uma2 = split(mark2);
			String[] uma3 = split(mark3);
			
			if ("0".equals(oddsDto.houshiki)) {
				args = join(uma1, uma2, uma3);

				uma1stmt = getStmt(uma1.length);
				uma2stmt = getStmt(uma2.length);
				uma3stmt = getStmt(uma3.length);
			} else if ("1".equals(oddsDto.houshiki)) {
				args = join(uma1, uma2, uma3);

				uma1stmt = getStmt(uma1.length);
				uma2stmt = getStmt(uma2.length);
				uma3stmt = getStmt(uma3.length);
			} else if ("2".equals(oddsDto.houshiki)) {
				args = join(uma1, uma1, uma1);

				uma1stmt = getStmt(uma1.length);
				uma2stmt = getStmt(uma1.length);
				uma3stmt = getStmt(uma1.length);
			} else if ("3".equals(oddsDto.houshiki)) {
				args = join(uma1, uma3, uma3);

				uma1stmt = getStmt(uma1.length);
				uma2stmt = getStmt(uma3.length);
				uma3stmt = getStmt(uma3.length);
			} else if ("4".equals(oddsDto.houshiki)) {
				args = join(uma3, uma1, uma3);

				uma1stmt = getStmt(uma3.length);
				uma2stmt = getStmt(uma1.length);
				uma3stmt = getStmt(uma3.length);
			} else if ("5".equals(oddsDto.houshiki)) {
				args = join(uma3, uma3, uma1);

				uma1stmt = getStmt(uma3.length);
				uma2stmt = getStmt(uma3.length);
				uma3stmt = getStmt(uma1.length);
			} else if ("6".equals(oddsDto.houshiki)) {
				args = join(uma1, uma2, uma3);

				uma1stmt = getStmt(uma1.length);
				uma2stmt = getStmt(uma2.length);
				uma3stmt = getStmt(uma3.length);
			} else if ("7".equals(oddsDto.houshiki)) {
				args = join(uma1, uma3, uma2);

				uma1stmt = getStmt(uma1.length);
				uma2stmt = getStmt(uma3.length);
				uma3stmt = getStmt(uma2.length);
			} else if ("8".equals(oddsDto.houshiki)) {
				args = join(uma3, uma1, uma2);

				uma1stmt = getStmt(uma3.length);
				uma2stmt = getStmt(uma1.length);
				uma3stmt = getStmt(uma2.length);
			} else if ("9".equals(oddsDto.houshiki)) {
				// Args follow the three OR groups built below, (1,3,3), (3,1,3) and (3,3,1), so
				// mark1 is tried in every position with mark3 filling the others.
				args = join(uma1, uma3, uma3);
				args = join(args, uma3, uma1);
				args = join(args, uma3);
				args = join(args, uma3, uma3);
				args = join(args, uma1);

				uma1stmt = getStmt(uma1.length);
				uma2stmt = getStmt(uma3.length);
				uma3stmt = getStmt(uma3.length);
			} else if ("A".equals(oddsDto.houshiki)) {
				// Six groups of three, one per permutation of mark1 to mark3, in the same order as
				// the OR clauses appended below.
				args = join(uma1, uma2, uma3);
				args = join(args, uma3, uma1);
				args = join(args, uma2);
				args = join(args, uma2, uma3);
				args = join(args, uma1);
				args = join(args, uma1, uma3);
				args = join(args, uma2);
				args = join(args, uma2, uma1);
				args = join(args, uma3);
				args = join(args, uma3, uma2);
				args = join(args, uma1);

				uma1stmt = getStmt(uma1.length);
				uma2stmt = getStmt(uma2.length);
				uma3stmt = getStmt(uma3.length);
			}
	
			StringBuffer queryStb = new StringBuffer();

			queryStb.append("uma1 in (");
			queryStb.append(uma1stmt);
			queryStb.append(") and uma2 in (");
			queryStb.append(uma2stmt);
			queryStb.append(") and uma3 in (");
			queryStb.append(uma3stmt);
			queryStb.append(") ");
			
			// AND binds tighter than OR in SQL, so the base condition and each appended group stay
			// separate alternatives without extra parentheses.
			if ("9".equals(oddsDto.houshiki)) {
				// 残りの並び順も条件に加える
				queryStb.append(" or (uma1 in (");
				queryStb.append(uma3stmt);
				queryStb.append(") and uma2 in (");
				queryStb.append(uma1stmt);
				queryStb.append(") and uma3 in (");
				queryStb.append(uma2stmt);
				queryStb.append(")) ");
				queryStb.append(" or (uma1 in (");
				queryStb.append(uma2stmt);
				queryStb.append(") and uma2 in (");
				queryStb.append(uma3stmt);
				queryStb.append(") and uma3 in (");
				queryStb.append(uma1stmt);
				queryStb.append(")) ");
			}
			
			if ("A".equals(oddsDto.houshiki)) {
				// 全ての並び順を条件に加える
				queryStb.append(" or (uma1 in (");
				queryStb.append(uma3stmt);
				queryStb.append(") and uma2 in (");
				queryStb.append(uma1stmt);
				queryStb.append(") and uma3 in (");
				queryStb.append(uma2stmt);
				queryStb.append(")) ");
				queryStb.append(" or (uma1 in (");
				queryStb.append(uma2stmt);
				queryStb.append(") and uma2 in (");
				queryStb.append(uma3stmt);
				queryStb.append(") and uma3 in (");
				queryStb.append(uma1stmt);
				queryStb.append(")) ");
				queryStb.append(" or (uma1 in (");
				queryStb.append(uma1stmt);
				queryStb.append(") and uma2 in (");
				queryStb.append(uma3stmt);
				queryStb.append(") and uma3 in (");
				queryStb.append(uma2stmt);
				queryStb.append(")) ");
				queryStb.append(" or (uma1 in (");
				queryStb.append(uma2stmt);
				queryStb.append(") and uma2 in (");
				queryStb.append(uma1stmt);
				queryStb.append(") and uma3 in (");
				queryStb.append(uma3stmt);
				queryStb.append(")) ");
				queryStb.append(" or (uma1 in (");
				queryStb.append(uma3stmt);
				queryStb.append(") and uma2 in (");
				queryStb.append(uma2stmt);
				queryStb.append(") and uma3 in (");
				queryStb.append(uma1stmt);
				queryStb.append(")) ");
			}
			
			// The table name comes from getTableName with the parent's year parameter and the temp
			// flag. Null columns selects all of them, which getHrU3tOddsDto relies on.
			cursor = db.query(getTableName(db, oddsDto.getYPara(), temp), null, 
					queryStb.toString(), args, null, null, childOrderBy);

			List<HrU3tOddsDto> list = new ArrayList<HrU3tOddsDto>();

			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				list.add(getHrU3tOddsDto(cursor));

				cursor.moveToNext();
			}

			return list;
		} finally {
			// Only the cursor is closed here; the database belongs to the caller.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 払い戻し結果のセットを行う
	 * 
	 * @param db SQLiteDatabaseインスタンス
	 * @param balanceDto 収支DTO
	 * @param paybacks 払い戻し文字列
	 * @param payAmounts 払い戻し金額
	 * @param raceDto レース情報
	 * @return true:払い戻しあり、false:払い戻しなし
	 */
	@Override
	public boolean setPayout(SQLiteDatabase db, BalanceDto balanceDto, 
			String[] paybacks, Integer[] payAmounts, HrRaceDto raceDto) {
		// For houshiki other than "0", child rows are read from the temp table through the private
		// overload on the caller's db. This path never falls back to the main table and never
		// closes db.
		List<HrU3tOddsDto> list = null;
		boolean payFlg = false;
		long payout = 0;
		String returnFlg = "0";
		int index = 0;
		
		if (!"0".equals(balanceDto.houshiki)) {
			// フォーメーションなどの場合、全ての組が的中する訳ではないので子DTOを取得する
			// 子DTOの取得は、オッズだけではなく返還馬の判定にも使用する
			list = getChildList(db, balanceDto, balanceDto.mark1, balanceDto.mark2, 
					balanceDto.mark3, true);
		}
			
		for (String payback : paybacks) {
			// index advances even on skipped entries, which keeps paybacks and payAmounts aligned
			// element by element.
			if ("000000".equals(payback) || payAmounts[index] == null) {
				index++;
				continue;
			}

			int payAmount = payAmounts[index];

			// Each payback holds three two-character horse numbers. They are compared against
			// String.valueOf of int values, so the suppressed form must lose leading zeros. For
			// example, "07" must compare equal to "7".
			String uma1 = StringUtil.toZeroSuppress(payback.substring(0, 2));
			String uma2 = StringUtil.toZeroSuppress(payback.substring(2, 4));
			String uma3 = StringUtil.toZeroSuppress(payback.substring(4, 6));
			
			if (list == null) {
				// 通常の場合、選択した印とオッズのみで払い戻し金額を算出する
				if (balanceDto.odds == null) {
					// 収支テーブルのオッズが未設定の場合、払い戻し結果からの計算は行わない
					break;
				}

				// Payout scales per-100 amounts by stake. For example, money 300 with payAmount
				// 5000 adds 3 × 5000 = 15000.
				if (uma1.equals(balanceDto.mark1) && uma2.equals(balanceDto.mark2) 
						&& uma3.equals(balanceDto.mark3)) {
					// 払い戻し有り。(購入金額 / 100) * 100円あたりの払い戻し金額
					payout += (balanceDto.money / 100) * payAmount;
					payFlg = true;
				}
			} else {
				// フォーメーションなどの場合、オッズの参照を子DTOから行う
				for (HrU3tOddsDto u3tDto : list) {
					// Every child row matching the payback adds the scaled amount, so each winning
					// combination in a formation is credited separately.
					if (uma1.equals(String.valueOf(u3tDto.uma1)) && 
							uma2.equals(String.valueOf(u3tDto.uma2)) && 
							uma3.equals(String.valueOf(u3tDto.uma3))) {
						// 払い戻し有り。(購入金額 / 100) * 100円あたりの払い戻し金額
						payout += (balanceDto.money / 100) * payAmount;
						payFlg = true;
					}
				}
			}

			index++;
		}

		if (list == null) {
			// 通常の場合、選択した印から返還馬が無いかの結果判定を行う
			if (isHenkanUma(balanceDto.mark1, raceDto) || isHenkanUma(balanceDto.mark2, raceDto) || 
					isHenkanUma(balanceDto.mark3, raceDto)) {
				payout += balanceDto.money;
				payFlg = true;
			}
		} else {
			// フォーメーションなどの場合、子DTOから返還分の計算を行う
			for (HrU3tOddsDto u3tDto : list) {
				// Refunds are counted per child row. For example, six rows with two involving a
				// refunded horse add money twice, and a row with null odds also adds money.
				if (u3tDto.u3tOdds == null || isHenkanUma(u3tDto.uma1.toString(), raceDto) || 
						isHenkanUma(u3tDto.uma2.toString(), raceDto) || 
						isHenkanUma(u3tDto.uma3.toString(), raceDto)) {
					// オッズ未設定、または組み合わせのいずれかの馬が返還馬の場合に払い戻し
					payout += balanceDto.money;
					payFlg = true;
				}

				if (u3tDto.u3tOdds == null) {
					// オッズがセットされてない場合、オッズ結果未取得フラグをON
					returnFlg = "1";
				}
			}
		}
		
		// payout and returnFlg are written only when something was paid or refunded. Otherwise
		// balanceDto is left unchanged and false is returned.
		if (payFlg) {
			balanceDto.payout = payout;
			balanceDto.returnFlg = returnFlg;

			return true;
		} else {
			return false;
		}
	}

	/**
	 * オッズの更新を行う
	 * 
	 * @param db SQLiteDatabaseインスタンス
	 */
	@Override
	public void updatePurchase(SQLiteDatabase db) {
		// 該当データのオッズを設定(t_purchase)
		db.execSQL(U3T_ODDS_QUERY.replace("TABLE_NAME", "t_purchase"));

		// 該当データのオッズを設定(t_balance)
		db.execSQL(U3T_ODDS_QUERY.replace("TABLE_NAME", "t_balance"));
	}
}
