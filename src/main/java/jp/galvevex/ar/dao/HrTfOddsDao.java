/*
 * Reads win and place odds rows for horse races from SQLite, copies fresh odds into purchase and
 * balance rows, and computes payouts for win and place bets. The public getChildList opens a
 * readable database, lets the private overload query one table by horse number and map each row
 * through getHrTfOddsDto, then closes the database. createTempTable builds hr_tf_odds_temp, which
 * updatePurchase reads to copy win and place odds into t_purchase and t_balance. setPayout adds
 * the payout of every matching winning horse number, plus the stake when isHenkanUma accepts the
 * bet's horse.
 */
package jp.galvevex.ar.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.dto.HrTfOddsDto;
import jp.galvevex.ar.dto.OddsDto;
import jp.galvevex.ar.util.StringUtil;

/**
 * 単勝・複勝オッズDAO
 */
public class HrTfOddsDao extends OddsDao
{

	/**
	 * 子オッズ情報の取得
	 *
	 * @param paramRaceDto 親レースDTO
	 * @param paramUma 馬番号
	 * @param paramWinFlag 未使用
	 * @param homeTableDiv 未使用
	 * @param homeFlg テーブル名の決定に使用するフラグ
	 * @return 指定した馬のオッズDTOのリスト
	 */
	@Override
	public List<HrTfOddsDto> getChildList(
			Object paramRaceDto,
			String paramUma,
			String paramWinFlag,
			String homeTableDiv,
			boolean homeFlg)
	{

		// The database is opened here and closed in finally, even when the query throws, so the
		// private overload only borrows it and must not close it.
		SQLiteDatabase db = helper.getReadableDatabase();
		try
		{
			return getChildList(db, paramRaceDto, paramUma, paramWinFlag, homeTableDiv, homeFlg);
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * 子オッズ情報の取得
	 *
	 * @param db データベース
	 * @param paramOddsDto 親レースDTO
	 * @param paramUma 馬番号
	 * @param paramWinFlag 未使用
	 * @param withAnaTableDiv 未使用
	 * @param homeFlg テーブル名の決定に使用するフラグ
	 * @return 指定した馬のオッズDTOのリスト
	 */
	private List<HrTfOddsDto> getChildList(SQLiteDatabase db,
			Object paramOddsDto,
			String paramUma,
			String paramWinFlag,
			String withAnaTableDiv,
			boolean homeFlg)
	{

		// The parent race DTO is wrapped in a fresh HrTfOddsDto so that getYPara can supply the
		// year value that getTableName uses, together with homeFlg, to pick the table.
		OddsDto oddsDto = new HrTfOddsDto();
		((HrTfOddsDto) oddsDto).setOddsDto(paramOddsDto);

		Cursor cursor = null;
		List<HrTfOddsDto> list;
		try{
			// A null projection selects all columns, so getHrTfOddsDto depends on the table's
			// column order: _id, the six race keys, uma, then three odds columns at indexes 8 to
			// 10.
			cursor = db.query(getTableName(db, oddsDto.getYPara(), homeFlg),
					null,
					"uma = ?",
					new String[] { paramUma },
					null, null, null);
			list = new ArrayList<HrTfOddsDto>();
			// When no row matches the horse number, the loop never runs and an empty list is
			// returned rather than null.
			for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext())
			{
				list.add(getHrTfOddsDto(cursor));
			}

		} finally {
			// The cursor is still null here if db.query threw, so the check keeps close from
			// failing.
			if( cursor != null ) {
				cursor.close();
			}
		}
		return list;
	}

	/** 単勝オッズ更新クエリ */
	private static final String TAN_ODDS_QUERY =
			"update TABLE_NAME " +
			"  set odds = ( " +
			"      select hr_tf_odds_temp.tan_odds " +
			"        from hr_tf_odds_temp " +
			"       where TABLE_NAME.race_y = hr_tf_odds_temp.race_y " +
			"         and TABLE_NAME.race_md = hr_tf_odds_temp.race_md " +
			"         and TABLE_NAME.race_jo_cd = hr_tf_odds_temp.race_jo_cd " +
			"         and TABLE_NAME.race_kai = hr_tf_odds_temp.race_kai " +
			"         and TABLE_NAME.race_hi = hr_tf_odds_temp.race_hi " +
			"         and TABLE_NAME.race_no = hr_tf_odds_temp.race_no " +
			"         and TABLE_NAME.shikibetsu = '1' " +
			"         and TABLE_NAME.houshiki = '0' " +
			"         and hr_tf_odds_temp.uma = TABLE_NAME.mark1 " +
			"  ) where exists( " +
			"      select 1 " +
			"        from hr_tf_odds_temp " +
			"       where TABLE_NAME.race_y = hr_tf_odds_temp.race_y " +
			"         and TABLE_NAME.race_md = hr_tf_odds_temp.race_md " +
			"         and TABLE_NAME.race_jo_cd = hr_tf_odds_temp.race_jo_cd " +
			"         and TABLE_NAME.race_kai = hr_tf_odds_temp.race_kai " +
			"         and TABLE_NAME.race_hi = hr_tf_odds_temp.race_hi " +
			"         and TABLE_NAME.race_no = hr_tf_odds_temp.race_no " +
			"         and TABLE_NAME.shikibetsu = '1' " +
			"         and TABLE_NAME.houshiki = '0' " +
			"         and hr_tf_odds_temp.uma = TABLE_NAME.mark1 " +
			"  )";

	/** 複勝オッズ更新クエリ */
	private static final String FUKU_ODDS_QUERY =
			"update TABLE_NAME " +
			"  set odds = ( " +
			"      select hr_tf_odds_temp.fuku_lodds " +
			"        from hr_tf_odds_temp " +
			"       where TABLE_NAME.race_y = hr_tf_odds_temp.race_y " +
			"         and TABLE_NAME.race_md = hr_tf_odds_temp.race_md " +
			"         and TABLE_NAME.race_jo_cd = hr_tf_odds_temp.race_jo_cd " +
			"         and TABLE_NAME.race_kai = hr_tf_odds_temp.race_kai " +
			"         and TABLE_NAME.race_hi = hr_tf_odds_temp.race_hi " +
			"         and TABLE_NAME.race_no = hr_tf_odds_temp.race_no " +
			"         and TABLE_NAME.shikibetsu = '2' " +
			"         and TABLE_NAME.houshiki = '0' " +
			"         and hr_tf_odds_temp.uma = TABLE_NAME.mark1 " +
			"  ) where exists( " +
			"      select 1 " +
			"        from hr_tf_odds_temp " +
			"       where TABLE_NAME.race_y = hr_tf_odds_temp.race_y " +
			"         and TABLE_NAME.race_md = hr_tf_odds_temp.race_md " +
			"         and TABLE_NAME.race_jo_cd = hr_tf_odds_temp.race_jo_cd " +
			"         and TABLE_NAME.race_kai = hr_tf_odds_temp.race_kai " +
			"         and TABLE_NAME.race_hi = hr_tf_odds_temp.race_hi " +
			"         and TABLE_NAME.race_no = hr_tf_odds_temp.race_no " +
			"         and TABLE_NAME.shikibetsu = '2' " +
			"         and TABLE_NAME.houshiki = '0' " +
			"         and hr_tf_odds_temp.uma = TABLE_NAME.mark1 " +
			"  )";

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public HrTfOddsDao(Context context)
	{
		super(context);
		// These inherited fields are assigned after super returns, so the parent constructor does
		// not see these values.
		tableName = "hr_tf_odds";
		oddsColumns = new String[] {"tan_odds", "fuku_lodds", "fuku_hodds" };
	}

	/**
	 * 単勝・複勝オッズDTOの取得
	 *
	 * @param c カーソル
	 * @return オッズDTO
	 */
	private HrTfOddsDto getHrTfOddsDto(Cursor c)
	{
		HrTfOddsDto dto = new HrTfOddsDto();
		dto.id = c.getLong(0);
		dto.raceY = c.getString(1);
		dto.raceMd = c.getString(2);
		dto.raceJoCd = c.getString(3);
		dto.raceKai = c.getString(4);
		dto.raceHi = c.getString(5);
		dto.raceNo = c.getString(6);
		dto.uma = c.getInt(7);

		// isNull is tested first so the later contains calls never run on a null string; a value
		// such as "3.5" becomes tanOdds 3.5, while one containing "*" or "-" leaves tanOdds null
		// but still keeps the raw text in stringTanOdds.
		if (c.isNull(8) || "".equals(c.getString(8))
				|| c.getString(8).contains("*") || c.getString(8).contains("-"))
		{
			// null、空文字、「*」または「-」を含む場合はオッズ無しにする
			dto.tanOdds = null;
			dto.stringTanOdds = c.getString(8);
		}
		else
		{
			dto.tanOdds = c.getDouble(8);
			dto.stringTanOdds = c.getString(8);
		}

		// Same rule for the lower place odds in column 9.
		if (c.isNull(9) || "".equals(c.getString(9) ) || c.getString(9).contains("*") || c.getString(9).contains("-"))
		{
			// null、空文字、「*」または「-」を含む場合はオッズ無しにする
			dto.fukuLodds = null;
			dto.stringFukuLodds = c.getString(9);
		}
		else
		{
			dto.fukuLodds = c.getDouble(9);
			dto.stringFukuLodds = c.getString(9);
		}

		// Same rule for the upper place odds in column 10.
		if (c.isNull(10) || "".equals(c.getString(10)) || c.getString(10).contains("*") || c.getString(10).contains("-"))
		{
			// null、空文字、「*」または「-」を含む場合はオッズ無しにする
			dto.fukuHodds = null;
			dto.stringFukuHodds = c.getString(10);
		}
		else
		{
			dto.fukuHodds = c.getDouble(10);
			dto.stringFukuHodds = c.getString(10);
		}

		return dto;
	}

	/* (非 Javadoc)
	 * @see jp.galvevex.ar.dao.OddsDao#createTempTable(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public String createTempTable(SQLiteDatabase db)
	{
		StringBuilder createTempTable = new StringBuilder();
		createTempTable.append("create table hr_tf_odds_temp ");
		createTempTable.append("(");
		createTempTable.append("_id integer primary key not null,");
		createTempTable.append("race_y text not null,");
		createTempTable.append("race_md text not null,");
		createTempTable.append("race_jo_cd text not null,");
		createTempTable.append("race_kai text not null,");
		createTempTable.append("race_hi text not null,");
		createTempTable.append("race_no text not null,");
		createTempTable.append("uma integer not null,");
		createTempTable.append("tan_odds real,");
		createTempTable.append("fuku_lodds real,");
		createTempTable.append("fuku_hodds real,");
		createTempTable.append("tan_ninki real,");
		createTempTable.append("fuku_ninki real");
		createTempTable.append(")");
		// Plain create table raises an SQLite error if hr_tf_odds_temp already exists, so the
		// table must not exist already when this is called.
		db.execSQL(createTempTable.toString());

		return "hr_tf_odds_temp";
	}

	/*
	 * (非 Javadoc)
	 * @see jp.galvevex.ar.dao.OddsDao#setPayout(android.database.sqlite.SQLiteDatabase, jp.galvevex.ar.dto.BalanceDto, java.lang.String[], java.lang.Integer[], jp.galvevex.ar.dto.HrRaceDto)
	 */
	@Override
	public boolean setPayout(SQLiteDatabase db, BalanceDto balanceDto, String[] tmpOddsData, Integer[] tmpPayout, HrRaceDto hrRaceDto)
	{

		boolean payoutFlag = false;
		long payout = 0;

		int idx = 0;

		// tmpOddsData and tmpPayout are walked in parallel through idx: each entry is a winning
		// horse number and the payout per 100 yen at the same index.
		for(String odds : tmpOddsData)
		{
			// A bet without odds leaves the loop at once, so it earns no winning payout, but the
			// isHenkanUma check below still runs.
			if(balanceDto.odds == null)
				break;

			// Entries equal to "00" never match; each entry that matches adds its own amount, for
			// example money 500 and tmpPayout 230 give 500 / 100 * 230 = 1150.
			if(!"00".equals(odds)
					&& StringUtil.toZeroSuppress(odds).equals(balanceDto.mark1))
			{
				// 購入金額を100で割り、100円あたりの払い戻し金を掛ける
				payout += balanceDto.money / 100 * tmpPayout[idx];
				payoutFlag = true;
			}

			idx++;
		}

		// 返還対象かどうか
		if (isHenkanUma(balanceDto.mark1, hrRaceDto))
		{
			// The whole stake is added on top of any payout already found.
			payout += balanceDto.money;
			payoutFlag = true;
		}

		// When nothing matched, balanceDto keeps its old payout and returnFlg and false is
		// returned.
		if(payoutFlag)
		{
			balanceDto.payout = payout;
			balanceDto.returnFlg = "0";		// 払戻フラグを設定
			return true;
		}
		else
		{
			return false;
		}
	}

	/*
	 * (非 Javadoc)
	 * @see jp.galvevex.ar.dao.OddsDao#updatePurchase(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void updatePurchase(SQLiteDatabase db)
	{

		// Win odds go to rows with shikibetsu '1' and the lower place odds to rows with shikibetsu
		// '2', both only where houshiki is '0', mark1 equals the horse number and the six race
		// keys match; the exists clause stops rows without a temp match from having odds set to
		// null. hr_tf_odds_temp must already hold the new odds.
		String updateSql = TAN_ODDS_QUERY.replace("TABLE_NAME", "t_purchase");
		db.execSQL(updateSql);
		updateSql = FUKU_ODDS_QUERY.replace("TABLE_NAME", "t_purchase");
		db.execSQL(updateSql);
		// t_balance receives the same two updates as t_purchase.
		updateSql = TAN_ODDS_QUERY.replace("TABLE_NAME", "t_balance");
		db.execSQL(updateSql);
		updateSql = FUKU_ODDS_QUERY.replace("TABLE_NAME", "t_balance");
		db.execSQL(updateSql);
	}

}
