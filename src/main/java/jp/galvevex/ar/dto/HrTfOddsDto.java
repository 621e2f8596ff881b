/*
 * Holds one row of hr_tf_odds, win and place odds for a single horse, and adapts it to OddsDto's
 * accessors. Because uma is the only selection, getMark1 returns it and getMark2 and getMark3
 * return null. getOdds and getStringOdds pick the win value when shikiBetsu is "1" and the low
 * place value otherwise.
 */
package jp.galvevex.ar.dto;

/**
 * 単勝・複勝情報を扱うDTO
 *
 */
public class HrTfOddsDto extends OddsDto {

    public static final String TABLE_NAME = "hr_tf_odds";

    public static final String UMA = "uma";
    public static final String TAN_ODDS = "tan_odds";
    public static final String FUKU_LODDS = "fuku_lodds";
    public static final String FUKU_HODDS = "fuku_hodds";
    public static final String TAN_NINKI = "tan_ninki";
    public static final String FUKU_NINKI = "fuku_ninki";

    public Integer uma = null;
    public Double tanOdds = null;
    public Double fukuLodds = null;
    public Double fukuHodds = null;
    public String stringTanOdds = null;
    public String stringFukuLodds = null;
    public String stringFukuHodds = null;
    public Integer tanNinki = null;
    public Integer fukuNinki = null;

    @Override
    public String getKaime() {
        // String.valueOf on a null Integer yields the text "null", so getKaime returns "null" when
        // uma is unset, whereas getMark1 returns null.
        return String.valueOf(uma);
    }

    @Override
    public String getMark1() {
        if(uma != null) {
            return String.valueOf(uma);
        }
        return null;
    }

    @Override
    public String getMark2() {
        return null;
    }

    @Override
    public String getMark3() {
        return null;
    }

    @Override
    public Double getOdds(String shikiBetsu) {
        if("1".equals(shikiBetsu)) {
            return tanOdds;
        }else {
            // Any other code, including null, falls through to the low place odds; fukuHodds and
            // stringFukuHodds are never returned by these getters.
            return fukuLodds;
        }
    }

    @Override
    public String getStringOdds(String shikiBetsu) {
        if("1".equals(shikiBetsu)) {
            return stringTanOdds;
        }else {
            return stringFukuLodds;
        }
    }

}
