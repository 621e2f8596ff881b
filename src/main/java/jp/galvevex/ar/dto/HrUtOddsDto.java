/*
 * Maps one row of the hr_ut_odds table to an OddsDto holding an ordered pair of horse numbers with
 * a single odds value, kept both as a number and as text, plus its ninki rank. mark3 is always
 * null because only two horses take part.
 */
package jp.galvevex.ar.dto;

/**
 * 馬単Dtoクラス
 */
public class HrUtOddsDto extends OddsDto {

	// テーブル名
	public static final String TABLE_NAME = "hr_ut_odds";

	// カラム名
	public static final String RACE_NO = "race_no";
	public static final String UMA1 = "uma1";
	public static final String UMA2 = "uma2";
	public static final String UT_ODDS = "ut_odds";
	public static final String NINKI = "ninki";

	// オッズデータ(1頭目 → 2頭目)
	public Integer uma1;
	public Integer uma2;
	public Double utOdds;
	public String stringUtOdds;
	public Integer ninki;

	public HrUtOddsDto() {
		super();

		this.uma1 = null;
		this.uma2 = null;
		this.utOdds = null;
		this.stringUtOdds = null;
		this.ninki = null;
	}

	@Override
	public String getMark1() {
		return (uma1 != null) ? String.valueOf(uma1) : null;
	}

	@Override
	public String getMark2() {
		return (uma2 != null) ? String.valueOf(uma2) : null;
	}

	@Override
	public String getMark3() {
		return null;
	}

	@Override
	public String getKaime() {
		// The arrow marks the pair as ordered, so 3 and 7 give "3→7". A null number is
		// concatenated as the text null.
		return uma1 + "→" + uma2;
	}

	@Override
	public Double getOdds(String shikibetsu) {
		// The shikibetsu argument is ignored, since this row carries only one odds value.
		return utOdds;
	}

	@Override
	public String getStringOdds(String shikibetsu) {
		return stringUtOdds;
	}

}
