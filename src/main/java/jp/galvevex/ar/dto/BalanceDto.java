/*
 * Holds one purchased-ticket row of the t_balance table. Each String constant names a column, and
 * the public fields carry that column's value, along with list-display state and running totals.
 * The getters derive display text, color, payout and return flag from dataKbn, haraiFlg, odds,
 * money and childCount, so callers must fill those fields before calling them. In getOdds,
 * getPayout and getRetuenFlg, a dataKbn of "9" is checked first and overrides everything else.
 * After that, a haraiFlg of "1" selects the stored payout and return flag; otherwise the odds
 * decide.
 */
package jp.galvevex.ar.dto;

import android.graphics.Color;

import java.math.BigDecimal;

/**
 * 購入馬券データを扱うDTO
 *
 */
public class BalanceDto {

    /** テーブル名 */
    public static final String TABLE_NAME = "t_balance";

    /** _ID */
    public static final String _ID = "_id";
    /** ServerID */
    public static final String SERVER_ID = "server_id";
    /** 馬券ID */
    public static final String BALANCE_HISTORY_ID = "balance_history_id";
    /** 親ID */
    public static final String BALANCE_PARENT_ID = "balance_parent_id";
    /** 年 */
    public static final String RACE_Y = "race_y";
    /** 月日 */
    public static final String RACE_MD = "race_md";
    /** 場所ｺｰﾄﾞ */
    public static final String RACE_JO_CD = "race_jo_cd";
    /** 回 */
    public static final String RACE_KAI = "race_kai";
    /** 日 */
    public static final String RACE_HI = "race_hi";
    /** ﾚｰｽ番号 */
    public static final String RACE_NO = "race_no";
    /** 曜日ｺｰﾄﾞ */
    public static final String YOBI_CD = "yobi_cd";
    /** 方式 */
    public static final String HOUSHIKI = "houshiki";
    /** 式別 */
    public static final String SHIKIBETSU = "shikibetsu";
    /** 買い目1 */
    public static final String KAIME1 = "kaime1";
    /** 買い目2 */
    public static final String KAIME2 = "kaime2";
    /** 枝番数 */
    public static final String CHILD_COUNT = "child_count";
    /** ナンバー */
    public static final String NUMBER = "number";
    /** 印1 */
    public static final String MARK1 = "mark1";
    /** 印2 */
    public static final String MARK2 = "mark2";
    /** 印3 */
    public static final String MARK3 = "mark3";
    /** 馬番 */
    public static final String HORSE_NO = "horse_no";
    /** 掛け金 */
    public static final String MONEY = "money";
    /** 登録時刻 */
    public static final String REGIST_TIME = "regist_time";
    /** 返還フラグ */
    public static final String RETURN_FLG = "return_flg";
    /** オッズ */
    public static final String ODDS = "odds";
    /** 払戻 */
    public static final String PAYOUT = "payout";
    /** 更新区分 */
    public static final String DATA_KBN = "data_kbn";
    /** オッズフラグ */
    public static final String ODDS_FLG = "odds_flg";
    /** 払戻フラグ */
    public static final String HARAI_FLG = "harai_flg";
    /** 同期フラグ */
    public static final String SYNC_FLG = "sync_flg";
    /** 削除フラグ */
    public static final String DEL_FLG = "del_flg";
    /** テーブル登録時刻 */
    public static final String TERMINAL_REGIST_TIME = "terminal_regist_time";

    public Long id = null;
    public String serverId = null;
    public Long balanceHistoryId = null;
    public Long balanceParentId = null;
    public String raceY = null;
    public String raceMd = null;
    public String raceJoCd = null;
    public String raceKai = null;
    public String raceHi = null;
    public String raceNo = null;
    public String yobiCd = null;
    public String houshiki = null;
    public String shikibetsu = null;
    public String kaime1 = null;
    public String kaime2 = null;
    /**
     * Multiplier for the refund when dataKbn is "9": getPayout returns money times childCount, so
     * the default of 0 gives a refund of 0.
     */
    public int childCount = 0;
    public String mark1 = null;
    public String mark2 = null;
    public String mark3 = null;
    /**
     * Stake per ticket; the default of 0 makes both the odds-based estimate and the cancellation
     * refund 0.
     */
    public Long money = 0L;
    public String registTime = null;
    /**
     * Defaults to "1", but getRetuenFlg returns it only once haraiFlg is "1".
     */
    public String returnFlg = "1";
    public Long payout = 0L;
    public String dataKbn = null;
    public String oddsFlg = null;
    public String haraiFlg = null;
    public String syncFlg = null;
    public String delFlg = null;
    public String terminalRegistTime = null;

    /**
     * Null means no numeric odds yet: getOddsColor then returns black, getPayout(true) returns 0
     * for an unsettled ticket, and getOdds returns null unless an earlier branch applies.
     */
    public Double odds;
    /**
     * Raw odds text; getOdds(false) returns it unchanged, ahead of the numeric value, when it
     * contains "*" or "-".
     */
    public String stringOdds;
    public String number = null;
    public boolean isOpened = false;
    public boolean isChecked = false;
    public Integer kensu = 0;
    public Integer unFixedKensu = 0;
    public Long total = 0L;
    /**
     * Unlike total and kensu, this total is kept as text, with a default of "0.0".
     */
    public String sumKaishu = "0.0";
    public String raceYmd = null;

    public boolean childFlg = false;
    public int parentPosition = 0;
    public int no = 0;

    public BalanceDto() {
    }

    /**
     * オッズの取得.
     * @param isExpInc フォーマット文字を含むか
     * @return オッズ
     */
    public String getOdds(boolean isExpInc) {
        // レース中止
        if ("9".equals(dataKbn)) {
            // The cancellation check comes first, so even getOdds(true) returns this text rather
            // than a number.
            return "レース中止";
        }
        // 特殊オッズの場合
        if(!isExpInc && stringOdds != null) {
            // Only the bare form passes marker text through; with isExpInc true the same row falls
            // through to the numeric value, or to null if odds is null.
            if(stringOdds.contains("*") || stringOdds.contains("-")) {
                return stringOdds;
            }
        }
        if(odds == null) {
            return null;
        } else if(odds != 0D) {
            if(isExpInc) {
                // Formats to one decimal in the default locale, e.g. 12.34 becomes "×12.3".
                return String.format("×%.1f", odds);
            } else {
                return String.format("%.1f", odds);
            }
        } else {
            if(isExpInc) {
                return "×0.0";
            } else {
                return "0.0";
            }
        }
    }

    /**
     * オッズに応じた色を取得.
     * @return オッズの色
     */
    public int getOddsColor() {

        // Must run before the comparisons below, which unbox odds and would throw
        // NullPointerException on null.
        if (this.odds == null) {
            return Color.BLACK;
        }

        // レース中止
        if("9".equals(dataKbn)) {
            return Color.BLACK;
        }

        // Zero is excluded from both bands, so e.g. 5.0 is red, 25.0 is blue, and 0.0 or 150.0 is
        // black.
        if(this.odds != 0D && this.odds < 10D) {
            return Color.RED;
        } else if(this.odds != 0D && this.odds < 100D) {
            return Color.BLUE;
        } else {
            return Color.BLACK;
        }
    }

    /**
     * 払戻を取得.
     * @param simpleFlg 払戻未確定時にオッズから払戻を算出するか
     * @return 払戻
     */
    public Long getPayout(boolean simpleFlg) {

        // レース中止
        if("9".equals(dataKbn)) {
            // Cancelled race: the stake is refunded per child, e.g. money 100 and childCount 3
            // give 300.
            return money * childCount;
        } else if("1".equals(haraiFlg)){
            // Settled: the stored payout is returned as is, whatever the odds.
            return payout;
        } else {
            if(!simpleFlg) {
                // Without simpleFlg, an unsettled ticket reports 0 instead of an estimate.
                return 0L;
            }
            if(odds == null) {
                return 0L;
            }
            // Going through String.valueOf gives BigDecimal the short decimal text, such as "2.3",
            // rather than the exact binary value of the double. longValue then drops the fraction,
            // so 2.3 × 105 = 241.5 becomes 241.
            BigDecimal oddsBD = new BigDecimal(String.valueOf(odds));
            BigDecimal moneyBD = new BigDecimal(money);
            return oddsBD.multiply(moneyBD).longValue();
        }
    }

    /**
     * 返還フラグを取得.
     * @return 返還判別フラグ
     */
    public String getRetuenFlg() {

        // レース中止
        if("9".equals(dataKbn)) {
            // Cancelled tickets always count as returned ("1"); unsettled ones count as not
            // returned ("0").
            return "1";
        } else if("1".equals(haraiFlg)) {
            return returnFlg;
        } else {
            return "0";
        }
    }

}
