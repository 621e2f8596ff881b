/*
 * Builds the digit string for a betting QR code from a list of PurchaseDto and renders it as a
 * bitmap. createQRCode splits purchases by houshiki. Those with "0" are grouped per race into
 * KaimeInfo and packed into fixed-width TohyoData records, four selections per half record. Every
 * other purchase becomes one record of its own, laid out by the lookup helpers. The records are
 * padded to seven, then wrapped with a header carrying a digit sum and a trailing card timestamp.
 * markCardCount predicts the record count by the same grouping, and createQRCodeImage and
 * serializeQRcode turn the string into an image and then PNG bytes.
 */
package jp.galvevex.ar.util;

import android.graphics.Bitmap;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.galvevex.ar.dto.PurchaseDto;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

public class QRCodeMaker {

	/**
	 * Has the same value as the literal seven that createQRCode pads its record list up to.
	 */
	public static final int MARKCARD_COUNT_MAX = 7;

	/**
	 * Values written into TohyoData.tohyokeishiki, chosen in createQRCode from the purchase's
	 * houshiki.
	 */
	private static final String QR_TOHYOKEISHIKI_TUJO     = "01";
	private static final String QR_TOHYOKEISHIKI_BOX      = "02";
	private static final String QR_TOHYOKEISHIKI_NAGASHI  = "03";
	private static final String QR_TOHYOKEISHIKI_FORMATION= "04";

	private static final String KOKUNAI_RACE = "1";

	/**
	 * A LinkedHashMap, so iteration follows insertion order ("6" comes before "5"), and that order
	 * fixes the order of blocks within a race's records.
	 */
	public static final Map<String, String> SHIKIBETSU;

	static {
		SHIKIBETSU = new LinkedHashMap<String, String>();
		SHIKIBETSU.put("1", "単勝");
		SHIKIBETSU.put("2", "複勝");
		SHIKIBETSU.put("3", "枠連");
		SHIKIBETSU.put("4", "馬連");
		SHIKIBETSU.put("6", "馬単");
		SHIKIBETSU.put("5", "ワイド");
		SHIKIBETSU.put("7", "3連複");
		SHIKIBETSU.put("8", "3連単");
	}

	/**
	 * An inner (non-static) class, so it can only be created through a QRCodeMaker instance. It
	 * holds one race's houshiki "0" purchases, bucketed by shikibetsu.
	 */
	public class KaimeInfo {

		public String raceJoCd;
		public String raceY;
		public String raceKai;
		public String raceHi;
		public String raceMd;
		public String raceNo;

		public void setRaceInfo(String raceJoCd, String raceY, String raceKai, String raceHi, String raceMd, String raceNo) {
			this.raceJoCd = raceJoCd;
			this.raceY    = raceY;
			this.raceKai  = raceKai;
			this.raceHi   = raceHi;
			this.raceMd   = raceMd;
			this.raceNo   = raceNo;
		}

		/**
		 * Initialised before the constructor body runs, which then fills one empty list per
		 * SHIKIBETSU key.
		 */
		public LinkedHashMap<String, ArrayList<PurchaseDto>> shikibetsuMap = new LinkedHashMap<String, ArrayList<PurchaseDto>>();

		public KaimeInfo() {
			for (String key : SHIKIBETSU.keySet()) {
				shikibetsuMap.put(key, new ArrayList<PurchaseDto>());
			}
		}

		/**
		 * The purchase's shikibetsu must be a SHIKIBETSU key; any other value makes get return
		 * null and add throws NullPointerException.
		 */
		public void add(PurchaseDto purchaseDto) {
			shikibetsuMap.get(purchaseDto.shikibetsu).add(purchaseDto);
		}

		/**
		 * Counts half-cards, where each started group of four purchases of one shikibetsu takes
		 * one half, then rounds up to whole cards of two halves. Example: 5 of "1" and 3 of "2"
		 * give 2 + 1 = 3 halves, which is 2 cards. This matches how many records createQRCode
		 * emits for the race.
		 */
		public int cardCount() {
			int count = 0;

			for (ArrayList<PurchaseDto> purchaseList : shikibetsuMap.values()) {
				int purchaseCount = purchaseList.size();

				count += (purchaseCount / 4);

				if (purchaseCount % 4 != 0) {
					count++;
				}
			}

			int cardCount = count / 2;

			if (count % 2 != 0) {
				cardCount++;
			}

			return cardCount;
		}
	}

	/**
	 * One fixed-width record of 2+2+6+4+2+4+86 = 106 digits; a freshly built instance is all zeros
	 * and is used as padding.
	 */
	public class TohyoData {
		String tohyokeishiki = String.format("%02d", 0); // 投票形式（01：通常、02：BOX、03：ながし、04：フォーメーション）
		String joCd          = String.format("%02d", 0); // 場コード
		String nen_Kai_Hi    = String.format("%06d", 0); // 年回日
		String shikoNichiji  = String.format("%04d", 0); // 施行日時
		String race          = String.format("%02d", 0); // レース
		String yobi          = String.format("%04d", 0); // 予備
		/**
		 * Every layout written here in createQRCode fills exactly 86 digits, which keeps each
		 * record at 106.
		 */
		String data          = String.format("%086d", 0);

		public String concatenate() {
			return tohyokeishiki + joCd + nen_Kai_Hi + shikoNichiji + race + yobi + data;
		}
	}

	public QRCodeMaker() {
	}

	/**
	 * QRコードの文字列データを生成する
	 *
	 * @param purchaseDtoList 購入情報のリスト
	 * @param centerCode      ヘッダに埋め込むコード
	 * @param date            日時
	 *
	 * @return QRコードの文字列データ
	 **/
	public String createQRCode(ArrayList<PurchaseDto> purchaseDtoList, int centerCode, final Date date) {
		// houshiki "0" purchases are packed several to a record, and every other purchase gets a
		// record to itself.
		final ArrayList<PurchaseDto> tujoDtoList = new ArrayList<PurchaseDto>();
		final ArrayList<PurchaseDto> otherDtoList = new ArrayList<PurchaseDto>();
		final String numberFormat = "%020d";

		for (int i = 0; i < purchaseDtoList.size(); i++) {
			PurchaseDto purchaseDto = purchaseDtoList.get(i);

			if (purchaseDto.houshiki.equals("0")) {
				tujoDtoList.add(purchaseDto);
			} else {
				otherDtoList.add(purchaseDto);
			}
		}

		ArrayList<String> qrList = new ArrayList<String>();

		if (tujoDtoList.size() != 0) {
			// LinkedHashMap keeps races in their first-seen order, so the records come out in the
			// same order as the input.
			final LinkedHashMap<String, QRCodeMaker.KaimeInfo> kaimeInfoList = new LinkedHashMap<String, QRCodeMaker.KaimeInfo>();

			for (PurchaseDto purchaseDto : tujoDtoList) {
				// The key joins all race identifiers, so purchases share a KaimeInfo only when
				// every one of these fields matches.
				String kaimeKey = purchaseDto.raceJoCd + '_' + purchaseDto.raceY + purchaseDto.raceKai + purchaseDto.raceHi + '_' + purchaseDto.raceMd + '_' + purchaseDto.raceNo;

				if (kaimeInfoList.containsKey(kaimeKey)) {
					KaimeInfo kaimeInfo = kaimeInfoList.get(kaimeKey);
					kaimeInfo.add(purchaseDto);
				} else {
					KaimeInfo kaimeInfo = new KaimeInfo();
					kaimeInfo.setRaceInfo(purchaseDto.raceJoCd, purchaseDto.raceY, purchaseDto.raceKai, purchaseDto.raceHi, purchaseDto.raceMd, purchaseDto.raceNo);
					kaimeInfo.add(purchaseDto);
					kaimeInfoList.put(kaimeKey, kaimeInfo);
				}
			}

			for (KaimeInfo kaimeInfo : kaimeInfoList.values()) {
				final TohyoData tohyoData = new TohyoData();

				tohyoData.tohyokeishiki = QR_TOHYOKEISHIKI_TUJO;
				tohyoData.joCd          = kaimeInfo.raceJoCd;
				// Keeps only the last two characters of raceY; a raceY shorter than two characters
				// throws StringIndexOutOfBoundsException.
				tohyoData.nen_Kai_Hi    = kaimeInfo.raceY.substring(kaimeInfo.raceY.length() - 2) + kaimeInfo.raceKai + kaimeInfo.raceHi;
				tohyoData.shikoNichiji  = kaimeInfo.raceMd;
				tohyoData.race          = kaimeInfo.raceNo;

				StringBuilder qrdata = new StringBuilder();
				final String yobi = String.format("%010d", 0);

				for (String shikibetsu : kaimeInfo.shikibetsuMap.keySet()) {
					ArrayList<PurchaseDto> purchaseList = kaimeInfo.shikibetsuMap.get(shikibetsu);

					if (purchaseList.size() > 0) {
						for (PurchaseDto purchaseDto : purchaseList) {
							// A half record is 38 digits: a 2-digit shikibetsu plus four
							// selections of 9 digits each. The shikibetsu is therefore written
							// only at offset 0 or 38, and lengths 0 and 38 are the only
							// half-record boundaries.
							if (qrdata.length() == 0 || qrdata.length() == 38) {
								qrdata.append(toQRFormatShikibetsu(purchaseDto.shikibetsu));
							}

							String kumi1 = purchaseDto.mark1;
							String kumi2 = purchaseDto.mark2;
							String kumi3 = purchaseDto.mark3;

							if (kumi1 == null) {
								kumi1 = "0";
							}

							if (kumi2 == null) {
								kumi2 = "0";
							}

							if (kumi3 == null) {
								kumi3 = "0";
							}

							// Packs up to three marks in base 25 into five digits; a missing mark
							// counts as 0. Example: marks 1, 2, 3 give 625 + 50 + 3 = 678, written
							// as "00678".
							String kumiban = String.format("%05d", Integer.parseInt(kumi1) * 625 + Integer.parseInt(kumi2) * 25 + Integer.parseInt(kumi3));

							qrdata.append(kumiban);
							qrdata.append(String.format("%04d", purchaseDto.money));

							// Two full halves (76 digits) plus 10 reserve digits fill the 86-digit
							// data field, so the record is emitted and a new buffer is started.
							if (qrdata.length() == 76) {
								tohyoData.data = qrdata.toString() + yobi;
								qrList.add(tohyoData.concatenate());
								qrdata = new StringBuilder();
							}
						}

						// Each shikibetsu closes its half, so the next one starts on a boundary. A
						// buffer of 38 or fewer digits is padded to 38 and kept. A longer one is
						// padded to 76 and emitted. Example: five purchases reach 38 + 11 = 49
						// digits, which is padded to 76, giving one record.
						if (qrdata.length() != 0 && qrdata.length() <= 38) {
							while (qrdata.length() < 38) {
								qrdata.append("0");
							}
						} else if (qrdata.length() != 0 && qrdata.length() <= 76) {
							while (qrdata.length() < 76) {
								qrdata.append("0");
							}
							tohyoData.data = qrdata.toString() + yobi;
							qrList.add(tohyoData.concatenate());
							qrdata = new StringBuilder();
						}
					}
				}

				// A lone first half left over after the race's last shikibetsu is padded and
				// emitted, so no selections are dropped.
				if (qrdata.length() != 0 && qrdata.length() < 76) {
					while (qrdata.length() < 76) {
						qrdata.append("0");
					}
					tohyoData.data = qrdata.toString() + yobi;
					qrList.add(tohyoData.concatenate());
				}
			}
		}

		if (otherDtoList.size() > 0) {
			for (int i = 0; i < otherDtoList.size(); i++) {
				final PurchaseDto purchaseDto = otherDtoList.get(i);
				final TohyoData tohyoData = new TohyoData();

				tohyoData.joCd = purchaseDto.raceJoCd;
				// Houshiki other than "0" skip grouping; every such purchase yields exactly one
				// record.
				tohyoData.nen_Kai_Hi = purchaseDto.raceY.substring(purchaseDto.raceY.length() - 2) + purchaseDto.raceKai + purchaseDto.raceHi;
				tohyoData.shikoNichiji = purchaseDto.raceMd;
				tohyoData.race = purchaseDto.raceNo;

				// BOX layout: 2 shikibetsu + 48 mark digits + 4 money + 32 reserve = 86 digits.
				if (purchaseDto.houshiki.equals("2")) {
					tohyoData.tohyokeishiki = QR_TOHYOKEISHIKI_BOX;

					String shikibetsu = toQRFormatShikibetsu(purchaseDto.shikibetsu);
					StringBuilder body = new StringBuilder();

					// mark1 is a comma list of numbers; each becomes two digits, and the list is
					// padded with "0" to 24 entries. More than 24 entries would make the data
					// field wider.
					final ArrayList<String> kumiList = new ArrayList<String>(Arrays.asList(purchaseDto.mark1.split(",")));

					while (kumiList.size() < 24) {
						kumiList.add("0");
					}

					for (int k = 0; k < kumiList.size(); k++) {
						String s = kumiList.get(k);
						body.append(String.format("%02d", Integer.parseInt(s)));
					}

					String money = String.format("%04d", purchaseDto.money);

					String yobi = String.format("%032d", 0);

					tohyoData.data = shikibetsu + body.toString() + money + yobi;

				} else {
					// houshiki "1" maps to the formation code ("04"); every other non-"0", non-"2"
					// value maps to nagashi ("03").
					if (purchaseDto.houshiki.equals("1")) {
						tohyoData.tohyokeishiki = QR_TOHYOKEISHIKI_FORMATION;
					} else {
						tohyoData.tohyokeishiki = QR_TOHYOKEISHIKI_NAGASHI;
					}

					final String shikibetsu = toQRFormatShikibetsu(purchaseDto.shikibetsu);
					// Layout: 2 shikibetsu + 2 method + 72 mark bitmaps + 1 multi + 4 money + 5
					// reserve = 86 digits. The method depends on both shikibetsu and houshiki, and
					// it decides the order of the three bitmaps.
					final String shiteiHoshiki = nagashiShiteiHantei(purchaseDto.shikibetsu, purchaseDto.houshiki);
					final String kumiban = toQRFormatKumiban(shiteiHoshiki, purchaseDto.mark1, purchaseDto.mark2, purchaseDto.mark3);
					final String multi = multiHantei(purchaseDto.houshiki);
					final String kingaku = String.format("%04d", purchaseDto.money);
					final String yobi = String.format("%05d", 0);

					tohyoData.data = shikibetsu + shiteiHoshiki + kumiban + multi + kingaku + yobi;
				}

				qrList.add(tohyoData.concatenate());
			}
		}

		// Fills up to seven records with all-zero ones. A longer list is kept whole and not cut.
		while(qrList.size() < 7) {
			final TohyoData tohyoData = new TohyoData();
			qrList.add(tohyoData.concatenate());
		}

		StringBuilder data = new StringBuilder();
		for (String qrCode : qrList) {
			data.append(qrCode);
		}

		// カード情報部を生成
		String cardTimestamp    = "99999999" + (new SimpleDateFormat("ddHHmmss").format(date)) + "9999";
		// The card timestamp is 8 nines, then ddHHmmss, then 4 nines (20 digits). The header takes
		// "1", the centerCode digits unpadded, yyyyMMddHHmmss and 20 zeros.
		String headerTimestamp  = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		String headerZeroNumber = String.format(numberFormat, 0);
		String headerCheckDigit = "1" + centerCode + headerTimestamp + headerZeroNumber;
		// The check sum covers the header prefix, every record and the card timestamp, but not the
		// sum field itself. Format %04d pads it to four digits.
		int sumByCardInfoPart   = toSum(headerCheckDigit + data.toString() + cardTimestamp);
		String header           = headerCheckDigit + String.format("%04d", sumByCardInfoPart);

		return header + data.toString() + cardTimestamp;
	}

	/**
	 * Adds the numeric value of each character. A character with no numeric value adds -1, and
	 * letters add their digit value (for example 'A' adds 10).
	 */
	public int toSum(String text) {
		int sum = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			sum += Character.getNumericValue(c);
		}
		return sum;
	}

	/**
	 * QRコードのイメージデータを生成する
	 *
	 * @param qrcode QRコードの文字列データ
	 * @param length 画像の幅・高さ
	 *
	 * @return QRコードのイメージデータ
	 **/
	public Bitmap createQRCodeImage(String qrcode, int length) throws WriterException {
		// Hints fix the text to Shift_JIS, error correction to level M and the QR version to 14.
		// The result is a length x length square. Encoding failures surface as WriterException.
		final BarcodeEncoder encoder = new BarcodeEncoder();
		final Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "shiftjis");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		hints.put(EncodeHintType.QR_VERSION, 14);

		// QRコードの生成
		Bitmap bitm = encoder.encodeBitmap(qrcode, BarcodeFormat.QR_CODE, length, length, hints);
		return bitm;
	}


	/**
	 * cardCountを返却する
	 *
	 * @param purchaseDtoList 購入情報のリスト
	 *
	 * @return cardcount
	 **/
	public int markCardCount(ArrayList<PurchaseDto> purchaseDtoList) {
		// Uses the same houshiki split and race key as createQRCode. A HashMap is enough here
		// because only the sum is needed.
		ArrayList<PurchaseDto> tujoDtoList = new ArrayList<PurchaseDto>();
		ArrayList<PurchaseDto> otherDtoList = new ArrayList<PurchaseDto>();

		for (PurchaseDto purchaseDto : purchaseDtoList) {
			if (purchaseDto.houshiki.equals("0")) {
				tujoDtoList.add(purchaseDto);
			} else {
				otherDtoList.add(purchaseDto);
			}
		}

		HashMap<String, KaimeInfo> kaimeInfoList = new HashMap<String, KaimeInfo>();

		for (PurchaseDto purchaseDto : tujoDtoList) {
			String kaimeKey = purchaseDto.raceJoCd + '_' + purchaseDto.raceY + purchaseDto.raceKai + purchaseDto.raceHi + '_' + purchaseDto.raceMd + '_' + purchaseDto.raceNo;

			if (kaimeInfoList.containsKey(kaimeKey)) {
				KaimeInfo kaimeInfo = kaimeInfoList.get(kaimeKey);
				kaimeInfo.add(purchaseDto);
			} else {
				KaimeInfo kaimeInfo = new KaimeInfo();
				// Race fields are not set because counting only needs the shikibetsu buckets.
				kaimeInfo.add(purchaseDto);
				kaimeInfoList.put(kaimeKey, kaimeInfo);
			}
		}

		int count = 0;

		for (KaimeInfo kaimeInfo : kaimeInfoList.values()) {
			count += kaimeInfo.cardCount();
		}

		// Each non-"0" purchase takes one record, as in createQRCode.
		count += otherDtoList.size();

		return count;
	}

	/**
	 * 買い目数を返却する
	 *
	 * @param purchaseDtoList 購入情報のリスト
	 *
	 * @return purchase
	 **/
	public int purchaseCount(ArrayList<PurchaseDto> purchaseDtoList) {
		return purchaseDtoList.size();
	}

	/**
	 * 方式からマルチ指定の値を返却する
	 *
	 * @param houshiki 方式
	 *
	 * @return multi
	 **/
	private String multiHantei(String houshiki)
	{
		// houshiki "1" yields "0", "3"–"8" yield "1", "9" and "A" yield "2". Any other value
		// returns null.
		HashMap<String, String> multiHantei = new HashMap<String, String>();
		multiHantei.put("1", "0");
		multiHantei.put("3", "1");
		multiHantei.put("4", "1");
		multiHantei.put("5", "1");
		multiHantei.put("6", "1");
		multiHantei.put("7", "1");
		multiHantei.put("8", "1");
		multiHantei.put("9", "2");
		multiHantei.put("A", "2");

		return multiHantei.get(houshiki);
	}

	/**
	 * 馬券種別と方式から指定方法を返却する
	 *
	 * @param shikibetsu 馬券種別
	 * @param houshiki   方式
	 *
	 * @return 指定方法
	 **/
	private String nagashiShiteiHantei(String shikibetsu, String houshiki)
	{
		HashMap<String, String> shiteiHoshiki = new HashMap<String, String>(); // 指定方法

		shiteiHoshiki.put("43", "01");
		shiteiHoshiki.put("33", "01");
		shiteiHoshiki.put("53", "01");
		shiteiHoshiki.put("63", "01");
		shiteiHoshiki.put("64", "02");
		shiteiHoshiki.put("69", "01");
		shiteiHoshiki.put("73", "09");
		shiteiHoshiki.put("76", "03");
		shiteiHoshiki.put("83", "09");
		shiteiHoshiki.put("84", "10");
		shiteiHoshiki.put("85", "11");
		shiteiHoshiki.put("89", "09");
		shiteiHoshiki.put("86", "03");
		shiteiHoshiki.put("87", "05");
		shiteiHoshiki.put("88", "04");
		shiteiHoshiki.put("8A", "03");
		shiteiHoshiki.put("31", "00");
		shiteiHoshiki.put("41", "00");
		shiteiHoshiki.put("51", "00");
		shiteiHoshiki.put("61", "00");
		shiteiHoshiki.put("71", "00");
		shiteiHoshiki.put("81", "00");

		// The key joins shikibetsu and houshiki, for example "7" + "3" gives "73", which maps to
		// "09". Combinations not listed return null.
		return shiteiHoshiki.get(shikibetsu + houshiki);
	}

	/**
	 * 指定方法に合わせて QR コードの組番記載の順に組番情報を入れ替える
	 *
	 * @param shiteiHoshiki 指定方法
	 * @param kumi1         組番１
	 * @param kumi2         組番２
	 * @param kumi3         組番３
	 *
	 * @return 変換したQRコードの組番記載
	 **/
	private String toQRFormatKumiban(String shiteiHoshiki, String kumi1, String kumi2, String kumi3)
	{
		String format1 = null;
		String format2 = null;
		String format3 = null;

		// Each mark list becomes a 24-digit bitmap before being reordered, so the result is 72
		// digits when the method matches a case.
		kumi1 = toQRFormatNum(kumi1);
		kumi2 = toQRFormatNum(kumi2);
		kumi3 = toQRFormatNum(kumi3);

		// 該当しない指定方法（null含む）の場合は全てnullのまま
		if (shiteiHoshiki != null) {
			switch (shiteiHoshiki) {
			case "00":
				format1 = kumi1;
				format2 = kumi2;
				format3 = kumi3;
				break;

			case "01":
				format1 = kumi1;
				format2 = kumi3;
				format3 = kumi2;
				break;

			case "02":
				format1 = kumi3;
				format2 = kumi1;
				format3 = kumi2;
				break;

			case "03":
				format1 = kumi1;
				format2 = kumi2;
				format3 = kumi3;
				break;

			case "04":
				format1 = kumi3;
				format2 = kumi1;
				format3 = kumi2;
				break;

			case "05":
				format1 = kumi1;
				format2 = kumi3;
				format3 = kumi2;
				break;

			case "09":
				format1 = kumi1;
				format2 = kumi3;
				format3 = kumi3;
				break;

			case "10":
				format1 = kumi3;
				format2 = kumi1;
				format3 = kumi3;
				break;

			case "11":
				format1 = kumi3;
				format2 = kumi3;
				format3 = kumi1;
				break;

			}
		}

		return format1 + format2 + format3;
	}

	/**
	 * Sets position n-1 to '1' for each number n in the comma list. Example: "1,3" gives "101"
	 * followed by 21 zeros. null gives all zeros. A number outside 1–24 throws
	 * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
	 */
	private String toQRFormatNum(String kumi) {
		String format = "%024d";
		String numBinary = String.format(format, 0);

		if (kumi != null) {
			String[] kumiArray = kumi.split(",");

			StringBuilder sb = new StringBuilder(numBinary);
			for (int f = 0; f < kumiArray.length; f++) {
				int index = Integer.parseInt(kumiArray[f]) - 1;
				sb.setCharAt(index, '1');
			}
			numBinary = sb.toString();
		}

		return numBinary;
	}

	/**
	 * Note that "4" maps to "05" and "5" to "07". An unknown shikibetsu returns null.
	 */
	private String toQRFormatShikibetsu(String shikibetsu) {
		Map<String, String> qrShikibetsuFormat = new LinkedHashMap<String, String>();
		qrShikibetsuFormat.put("1", "01");
		qrShikibetsuFormat.put("2", "02");
		qrShikibetsuFormat.put("3", "03");
		qrShikibetsuFormat.put("4", "05");
		qrShikibetsuFormat.put("6", "06");
		qrShikibetsuFormat.put("5", "07");
		qrShikibetsuFormat.put("7", "08");
		qrShikibetsuFormat.put("8", "09");

		return qrShikibetsuFormat.get(shikibetsu);
	}

	public int sumMoney(ArrayList<PurchaseDto> purchaseList) {
		int sum = 0;
		for (PurchaseDto purchaseDto: purchaseList) {
			// Example: money 5 with childCount 3 adds 5 × 100 × 3 = 1500.
			sum += (purchaseDto.money * 100 * purchaseDto.childCount);
		}
		return sum;
	}

	/**
	 * QR コードのバイナリデータのシリアライズ
	 *
	 * @param qrcode QRCodeイメージ
	 *
	 * @return QRコードのバイナリデータ
	 **/
	public byte[] serializeQRcode(Bitmap qrcode) {
		final ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality argument of 100.
		qrcode.compress(Bitmap.CompressFormat.PNG, 100, outstr);
		return outstr.toByteArray();
	}
}
