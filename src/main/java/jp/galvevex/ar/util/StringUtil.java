/*
 * Static string helpers: integer parsing that yields null instead of throwing, UTF-8 URL encoding,
 * joining map keys or list items, leading-zero removal, padding dialog text with full-width
 * spaces, filling a map from a comma list, and Base64 decoding to UTF-8 text.
 */
package jp.galvevex.ar.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	// pattern定数の定義
	private static final Pattern zeroSuppressPattern = Pattern.compile("^0+([0-9]+.*)");

	private static final int VERSION_CODE_PIE = 28;

	/**
	 * StringをIntegerにParseするメソッド
	 * 
	 * @param str 変換する文字列
	 * 
	 * @return Integer（変換できない場合はnull）
	 */
	public static Integer stringToInteger(String str) {


		// Blank input returns null without trying to parse. A value with surrounding spaces that
		// passes this check still fails parseInt and also returns null.
		if (ValidateUtil.isNullOrEmptyWithTrim(str)) {
			return null;
		}

		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * UrlのエンコーディングをUTF-8でするメソッド
	 * 
	 * @param url　String型
	 * 
	 * @return エンコードされたURL
	 */
	public static String encodeUrl(String url) {

		if (url == null) {
			return "";
		}

		String temp = "";

		try {
			// Form encoding: spaces become '+', and null input has already returned "".
			temp = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.w("UnsupportedEncodingException", e);
			temp = "";
		}

		return temp;
	}

	/**
	 * 渡されたmapのkeyの値を連結した文字列を返します。
	 * 各keyはstrで囲まれ、直後にprefixが付加されます。末尾の1文字は取り除かれます。
	 * 
	 * @param map
	 *            Map<String, String>
	 * @param str
	 *            keyの前後に付加する文字列
	 * @param prefix
	 *            keyの後ろに付加する文字列
	 * @return 連結した文字列（mapが空の場合はnull）
	 */
	public static String hashMapKeyToString(Map<String, String> map, String str, String prefix) {
		// Example: keys "01","02" with str "'" and prefix "," give "'01','02',", and the last
		// character is then cut off to give "'01','02'". With no prefix the last character of the
		// final key or str is removed instead.
		if (map == null || map.entrySet().size() < 1) {
			return null;
		}

		StringBuffer tmp = new StringBuffer();
		for (String num : map.keySet()) {
			if(str != null) {
				tmp.append(str);
			}
			tmp.append(num);
			if(str != null) {
				tmp.append(str);
			}
			if(prefix != null) {
				tmp.append(prefix);
			}
		}

		return tmp.substring(0, tmp.length() - 1);
	
	}

	/**
	 * 渡された文字列のうち、頭の0をゼロサプレスする。
	 * 
	 * @param num 数値
	 * 
	 * @return ゼロサプレス後の文字列
	 */
	public static String toZeroSuppress(String num) {

		if (ValidateUtil.isNullOrEmptyWithTrim(num)) {
			return "";

		} else {
			// The greedy 0+ must leave at least one digit for the group, so "007" gives "7", "000"
			// gives "0", and "0a" does not match and is returned unchanged.
			Matcher m = zeroSuppressPattern.matcher(num);
			return m.matches() ? m.group(1) : num;
		}
	}

	/**
	 * 見切れ防止用の全角スペースを付加して返す
	 *
	 * @param text 文字列
	 * @return 全角スペースが付加された文字列
	 */
	public static String editDialogMessageForOver9(String text) {

		if (text == null) {
			return text;
		}

		// Appends a fixed run of full-width (U+3000) spaces; null is returned as is.
		text = text.concat("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000");

		return text;
	}

	/**
	 * カンマ区切りの文字列を分割し、それぞれをkeyおよびvalueとしてmapに追加する
	 * 
	 * @param map 追加先のmap
	 * @param requestStr カンマ区切りの文字列
	 * @param type trueの場合は2桁の数値に整形する
	 */
	public static void addMap(Map<String, String> map, String requestStr, boolean type) {
		if (requestStr != null) {
			// Key and value are the same, so duplicates collapse. With type true, "3" is stored as
			// "03", and a non-numeric or empty piece throws NumberFormatException.
			for (String s : requestStr.split(",")) {
				if (type) {
					// Intで数値を指定したいときはtypeをtrue
					s = String.format("%02d", Integer.parseInt(s));
				}
				map.put(s, s);
			}
		}
	}

	/**
	 * listをカンマ区切りでStringに変換します
	 *
	 * @param list List<String>
	 *
	 * @return "name1,name2,name3..."
	 */
	public static String convertListToStringWithComma(List<String> list) {
		if (list == null || list.size() < 1) {
			return "";
		}

		StringBuffer tmp = new StringBuffer();
		for (String key : list) {
			// Each element is zero-suppressed, so ["01","10"] gives "1,10".
			tmp.append(toZeroSuppress(key));
			tmp.append(",");
		}

		return tmp.substring(0, tmp.length() - 1);
	}

	/**
	 * Base64文字列を復号して、その文字列を返す
	 * 
	 * @param base64encodedString Base64文字列
	 * 
	 * @return String Base64を復号された文字列
	 */
	public static String decodeBase64toString(String base64encodedString) {
		String decodedString = "";

		try {
			if (!ValidateUtil.isNullOrEmptyWithTrim(base64encodedString)) {
				// Blank input skips decoding and returns "". The decoded bytes are read as UTF-8.
				byte[] bytes = Base64Util.decode(base64encodedString, 2);
				decodedString = new String(bytes, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			decodedString = "";
		}

		return decodedString;
	}
}
