/*
 * Reads and applies frame-pair odds for horse racing: it lists the frame pairs a ticket covers,
 * sets a ticket's payout, and copies odds from a temporary table into the purchase and balance
 * tables. getChildList turns a ticket's marks into a parameterised "waku1 in (...) and waku2 in
 * (...)" query whose shape depends on the ticket's houshiki code. setPayout uses that list to
 * match race results and refunds against the ticket. The temporary table from createTempTable must
 * exist and be filled before updatePurchase runs, because WAKU_ODDS_QUERY reads it by its fixed
 * name.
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

public class HrWakuOddsWakuDao extends OddsDao {

    // 一時テーブルのオッズを反映する更新SQL（TABLE_NAMEは対象テーブル名に置換して使用）
    private static final String WAKU_ODDS_QUERY = "" +
            "update TABLE_NAME " +
            "  set odds = (" +
            "       select hr_waku_odds_temp.waku_odds" +
            "         from hr_waku_odds_temp" +
            "        where TABLE_NAME.race_y = hr_waku_odds_temp.race_y" +
            "          and TABLE_NAME.race_md = hr_waku_odds_temp.race_md" +
            "          and TABLE_NAME.race_jo_cd = hr_waku_odds_temp.race_jo_cd" +
            "          and TABLE_NAME.race_kai = hr_waku_odds_temp.race_kai" +
            "          and TABLE_NAME.race_hi = hr_waku_odds_temp.race_hi" +
            "          and TABLE_NAME.race_no = hr_waku_odds_temp.race_no" +
            "          and TABLE_NAME.shikibetsu = '3'" +
            "          and TABLE_NAME.houshiki = '0'" +
            "          and hr_waku_odds_temp.waku1 = TABLE_NAME.mark1" +
            "          and hr_waku_odds_temp.waku2 = TABLE_NAME.mark2" +
            "   ) where exists(" +
            "       select 1" +
            "         from hr_waku_odds_temp" +
            "        where TABLE_NAME.race_y = hr_waku_odds_temp.race_y" +
            "          and TABLE_NAME.race_md = hr_waku_odds_temp.race_md" +
            "          and TABLE_NAME.race_jo_cd = hr_waku_odds_temp.race_jo_cd" +
            "          and TABLE_NAME.race_kai = hr_waku_odds_temp.race_kai" +
            "          and TABLE_NAME.race_hi = hr_waku_odds_temp.race_hi" +
            "          and TABLE_NAME.race_no = hr_waku_odds_temp.race_no" +
            "          and TABLE_NAME.shikibetsu = '3'" +
            "          and TABLE_NAME.houshiki = '0'" +
            "          and hr_waku_odds_temp.waku1 = TABLE_NAME.mark1" +
            "          and hr_waku_odds_temp.waku2 = TABLE_NAME.mark2" +
            "   )";


    /**
     * コンストラクタ
     * @param context Context
     */
    public HrWakuOddsWakuDao(Context context) {
        super(context);

        // Sets the table name and odds column list inherited from OddsDao.
        tableName = "hr_waku_odds";
        oddsColumns = new String[] { "waku_odds" };
    }

    /**
     * 枠オッズDto取得
     *
     * @param cursor cursor
     * @return 枠オッズDto
     */
    private HrWakuOddsDto getHrWakuOddsDto(Cursor cursor) {
        // Columns are read by position, so the queried table must keep this layout: _id, the six
        // race key columns, waku1, waku2, then the odds text.
        HrWakuOddsDto dto = new HrWakuOddsDto();
        dto.id = cursor.getLong(0);
        dto.raceY = cursor.getString(1);
        dto.raceMd = cursor.getString(2);
        dto.raceJoCd = cursor.getString(3);
        dto.raceKai = cursor.getString(4);
        dto.raceHi = cursor.getString(5);
        dto.raceNo = cursor.getString(6);
        dto.waku1 = cursor.getInt(7);
        dto.waku2 = cursor.getInt(8);
        // NULL・空文字・"*"・"-"を含む場合は数値オッズなし(null)とする
        if (cursor.isNull(9) || "".equals(cursor.getString(9)) ||
                cursor.getString(9).contains("*") ||
                cursor.getString(9).contains("-")) {
            dto.wakuOdds = null;
            dto.stringWakuOdds = cursor.getString(9);
        } else {
            dto.wakuOdds = cursor.getDouble(9);
            dto.stringWakuOdds = cursor.getString(9);
        }
        return dto;
    }

    /**
     * TempTable作成
     *
     * @param db SQLiteDatabase
     * @return TempTable名
     */
    @Override
    public String createTempTable(SQLiteDatabase db) {
        // The column order matches the positions read by getHrWakuOddsDto. The name must stay
        // hr_waku_odds_temp because WAKU_ODDS_QUERY hard-codes it.
        db.execSQL("create table hr_waku_odds_temp (" +
            "_id integer primary key not null," +
            "race_y text not null," +
            "race_md text not null," +
            "race_jo_cd text not null," +
            "race_kai text not null," +
            "race_hi text not null," +
            "race_no text not null," +
            "waku1 integer not null," +
            "waku2 integer not null," +
            "waku_odds real," +
            "ninki real)");
        return "hr_waku_odds_temp";
    }

    /**
     * 払戻設定
     *
     * @param db SQLiteDatabase
     * @param balance 投票
     * @param resultMarks 結果
     * @param resultMoney 払戻金
     * @param race レース情報
     * @return 払戻対象があればtrue
     */
    @Override
    public boolean setPayout(SQLiteDatabase db, BalanceDto balance, String[] resultMarks, Integer[] resultMoney, HrRaceDto race) {
        // returnFlg stays "0" unless a covered pair has no numeric odds.
        boolean isExists = false;
        String returnFlg = "0";
        List<HrWakuOddsDto> wakuOddsDtoList = null; // 複数指定用のList

        // 枠情報取得
        if (!"0".equals(balance.houshiki)) {
            // 取得枠情報(ながし・ボックスの場合は組数分)
            wakuOddsDtoList = getChildList(db, balance, balance.mark1, balance.mark2, balance.mark3, true);
        }

        // 払戻計算
        long payout = 0;
        int i = 0;
        String resultMark1;
        String resultMark2;
        // resultMarks and resultMoney are parallel arrays, so i must advance on every path,
        // including skipped entries.
        for (String resultMark : resultMarks) {
            // 組番が"00"または払戻金が無い場合はスキップ
            if ("00".equals(resultMark) || resultMoney[i] == null) {
                i++;
                continue;
            }

            // 着順情報を切り分け
            resultMark1 = resultMark.substring(0, 1);
            resultMark2 = resultMark.substring(1, 2);

            // 購入方式=0(単式)
            if (wakuOddsDtoList == null) {
                // オッズの設定がない場合はループを抜ける
                if (balance.odds == null) {
                    // Breaking here skips every remaining result, but the refund check below still
                    // runs.
                    break;
                }
                // 着順が一致するかチェック
                if (resultMark1.equals(balance.mark1) && resultMark2.equals(balance.mark2)) {
                    // 払戻計算
                    payout += (balance.money / 100L) * resultMoney[i];
                    isExists = true;
                }

            // 購入方式=0以外
            } else {
                // Every pair in the list that matches the result adds one payout, using the same
                // stake formula.
                for (HrWakuOddsDto wakuOddsDto : wakuOddsDtoList) {
                    // 着順が一致するかチェック
                    if (resultMark1.equals(String.valueOf(wakuOddsDto.waku1)) &&
                            resultMark2.equals(String.valueOf(wakuOddsDto.waku2))) {
                        // 払戻計算
                        payout += (balance.money / 100L) * resultMoney[i];
                        isExists = true;
                    }
                }
            }
            i++;
        }

        // 枠返還があるかチェック
        if (wakuOddsDtoList == null) {
            // 単式の場合、自身
            if (isHenkanWaku(balance.mark1, race) || isHenkanWaku(balance.mark2, race)
                    || balance.mark1.equals(balance.mark2) && isHenkanDWaku(balance.mark1, race)) {
                payout += balance.money;
                isExists = true;
            }
        } else {
            // 単式以外の場合、リストを検索
            for (HrWakuOddsDto wakuOddsDto : wakuOddsDtoList) {
                // A pair with no numeric odds is refunded as well. Each refunded pair adds
                // balance.money once.
                if (wakuOddsDto.wakuOdds == null || isHenkanWaku(wakuOddsDto.waku1.toString(), race)
                        || isHenkanWaku(wakuOddsDto.waku2.toString(), race)
                        || wakuOddsDto.waku1.toString().equals(wakuOddsDto.waku2.toString())
                        && isHenkanDWaku(wakuOddsDto.waku1.toString(), race)) {
                    payout += balance.money;
                    isExists = true;
                }
                // オッズが無い組み合わせがある場合は判別用の返還フラグを1にする
                if (wakuOddsDto.wakuOdds == null) {
                    returnFlg = "1";
                }
            }
        }

        // 対象馬券なし
        if (!isExists) {
            // 返り値
            return false;
        }

        // 払戻金設定
        balance.payout = payout;
        balance.returnFlg = returnFlg; // オッズ無しによる返還の判別フラグ

        // 返り値
        return true;
    }

    /**
     * 購入情報オッズ更新
     *
     * @param db SQLiteDatabase
     */
    @Override
    public void updatePurchase(SQLiteDatabase db) {
        // Runs the same update on t_purchase and then t_balance, replacing the placeholder with
        // each table name.
        db.execSQL(WAKU_ODDS_QUERY.replace("TABLE_NAME", "t_purchase"));
        db.execSQL(WAKU_ODDS_QUERY.replace("TABLE_NAME", "t_balance"));
    }

    /**
     * 枠オッズ取得
     *
     * @param parent 親Dto
     * @param mark1 印1
     * @param mark2 印2
     * @param mark3 印3
     * @param nest テーブル名の選択フラグ
     * @return 枠オッズリスト
     */
    @Override
    public List<HrWakuOddsDto> getChildList(Object parent, String mark1, String mark2, String mark3, boolean nest) {
        // Opens and closes its own readable database. Callers that already hold a connection use
        // the private overload instead.
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            return getChildList(db, parent, mark1, mark2, mark3, nest);
        } finally {
            db.close();
        }
    }

    /**
     * 枠オッズ取得
     *
     * @param db SQLiteDatabase
     * @param parent 親Dto
     * @param mark1 印1
     * @param mark2 印2
     * @param mark3 印3
     * @param nest テーブル名の選択フラグ
     * @return 枠オッズリスト
     */
    private List<HrWakuOddsDto> getChildList(SQLiteDatabase db, Object parent, String mark1, String mark2, String mark3, boolean nest) {
        // DTOへ変換
        OddsDto dto = new HrWakuOddsDto();
        // Copies the parent's fields, including houshiki and the year parameter, into a DTO so the
        // branches below can read them.
        dto.setOddsDto(parent);

        // DB検索
        Cursor cursor = null;
        try {
            List<HrWakuOddsDto> list = null;
            String[] args;
            // 印を分割
            String[] splitMark1 = split(mark1);
            String[] splitMark2 = split(mark2);
            String[] splitMark3 = split(mark3);
            // SQL文作成
            String sqlStmt1 = null;
            String sqlStmt2 = null;
            // 購入方式毎に処理分岐
            if ("0".equals(dto.houshiki)) {
                // 印を結合
                args = join(splitMark1, splitMark2);
                // (?,?,…) の形式でレコード数に合わせて生成
                sqlStmt1 = getStmt(splitMark1.length); // 枠1
                sqlStmt2 = getStmt(splitMark2.length); // 枠2
            } else if ("1".equals(dto.houshiki)) {
                // 順不同のため印を結合
                String[] setTemp = join(splitMark1, splitMark2);
                // 印を結合
                args = join(setTemp, splitMark2, splitMark1);
                // (?,?,…) の形式でレコード数に合わせて生成
                sqlStmt1 = getStmt(splitMark1.length); // 枠1
                sqlStmt2 = getStmt(splitMark2.length); // 枠2
            } else if ("2".equals(dto.houshiki)) {
                // 1つ目の配列を両方の枠に設定
                args = join(splitMark1, splitMark1);
                // (?,?,…) の形式でレコード数に合わせて生成
                sqlStmt1 = getStmt(splitMark1.length); // 枠1
                sqlStmt2 = getStmt(splitMark1.length); // 枠2
            } else if ("3".equals(dto.houshiki)) {
                // 順不同のため印を結合
                String[] setTemp = join(splitMark1, splitMark3);
                // 印を結合
                args = join(setTemp, splitMark3, splitMark1);
                // (?,?,…) の形式でレコード数に合わせて生成
                sqlStmt1 = getStmt(splitMark1.length); // 枠1
                sqlStmt2 = getStmt(splitMark3.length); // 枠2
            } else if ("4".equals(dto.houshiki)) {
                // 印を結合
                args = join(splitMark3, splitMark1);
                // (?,?,…) の形式でレコード数に合わせて生成
                sqlStmt1 = getStmt(splitMark3.length); // 枠1
                sqlStmt2 = getStmt(splitMark1.length); // 枠2
            } else if ("9".equals(dto.houshiki)) {
                // 印を結合
                args = join(splitMark3, splitMark1);
                // (?,?,…) の形式でレコード数に合わせて生成
                sqlStmt1 = getStmt(args.length); // 枠1
                // The placeholder counts are taken before args is doubled on the next line.
                sqlStmt2 = getStmt(args.length); // 枠2
                // 両方の枠に同じ印を設定
                args = join(args, args);
            } else {
                args = null;
            }

            StringBuffer whereStmt = new StringBuffer("waku1 in (");
            whereStmt.append(sqlStmt1);
            whereStmt.append(") and waku2 in (");
            whereStmt.append(sqlStmt2);
            whereStmt.append(") ");
            if ("3".equals(dto.houshiki) || "1".equals(dto.houshiki)) {
                // 順不同のため第1枠、第2枠を入れ替えた組み合わせも対象
                whereStmt.append(" or (waku1 in (");
                whereStmt.append(sqlStmt2);
                whereStmt.append(") and waku2 in (");
                whereStmt.append(sqlStmt1);
                whereStmt.append(")) ");
            }
            if ("2".equals(dto.houshiki)) {
                // 同じ枠同士は除外
                whereStmt.append(" and waku1 <> waku2");
            }
            // 印を組み合わせで指定(ながし/ボックス時)
            cursor = db.query(getTableName(db, dto.getYPara(), nest), null, whereStmt.toString(), args, null, null, "waku1,waku2");
            list = new ArrayList<HrWakuOddsDto>();
            // カーソルをリストに格納
            cursor.moveToFirst();
            while(cursor.isAfterLast() == false){
                list.add(getHrWakuOddsDto(cursor));
                cursor.moveToNext();
            }
            // 返り値
            return list;
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }
}
