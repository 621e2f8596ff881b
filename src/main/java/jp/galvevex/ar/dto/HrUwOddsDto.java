/*
 * Maps one row of hr_uw_odds, where one unordered horse pair carries two kinds of odds. The first
 * is a single odds value with its rank; the second is a low/high odds range with its own rank.
 * Each odds value is held both as a number and as text. The shikibetsu code passed to the odds
 * getters decides which of the two kinds is reported.
 */
package jp.galvevex.ar.dto;

/**
 * 馬連Dtoクラス
 */
public class HrUwOddsDto extends OddsDto {

	// テーブル名
	public static final String TABLE_NAME = "hr_uw_odds";

	// カラム名
	public static final String UMA1 = "uma1";
	public static final String UMA2 = "uma2";
	public static final String UMA_ODDS = "uma_odds";
	public static final String UMA_NINKI = "uma_ninki";
	public static final String WIDE_LODDS = "wide_lodds";
	public static final String WIDE_HODDS = "wide_hodds";
	public static final String WIDE_NINKI = "wide_ninki";

	// オッズデータ
	public Integer uma1;
	public Integer uma2;
	public Double umaOdds;
	public Double wideLodds;
	public Double wideHodds;
	public String stringUmaOdds;
	public String stringWideLodds;
	public String stringWideHodds;
	public Integer umaNinki;
	public Integer wideNinki;

	public HrUwOddsDto() {
		super();

		this.uma1 = null;
		this.uma2 = null;
		this.umaOdds = null;
		this.wideLodds = null;
		this.wideHodds = null;
		this.stringUmaOdds = null;
		this.stringWideLodds = null;
		this.stringWideHodds = null;
		this.umaNinki = null;
		this.wideNinki = null;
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
		// A hyphen, not an arrow, joins the pair, e.g. 2 and 5 give "2-5".
		return uma1 + "-" + uma2;
	}

	@Override
	public Double getOdds(String shikibetsu) {
		// Only the code "4" picks umaOdds. Any other code, null included, returns the low end
		// wideLodds, and wideHodds is never returned here.
		return "4".equals(shikibetsu) ? umaOdds : wideLodds;
	}

	@Override
	public String getStringOdds(String shikibetsu) {
		return "4".equals(shikibetsu) ? stringUmaOdds : stringWideLodds;
	}

}
