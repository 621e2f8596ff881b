/*
 * Carries one row of the hr_kyososei results table. The constants give the column names, and each
 * public field, null by default, holds the matching value. A race is keyed by year, month-day,
 * venue code, kai, hi and race number, the same six columns BalanceDto carries.
 */
package jp.galvevex.ar.dto;

/**
 * 競争成績情報を扱うDTO
 *
 */
public class HrKyososeiDto {

    /** テーブル名 */
    public static final String TABLE_NAME = "hr_kyososei";

    /** _ID */
    public static final String _ID = "_id";
    /** 年 */
    public static final String RACE_Y = "race_y";
    /** 月日 */
    public static final String RACE_MD = "race_md";
    /** 場所ｺｰﾄﾞ */
    public static final String RACE_JO_CD = "race_jo_cd";
    /** 回数 */
    public static final String RACE_KAI = "race_kai";
    /** 日数 */
    public static final String RACE_HI = "race_hi";
    /** ﾚｰｽ番号 */
    public static final String RACE_NO = "race_no";
    /** 更新区分 */
    public static final String DATA_KBN = "data_kbn";
    /** ﾚｰｽ枠番 */
    public static final String WAKU = "waku";
    /** ﾚｰｽ馬番 */
    public static final String UMA = "uma";
    /** 馬番 */
    public static final String HORSE_NO = "horse_no";
    /** 馬名 */
    public static final String BAMEI = "bamei";
    /** 異常区分 */
    public static final String IJO_KBN = "ijo_kbn";
    /** 予備２ */
    public static final String YOBI_CD = "yobi_cd";

    public Long id = null;
    public String raceY = null;
    public String raceMd = null;
    public String raceJoCd = null;
    public String raceKai = null;
    public String raceHi = null;
    public String raceNo = null;
    public String dataKbn = null;
    /**
     * Frame, uma and horse numbers all stay as text, so numeric comparison or sorting requires
     * parsing them first.
     */
    public String waku = null;
    public String uma = null;
    public String horseNo = null;
    public String bamei = null;
    public String ijoKbn = null;
    public String yobiCd = null;

}
