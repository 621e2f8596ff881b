/*
 * Maps a row of t_yoso_history with only an id, a race year and a month-day, all starting null, in
 * the same shape as PurchaseHistoryDto.
 */
package jp.galvevex.ar.dto;

/**
 * 予想履歴Dtoクラス
 */
public class YosoHistoryDto {

	// テーブル名
	public static final String TABLE_NAME = "t_yoso_history";

	// カラム名
	public static final String _ID = "_id";
	public static final String RACE_Y = "race_y";
	public static final String RACE_MD = "race_md";

	public Long id;
	/** 年 */
	public String raceY;
	/** 月日 */
	public String raceMd;


	public YosoHistoryDto() {
		super();

		this.id = null;
		this.raceY = null;
		this.raceMd = null;
	}

}
