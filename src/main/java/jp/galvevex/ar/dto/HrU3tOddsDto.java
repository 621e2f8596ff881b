/*
 * Holds one trifecta-odds row of hr_u3t_odds: three horse numbers with their odds, odds text and
 * popularity rank, exposed through OddsDto's accessors. getKaime joins the numbers with "→", each
 * getMark method returns one number as text or null, and both odds getters ignore shikiBetsu.
 */
package jp.galvevex.ar.dto;

/**
 * 三連単オッズを扱うDTO
 *
 */
public class HrU3tOddsDto extends OddsDto {

    public static final String TABLE_NAME = "hr_u3t_odds";

    public static final String UMA1 = "uma1";
    public static final String UMA2 = "uma2";
    public static final String UMA3 = "uma3";
    public static final String U3T_ODDS = "u3t_odds";
    public static final String NINKI = "ninki";

    public Integer uma1 = null;
    public Integer uma2 = null;
    public Integer uma3 = null;
    public Double u3tOdds = null;
    public String stringU3tOdds = null;
    public Integer ninki = null;

    @Override
    public String getKaime() {
        // Uses "→" where HrU3fOddsDto uses "-", e.g. 1, 5, 9 gives "1→5→9"; a null number appears
        // as the text "null".
        return uma1 + "→" + uma2 + "→" + uma3;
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
        return u3tOdds;
    }

    @Override
    public String getStringOdds(String shikiBetsu) {
        return stringU3tOdds;
    }

}
