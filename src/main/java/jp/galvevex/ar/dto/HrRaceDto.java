/*
 * Carries one row of the hr_race table: the race key, status flags, per-horse, per-frame and
 * per-dead-heat return slots, numbered payout slots for eight bet types, and one sale flag per
 * type. Each String constant is the column name for the public field with the same words in camel
 * case, so a column and its field must be added or renamed together. Every field except the Long
 * id is a String that starts as null. Amounts and horse numbers are therefore text, and any sum or
 * comparison needs them parsed first. The class has no logic beyond its empty constructor.
 */
package jp.galvevex.ar.dto;

/**
 * レース情報を扱うDTO
 *
 */
public class HrRaceDto {

    /** テーブル名 */
    public static final String TABLE_NAME = "hr_race";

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
    /** レコードフラグ */
    public static final String RACE_FLG = "race_flg";
    /** レース中止フラグ */
    public static final String STOP_FLG = "stop_flg";
    /** 特払フラグ */
    public static final String THIS_FLG = "this_flg";
    /** 全場発売フラグ */
    public static final String ZENBA_FLG = "zenba_flg";
    /** 天候回復フラグ */
    public static final String TENKO_FLG = "tenko_flg";
    /** オッズフラグ */
    public static final String ODDS_FLG = "odds_flg";
    /** 予備１ */
    public static final String YOBI_CD = "yobi_cd";
    /** 本賞金10 */
    public static final String HONDAI10 = "hondai10";
    /** 返還馬情報1 */
    public static final String RET_U01 = "ret_u01";
    /** 返還馬情報2 */
    public static final String RET_U02 = "ret_u02";
    /** 返還馬情報3 */
    public static final String RET_U03 = "ret_u03";
    /** 返還馬情報4 */
    public static final String RET_U04 = "ret_u04";
    /** 返還馬情報5 */
    public static final String RET_U05 = "ret_u05";
    /** 返還馬情報6 */
    public static final String RET_U06 = "ret_u06";
    /** 返還馬情報7 */
    public static final String RET_U07 = "ret_u07";
    /** 返還馬情報8 */
    public static final String RET_U08 = "ret_u08";
    /** 返還馬情報9 */
    public static final String RET_U09 = "ret_u09";
    /** 返還馬情報10 */
    public static final String RET_U10 = "ret_u10";
    /** 返還馬情報11 */
    public static final String RET_U11 = "ret_u11";
    /** 返還馬情報12 */
    public static final String RET_U12 = "ret_u12";
    /** 返還馬情報13 */
    public static final String RET_U13 = "ret_u13";
    /** 返還馬情報14 */
    public static final String RET_U14 = "ret_u14";
    /** 返還馬情報15 */
    public static final String RET_U15 = "ret_u15";
    /** 返還馬情報16 */
    public static final String RET_U16 = "ret_u16";
    /** 返還馬情報17 */
    public static final String RET_U17 = "ret_u17";
    /** 返還馬情報18 */
    public static final String RET_U18 = "ret_u18";
    /** 返還馬情報19 */
    public static final String RET_U19 = "ret_u19";
    /** 返還馬情報20 */
    public static final String RET_U20 = "ret_u20";
    /** 返還馬情報21 */
    public static final String RET_U21 = "ret_u21";
    /** 返還馬情報22 */
    public static final String RET_U22 = "ret_u22";
    /** 返還馬情報23 */
    public static final String RET_U23 = "ret_u23";
    /** 返還馬情報24 */
    public static final String RET_U24 = "ret_u24";
    /** 返還馬情報25 */
    public static final String RET_U25 = "ret_u25";
    /** 返還馬情報26 */
    public static final String RET_U26 = "ret_u26";
    /** 返還馬情報27 */
    public static final String RET_U27 = "ret_u27";
    /** 返還馬情報28 */
    public static final String RET_U28 = "ret_u28";
    /** 返還枠情報1 */
    public static final String RET_W1 = "ret_w1";
    /** 返還枠情報2 */
    public static final String RET_W2 = "ret_w2";
    /** 返還枠情報3 */
    public static final String RET_W3 = "ret_w3";
    /** 返還枠情報4 */
    public static final String RET_W4 = "ret_w4";
    /** 返還枠情報5 */
    public static final String RET_W5 = "ret_w5";
    /** 返還枠情報6 */
    public static final String RET_W6 = "ret_w6";
    /** 返還枠情報7 */
    public static final String RET_W7 = "ret_w7";
    /** 返還枠情報8 */
    public static final String RET_W8 = "ret_w8";
    /** 返還同着情報1 */
    public static final String RET_D1 = "ret_d1";
    /** 返還同着情報2 */
    public static final String RET_D2 = "ret_d2";
    /** 返還同着情報3 */
    public static final String RET_D3 = "ret_d3";
    /** 返還同着情報4 */
    public static final String RET_D4 = "ret_d4";
    /** 返還同着情報5 */
    public static final String RET_D5 = "ret_d5";
    /** 返還同着情報6 */
    public static final String RET_D6 = "ret_d6";
    /** 返還同着情報7 */
    public static final String RET_D7 = "ret_d7";
    /** 返還同着情報8 */
    public static final String RET_D8 = "ret_d8";
    /** 単勝1馬番 */
    public static final String TAN_NO1 = "tan_no1";
    /** 単勝1払戻金 */
    public static final String TAN_GAKU1 = "tan_gaku1";
    /** 単勝2馬番 */
    public static final String TAN_NO2 = "tan_no2";
    /** 単勝2払戻金 */
    public static final String TAN_GAKU2 = "tan_gaku2";
    /** 単勝3馬番 */
    public static final String TAN_NO3 = "tan_no3";
    /** 単勝3払戻金 */
    public static final String TAN_GAKU3 = "tan_gaku3";
    /** 複勝1馬番 */
    public static final String FUKU_NO1 = "fuku_no1";
    /** 複勝1払戻金 */
    public static final String FUKU_GAKU1 = "fuku_gaku1";
    /** 複勝2馬番 */
    public static final String FUKU_NO2 = "fuku_no2";
    /** 複勝2払戻金 */
    public static final String FUKU_GAKU2 = "fuku_gaku2";
    /** 複勝3馬番 */
    public static final String FUKU_NO3 = "fuku_no3";
    /** 複勝3払戻金 */
    public static final String FUKU_GAKU3 = "fuku_gaku3";
    /** 複勝4馬番 */
    public static final String FUKU_NO4 = "fuku_no4";
    /** 複勝4払戻金 */
    public static final String FUKU_GAKU4 = "fuku_gaku4";
    /** 複勝5馬番 */
    public static final String FUKU_NO5 = "fuku_no5";
    /** 複勝5払戻金 */
    public static final String FUKU_GAKU5 = "fuku_gaku5";
    /** 枠連1組番 */
    public static final String WAKU_NO1 = "waku_no1";
    /** 枠連1払戻金 */
    public static final String WAKU_GAKU1 = "waku_gaku1";
    /** 枠連2組番 */
    public static final String WAKU_NO2 = "waku_no2";
    /** 枠連2払戻金 */
    public static final String WAKU_GAKU2 = "waku_gaku2";
    /** 枠連3組番 */
    public static final String WAKU_NO3 = "waku_no3";
    /** 枠連3払戻金 */
    public static final String WAKU_GAKU3 = "waku_gaku3";
    /** 馬連1組番 */
    public static final String UMA_NO1 = "uma_no1";
    /** 馬連1払戻金 */
    public static final String UMA_GAKU1 = "uma_gaku1";
    /** 馬連2組番 */
    public static final String UMA_NO2 = "uma_no2";
    /** 馬連2払戻金 */
    public static final String UMA_GAKU2 = "uma_gaku2";
    /** 馬連3組番 */
    public static final String UMA_NO3 = "uma_no3";
    /** 馬連3払戻金 */
    public static final String UMA_GAKU3 = "uma_gaku3";
    /** ワイド1組番 */
    public static final String WIDE_NO1 = "wide_no1";
    /** ワイド1払戻金 */
    public static final String WIDE_GAKU1 = "wide_gaku1";
    /** ワイド2組番 */
    public static final String WIDE_NO2 = "wide_no2";
    /** ワイド2払戻金 */
    public static final String WIDE_GAKU2 = "wide_gaku2";
    /** ワイド3組番 */
    public static final String WIDE_NO3 = "wide_no3";
    /** ワイド3払戻金 */
    public static final String WIDE_GAKU3 = "wide_gaku3";
    /** ワイド4組番 */
    public static final String WIDE_NO4 = "wide_no4";
    /** ワイド4払戻金 */
    public static final String WIDE_GAKU4 = "wide_gaku4";
    /** ワイド5組番 */
    public static final String WIDE_NO5 = "wide_no5";
    /** ワイド5払戻金 */
    public static final String WIDE_GAKU5 = "wide_gaku5";
    /** ワイド6組番 */
    public static final String WIDE_NO6 = "wide_no6";
    /** ワイド6払戻金 */
    public static final String WIDE_GAKU6 = "wide_gaku6";
    /** ワイド7組番 */
    public static final String WIDE_NO7 = "wide_no7";
    /** ワイド7払戻金 */
    public static final String WIDE_GAKU7 = "wide_gaku7";
    /** 馬単1組番 */
    public static final String UT_NO1 = "ut_no1";
    /** 馬単1払戻金 */
    public static final String UT_GAKU1 = "ut_gaku1";
    /** 馬単2組番 */
    public static final String UT_NO2 = "ut_no2";
    /** 馬単2払戻金 */
    public static final String UT_GAKU2 = "ut_gaku2";
    /** 馬単3組番 */
    public static final String UT_NO3 = "ut_no3";
    /** 馬単3払戻金 */
    public static final String UT_GAKU3 = "ut_gaku3";
    /** 馬単4組番 */
    public static final String UT_NO4 = "ut_no4";
    /** 馬単4払戻金 */
    public static final String UT_GAKU4 = "ut_gaku4";
    /** 馬単5組番 */
    public static final String UT_NO5 = "ut_no5";
    /** 馬単5払戻金 */
    public static final String UT_GAKU5 = "ut_gaku5";
    /** 馬単6組番 */
    public static final String UT_NO6 = "ut_no6";
    /** 馬単6払戻金 */
    public static final String UT_GAKU6 = "ut_gaku6";
    /** 三連複1組番 */
    public static final String U3F_NO1 = "u3f_no1";
    /** 三連複1払戻金 */
    public static final String U3F_GAKU1 = "u3f_gaku1";
    /** 三連複2組番 */
    public static final String U3F_NO2 = "u3f_no2";
    /** 三連複2払戻金 */
    public static final String U3F_GAKU2 = "u3f_gaku2";
    /** 三連複3組番 */
    public static final String U3F_NO3 = "u3f_no3";
    /** 三連複3払戻金 */
    public static final String U3F_GAKU3 = "u3f_gaku3";
    /** 三連単1組番 */
    public static final String U3T_NO1 = "u3t_no1";
    /** 三連単1払戻金 */
    public static final String U3T_GAKU1 = "u3t_gaku1";
    /** 三連単2組番 */
    public static final String U3T_NO2 = "u3t_no2";
    /** 三連単2払戻金 */
    public static final String U3T_GAKU2 = "u3t_gaku2";
    /** 三連単3組番 */
    public static final String U3T_NO3 = "u3t_no3";
    /** 三連単3払戻金 */
    public static final String U3T_GAKU3 = "u3t_gaku3";
    /** 三連単4組番 */
    public static final String U3T_NO4 = "u3t_no4";
    /** 三連単4払戻金 */
    public static final String U3T_GAKU4 = "u3t_gaku4";
    /** 三連単5組番 */
    public static final String U3T_NO5 = "u3t_no5";
    /** 三連単5払戻金 */
    public static final String U3T_GAKU5 = "u3t_gaku5";
    /** 三連単6組番 */
    public static final String U3T_NO6 = "u3t_no6";
    /** 三連単6払戻金 */
    public static final String U3T_GAKU6 = "u3t_gaku6";
    /** 発売フラグ単勝式 */
    public static final String SELL_FLG_TAN = "sell_flg_tan";
    /** 発売フラグ複勝式 */
    public static final String SELL_FLG_FUKU = "sell_flg_fuku";
    /** 発売フラグ枠番連勝式 */
    public static final String SELL_FLG_WAKU = "sell_flg_waku";
    /** 発売フラグ馬番連勝式 */
    public static final String SELL_FLG_UMA = "sell_flg_uma";
    /** 発売フラグワイド */
    public static final String SELL_FLG_WIDE = "sell_flg_wide";
    /** 発売フラグ馬単 */
    public static final String SELL_FLG_UT = "sell_flg_ut";
    /** 発売フラグ三連複 */
    public static final String SELL_FLG_U3F = "sell_flg_u3f";
    /** 発売フラグ三連単 */
    public static final String SELL_FLG_U3T = "sell_flg_u3t";
    /** 払い戻し */
    public static final String HARAI_FLG = "harai_flg";

    /**
     * Row id mapped to the _id column; it is the only field that is not a String, and it stays
     * null until assigned.
     */
    public Long id = null;
    /**
     * Year and month-day are held apart, matching the race_y and race_md columns. The six fields
     * from raceY to raceNo together identify one race, the same six columns that BalanceDto and
     * HrKyososeiDto carry, so matching rows across these tables compares all six.
     */
    public String raceY = null;
    public String raceMd = null;
    public String raceJoCd = null;
    public String raceKai = null;
    public String raceHi = null;
    public String raceNo = null;
    /**
     * Update category as raw text. BalanceDto treats a dataKbn of "9" as a cancelled race, while
     * this class stores the value without interpreting it.
     */
    public String dataKbn = null;
    /**
     * The record, stop, special-payout, all-venue-sale, weather-recovery and odds flags follow,
     * each as a raw string. Nothing here checks their values, so code reading them decides which
     * codes count as set and what null means.
     */
    public String raceFlg = null;
    public String stopFlg = null;
    public String thisFlg = null;
    public String zenbaFlg = null;
    public String tenkoFlg = null;
    public String oddsFlg = null;
    /**
     * Maps to yobi_cd, the same column name that BalanceDto and HrKyososeiDto also declare.
     */
    public String yobiCd = null;
    /**
     * Single column hondai10, with no numbered siblings in this class; held as text like the rest.
     */
    public String hondai10 = null;
    /**
     * Twenty-eight per-horse return slots, retU01 to retU28, whose two-digit suffixes match
     * columns ret_u01 to ret_u28. There is no array or index accessor, so code reading slot n must
     * name the field directly, and adding a slot means adding both a constant and a field.
     */
    public String retU01 = null;
    public String retU02 = null;
    public String retU03 = null;
    public String retU04 = null;
    public String retU05 = null;
    public String retU06 = null;
    public String retU07 = null;
    public String retU08 = null;
    public String retU09 = null;
    public String retU10 = null;
    public String retU11 = null;
    public String retU12 = null;
    public String retU13 = null;
    public String retU14 = null;
    public String retU15 = null;
    public String retU16 = null;
    public String retU17 = null;
    public String retU18 = null;
    public String retU19 = null;
    public String retU20 = null;
    public String retU21 = null;
    public String retU22 = null;
    public String retU23 = null;
    public String retU24 = null;
    public String retU25 = null;
    public String retU26 = null;
    public String retU27 = null;
    public String retU28 = null;
    /**
     * Eight per-frame return slots, retW1 to retW8. Unlike the horse slots they use single-digit
     * suffixes, and columns ret_w1 to ret_w8 follow the same pattern.
     */
    public String retW1 = null;
    public String retW2 = null;
    public String retW3 = null;
    public String retW4 = null;
    public String retW5 = null;
    public String retW6 = null;
    public String retW7 = null;
    public String retW8 = null;
    /**
     * Eight dead-heat return slots, retD1 to retD8, mapped to columns ret_d1 to ret_d8, again with
     * single-digit suffixes.
     */
    public String retD1 = null;
    public String retD2 = null;
    public String retD3 = null;
    public String retD4 = null;
    public String retD5 = null;
    public String retD6 = null;
    public String retD7 = null;
    public String retD8 = null;
    /**
     * Results come as numbered pairs: tanNoN holds the horse number and tanGakuN the payout for
     * the same N, e.g. tanNo2 goes with tanGaku2 in columns tan_no2 and tan_gaku2. Across the
     * eight bet types there are 36 pairs: 3 win, 5 place, 3 frame quinella, 3 quinella, 7 wide, 6
     * exacta, 3 trio and 6 trifecta. Slots that are never filled stay null.
     */
    public String tanNo1 = null;
    public String tanGaku1 = null;
    public String tanNo2 = null;
    public String tanGaku2 = null;
    public String tanNo3 = null;
    public String tanGaku3 = null;
    /**
     * Place has five pairs, fukuNo1/fukuGaku1 through fukuNo5/fukuGaku5, so a loop over place
     * results runs to 5 rather than the 3 used for win.
     */
    public String fukuNo1 = null;
    public String fukuGaku1 = null;
    public String fukuNo2 = null;
    public String fukuGaku2 = null;
    public String fukuNo3 = null;
    public String fukuGaku3 = null;
    public String fukuNo4 = null;
    public String fukuGaku4 = null;
    public String fukuNo5 = null;
    public String fukuGaku5 = null;
    /**
     * Frame quinella has three pairs; the number field keeps the combination as whatever text the
     * row holds, so splitting it into frames is left to the reader.
     */
    public String wakuNo1 = null;
    public String wakuGaku1 = null;
    public String wakuNo2 = null;
    public String wakuGaku2 = null;
    public String wakuNo3 = null;
    public String wakuGaku3 = null;
    /**
     * Quinella also has three pairs, umaNo1 to umaNo3 with umaGaku1 to umaGaku3.
     */
    public String umaNo1 = null;
    public String umaGaku1 = null;
    public String umaNo2 = null;
    public String umaGaku2 = null;
    public String umaNo3 = null;
    public String umaGaku3 = null;
    /**
     * Wide has seven pairs, the largest count of any bet type here, so code sized for the other
     * types misses slots 4 to 7.
     */
    public String wideNo1 = null;
    public String wideGaku1 = null;
    public String wideNo2 = null;
    public String wideGaku2 = null;
    public String wideNo3 = null;
    public String wideGaku3 = null;
    public String wideNo4 = null;
    public String wideGaku4 = null;
    public String wideNo5 = null;
    public String wideGaku5 = null;
    public String wideNo6 = null;
    public String wideGaku6 = null;
    public String wideNo7 = null;
    public String wideGaku7 = null;
    /**
     * Exacta has six pairs, utNo1 to utNo6 with utGaku1 to utGaku6, mapped to columns ut_no1 to
     * ut_gaku6.
     */
    public String utNo1 = null;
    public String utGaku1 = null;
    public String utNo2 = null;
    public String utGaku2 = null;
    public String utNo3 = null;
    public String utGaku3 = null;
    public String utNo4 = null;
    public String utGaku4 = null;
    public String utNo5 = null;
    public String utGaku5 = null;
    public String utNo6 = null;
    public String utGaku6 = null;
    /**
     * Trio has three pairs, u3fNo1 to u3fNo3 with u3fGaku1 to u3fGaku3; as elsewhere, each payout
     * is a String and must be parsed before arithmetic.
     */
    public String u3fNo1 = null;
    public String u3fGaku1 = null;
    public String u3fNo2 = null;
    public String u3fGaku2 = null;
    public String u3fNo3 = null;
    public String u3fGaku3 = null;
    /**
     * Trifecta has six pairs, u3tNo1 to u3tNo6 with u3tGaku1 to u3tGaku6, the same count as
     * exacta.
     */
    public String u3tNo1 = null;
    public String u3tGaku1 = null;
    public String u3tNo2 = null;
    public String u3tGaku2 = null;
    public String u3tNo3 = null;
    public String u3tGaku3 = null;
    public String u3tNo4 = null;
    public String u3tGaku4 = null;
    public String u3tNo5 = null;
    public String u3tGaku5 = null;
    public String u3tNo6 = null;
    public String u3tGaku6 = null;
    /**
     * One sale flag per bet type, in the same order as the payout groups above: tan, fuku, waku,
     * uma, wide, ut, u3f, u3t. Each is a raw string, mapped to the sell_flg_ column with the
     * matching suffix.
     */
    public String sellFlgTan = null;
    public String sellFlgFuku = null;
    public String sellFlgWaku = null;
    public String sellFlgUma = null;
    public String sellFlgWide = null;
    public String sellFlgUt = null;
    public String sellFlgU3f = null;
    public String sellFlgU3t = null;
    /**
     * Payout flag mapped to harai_flg, the column name BalanceDto also uses. BalanceDto.getPayout
     * and getRetuenFlg treat "1" there as settled, while this class only holds the value.
     */
    public String haraiFlg = null;

    public HrRaceDto() {
    }
}
