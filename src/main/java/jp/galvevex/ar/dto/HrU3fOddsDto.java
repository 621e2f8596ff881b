/*
 * Holds one trio-odds row of hr_u3f_odds: three horse numbers with their odds, odds text and
 * popularity rank. It exposes the row through OddsDto's accessors. getKaime joins the three
 * numbers with "-", each getMark method returns one number as text or null, and both odds getters
 * ignore shikiBetsu.
 */
package jp.galvevex.ar.dto;

/**
 * 三連複オッズを扱うDTO
 *
 */
public class HrU3fOddsDto extends OddsDto {

    public static final String TABLE_NAME = "hr_u3f_odds";

    public static final String UMA1 = "uma1";
    public static final String UMA2 = "uma2";
    public static final String UMA3 = "uma3";
    public static final String U3F_ODDS = "u3f_odds";
    public static final String NINKI = "ninki";

    public Integer uma1 = null;
    public Integer uma2 = null;
    public Integer uma3 = null;
    public Double u3fOdds = null;
    public String stringU3fOdds = null;
    public Integer ninki = null;

    @Override
    public String getKaime() {
        // String concatenation turns a null number into "null", e.g. uma1=3, uma2=null, uma3=7
        // gives "3-null-7".
        return uma1 + "-" + uma2 + "-" + uma3;
    }

    @Override
    public String getMark1() {
        if(uma1 != null) {
            return String.valueOf(uma1);
        }
        return null;
    }

    @Override
    public String getMark2() {
        if(uma2 != null) {
            return String.valueOf(uma2);
        }
        return null;
    }

    @Override
    public String getMark3() {
        if(uma3 != null) {
            return String.valueOf(uma3);
        }
        return null;
    }

    @Override
    public Double getOdds(String shikiBetsu) {
        // shikiBetsu is ignored because this row carries a single odds value.
        return u3fOdds;
    }

    @Override
    public String getStringOdds(String shikiBetsu) {
        return stringU3fOdds;
    }

}
