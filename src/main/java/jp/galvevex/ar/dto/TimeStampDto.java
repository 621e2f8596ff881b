/*
 * Maps a row of t_sync_time, pairing a data kind in dataShubets with its last sync time as text;
 * both start null.
 */
package jp.galvevex.ar.dto;

/**
 * 更新日付テーブルDtoクラス
 */
public class TimeStampDto {

	// テーブル名
	public static final String TABLE_NAME = "t_sync_time";

	// カラム名
	/** データ種別 */
	public static final String DATA_SHUBETSU = "data_shubetsu";
	/** 最終同期時刻 */
	public static final String SYNC_TIME = "sync_time";

	// データ種別
	public String dataShubets;
	/** 最終同期時刻 */
	public String syncTime;


	public TimeStampDto() {
		super();

		this.dataShubets = null;
		this.syncTime = null;
	}

}
