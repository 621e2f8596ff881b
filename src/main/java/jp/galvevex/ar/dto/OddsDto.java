/*
 * Base for the odds row types. It holds the race key, the shikibetsu and houshiki codes and a
 * child count shared by all subclasses. Subclasses supply the marks, the kaime text and the odds
 * for a given shikibetsu code. setOddsDto copies the race key from a PurchaseDto or BalanceDto,
 * after which getYPara can build one race key string from it.
 */
package jp.galvevex.ar.dto;

import jp.galvevex.ar.common.Constants;

/**
 * オッズ系Dtoクラス
 */
public abstract class OddsDto {

	// 年
	public String raceY;
	// 月日
	public String raceMd;
	// 場コード
	public String raceJoCd;
	// 回数
	public String raceKai;
	// 日数
	public String raceHi;
	// レース番号
	public static final String RACE_NO = "race_no";
	public String raceNo;

	// 識別
	public String shikibetsu;

	// 方式
	public String houshiki;

	// 子レコード件数
	public int childCount;

	/** primary id */
	public static final String _ID = "_id";
	public Long id;

	// 年
	public static final String RACE_Y = "race_y";
	// 月日
	public static final String RACE_MD = "race_md";
	// 場コード
	public static final String RACE_JO_CD = "race_jo_cd";
	// 回数
	public static final String RACE_KAI = "race_kai";
	// 日数
	public static final String RACE_HI = "race_hi";


	public OddsDto() {
		super();

		this.id = null;
		this.raceY = null;
		this.raceMd = null;
		this.raceJoCd = null;
		this.raceKai = null;
		this.raceHi = null;
		this.raceNo = null;
		this.shikibetsu = null;
		this.houshiki = null;
		this.childCount = 0;
	}

	/**
	 * Looks up the code passed in, not the shikibetsu field, in Constants.SHIKIBETSU.
	 */
	public String getShikibetsu(String shikibetsu) {
		return Constants.SHIKIBETSU.get(shikibetsu); }

	public abstract String getMark1();
	public abstract String getMark2();
	public abstract String getMark3();

	public abstract String getKaime();

	public abstract Double getOdds(String shikibetsu);
	public abstract String getStringOdds(String shikibetsu);

	/**
	 * raceY must be non-null and at least two characters long, or substring throws. Other null
	 * parts are appended as the text null. A four-character year adds only its last two
	 * characters.
	 */
	public String getYPara() {
		// 場コード + 年(下2桁) + 回 + 日 + R + 月日
		return new StringBuffer()
			.append(raceJoCd)
			.append(raceY.substring(2))
			.append(raceKai)
			.append(raceHi)
			.append(raceNo)
			.append(raceMd)
			.toString();
	}

	/**
	 * Fields that are not copied, id among them, keep their values. An argument of any other type,
	 * or null, changes nothing.
	 */
	public void setOddsDto(Object obj) {
		if (obj instanceof PurchaseDto) {
			PurchaseDto purchaseDto = (PurchaseDto) obj;

			this.raceY = purchaseDto.raceY;
			this.raceMd = purchaseDto.raceMd;
			this.raceJoCd = purchaseDto.raceJoCd;
			this.raceKai = purchaseDto.raceKai;
			this.raceHi = purchaseDto.raceHi;
			this.raceNo = purchaseDto.raceNo;
			this.shikibetsu = purchaseDto.shikibetsu;
			this.houshiki = purchaseDto.houshiki;
			this.childCount = purchaseDto.childCount;
		}

		if (obj instanceof BalanceDto) {
			BalanceDto balanceDto = (BalanceDto) obj;

			this.raceY = balanceDto.raceY;
			this.raceMd = balanceDto.raceMd;
			this.raceJoCd = balanceDto.raceJoCd;
			this.raceKai = balanceDto.raceKai;
			this.raceHi = balanceDto.raceHi;
			this.raceNo = balanceDto.raceNo;
			this.shikibetsu = balanceDto.shikibetsu;
			this.houshiki = balanceDto.houshiki;
			this.childCount = balanceDto.childCount;
		}
	}
}
