/*
 * Represents one row of t_purchase, plus list display state and aggregate totals that have no
 * column constants. getMoney, getOdds and getOddsColor turn the stored odds, child count, stake
 * and data kind into display text and a colour. Each of them checks the data kind code "9" (marked
 * as cancelled) and null odds, in its own order. copyObject copies every data field into another
 * instance.
 */
package jp.galvevex.ar.dto;

import android.graphics.Color;

import java.text.NumberFormat;

/**
 * 購入Dtoクラス
 */
public class PurchaseDto {

	/**
	 * Uses the default locale, so grouping separators in getMoney depend on device settings. Each
	 * instance makes its own formatter, and copyObject leaves the target's formatter in place.
	 */
	private NumberFormat numberFormat = NumberFormat.getNumberInstance();

	// テーブル名
	public static final String TABLE_NAME = "t_purchase";

	// カラム名
	public static final String _ID = "_id";
	public static final String PURCHASE_HISTORY_ID = "purchase_history_id";
	public static final String RACE_Y = "race_y";
	public static final String RACE_MD = "race_md";
	public static final String RACE_JO_CD = "race_jo_cd";
	public static final String RACE_KAI = "race_kai";
	public static final String RACE_HI = "race_hi";
	public static final String RACE_NO = "race_no";
	public static final String YOBI_CD = "yobi_cd";
	public static final String HOUSHIKI = "houshiki";
	public static final String SHIKIBETSU = "shikibetsu";
	public static final String KAIME1 = "kaime1";
	public static final String KAIME2 = "kaime2";
	public static final String CHILD_COUNT = "child_count";
	public static final String MARK1 = "mark1";
	public static final String MARK2 = "mark2";
	public static final String MARK3 = "mark3";
	public static final String HORSE_NO = "horse_no";
	public static final String ODDS = "odds";
	public static final String MONEY = "money";
	public static final String REGIST_TIME = "regist_time";
	public static final String DATA_KBN = "data_kbn";
	public static final String ODDS_FLG = "odds_flg";
	public static final String HARAI_FLG = "harai_flg";

	public Long id;
	public Long purchaseHistoryId;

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
	// R
	public String raceNo;
	// 曜日コード
	public String yobiCd;
	// 方式
	public String houshiki;
	// 識別
	public String shikibetsu;
	// 買い目１
	public String kaime1;
	// 買い目２
	public String kaime2;

	// 子件数
	public int childCount;

	// 選抜１
	public String mark1;
	// 選抜２
	public String mark2;
	// 選抜３
	public String mark3;
	// オッズ
	public Double odds;
	// 文字列オッズ
	public String stringOdds;
	// 購入金額
	public int money;
	// 登録時間
	public String registTime;
	// データ区分 9→中止
	public String dataKbn;
	// オッズFLG
	public String oddsFlg;
	// 払戻済フラグ
	public String haraiFlg;

	// リスト用
	public boolean isOpened;
	public boolean isChecked;
	public int no;
	public Long parentId;
	public int parentPosition;
	public boolean childFlg;

	// 集計用
	public long totalMoney;
	public long totalCount;
	public long totalChildCount;


	public PurchaseDto() {
		super();

		this.id = null;
		this.purchaseHistoryId = null;
		this.raceY = null;
		this.raceMd = null;
		this.raceJoCd = null;
		this.raceKai = null;
		this.raceHi = null;
		this.raceNo = null;
		this.yobiCd = null;
		this.houshiki = null;
		this.shikibetsu = null;
		this.kaime1 = null;
		this.kaime2 = null;
		this.childCount = 0;
		this.mark1 = null;
		this.mark2 = null;
		this.mark3 = null;
		this.odds = null;
		this.stringOdds = null;
		this.money = 0;
		this.registTime = null;
		this.dataKbn = null;
		this.oddsFlg = null;
		this.haraiFlg = null;

		this.isOpened = false;
		this.isChecked = false;
		this.no = 0;
		this.parentId = null;
		this.parentPosition = 0;
		this.childFlg = false;
		this.totalMoney = 0;
		this.totalCount = 0;
		this.totalChildCount = 0;

	}

	/**
	 * Copies from this instance into the one passed in, not the other way round, and the argument
	 * must not be null. String and boxed values are immutable, so sharing their references is
	 * enough.
	 */
	public void copyObject(PurchaseDto purchase) {
		purchase.id = this.id;
		purchase.purchaseHistoryId = this.purchaseHistoryId;
		purchase.raceY = this.raceY;
		purchase.raceMd = this.raceMd;
		purchase.raceJoCd = this.raceJoCd;
		purchase.raceKai = this.raceKai;
		purchase.raceHi = this.raceHi;
		purchase.raceNo = this.raceNo;
		purchase.yobiCd = this.yobiCd;
		purchase.houshiki = this.houshiki;
		purchase.shikibetsu = this.shikibetsu;
		purchase.kaime1 = this.kaime1;
		purchase.kaime2 = this.kaime2;
		purchase.childCount = this.childCount;
		purchase.mark1 = this.mark1;
		purchase.mark2 = this.mark2;
		purchase.mark3 = this.mark3;
		purchase.odds = this.odds;
		purchase.stringOdds = this.stringOdds;
		purchase.money = this.money;
		purchase.registTime = this.registTime;
		purchase.dataKbn = this.dataKbn;
		purchase.oddsFlg = this.oddsFlg;
		purchase.haraiFlg = this.haraiFlg;

		purchase.isOpened = this.isOpened;
		purchase.isChecked = this.isChecked;
		purchase.no = this.no;
		purchase.parentId = this.parentId;
		purchase.parentPosition = this.parentPosition;
		purchase.childFlg = this.childFlg;
		purchase.totalMoney = this.totalMoney;
		purchase.totalCount = this.totalCount;
		purchase.totalChildCount = this.totalChildCount;
	}

	/**
	 * A cancelled record (dataKbn "9") shows the stake times 100, computed in int. Otherwise the
	 * amount is odds × childCount × money × 100 in double. For example, odds 2.5, 3 children and
	 * money 10 give 7500, shown as "7,500" in a comma-grouping locale. Null odds outside the
	 * cancelled case give "0", as does a childCount of 0 since it multiplies to zero.
	 */
	public String getMoney() {
		if ("9".equals(dataKbn)) { // 中止
			return numberFormat.format(this.money * 100);

		} else if (this.odds != null) {
			return numberFormat.format(this.odds * this.childCount * this.money * 100);
		}

		return "0";
	}

	/**
	 * The cancelled check runs before the null check, so a cancelled record shows its text even
	 * without odds. Odds are shown with one decimal, e.g. 12.34 becomes "×12.3", and the decimal
	 * separator follows the default locale.
	 */
	public String getOdds() {
		if ("9".equals(this.dataKbn)) return "レース中止";
		if (this.odds == null) return null;

		return (this.odds != 0) ? String.format("×%.1f", this.odds) : "×0.0";
	}

	/**
	 * Null odds and cancelled records are black. Nonzero odds under 10 are red, e.g. 5.0, and
	 * those from 10 up to but not including 100 are blue, e.g. 45.0. Odds of 0, or of 100 and
	 * above, fall through to black.
	 */
	public int getOddsColor() {

		if (this.odds == null) return Color.BLACK;
		if ("9".equals(this.dataKbn)) return Color.BLACK;
		if (this.odds != 0 && this.odds < 10) return Color.RED;
		if (this.odds != 0 && this.odds < 100) return Color.BLUE;

		return Color.BLACK;
	}

}
