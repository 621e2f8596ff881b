/*
 * Keeps per-horse race entries in the hr_kyososei table, keyed by race date, course code, meeting,
 * day, race number and horse registration number. save upserts rows from a table of strings whose
 * first row is a header, and getHrKyososei returns every entry of one race. getCancelList finds
 * entries marked scratched or excluded that match the requested horse or bracket numbers. Query
 * methods map rows through one positional reader, and each public method opens and closes its own
 * database.
 */
package jp.galvevex.ar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dto.HrKyososeiDto;
import jp.galvevex.ar.dto.PurchaseDto;
import jp.galvevex.ar.util.LogUtil;

/**
 * 競走馬　競走馬毎の情報
 */
public class HrKyososeiDao {

	/** Helper */
	private GalveVexSQLiteOpenHelper helper = null;

	/**
	 * コンストラクタ
	 */
	public HrKyososeiDao(Context context) {
		helper = new GalveVexSQLiteOpenHelper(context);
	}

	/**
	 * データを取得する
	 *
	 * @param cursor Cursor
	 * @return HrKyososeiDto 競走馬　競走馬毎の情報
	 */
	private HrKyososeiDto getHrKyososeiDto(Cursor cursor) {

		// Reads all 13 columns by position, so callers must query every column in table order from
		// _id through ijo_kbn.
		HrKyososeiDto dto = new HrKyososeiDto();

		dto.id =         cursor.getLong(0);
		dto.raceY =      cursor.getString(1);
		dto.raceMd =     cursor.getString(2);
		dto.raceJoCd =   cursor.getString(3);
		dto.raceKai =    cursor.getString(4);
		dto.raceHi =     cursor.getString(5);
		dto.raceNo =     cursor.getString(6);
		dto.dataKbn =    cursor.getString(7);
		dto.waku =       cursor.getString(8);
		dto.uma =        cursor.getString(9);
		dto.horseNo =    cursor.getString(10);
		dto.bamei =      cursor.getString(11);
		dto.ijoKbn =     cursor.getString(12);

		return dto;
	}

	/**
	 * 存在しないデータを削除
	 * @param raceY 開催年
	 * @param raceMd 開催月日
	 */
	public void deleteYMDData(String raceY, String raceMd) {

		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		try {

			LogUtil.d("delete unused data -> hr_kyososei");

			String whereClause = "race_y =? and race_md =? ";
			String args[] = { raceY, raceMd };

			db.delete(
				"hr_kyososei",
				whereClause,
				args
			);

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * キャンセル馬適用の馬番を取得する
	 *
	 * @param cancelHorseList キャンセル馬データのリスト
	 * @return HrKyososeiDto
	 */
	public List<HrKyososeiDto> getCancelList(List<HrKyososeiDto> cancelHorseList) {

		List<HrKyososeiDto> list = null;
		Cursor cursor = null;

		// Null or empty input returns null rather than an empty list, so callers must check for
		// it.
		if (cancelHorseList == null || cancelHorseList.size() < 1) {
			return list;
		}

		SQLiteDatabase db = helper.getReadableDatabase();

		list = new ArrayList<HrKyososeiDto>();

		try {
			StringBuffer where = null;

			// One query runs per request entry, and its matches are appended in request order,
			// each batch sorted by uma.
			for (HrKyososeiDto dto : cancelHorseList) {

				where = new StringBuffer();

				where.append("race_y")
					.append(" =? and ")
					.append("race_md")
					.append(" =? and ")
					.append("race_jo_cd")
					.append(" =? and ")
					.append("race_kai")
					.append(" =? and ")
					.append("race_hi")
					.append(" =? and ")
					.append("race_no")
					.append(" =? and ")
					.append("ijo_kbn")
					.append(" in (?, ?) ");

				List<String> argList = new ArrayList<String>();
				argList.add(dto.raceY);
				argList.add(dto.raceMd);
				argList.add(dto.raceJoCd);
				argList.add(dto.raceKai);
				argList.add(dto.raceHi);
				argList.add(dto.raceNo);
				argList.add("1");  // 出走取消
				argList.add("3");  // 競走除外

				// 馬番・枠番フィルター
				if (dto.uma != null && dto.waku != null) {

					// When both filters are given they are ORed: uma "3,5" with waku "2" adds "and
					// (uma in (?,?) or waku in (?))" and appends 3, 5, 2 after the eight fixed
					// arguments, matching the placeholder order.
					String[] umaList = splitList(dto.uma);
					String[] wakuList = splitList(dto.waku);

					where.append(" and (")
				 	 	.append("uma")
				 	 	.append(" in (")
				 	 	.append(placeholders(umaList.length))
				 	 	.append(") or ")
				 	 	.append("waku")
						.append(" in (")
						.append(placeholders(wakuList.length))
						.append("))");

					for (String value : umaList) {
						argList.add(value);
					}
					for (String value : wakuList) {
						argList.add(value);
					}

				} else if (dto.uma != null) {

					String[] umaList = splitList(dto.uma);

					where.append(" and ")
						.append("uma")
						.append(" in (")
						.append(placeholders(umaList.length))
						.append(") ");

					for (String value : umaList) {
						argList.add(value);
					}

				} else if (dto.waku != null) {

					String[] wakuList = splitList(dto.waku);

					where.append(" and ")
						.append("waku")
						.append(" in (")
						.append(placeholders(wakuList.length))
						.append(") ");

					for (String value : wakuList) {
						argList.add(value);
					}
				}

				// Arguments must stay in the same order as the placeholders appended above: six
				// race keys, the two ijo_kbn codes, then uma values, then waku values.
				String args[] = argList.toArray(new String[argList.size()]);

				// 馬番順
				cursor = db.query(
					"hr_kyososei",
					null, where.toString(), args, null, null, "uma");

				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {

					HrKyososeiDto resultDto = getHrKyososeiDto(cursor);

					// The request's yobiCd is copied onto every result, and uma or waku is cleared
					// on the result when the request did not filter by it, so the caller can tell
					// which filter was used.
					resultDto.yobiCd = dto.yobiCd;

					if (dto.uma == null) {
						resultDto.uma = null;
					}

					if (dto.waku == null) {
						resultDto.waku = null;
					}

					list.add(resultDto);

					cursor.moveToNext();
				}

				// Closing here lets the cursor be reassigned on the next loop; the finally block
				// covers a cursor left open by an exception.
				cursor.close();

			}

		} finally {

			if (cursor != null) {
				cursor.close();
			}

			db.close();
		}

		return list;
	}

	/**
	 * Requires non-null input, since callers check uma and waku for null before calling; each
	 * comma piece is trimmed.
	 */
	private static String[] splitList(String values) {
		String[] parts = values.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/**
	 * Returns count question marks joined by commas, so 2 gives "?,?".
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * 競走馬　競走馬毎の情報を取得する
	 *
	 * @param info 購入情報
	 * @return List<HrKyososeiDto> 競走馬　競走馬毎の情報のリスト
	 */
	public List<HrKyososeiDto> getHrKyososei(PurchaseDto info) {
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = null;
		List<HrKyososeiDto> list = null;

		try {

			String where = "race_y=? and race_md=? and race_jo_cd=? and race_kai=? and race_hi=? and race_no=?";
			// All six race keys come from the purchase info, so the result is every horse entry of
			// that one race, with no ordering applied.
			String args[] = { info.raceY, info.raceMd, info.raceJoCd, info.raceKai, info.raceHi, info.raceNo };

			cursor = db.query(
				"hr_kyososei",
				null, where, args, null, null, null);

			cursor.moveToFirst();

			list = new ArrayList<HrKyososeiDto>();

			while (!cursor.isAfterLast()) {

				list.add(getHrKyososeiDto(cursor));

				cursor.moveToNext();
			}

		} finally {

			if (cursor != null) {
				cursor.close();
			}

			db.close();
		}

		return list;
	}


	/**
	 * 競走馬　競走馬毎の情報を保存する
	 *
	 * @param data HrKyososeiDtoに変換するデータ
	 */
	public void save(List<List<String>> data) {

		SQLiteDatabase db = helper.getWritableDatabase();

		StringBuffer where = new StringBuffer();

		where.append("race_y=? and race_md=? and race_jo_cd=? and race_kai=? and race_hi=? and race_no=? and horse_no=? ");

		db.beginTransaction();

		Cursor cursor = null;

		try {

			int i = 0;
			for (List<String> data1 : data) {

				// i is pre-incremented, so only the first row (i == 1) is skipped as the header.
				if (++i == 1) {
					// 先頭行はキーのため無視する
					continue;
				}

				// Each data row is read by index: 1 to 6 are race keys, 7 is the data kind, 8 and
				// 9 are bracket and horse number, 10 is the registration number, 11 the name and
				// 12 the abnormality code, so rows need at least 13 entries and index 0 is unused.
				String args[] = {
						data1.get(1),  // 競走年
						data1.get(2),  // 競走月日
						data1.get(3),  // 競馬場コード
						data1.get(4),  // 開催回
						data1.get(5),  // 開催日
						data1.get(6),  // レース番号
						data1.get(10), // 馬番
				};

				cursor = db.query(
						"hr_kyososei",
						new String[] {"_id"}, where.toString(), args, null, null, null);

				Long id = null;

				// When a row with the same race keys and registration number exists, its first _id
				// is kept so that row is updated in place instead of duplicated.
				if (cursor.getCount() > 0 && ! cursor.equals(0)) {

					// 既存レコードが存在する

					cursor.moveToFirst();
					id = cursor.getLong(0);
				}

				cursor.close();

				ContentValues values = new ContentValues();
				values.put("race_y",      data1.get(1));   // 競走年
				values.put("race_md",     data1.get(2));   // 競走月日
				values.put("race_jo_cd",  data1.get(3));   // 競馬場コード
				values.put("race_kai",    data1.get(4));   // 開催回
				values.put("race_hi",     data1.get(5));   // 開催日
				values.put("race_no",    data1.get(6));   // レース番号
				values.put("data_kbn",    data1.get(7));   // データ区分
				values.put("waku",        data1.get(8));   // 枠番
				values.put("uma",         data1.get(9));   // 馬番
				values.put("horse_no",    data1.get(10));  // 血統登録番号
				values.put("bamei",       data1.get(11));  // 馬名
				values.put("ijo_kbn",     data1.get(12));  // 異常区分

				// Every field is rewritten on update, including the keys, which stay equal to the
				// lookup values.
				if (id == null) {
					// IDが存在しない場合は追加する

					db.insert("hr_kyososei", null, values);

				} else {
					// IDが存在する場合は更新する

					db.update("hr_kyososei", values, "_id=?", new String[]{String.valueOf(id)});
				}
			}

			// All rows commit together; an exception on any row rolls back the whole batch.
			db.setTransactionSuccessful();

		} finally {

			if (cursor != null) {
				cursor.close();
			}

			db.endTransaction();

			db.close();
		}

	}
}
