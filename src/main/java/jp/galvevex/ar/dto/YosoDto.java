/*
 * Carries one row of t_yoso: a history id, the race key, a horse number and the uma, yoso and
 * syncFlg values. Each of these is a String or Long matching one of the column constants. The
 * umaKumi and horseKumi arrays have no column constant, so they are not tied to any column of the
 * table.
 */
package jp.galvevex.ar.dto;

/**
 * 予想Dtoクラス
 */
public class YosoDto {

	public static final String TABLE_NAME = "t_yoso";
	public static final String _ID = "_id";
	public static final String YOSO_HISTORY_ID = "yoso_history_id";
	public static final String RACE_Y = "race_y";
	public static final String RACE_MD = "race_md";
	public static final String RACE_JO_CD = "race_jo_cd";
	public static final String RACE_KAI = "race_kai";
	public static final String RACE_HI = "race_hi";
	public static final String RACE_NO = "race_no";
	public static final String HORSE_NO = "horse_no";
	public static final String UMA = "uma";
	public static final String YOSO = "yoso";
	public static final String SYNC_FLG = "sync_flg";

	public Long id;
	public Long yosoHistoryId;
	public String raceY;
	public String raceMd;
	public String raceJoCd;
	public String raceKai;
	public String raceHi;
	public String raceNo;
	public String horseNo;
	public String uma;
	public String yoso;
	public String[] umaKumi;
	public String[] horseKumi;
	public String syncFlg;

	public YosoDto() {
		super();

		this.id = null;
		this.yosoHistoryId = null;
		this.raceY = null;

	}

}
