/*
 * Keeps one odds table per import time for a bet type and links it to purchases. Subclasses must
 * set tableName and oddsColumns and supply the temp-table schema, the purchase update and the odds
 * lookup, because the base never assigns them. importCsv loads a Shift-JIS CSV into
 * tableName_temp, rescales the odds columns, calls updatePurchase, and renames the temp table to
 * tableName_<oddsTime>, all in one transaction. dropTable(raceY, raceMd) later finds those
 * per-time tables with a LIKE pattern and drops them. Each public database method opens its own
 * handle from helper and closes it before returning.
 */
package jp.galvevex.ar.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.dto.OddsDto;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.util.LogUtil;
import jp.galvevex.ar.util.ValidateUtil;

public abstract class OddsDao {

	/** GalveVexSQLiteOpenHelper */
	protected GalveVexSQLiteOpenHelper helper = null;

	/** テーブル名 */
	protected String tableName = null;

	/** パターン1 */
	protected Pattern pattern1;

	/** パターン2 */
	protected Pattern pattern2;

	/** パターン3 */
	protected Pattern pattern3;

	/** オッズカラム配列 */
	protected String[] oddsColumns = null;

	///////////////////////////////////////////////
	// 抽象メソッド
	///////////////////////////////////////////////
	/**
	 * 払戻の取得.
	 *
	 * @param db
	 * @param purchase
	 * @param numbers
	 * @param shikibetsus
	 * @param hrRaceDto
	 * @return 払戻件数 true : 1件, false : 0件
	 */
	public abstract boolean setPayout(SQLiteDatabase db, BalanceDto purchase, String[] numbers,
			Integer[] shikibetsus, HrRaceDto hrRaceDto);

	/**
	 * 一時テーブル作成.
	 *
	 * @param db
	 * @return テーブル名
	 */
	public abstract String createTempTable(SQLiteDatabase db);

	/**
	 * 購入テーブル更新.
	 * @param db
	 */
	public abstract void updatePurchase(SQLiteDatabase db);

	/**
	 * オッズ取得.
	 * @param mark1 印1
	 * @param mark2 印2
	 * @param mark3 印3
	 * @param isBalanceButtuiSakujo 買い目削除処理を行う場合
	 * @return 子オッズリスト
	 */
	public abstract List<? extends OddsDto> getChildList(Object obj,
			String mark1, String mark2, String mark3, boolean isBalanceButtuiSakujo);

	///////////////////////////////////////////////
	// コンストラクタ
	///////////////////////////////////////////////
	public OddsDao(Context context) {
		// The helper is shared by every method here, but each method takes a fresh database handle
		// from it and closes that handle itself.
		helper = new GalveVexSQLiteOpenHelper(context);
	}

	///////////////////////////////////////////////
	// オッズ取得関連
	///////////////////////////////////////////////
	public final String getOdds(PurchaseDto purchaseDto) {
		// The purchase is passed both as the Object argument and through its three marks, and true
		// selects the purchase-removal mode of getChildList.
		List<? extends OddsDto> oddsDtoList = getChildList(purchaseDto, purchaseDto.mark1,
				purchaseDto.mark2, purchaseDto.mark3, true);
		if (oddsDtoList != null && oddsDtoList.size() > 0) {
			// Only the first child is read, and its odds are formatted for the purchase's
			// shikibetsu.
			return oddsDtoList.get(0).getStringOdds(purchaseDto.shikibetsu);
		}
		// A null or empty child list yields the text "0.0" rather than an error, so callers always
		// get a string.
		return "0.0";
	}

	///////////////////////////////////////////////
	// オッズ削除関連
	///////////////////////////////////////////////
	/**
	 * 対象オッズテーブルを削除.
	 *
	 * @param raceY 開催年
	 * @param raceMd 開催月日
	 */
	public final void dropTable(String raceY, String raceMd) {
		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(tableName);
			sb.append("___");
			// substring(2) drops the first two characters of raceY, so a four-character year
			// contributes only its last two. In LIKE each '_' matches exactly one character.
			// Against names built by importCsv (tableName, '_', then a 14-character oddsTime), the
			// first underscore matches the separator and the next two skip two oddsTime
			// characters. Then come the year digits, six skipped characters and raceMd. With no
			// trailing '%', a four-character raceMd makes the pattern span exactly the 14
			// characters.
			sb.append(raceY.substring(2));
			sb.append("______");
			sb.append(raceMd);
			List<String> list = getTableName(db, sb.toString());
			if (list != null && list.size() > 0) {
				for (String value : list) {
					LogUtil.d("delete unused data -> drop table " + value);
					// Each matching table is dropped separately, all inside the one transaction.
					db.execSQL("drop table " + value);
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			// Any failure, including the RuntimeException from getTableName, skips
			// setTransactionSuccessful, so endTransaction rolls back every drop made so far. The
			// error is only printed.
			ex.printStackTrace();
		}  finally {
			db.endTransaction();
			db.close();
		}
	}

	///////////////////////////////////////////////
	// オッズインポート関連
	///////////////////////////////////////////////
	/**
	 * オッズCSVインポート.
	 *
	 * @param fileName インポートファイル名
	 */
	public final boolean importCsv(String fileName, String[] paramArray) {
		SQLiteDatabase db = helper.getWritableDatabase();

		// ファイル名からオッズタイムを抽出
		String[] fileNameArray = fileName.split("_");
		int count = 0;
		// oddsTime is the first 14 characters of the second '_'-separated piece of fileName. For
		// example "x_ABCDEFGHIJKLMNOP.csv" gives "ABCDEFGHIJKLMN". A name with no '_' or a shorter
		// second piece throws here, before the transaction begins.
		String oddsTime = fileNameArray[1].substring(0, 14);
		// setPattern is empty in the base, so a subclass can build its patterns from paramArray
		// before any rows are loaded.
		setPattern(paramArray);

		db.beginTransaction();
		LogUtil.d("    drop table start -> " + tableName + "_temp");
		// Removes a temp table left over from an earlier import so that createTempTable starts
		// from an empty table.
		dropTable(db, tableName + "_temp");
		LogUtil.d("    drop table end   -> " + tableName + "_temp");

		LogUtil.d("    create temp table start");
		// 一時テーブル作成
		createTempTable(db);
		LogUtil.d("    create temp table end");
		try {
			// 一時テーブル登録
			LogUtil.d("    insert temp table start");
			FileInputStream fileInputStream = new FileInputStream(fileName);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(fileInputStream, "Shift-JIS"));
			String buf = "";
			// count counts every line read, header included, so the first pass of the loop is
			// skipped.
			while ((buf = reader.readLine()) != null) {
				// 先頭行は読み飛ばす
				if (++count == 1) {
					continue;
				}
				// Each line is pasted unchanged into values(...), so it must already be a valid
				// SQL value list in the temp table's column order.
				insert(db, buf);
			}

			// Odds stored as text are kept as they are, and any other value is divided by 10; for
			// example a real 125.0 becomes 12.5.
			db.execSQL("update " + tableName + "_temp set " + getOddsUpdateQuery());
			LogUtil.d("    insert temp table end");

			// 購入テーブル更新
			LogUtil.d("    update purchase list start");
			// Purchases are updated while the new odds still sit in tableName_temp, before the
			// rename.
			updatePurchase(db);
			LogUtil.d("    update purchase list end");

			LogUtil.d("    drop table start");
			// Dropping an existing table for the same oddsTime lets the rename succeed, so
			// re-importing the same time replaces the old data.
			dropTable(db, tableName + "_" + oddsTime);
			LogUtil.d("    drop table end");
			LogUtil.d("    table rename start");

			// テーブル名更新
			db.execSQL("alter table " + tableName + "_temp rename to " + tableName + "_"
					+ oddsTime);

			LogUtil.d("    table rename end");
			// The commit is marked only after the load, rescale, purchase update, drop and rename
			// have all succeeded.
			db.setTransactionSuccessful();
			return true;
		} catch (FileNotFoundException e) {
			// On any exception, the inserts, purchase updates, drop and rename are all rolled
			// back, and the method returns false.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}

		return false;
	}

	/**
	 * CSV文字列から、一時テーブルにインポート.
	 *
	 * @param db
	 * @param csvString
	 */
	public void insert(SQLiteDatabase db, String csvString) {
		// Public and non-final, so a subclass can replace this verbatim insert with its own
		// parsing.
		db.execSQL("insert into " + tableName + "_temp values(" + csvString + ")");
	}

	/**
	 * オッズ更新クエリ文字列取得.
	 *
	 * @return
	 */
	private String getOddsUpdateQuery() {
		// For columns a and b this builds "a = case typeof(a) when 'text' then a else a / 10 end,b
		// = ... end". oddsColumns must be non-null with at least one entry, or trimming the
		// trailing comma throws.
		StringBuffer sb = new StringBuffer();
		for (String oddColumn : oddsColumns) {
			sb.append(oddColumn);
			sb.append(" = case typeof(");
			sb.append(oddColumn);
			sb.append(") when 'text' then ");
			sb.append(oddColumn);
			sb.append(" else ");
			sb.append(oddColumn);
			sb.append(" / 10 end,");
		}
		return sb.toString().substring(0, sb.length() - 1);
	}

	///////////////////////////////////////////////
	// テーブル取得関連
	///////////////////////////////////////////////
	public String[] join(final String[] array1, final String[] array2) {
		// Copies array1 and then array2 into a new array, keeping their order. Neither array may
		// be null.
		String[] returnArrays = new String[array1.length + array2.length];

		int index = 0;
		for (String str : array1) {
			returnArrays[index++] = str;
		}
		for (String str : array2) {
			returnArrays[index++] = str;
		}
		return returnArrays;
	}

	/**
	 * The same as the two-array join, with array3 appended last.
	 */
	public String[] join(final String[] array1, final String[] array2, final String[] array3) {
		String[] returnArrays = new String[array1.length + array2.length + array3.length];

		int index = 0;
		for (String str : array1) {
			returnArrays[index++] = str;
		}
		for (String str : array2) {
			returnArrays[index++] = str;
		}
		for (String str : array3) {
			returnArrays[index++] = str;
		}
		return returnArrays;
	}

	/**
	 * Builds a placeholder list for bind arguments; cnt 3 gives "?,?,?". cnt must be at least 1,
	 * because 0 makes the trailing-comma trim throw.
	 */
	public String getStmt(int cnt) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cnt; i++) {
			sb.append("?,");
		}
		return sb.substring(0, sb.length() - 1).toString();
	}

	/**
	 * Returns null for null input. String.split drops trailing empty pieces, so "1,2," gives two
	 * elements.
	 */
	public String[] split(String str) {
		if (str != null) {
			return str.split(",");
		}
		return null;
	}

	/**
	 * テーブル名取得.
	 *
	 * @return
	 */
	public String getTableName(SQLiteDatabase db, String arg, boolean is) {
		// Returns tableName_arg only when is is true and that table exists. Otherwise it falls
		// back to the base tableName.
		if (is) {
			if (helper.existsTable(db, tableName + "_" + arg)) {
				return tableName + "_" + arg;
			}
		}
		return tableName;
	}

	/**
	 * オッズテーブルドロップ.
	 * @param db
	 * @param dropTableName ドロップするテーブル名
	 */
	private void dropTable(SQLiteDatabase db, String dropTableName) {
		// Runs on the caller's handle and inside its transaction, and does not close the database.
		if (helper.existsTable(db, dropTableName)) {
			db.execSQL("drop table " + dropTableName);
		}
	}

	/**
	 * テーブル名取得.
	 * @param db SQLiteDatabase
	 * @param tableName テーブル名(LIKE用)
	 * @return テーブル名リスト
	 */
	private List<String> getTableName(SQLiteDatabase db, String tableName) {
		// Lists table names in sqlite_master matching the LIKE pattern and returns an empty list
		// when none match. Any failure is rethrown as RuntimeException.
		List<String> resultList = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor =db.query(
					"sqlite_master",
					new String[] { "name" },
					"type = ? and name like ?",
					new String[] { "table", tableName },
					null, null, null);

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				resultList.add(cursor.getString(0));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resultList;
	}

	/**
	 * A hook that does nothing in the base class; importCsv calls it before loading rows.
	 */
	public void setPattern(String[] numbers) {}

	/**
	 * Returns true only when str is exactly one of "1" to "28" and the matching retU field equals
	 * "1". Blank, padded or zero-prefixed input such as "01" gives false.
	 */
	public boolean isHenkanUma(String str, HrRaceDto hrRace) {
		if (ValidateUtil.isNullOrEmptyWithTrim(str))
			return false;
		if ("1".equals(str) && "1".equals(hrRace.retU01))
			return true;
		if ("2".equals(str) && "1".equals(hrRace.retU02))
			return true;
		if ("3".equals(str) && "1".equals(hrRace.retU03))
			return true;
		if ("4".equals(str) && "1".equals(hrRace.retU04))
			return true;
		if ("5".equals(str) && "1".equals(hrRace.retU05))
			return true;
		if ("6".equals(str) && "1".equals(hrRace.retU06))
			return true;
		if ("7".equals(str) && "1".equals(hrRace.retU07))
			return true;
		if ("8".equals(str) && "1".equals(hrRace.retU08))
			return true;
		if ("9".equals(str) && "1".equals(hrRace.retU09))
			return true;
		if ("10".equals(str) && "1".equals(hrRace.retU10))
			return true;
		if ("11".equals(str) && "1".equals(hrRace.retU11))
			return true;
		if ("12".equals(str) && "1".equals(hrRace.retU12))
			return true;
		if ("13".equals(str) && "1".equals(hrRace.retU13))
			return true;
		if ("14".equals(str) && "1".equals(hrRace.retU14))
			return true;
		if ("15".equals(str) && "1".equals(hrRace.retU15))
			return true;
		if ("16".equals(str) && "1".equals(hrRace.retU16))
			return true;
		if ("17".equals(str) && "1".equals(hrRace.retU17))
			return true;
		if ("18".equals(str) && "1".equals(hrRace.retU18))
			return true;
		if ("19".equals(str) && "1".equals(hrRace.retU19))
			return true;
		if ("20".equals(str) && "1".equals(hrRace.retU20))
			return true;
		if ("21".equals(str) && "1".equals(hrRace.retU21))
			return true;
		if ("22".equals(str) && "1".equals(hrRace.retU22))
			return true;
		if ("23".equals(str) && "1".equals(hrRace.retU23))
			return true;
		if ("24".equals(str) && "1".equals(hrRace.retU24))
			return true;
		if ("25".equals(str) && "1".equals(hrRace.retU25))
			return true;
		if ("26".equals(str) && "1".equals(hrRace.retU26))
			return true;
		if ("27".equals(str) && "1".equals(hrRace.retU27))
			return true;
		if ("28".equals(str) && "1".equals(hrRace.retU28))
			return true;
		return false;
	}

	/**
	 * Same rule as isHenkanUma, but for "1" to "8" against the retW fields.
	 */
	public boolean isHenkanWaku(String str, HrRaceDto hrRace) {
		if (ValidateUtil.isNullOrEmptyWithTrim(str))
			return false;
		if ("1".equals(str) && "1".equals(hrRace.retW1))
			return true;
		if ("2".equals(str) && "1".equals(hrRace.retW2))
			return true;
		if ("3".equals(str) && "1".equals(hrRace.retW3))
			return true;
		if ("4".equals(str) && "1".equals(hrRace.retW4))
			return true;
		if ("5".equals(str) && "1".equals(hrRace.retW5))
			return true;
		if ("6".equals(str) && "1".equals(hrRace.retW6))
			return true;
		if ("7".equals(str) && "1".equals(hrRace.retW7))
			return true;
		if ("8".equals(str) && "1".equals(hrRace.retW8))
			return true;
		return false;
	}

	/**
	 * Same rule for "1" to "8", checked against the retD fields.
	 */
	public boolean isHenkanDWaku(String str, HrRaceDto hrRace) {
		if (ValidateUtil.isNullOrEmptyWithTrim(str))
			return false;
		if ("1".equals(str) && "1".equals(hrRace.retD1))
			return true;
		if ("2".equals(str) && "1".equals(hrRace.retD2))
			return true;
		if ("3".equals(str) && "1".equals(hrRace.retD3))
			return true;
		if ("4".equals(str) && "1".equals(hrRace.retD4))
			return true;
		if ("5".equals(str) && "1".equals(hrRace.retD5))
			return true;
		if ("6".equals(str) && "1".equals(hrRace.retD6))
			return true;
		if ("7".equals(str) && "1".equals(hrRace.retD7))
			return true;
		if ("8".equals(str) && "1".equals(hrRace.retD8))
			return true;
		return false;
	}
}
