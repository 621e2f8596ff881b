/*
 * Maps rows of t_balance_history, one per race date: TABLE_NAME and the column constants pair with
 * the id, raceY and raceMd fields.
 */
package jp.galvevex.ar.dto;

/**
 * 馬券履歴データを扱うDTO
 *
 */
public class BalanceHistoryDto {

    /** テーブル名 */
    public static final String TABLE_NAME = "t_balance_history";

    /** _ID */
    public static final String _ID = "_id";
    /** 年 */
    public static final String RACE_Y = "race_y";
    /** 月日 */
    public static final String RACE_MD = "race_md";

    public Long id = null;
    public String raceY = null;
    public String raceMd = null;

    public BalanceHistoryDto() {
    }
}
