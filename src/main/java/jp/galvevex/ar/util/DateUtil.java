/*
 * Converts between fixed-width digit strings, Date values and formatted text, using
 * GregorianCalendar and SimpleDateFormat in the device's default time zone and locale. The parsing
 * methods return null for blank, non-numeric or wrong-length input instead of throwing, and
 * getAfterNDays and getCurrDateTimeFormatted are built on the parser and formatter in this class.
 */
package jp.galvevex.ar.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日付Utilクラス。
 */
public class DateUtil {

	/**
	 * yyyyMMddHHmmss形式をJAVAのDate型にフォーマットする.
	 *
	 * @param yyyymmddhhmmss yyyyMMddHHmmss形式の文字列
	 * @return Date型のデータ。設定日付がNULLor空文字の場合NULL
	 */
	public static Date convertYYYYMMDDHHMMSSToDate(String yyyymmddhhmmss) {
		if (ValidateUtil.isNullOrEmptyWithTrim(yyyymmddhhmmss)) {
			return null;
		}
		if (!ValidateUtil.isSingleNum(yyyymmddhhmmss)
		 || yyyymmddhhmmss.length() != 14) {
			return null;
		}
		// The exact length check of 14 above keeps every substring range below inside the string:
		// 4 digits of year, then 2 each for month, day, hour, minute and second.
		int yyyy = Integer.parseInt(yyyymmddhhmmss.substring(0, 4));
		int mm = Integer.parseInt(yyyymmddhhmmss.substring(4, 6));
		int dd = Integer.parseInt(yyyymmddhhmmss.substring(6, 8));
		int hh = Integer.parseInt(yyyymmddhhmmss.substring(8, 10));
		int mi = Integer.parseInt(yyyymmddhhmmss.substring(10, 12));
		int ss = Integer.parseInt(yyyymmddhhmmss.substring(12, 14));
		Calendar cal = (Calendar)new GregorianCalendar();
		// Calendar months are zero-based, hence mm-1, and the calendar is lenient, so out-of-range
		// fields roll over, e.g. month 13 becomes month 0 of the following year; milliseconds keep
		// the value of the moment the calendar was created.
		cal.set(yyyy, mm-1, dd, hh, mi, ss);
		return cal.getTime();
	}

	/**
	 * yyyyMMdd形式をJAVAのDate型にフォーマットする.
	 *
	 * @param yyyymmdd yyyyMMdd形式の文字列
	 * @return Date型のデータ。設定日付がNULLor空文字の場合NULL
	 */
	public static Date convertYYYYMMDDToDate(String yyyymmdd) {
		if (ValidateUtil.isNullOrEmptyWithTrim(yyyymmdd)) {
			return null;
		}
		if (!ValidateUtil.isSingleNum(yyyymmdd)
		 || yyyymmdd.length() != 8) {
			return null;
		}
		int yyyy = Integer.parseInt(yyyymmdd.substring(0, 4));
		int mm = Integer.parseInt(yyyymmdd.substring(4, 6));
		int dd = Integer.parseInt(yyyymmdd.substring(6, 8));
		Calendar cal = (Calendar)new GregorianCalendar();
		// Clearing milliseconds first makes equal date strings give equal Date values, since set
		// below leaves the millisecond field untouched.
		cal.clear(Calendar.MILLISECOND);
		cal.set(yyyy, mm-1, dd, 0, 0, 0);
		return cal.getTime();
	}

	/**
	 * Date型の日付をStringにフォーマットする。
	 *
	 * @param date フォーマット対象のDate型の日付
	 * @param format 日付フォーマット形式
	 *
	 * @return String型のデータ
	 */
	public static String formatDate(Date date, String format) {
		if (ValidateUtil.isNullOrEmptyWithTrim(format) || date == null) {
			return null;
		}
		// A new formatter is built on every call because SimpleDateFormat instances are not safe
		// to share between threads.
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		return sdf.format(date);
	}

	/**
	 * 指定日のnumDay日後の日付を取得する
	 * @param basedYYYYMMDD 指定日
	 * @param numDay 日数
	 * @return Nday後の日付(yyyyMMdd形式)
	 */
	public static String getAfterNDays(String basedYYYYMMDD, int numDay) {
		Date date = convertYYYYMMDDToDate(basedYYYYMMDD);

		GregorianCalendar gCal = new GregorianCalendar();
		gCal.setTime(date);
		// Adding days carries across month and year ends, and a negative numDay moves backwards;
		// e.g. the last day of a month plus 1 gives the first day of the next month.
		gCal.add(Calendar.DATE, numDay);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		return sdf.format(gCal.getTime());
	}

	/**
	 * 現在日付をフォーマットする。
	 *
	 * @param format 日付フォーマット形式
	 * @return String型現在日付
	 */
	public static String getCurrDateTimeFormatted(String format) {
		return formatDate(getCurrentDate(), format);
	}

	/**
	 * 現在日付を取得する。
	 *
	 * @return Date型現在日付
	 */
	public static Date getCurrentDate() {
		return new Date();
	}

	/**
	 * 曜日を取得する。
	 *
	 * @param yyyyMMdd 取得対象の日付
	 * @return 曜日
	 */
	public static String getDayOfWeek(String yyyyMMdd) {
		if (ValidateUtil.isNullOrEmptyWithTrim(yyyyMMdd)) {
			return null;
		}
		if (!ValidateUtil.isSingleNum(yyyyMMdd)
		 || yyyyMMdd.length() != 8) {
			return null;
		}
		int yyyy = Integer.parseInt(yyyyMMdd.substring(0, 4));
		int mm = Integer.parseInt(yyyyMMdd.substring(4, 6));
		int dd = Integer.parseInt(yyyyMMdd.substring(6, 8));
		Calendar cal = (Calendar)new GregorianCalendar();
		cal.set(yyyy, mm-1, dd, 0, 0, 0);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the result is one of "1" to
		// "7", not a day name.
		return String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
	}



}
