/*
 * Maps a row of t_purchase_history holding only an id, a race year and a month-day. The
 * constructor leaves all three null until they are filled.
 */
package jp.galvevex.ar.dto;

/**
 * 購入履歴Dtoクラス
 */
public class PurchaseHistoryDto {

	// テーブル名
	public static final String TABLE_NAME = "t_purchase_history";

	// カラム名
	public static final String _ID = "_id";
	public static final String RACE_Y = "race_y";
	public static final String RACE_MD = "race_md";

	public Long id;
	/** 年 */
	public String raceY;
	/** 月日 */
	public String raceMd;


	public PurchaseHistoryDto() {
		super();

		this.id = null;
		this.raceY = null;
		this.raceMd = null;
	}

}
