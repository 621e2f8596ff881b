/*
 * Static string validators, most built as a blank check followed by a regex that must match the
 * whole string. Most field checks treat null or whitespace-only input as valid and return true, so
 * they reject only a present but malformed value. chkLengthByte, isSyncKbn, isUserKbn,
 * isSingleAlphaNum and isSingleNum return false for blank input instead. The compound checks reuse
 * the single ones: both isUmaKumi forms and isUmaKumiComma call isUma, isWakuKumiComma calls
 * isWaku, isUmaWakuKumi picks between the two comma forms, and isBirthday calls isSingleNum before
 * strict date parsing.
 */
package jp.galvevex.ar.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galvevex.ar.common.Constants;

import org.json.JSONObject;

/**
 * バリデートユーティリティー
 * 
 *
 */
public class ValidateUtil {

	/**
	 * 指定文字列は馬番か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isUma( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		// One or two ASCII digits, untrimmed: "5", "0" and "12" pass, while "123" and " 5" fail.
		final Pattern pattern =  Pattern.compile("(\\d){1,2}");
		final Matcher matcher = pattern.matcher(str);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 単式文字列桁数チェック
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean chkLengthByte( final String str, final int length ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return false;
		}
		// getBytes uses the default charset, which is UTF-8 on Android, so "ab" is 2 bytes and one
		// kana character is 3.
		return (str.getBytes().length == length);
	}

	/**
	 * 数値変換できるか
	 * 
	 * @return true:できる false:できない
	 */
	public static boolean doubleCheck( final String str ) {
		try {
			// Any exception counts as failure, including NullPointerException for null. Forms such
			// as "1e3" and "NaN" parse and pass.
			Double.parseDouble(str);
		} catch( Exception e ) {
			return false;
		}
		return true;
	}

	/**
	 * 指定文字列は誕生日か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isBirthday( final String str ){
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		if( !isSingleNum(str) ) {
			return false;
		}
		// After isSingleNum, only an 8-digit string reaches the parser.
		if( str.length() != 8 ) return false;
		final DateFormat df =new SimpleDateFormat("yyyyMMdd");
        try{
            // Non-lenient parsing throws when a day is past the end of its month, instead of
            // rolling it into the next month.
            df.setLenient(false);
            // 存在しない日付の場合、ParseExceptionがスローされる
            df.parse(str);
            return true;
        } catch(ParseException e) {
            return false;
        }
	}

	/**
	 * 指定文字列はカウントか確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isCount( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		final Pattern pattern =  Pattern.compile("(\\d)*");
		final Matcher matcher = pattern.matcher(str);
		if( !matcher.matches() ) return false;
		try {
			// The regex guarantees digits only, and parseInt then rejects values above
			// Integer.MAX_VALUE, so "9999999999" fails.
			Integer.parseInt(str);
		} catch( NumberFormatException nfe ) {
			return false;
		}
		return true;
	}

	/**
	 * 指定文字列は馬番か確認(血統登録番号形式)
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isHorseNo( final String value ) {
		if( isNullOrEmptyWithTrim(value) ) {
			return true;
		}
		// Exactly ten ASCII digits.
		final Pattern pattern =  Pattern.compile("(\\d){10}");
		final Matcher matcher = pattern.matcher(value);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定文字列は方式か確認<BR>
	 * "A" または 1～9 の1文字
	 * @return true:ある false:ない
	 */
	public static boolean isHoushiki( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		// A single "A" or 1–9, so "a" and "0" fail.
		final Pattern pattern =  Pattern.compile("(A|[1-9]){1}");
		final Matcher matcher = pattern.matcher(str);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * JSON形式か確認
	 * 
	 * @return true:JSON形式 false:JSON形式ではない
	 */
	public static boolean isJsonObject( String jsonString ){
		try {
			// A null argument throws inside the try and returns false. CRLF pairs are removed
			// first, then any remaining LF becomes "|||" before parsing.
			jsonString = jsonString.replace("\r\n", "");
			jsonString = jsonString.replace("\n", "|||");
			new JSONObject( jsonString );
		}catch( Exception excep ) {
			return false;
		}
		return true;
	}

	/**
	 * 文字列はnullか、空文字（トリムした後の）か確認
	 * 
	 * @return true:なし false:ある
	 */
	public static boolean isNullOrEmptyWithTrim( final String str ) 
	{
		boolean ret = false;
		// The do/while(false) lets break jump to the single return. trim strips every character up
		// to U+0020, so tabs and newlines count as blank.
		do
		{
			if( str == null )
			{
				ret = true;
				break;
			}
			final String tmpStr = str.trim();
			if( tmpStr.length() <= 0 )
			{
				ret = true;
				break;
			}
		}while(false);
		return ret;
	}

	/**
	 * 指定文字列は配信訪問コードか確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isPushStatus( final String value ) {
		if( isNullOrEmptyWithTrim(value) ) {
			return true;
		}
		// One character from 0, 1 or 2.
		final Pattern pattern =  Pattern.compile("([0-2]){1}");
		final Matcher matcher = pattern.matcher(value);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定文字列はレース開催日(日)か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isRaceHi( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		// Exactly two digits: "05" passes and "5" fails. isRaceJoCd, isRaceKai and isRaceNo use
		// the same rule.
		final Pattern pattern =  Pattern.compile("(\\d){2}");
		final Matcher matcher = pattern.matcher(str);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定文字列はJRA競馬場コードか確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isRaceJoCd( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		final Pattern pattern =  Pattern.compile("(\\d){2}");
		final Matcher matcher = pattern.matcher(str);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定文字列はレース開催回か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isRaceKai( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		final Pattern pattern =  Pattern.compile("(\\d){2}");
		final Matcher matcher = pattern.matcher(str);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定文字列はレース実施日(月日)か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isRaceMd( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		// Exactly four digits, with no range check on month or day.
		final Pattern pattern =  Pattern.compile("(\\d){4}");
		final Matcher matcher = pattern.matcher(str);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定文字列はレース番号か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isRaceNo( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		final Pattern pattern =  Pattern.compile("(\\d){2}");
		final Matcher matcher = pattern.matcher(str);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定文字列はレース施行年(西暦)か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isRaceY( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		final Pattern pattern =  Pattern.compile("(\\d){4}");
		final Matcher matcher = pattern.matcher(str);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定文字列は式別か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isShikibetsu( final String value ) {
		if( isNullOrEmptyWithTrim(value) ) {
			return true;
		}
		// One digit from 1 to 8.
		final Pattern pattern =  Pattern.compile("[1-8]{1}");
		final Matcher matcher = pattern.matcher(value);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 文字列は単一 英数字か確認<br>
	 * strが単一の英数字であるか。 <br>
	 * 空文字, nullの場合はfalse
	 * 
	 * @param str
	 * @return true: 単一 英数字 false: 複数の英数字または英数字以外の文字
	 */
	public static boolean isSingleAlphaNum( final String str ) 
	{
		boolean ret = false;
		do
		{
			if( isNullOrEmptyWithTrim(str) )
			{
				break;
			}
			// The + accepts any length of ASCII letters and digits: "abc123" passes and "ab-1"
			// fails.
			if( str.matches("[0-9a-zA-Z]+") )
			{
				ret = true;
			}
		}while(false);
		return ret;
	}

	/**
	 * 文字列は単一 数字か確認<br>
	 * strが単一の数字であるか。 <br>
	 * 空文字, nullの場合はfalse
	 * 
	 * @param str
	 * @return true: 単一 数字 false: 複数の数字または数字以外の文字
	 */
	public static boolean isSingleNum( final String str )
	{
		boolean ret = false;
		do
		{
			if( isNullOrEmptyWithTrim(str) )
			{
				break;
			}
			// １文字ずつ判定
			for( int i = 0 ; i < str.length() ; i++ )
			{
				final char c = str.charAt(i);
				if( c < '0' || c > '9' )
				{
					ret = false;
					break;
				}
				ret = true;
			}
		}while(false);
		return ret;
	}

	/**
	 * 指定文字列は同期区分か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isSyncKbn( final String value ) {
		if( isNullOrEmptyWithTrim(value) ) {
			return false;
		}
		// Only "0" or "1". isUserKbn applies the same rule.
		final Pattern pattern =  Pattern.compile("[0-1]{1}");
		final Matcher matcher = pattern.matcher(value);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定文字列はシステムか確認がXXXXXXXX(年月日)か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isSystemDate( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		// Eight digits with no calendar check, unlike isBirthday.
		final Pattern pattern =  Pattern.compile("(\\d){8}");
		final Matcher matcher = pattern.matcher(str);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定文字列は馬番・組か確認<br>
	 * "-", "→", "," のいずれかで区切る
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isUmaKumi( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		String regex = null;
		final String[] split;
		// The separator is the first of "-", "→", "," found, in that order. So "1-2,3" splits on
		// "-" into "1" and "2,3", and "2,3" then fails isUma. Empty pieces pass, because isUma
		// accepts blank.
		if( str.contains(sYosoSeparator[0]) ) {
			regex = sYosoSeparator[0];
		} else if( str.contains(sYosoSeparator[1]) ) {
			regex = sYosoSeparator[1];
		} else if( str.contains(sYosoSeparator[2]) ) {
			regex = sYosoSeparator[2];
		} else {
			return false;
		}
		split = str.split(regex);
		for( final String val : split ) {
			if( !isUma(val) ) return false;
		}
		return true;
	}

	/** セパレータ */
	private static final String[] sYosoSeparator = { "-", "→", "," };
	/**
	 * 指定文字列は馬番・組か確認<br>
	 * 
	 * @return true:すべてある false:見つからないもがある
	 */
	public static boolean isUmaKumi( final String[] str ) {
		// A null array passes, and null or blank elements pass individually through isUma.
		if( str == null ) {
			return true;
		}
		int index = 0;
		while( index < str.length ) {
			if( !isUma(str[index++]) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 文字列は馬番のカンマ区切り形式として正しいか確認<br>
	 * 例) "1,2,3" ,カンマ区切り、18点以内
	 * 
	 * @return true:あっている false:あっていない
	 */
	public static boolean isUmaKumiComma( final String value ) {
		if( isNullOrEmptyWithTrim(value) ) {
			return true;
		}
		// The final (\d\d|\d)+ lets the last item be longer, so "1,123" matches here but fails the
		// isUma loop.
		final Pattern pattern =  Pattern.compile("(\\d\\d,|\\d,)*(\\d\\d|\\d)+");
		final Matcher matcher = pattern.matcher(value);
		if( !matcher.matches() ) {
			return false;
		}
		final String[] split = value.split(",");
		// More than 18 items fails, so a 19-item list is rejected even when every item is valid.
		if( split == null || split.length < 0 || split.length > 18 ) {
			return false;
		}
		for( final String val : split ) {
			if( !isUma(val) ) return false;
		}
		return true;
	}

	/**
	 * 式別に応じて枠番または馬番の組を確認
	 * 
	 * @param shikiCd
	 * @param value
	 * @return true: 正しい形式 false: 正しくない形式
	 */
	public static boolean isUmaWakuKumi( final String shikiCd, final String value ) 
	{
		// Code "3" selects the frame-number check; every other code, including null, uses the
		// horse-number check.
		if( "3".equals(shikiCd) )
		{
			return isWakuKumiComma(value);
		}
		return isUmaKumiComma(value);
	}

	/**
	 * 利用者区分か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isUserKbn( final String value ) {
		if( isNullOrEmptyWithTrim(value) ) {
			return false;
		}
		final Pattern pattern =  Pattern.compile("[0-1]{1}");
		final Matcher matcher = pattern.matcher(value);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定文字列は枠番か確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isWaku( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		// Any single digit 0–9.
		final Pattern pattern =  Pattern.compile("(\\d){1}");
		final Matcher matcher = pattern.matcher(str);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 文字列は枠連か確認<br>
	 * 例) "1,2,3" ,カンマ区切り、8点以内
	 * 
	 * @return true:あっている false:あっていない
	 */
	public static boolean isWakuKumiComma( final String value ) {
		if( isNullOrEmptyWithTrim(value) ) {
			return true;
		}
		String[] split = null;
		// As with isUmaKumiComma, "1,23" passes the regex, and then isWaku rejects "23". At most 8
		// items are allowed.
		final Pattern pattern =  Pattern.compile("(\\d,)*(\\d)+");
		final Matcher matcher = pattern.matcher(value);
		if( !matcher.matches() ) {
			return false;
		}
		split = value.split(",");
		if( split == null || split.length < 0 || split.length > 8 ) {
			return false;
		}
		for( final String val : split ) {
			if( !isWaku(val) ) return false;
		}
		return true;
	}

	/** Constants.YOBI に定義されたコードか確認 */
	public static boolean isYobiCd( final String yobi ) {
		// Valid only when the lookup yields a non-blank value, so a key mapped to null or blank
		// counts as invalid.
		if( !isNullOrEmptyWithTrim(Constants.YOBI.get(yobi)) ) {
			return true;
		}
		return false;
	}

	/**
	 * 指定文字列は予想テキストか確認
	 * 
	 * @return true:ある false:ない
	 */
	public static boolean isYoso( final String str ) {
		if( isNullOrEmptyWithTrim(str) ) {
			return true;
		}
		// One digit from 0 to 7.
		final Pattern pattern =  Pattern.compile("[0-7]{1}");
		final Matcher matcher = pattern.matcher(str);
		if( matcher.matches() ) {
			return true;
		} else {
			return false;
		}
	}
}
