/*
 * Reads, writes and deletes rows of the SQLite table hr_race, which holds a race key of six text
 * columns plus status flags, grouped values, number and amount pairs and sale flags. Every public
 * method gets its own database from the shared helper and closes it before returning, so calls
 * need no set order. The two reads map rows through getHrRaceDto by column position. save upserts
 * records by looking up _id for each six-column key inside one transaction, and deleteYMDData
 * clears a whole year and month-day in one transaction.
 */
package jp.galvevex.ar.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.common.GalveVexSQLiteOpenHelper;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.util.LogUtil;

/**
 * 払戻
 */
public class HrRaceDao {
    /**
     * Built once in the constructor. Every method asks it for a database and closes that database
     * in a finally block, so the DAO keeps no connection open between calls.
     */
    private GalveVexSQLiteOpenHelper helper = null;

    /**
     * 取得
     *
     * @param  dto
     * @return
     */
    public HrRaceDto getHrRace(HrRaceDto dto){
        // Opens a readable database that the finally block closes, so callers never receive it and
        // never need to release it.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        HrRaceDto model = null;
        try{
            // A null column list returns every column of hr_race, which getHrRaceDto reads by
            // index. The six key values bind to the placeholders in the order they are written.
            c = db.query("hr_race", // table name
                         null,
                         "race_y=? and race_md=? and race_jo_cd=? and race_kai=? and race_hi=? and race_no=?",
                         new String[]{dto.raceY,dto.raceMd,dto.raceJoCd,dto.raceKai,dto.raceHi,dto.raceNo},
                         null,
                         null,
                         null
                        );

            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // runs zero times and the method returns null.
            c.moveToFirst();
            while(!c.isAfterLast()){
                // Each row overwrites model, so if several rows share the key, the last one read
                // wins. For example, two matches return the second row's values.
                model = getHrRaceDto(c);
                c.moveToNext();
            }
        }catch(Exception  e){
            // The exception is rethrown unchanged, and finally releases the cursor and database
            // before it reaches the caller.
            throw e;
        }finally{
            if( c != null){
                c.close();
            }
            db.close();
        }
        return model;
    }

    /**
     * Returns every hr_race row whose race_y and race_md match, in cursor order, whatever the
     * other four key columns hold. It shares its name with the single-row lookup and differs only
     * in parameters.
     */
    public List<HrRaceDto> getHrRace(String raceY, String raceMd){
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        List<HrRaceDto> result = null;
        try{
            c = db.query("hr_race", // table name
                    null,
                    "race_y =? AND race_md = ?",
                    new String[]{raceY, raceMd},
                    null, null, null);

            // The list is created before any row is read, so a successful call with no matching
            // rows returns an empty list, not null.
            result = new ArrayList<HrRaceDto>();
            c.moveToFirst();
            while(!c.isAfterLast()){
                HrRaceDto dto = getHrRaceDto(c);
                result.add(dto);
                c.moveToNext();
            }

        }catch(Exception  e){
            throw e;
        }finally{
            if( c != null){
                c.close();
            }
            // The database is closed only after the cursor, so the cursor is never left reading
            // from a closed connection.
            db.close();
        }
        return result;
    }

    /**
     * The context is used only to build the helper. No database is opened until a read, write or
     * delete method runs.
     */
    public HrRaceDao(Context context){
        this.helper = new GalveVexSQLiteOpenHelper(context);
    }

    /**
     * Maps the cursor's current row to a new HrRaceDto, reading index 0 as the id and 1 to 140 as
     * the other columns. Both queries pass a null projection, so these indexes follow the table's
     * column order, and adding or reordering table columns means renumbering here. Each index
     * equals the record index save uses for the same field.
     */
    private HrRaceDto getHrRaceDto(Cursor c){
        HrRaceDto dto = new HrRaceDto();
        //変換
        dto.id = c.getLong(0);
        dto.raceY = c.getString(1);
        dto.raceMd = c.getString(2);
        dto.raceJoCd = c.getString(3);
        dto.raceKai = c.getString(4);
        dto.raceHi = c.getString(5);
        dto.raceNo = c.getString(6);
        dto.dataKbn = c.getString(7);
        dto.raceFlg = c.getString(8);
        dto.stopFlg = c.getString(9);
        dto.thisFlg = c.getString(10);
        dto.zenbaFlg = c.getString(11);
        dto.tenkoFlg = c.getString(12);
        dto.oddsFlg = c.getString(13);
        dto.yobiCd = c.getString(14);
        dto.hondai10 = c.getString(15);
        dto.retU01 = c.getString(16);
        dto.retU02 = c.getString(17);
        dto.retU03 = c.getString(18);
        dto.retU04 = c.getString(19);
        dto.retU05 = c.getString(20);
        dto.retU06 = c.getString(21);
        dto.retU07 = c.getString(22);
        dto.retU08 = c.getString(23);
        dto.retU09 = c.getString(24);
        dto.retU10 = c.getString(25);
        dto.retU11 = c.getString(26);
        dto.retU12 = c.getString(27);
        dto.retU13 = c.getString(28);
        dto.retU14 = c.getString(29);
        dto.retU15 = c.getString(30);
        dto.retU16 = c.getString(31);
        dto.retU17 = c.getString(32);
        dto.retU18 = c.getString(33);
        dto.retU19 = c.getString(34);
        dto.retU20 = c.getString(35);
        dto.retU21 = c.getString(36);
        dto.retU22 = c.getString(37);
        dto.retU23 = c.getString(38);
        dto.retU24 = c.getString(39);
        dto.retU25 = c.getString(40);
        dto.retU26 = c.getString(41);
        dto.retU27 = c.getString(42);
        dto.retU28 = c.getString(43);
        dto.retW1 = c.getString(44);
        dto.retW2 = c.getString(45);
        dto.retW3 = c.getString(46);
        dto.retW4 = c.getString(47);
        dto.retW5 = c.getString(48);
        dto.retW6 = c.getString(49);
        dto.retW7 = c.getString(50);
        dto.retW8 = c.getString(51);
        dto.retD1 = c.getString(52);
        dto.retD2 = c.getString(53);
        dto.retD3 = c.getString(54);
        dto.retD4 = c.getString(55);
        dto.retD5 = c.getString(56);
        dto.retD6 = c.getString(57);
        dto.retD7 = c.getString(58);
        dto.retD8 = c.getString(59);
        // From here on, number and amount columns alternate in pairs. save trimmed the number
        // values before storing them but stored the amounts as given.
        dto.tanNo1 = c.getString(60);
        dto.tanGaku1 = c.getString(61);
        dto.tanNo2 = c.getString(62);
        dto.tanGaku2 = c.getString(63);
        dto.tanNo3 = c.getString(64);
        dto.tanGaku3 = c.getString(65);
        dto.fukuNo1 = c.getString(66);
        dto.fukuGaku1 = c.getString(67);
        dto.fukuNo2 = c.getString(68);
        dto.fukuGaku2 = c.getString(69);
        dto.fukuNo3 = c.getString(70);
        dto.fukuGaku3 = c.getString(71);
        dto.fukuNo4 = c.getString(72);
        dto.fukuGaku4 = c.getString(73);
        dto.fukuNo5 = c.getString(74);
        dto.fukuGaku5 = c.getString(75);
        dto.wakuNo1 = c.getString(76);
        dto.wakuGaku1 = c.getString(77);
        dto.wakuNo2 = c.getString(78);
        dto.wakuGaku2 = c.getString(79);
        dto.wakuNo3 = c.getString(80);
        dto.wakuGaku3 = c.getString(81);
        dto.umaNo1 = c.getString(82);
        dto.umaGaku1 = c.getString(83);
        dto.umaNo2 = c.getString(84);
        dto.umaGaku2 = c.getString(85);
        dto.umaNo3 = c.getString(86);
        dto.umaGaku3 = c.getString(87);
        dto.wideNo1 = c.getString(88);
        dto.wideGaku1 = c.getString(89);
        dto.wideNo2 = c.getString(90);
        dto.wideGaku2 = c.getString(91);
        dto.wideNo3 = c.getString(92);
        dto.wideGaku3 = c.getString(93);
        dto.wideNo4 = c.getString(94);
        dto.wideGaku4 = c.getString(95);
        dto.wideNo5 = c.getString(96);
        dto.wideGaku5 = c.getString(97);
        dto.wideNo6 = c.getString(98);
        dto.wideGaku6 = c.getString(99);
        dto.wideNo7 = c.getString(100);
        dto.wideGaku7 = c.getString(101);
        dto.utNo1 = c.getString(102);
        dto.utGaku1 = c.getString(103);
        dto.utNo2 = c.getString(104);
        dto.utGaku2 = c.getString(105);
        dto.utNo3 = c.getString(106);
        dto.utGaku3 = c.getString(107);
        dto.utNo4 = c.getString(108);
        dto.utGaku4 = c.getString(109);
        dto.utNo5 = c.getString(110);
        dto.utGaku5 = c.getString(111);
        dto.utNo6 = c.getString(112);
        dto.utGaku6 = c.getString(113);
        dto.u3fNo1 = c.getString(114);
        dto.u3fGaku1 = c.getString(115);
        dto.u3fNo2 = c.getString(116);
        dto.u3fGaku2 = c.getString(117);
        dto.u3fNo3 = c.getString(118);
        dto.u3fGaku3 = c.getString(119);
        dto.u3tNo1 = c.getString(120);
        dto.u3tGaku1 = c.getString(121);
        dto.u3tNo2 = c.getString(122);
        dto.u3tGaku2 = c.getString(123);
        dto.u3tNo3 = c.getString(124);
        dto.u3tGaku3 = c.getString(125);
        dto.u3tNo4 = c.getString(126);
        dto.u3tGaku4 = c.getString(127);
        dto.u3tNo5 = c.getString(128);
        dto.u3tGaku5 = c.getString(129);
        dto.u3tNo6 = c.getString(130);
        dto.u3tGaku6 = c.getString(131);
        dto.sellFlgTan = c.getString(132);
        dto.sellFlgFuku = c.getString(133);
        dto.sellFlgWaku = c.getString(134);
        dto.sellFlgUma = c.getString(135);
        dto.sellFlgWide = c.getString(136);
        dto.sellFlgUt = c.getString(137);
        dto.sellFlgU3f = c.getString(138);
        dto.sellFlgU3t = c.getString(139);
        dto.haraiFlg = c.getString(140);
        return dto;
    }

    /**
     * Removes every hr_race row for one race_y and race_md, whatever their venue, meeting, day and
     * race columns hold. Matching nothing is not an error.
     */
    public void deleteYMDData(String raceY, String raceMd){
        SQLiteDatabase db = this.helper.getWritableDatabase();
        //日付単位で削除
        db.beginTransaction();
        try{
            // 日付でレース情報削除
            LogUtil.d("delete unused data -> hr_race");
            db.delete("hr_race", "race_y =? and race_md =? ",
                    new String[]{raceY, raceMd});

            // Marking success before endTransaction commits the delete. If delete throws, this
            // line is skipped and endTransaction rolls the delete back.
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
            // Closing comes after endTransaction, so the commit or rollback finishes on the
            // still-open connection.
            db.close();
        }
    }

    /**
     * データ更新
     */
    public void save( List<List<String>> datas ){
        // Upserts records. The first list in datas is skipped, and each later list must hold at
        // least 141 values, or get throws. Indexes 1 to 6 are the race key and 7 to 140 the
        // remaining columns, in the same order getHrRaceDto reads them. Index 0 of each record is
        // never stored.
        SQLiteDatabase db = this.helper.getWritableDatabase();

        // SQL構築
        StringBuffer where = new StringBuffer();
        where.append("race_y=? and race_md=? and race_jo_cd=? and race_kai=? and race_hi=? and race_no=? ");

        // One transaction covers all records, so either every insert and update commits or, on any
        // exception, none does.
        db.beginTransaction();
        Cursor c = null;
        try {
            int cnt = 0;
            for (List<String> hondaiRec : datas) {
                // cnt reaches 1 only for the first list, which is skipped. With three lists, the
                // second and third are stored.
                if (++cnt == 1) {
                    continue;
                }
                // Key values for the six placeholders of where, taken from record indexes 1 to 6
                // in the same order.
                String[] args = {
                        hondaiRec.get(1),
                        hondaiRec.get(2),
                        hondaiRec.get(3),
                        hondaiRec.get(4),
                        hondaiRec.get(5),
                        hondaiRec.get(6)
                };
                // Fetches only _id for a row with the same six key values, to decide whether this
                // record is inserted or updated.
                c = db.query("hr_race",
                        new String[]{"_id"}, // columns
                        where.toString(), // selections
                        args, // args
                        null, null, null);

                Long id = null;
                // When rows match, the first row's _id is used. If several rows share the key,
                // only that one is updated.
                if (c.getCount() > 0 && !c.equals(0)) {
                    // 主キーあり
                    c.moveToFirst();
                    id = c.getLong(0);
                }
                // Closed on every pass, so each record's cursor is released before the next lookup
                // replaces c.
                c.close();

                // All 140 columns other than _id are written for both insert and update, so an
                // update replaces every stored value for the key.
                ContentValues values = new ContentValues();

                values.put("race_y", hondaiRec.get(1));
                values.put("race_md", hondaiRec.get(2));
                values.put("race_jo_cd", hondaiRec.get(3));
                values.put("race_kai", hondaiRec.get(4));
                values.put("race_hi", hondaiRec.get(5));
                values.put("race_no", hondaiRec.get(6));
                values.put("data_kbn", hondaiRec.get(7));
                values.put("race_flg", hondaiRec.get(8));
                values.put("stop_flg", hondaiRec.get(9));
                values.put("this_flg", hondaiRec.get(10));
                values.put("zenba_flg", hondaiRec.get(11));
                values.put("tenko_flg", hondaiRec.get(12));
                values.put("odds_flg", hondaiRec.get(13));
                values.put("yobi_cd", hondaiRec.get(14));
                values.put("hondai10", hondaiRec.get(15));
                values.put("ret_u01", hondaiRec.get(16));
                values.put("ret_u02", hondaiRec.get(17));
                values.put("ret_u03", hondaiRec.get(18));
                values.put("ret_u04", hondaiRec.get(19));
                values.put("ret_u05", hondaiRec.get(20));
                values.put("ret_u06", hondaiRec.get(21));
                values.put("ret_u07", hondaiRec.get(22));
                values.put("ret_u08", hondaiRec.get(23));
                values.put("ret_u09", hondaiRec.get(24));
                values.put("ret_u10", hondaiRec.get(25));
                values.put("ret_u11", hondaiRec.get(26));
                values.put("ret_u12", hondaiRec.get(27));
                values.put("ret_u13", hondaiRec.get(28));
                values.put("ret_u14", hondaiRec.get(29));
                values.put("ret_u15", hondaiRec.get(30));
                values.put("ret_u16", hondaiRec.get(31));
                values.put("ret_u17", hondaiRec.get(32));
                values.put("ret_u18", hondaiRec.get(33));
                values.put("ret_u19", hondaiRec.get(34));
                values.put("ret_u20", hondaiRec.get(35));
                values.put("ret_u21", hondaiRec.get(36));
                values.put("ret_u22", hondaiRec.get(37));
                values.put("ret_u23", hondaiRec.get(38));
                values.put("ret_u24", hondaiRec.get(39));
                values.put("ret_u25", hondaiRec.get(40));
                values.put("ret_u26", hondaiRec.get(41));
                values.put("ret_u27", hondaiRec.get(42));
                values.put("ret_u28", hondaiRec.get(43));
                values.put("ret_w1", hondaiRec.get(44));
                values.put("ret_w2", hondaiRec.get(45));
                values.put("ret_w3", hondaiRec.get(46));
                values.put("ret_w4", hondaiRec.get(47));
                values.put("ret_w5", hondaiRec.get(48));
                values.put("ret_w6", hondaiRec.get(49));
                values.put("ret_w7", hondaiRec.get(50));
                values.put("ret_w8", hondaiRec.get(51));
                values.put("ret_d1", hondaiRec.get(52));
                values.put("ret_d2", hondaiRec.get(53));
                values.put("ret_d3", hondaiRec.get(54));
                values.put("ret_d4", hondaiRec.get(55));
                values.put("ret_d5", hondaiRec.get(56));
                values.put("ret_d6", hondaiRec.get(57));
                values.put("ret_d7", hondaiRec.get(58));
                values.put("ret_d8", hondaiRec.get(59));
                // Number fields are trimmed, so a null here throws NullPointerException and rolls
                // back the whole save. Amount and flag fields are stored as given.
                values.put("tan_no1", hondaiRec.get(60).trim());
                values.put("tan_gaku1", hondaiRec.get(61));
                values.put("tan_no2", hondaiRec.get(62).trim());
                values.put("tan_gaku2", hondaiRec.get(63));
                values.put("tan_no3", hondaiRec.get(64).trim());
                values.put("tan_gaku3", hondaiRec.get(65));
                values.put("fuku_no1", hondaiRec.get(66).trim());
                values.put("fuku_gaku1", hondaiRec.get(67));
                values.put("fuku_no2", hondaiRec.get(68).trim());
                values.put("fuku_gaku2", hondaiRec.get(69));
                values.put("fuku_no3", hondaiRec.get(70).trim());
                values.put("fuku_gaku3", hondaiRec.get(71));
                values.put("fuku_no4", hondaiRec.get(72).trim());
                values.put("fuku_gaku4", hondaiRec.get(73));
                values.put("fuku_no5", hondaiRec.get(74).trim());
                values.put("fuku_gaku5", hondaiRec.get(75));
                values.put("waku_no1", hondaiRec.get(76).trim());
                values.put("waku_gaku1", hondaiRec.get(77));
                values.put("waku_no2", hondaiRec.get(78).trim());
                values.put("waku_gaku2", hondaiRec.get(79));
                values.put("waku_no3", hondaiRec.get(80).trim());
                values.put("waku_gaku3", hondaiRec.get(81));
                values.put("uma_no1", hondaiRec.get(82).trim());
                values.put("uma_gaku1", hondaiRec.get(83));
                values.put("uma_no2", hondaiRec.get(84).trim());
                values.put("uma_gaku2", hondaiRec.get(85));
                values.put("uma_no3", hondaiRec.get(86).trim());
                values.put("uma_gaku3", hondaiRec.get(87));
                values.put("wide_no1", hondaiRec.get(88).trim());
                values.put("wide_gaku1", hondaiRec.get(89));
                values.put("wide_no2", hondaiRec.get(90).trim());
                values.put("wide_gaku2", hondaiRec.get(91));
                values.put("wide_no3", hondaiRec.get(92).trim());
                values.put("wide_gaku3", hondaiRec.get(93));
                values.put("wide_no4", hondaiRec.get(94).trim());
                values.put("wide_gaku4", hondaiRec.get(95));
                values.put("wide_no5", hondaiRec.get(96).trim());
                values.put("wide_gaku5", hondaiRec.get(97));
                values.put("wide_no6", hondaiRec.get(98).trim());
                values.put("wide_gaku6", hondaiRec.get(99));
                values.put("wide_no7", hondaiRec.get(100).trim());
                values.put("wide_gaku7", hondaiRec.get(101));
                values.put("ut_no1", hondaiRec.get(102).trim());
                values.put("ut_gaku1", hondaiRec.get(103));
                values.put("ut_no2", hondaiRec.get(104).trim());
                values.put("ut_gaku2", hondaiRec.get(105));
                values.put("ut_no3", hondaiRec.get(106).trim());
                values.put("ut_gaku3", hondaiRec.get(107));
                values.put("ut_no4", hondaiRec.get(108).trim());
                values.put("ut_gaku4", hondaiRec.get(109));
                values.put("ut_no5", hondaiRec.get(110).trim());
                values.put("ut_gaku5", hondaiRec.get(111));
                values.put("ut_no6", hondaiRec.get(112).trim());
                values.put("ut_gaku6", hondaiRec.get(113));
                values.put("u3f_no1", hondaiRec.get(114).trim());
                values.put("u3f_gaku1", hondaiRec.get(115));
                values.put("u3f_no2", hondaiRec.get(116).trim());
                values.put("u3f_gaku2", hondaiRec.get(117));
                values.put("u3f_no3", hondaiRec.get(118).trim());
                values.put("u3f_gaku3", hondaiRec.get(119));
                values.put("u3t_no1", hondaiRec.get(120).trim());
                values.put("u3t_gaku1", hondaiRec.get(121));
                values.put("u3t_no2", hondaiRec.get(122).trim());
                values.put("u3t_gaku2", hondaiRec.get(123));
                values.put("u3t_no3", hondaiRec.get(124).trim());
                values.put("u3t_gaku3", hondaiRec.get(125));
                values.put("u3t_no4", hondaiRec.get(126).trim());
                values.put("u3t_gaku4", hondaiRec.get(127));
                values.put("u3t_no5", hondaiRec.get(128).trim());
                values.put("u3t_gaku5", hondaiRec.get(129));
                values.put("u3t_no6", hondaiRec.get(130).trim());
                values.put("u3t_gaku6", hondaiRec.get(131));
                values.put("sell_flg_tan", hondaiRec.get(132));
                values.put("sell_flg_fuku", hondaiRec.get(133));
                values.put("sell_flg_waku", hondaiRec.get(134));
                values.put("sell_flg_uma", hondaiRec.get(135));
                values.put("sell_flg_wide", hondaiRec.get(136));
                values.put("sell_flg_ut", hondaiRec.get(137));
                values.put("sell_flg_u3f", hondaiRec.get(138));
                values.put("sell_flg_u3t", hondaiRec.get(139));
                values.put("harai_flg", hondaiRec.get(140));

                // A new key is inserted and the table assigns its _id. A known key updates that
                // row by _id, not by the six key columns.
                if (id == null) {
                    // データなければ新規登録
                    db.insert("hr_race",
                            null, values);
                } else {
                    // データあれば更新
                    String[] whereWhs = {
                            String.valueOf(id)
                    };
                    db.update("hr_race",
                            values, "_id=?", whereWhs);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // Covers an exception thrown between a lookup and its in-loop close, which would
            // otherwise leave that cursor open.
            if( c != null ){
                c.close();
            }
            // If setTransactionSuccessful did not run, this rolls back every record written in
            // this call, including those before the one that failed.
            db.endTransaction();
            db.close();
        }
    }
}
