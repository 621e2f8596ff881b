/*
 * Maps one row of hr_waku_odds, which holds a pair of waku numbers where the classes above hold
 * horse numbers. It keeps one odds value, as a number and as text, with its rank. mark1 and mark2
 * give the two numbers as text and mark3 is always null. The shikibetsu argument to the odds
 * getters is ignored.
 */
package jp.galvevex.ar.dto;

/**
 * 枠連Dtoクラス
 */
public class HrWakuOddsDto extends OddsDto {

	public static final String TABLE_NAME = "hr_waku_odds";

	// カラム名
	public static final String WAKU1 = "waku1";
	public static final String WAKU2 = "waku2";
	public static final String WAKU_ODDS = "waku_odds";
	public static final String NINKI = "ninki";

	// 枠連オッズデータ
	public Integer waku1;
	public Integer waku2;
	public Double wakuOdds;
	public String stringWakuOdds;
	public Integer ninki;

	public HrWakuOddsDto() {
		super();

		this.waku1 = null;
		this.waku2 = null;
		this.wakuOdds = null;
		this.stringWakuOdds = null;
		this.ninki = null;
	}

	@Override
	public String getMark1() {
		return (waku1 != null) ? String.valueOf(waku1) : null;
	}

	@Override
	public String getMark2() {
		return (waku2 != null) ? String.valueOf(waku2) : null;
	}

	@Override
	public String getMark3() {
		return null;
	}

	@Override
	public String getKaime() {
		return waku1 + "-" + waku2;
	}

	@Override
	public Double getOdds(String shikibetsu) {
		return wakuOdds;
	}

	@Override
	public String getStringOdds(String shikibetsu) {
		return stringWakuOdds;
	}

}
