/*
 * Downloads race and odds archives from the app's race data server, unpacks them under the app's
 * files directory and loads each CSV into a DAO. It then uses the stored race master to push odds
 * flags and payout results into purchase and balance records. updateRace and updateOdds share
 * getFile for the HTTP download and FileUtil.unzip for extraction. updateOdds routes each
 * extracted odds file through getDaoCsv by file name prefix, and can narrow the code "8" import
 * with filter keys taken from purchase and balance data. Bet types travel as string codes "1" to
 * "8", which getDao, getUmaDao and getDaoCsv map to DAOs. Failures come back as false or null, and
 * the two dialog methods list the races that failed.
 */
package jp.galvevex.ar.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.galvevex.ar.common.Constants;
import jp.galvevex.ar.common.GalveVexApplication;
import jp.galvevex.ar.dao.BalanceDao;
import jp.galvevex.ar.dao.BalanceHistoryDao;
import jp.galvevex.ar.dao.HrKyososeiDao;
import jp.galvevex.ar.dao.HrRaceDao;
import jp.galvevex.ar.dao.HrTfOddsDao;
import jp.galvevex.ar.dao.HrU3fOddsDao;
import jp.galvevex.ar.dao.HrU3fOddsUmaDao;
import jp.galvevex.ar.dao.HrU3tOddsDao;
import jp.galvevex.ar.dao.HrU3tOddsUmaDao;
import jp.galvevex.ar.dao.HrUtOddsDao;
import jp.galvevex.ar.dao.HrUtOddsUmaDao;
import jp.galvevex.ar.dao.HrUwOddsDao;
import jp.galvevex.ar.dao.HrUwOddsUmaDao;
import jp.galvevex.ar.dao.HrWakuOddsDao;
import jp.galvevex.ar.dao.HrWakuOddsWakuDao;
import jp.galvevex.ar.dao.OddsDao;
import jp.galvevex.ar.dao.PurchaseDao;
import jp.galvevex.ar.dao.PurchaseHistoryDao;
import jp.galvevex.ar.dto.BalanceDto;
import jp.galvevex.ar.dto.HrRaceDto;
import jp.galvevex.ar.dto.PurchaseDto;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

/**
 * Holds no instance state: every field and method is static, and nothing in the class reassigns
 * the non-final prefix fields.
 */
public class RaceOddsUtil {

	// odds 格納パス名すべて小文字で
	private static final String ODDS_PATH = "/odds/";
	/**
	 * File name prefixes that getDaoCsv matches with startsWith against names extracted from the
	 * odds archive; none of the six is a prefix of another, so the order of the checks there does
	 * not change which DAO is picked.
	 */
	private static String ODDS_TAN_FUKU_CSV = "otaf";
	private static String ODDS_WAKU_CSV = "owak";
	private static String ODDS_U3F_CSV = "ou3f";
	private static String ODDS_U3T_CSV = "ou3t";
	private static String ODDS_UMA_WIDE_CSV = "ouwi";
	private static String ODDS_UT_CSV = "out";
	
	// race 格納パス名すべて小文字で
	private static final String RACE_PATH = "/race/";

	// Flag
	public static final String PURCHASE_FLG = "1";
	public static final String BALANCE_FLG = "2";

	/**
	 * レース識別文字列取得
	 * @param purchaseDto 対象
	 * @return レース識別文字列
	 */
	public static String createRaceString(PurchaseDto purchaseDto) {
		// Builds a label from month/day in "M/d" form, the weekday text from Constants.YOBI by
		// yobiCd, the venue text from Constants.JO by raceJoCd, and raceNo passed through
		// StringUtil.toZeroSuppress followed by "R". raceY and raceMd are concatenated into one
		// YYYYMMDD string before parsing, so raceMd must be the four-character month-day part.
		StringBuffer buf = new StringBuffer();
		buf.append(DateUtil.formatDate(
				DateUtil.convertYYYYMMDDToDate(purchaseDto.raceY + purchaseDto.raceMd), "M/d"));
		buf.append(Constants.YOBI.get(purchaseDto.yobiCd));
		buf.append(" ");
		buf.append(Constants.JO.get(purchaseDto.raceJoCd));
		buf.append(" ");
		buf.append(StringUtil.toZeroSuppress(purchaseDto.raceNo));
		buf.append("R");
		return buf.toString();
	}

	/**
	 * 式別ごとのdao取得
	 * @param context
	 * @param shikibetsuCode
	 * @return dao
	 */
	public static OddsDao getDao(Context context, String shikibetsuCode) {
		OddsDao ret = null;
		// Integer.valueOf throws NumberFormatException for a non-numeric code, and any number
		// outside 1 to 8 falls through the switch and returns null. Codes 1 and 2 get the same
		// HrTfOddsDao class, and codes 4 and 5 the same HrUwOddsDao class.
		switch (Integer.valueOf(shikibetsuCode)) {
		case 1:
			ret = new HrTfOddsDao(context);
			break;
		case 2:
			ret = new HrTfOddsDao(context);
			break;
		case 3:
			ret = new HrWakuOddsDao(context);
			break;
		case 4:
			ret = new HrUwOddsDao(context);
			break;
		case 5:
			ret = new HrUwOddsDao(context);
			break;
		case 6:
			ret = new HrUtOddsDao(context);
			break;
		case 7:
			ret = new HrU3fOddsDao(context);
			break;
		case 8:
			ret = new HrU3tOddsDao(context);
			break;
		}
		return ret;
	}

	/**
	 * CSVファイル名ごとのdao取得
	 * @param context
	 * @param fileName
	 * @param registMap 登録対象の式別
	 * @return dao
	 */
	private static OddsDao getDaoCsv(Context context, String fileName, Map<String, String> registMap) {
		OddsDao ret = null;
		// Returns a DAO only when the prefix is recognised and at least one of its bet codes is a
		// key in registMap; only keys are read, never values. A null result tells registOdds to
		// skip that file. Example: a name starting with owak and registMap holding key "3" yields
		// HrWakuOddsDao, while the same name with only key "1" yields null.
		if (fileName.startsWith(ODDS_TAN_FUKU_CSV)) {
			if (registMap.containsKey(String.valueOf(1)) ||
					registMap.containsKey(String.valueOf(2))) {
				ret = new HrTfOddsDao(context);
			}
		} else if (fileName.startsWith(ODDS_WAKU_CSV)) {
			if (registMap.containsKey(String.valueOf(3))) {
				ret = new HrWakuOddsDao(context);
			}
		} else if (fileName.startsWith(ODDS_UMA_WIDE_CSV)) {
			if (registMap.containsKey(String.valueOf(4)) ||
					registMap.containsKey(String.valueOf(5))) {
				ret = new HrUwOddsDao(context);
			}
		} else if (fileName.startsWith(ODDS_UT_CSV)) {
			if (registMap.containsKey(String.valueOf(6))) {
				ret = new HrUtOddsDao(context);
			}
		} else if (fileName.startsWith(ODDS_U3F_CSV)) {
			if (registMap.containsKey(String.valueOf(7))) {
				ret = new HrU3fOddsDao(context);
			}
		} else if (fileName.startsWith(ODDS_U3T_CSV)) {
			if (registMap.containsKey(String.valueOf(8))) {
				ret = new HrU3tOddsDao(context);
			}
		}
		return ret;
	}

	/**
	 * サーバーよりファイルダウンロード
	 * @param context
	 * @param url
	 * @param filePath
	 * @return ファイル名
	 */
	private static String getFile(Context context, String url, String filePath) {
		// The cast requires an Activity whose Application is GalveVexApplication; any other
		// Context throws ClassCastException here, outside the try block, so it is not turned into
		// a null result.
		GalveVexApplication appl =
			(GalveVexApplication)((Activity)context).getApplication();

		InputStream in = null;
		FileOutputStream fs = null;
		String fileName = null;

		// 出力先ディレクトリ作成
		File dir = new File(filePath);
		// The mkdirs result is not checked; a directory that cannot be created shows up later when
		// FileOutputStream opens the file inside the try, and the catch then returns null.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		// Connect timeout is 3000 ms and socket read timeout 30000 ms, so a stalled server ends
		// the download within those limits.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, appl.getUserAgent());

		// Sends the cookies the WebView's CookieManager holds for the top page URL, so the request
		// carries the same cookies as the in-app web pages.
		String cookie = CookieManager.getInstance().getCookie(appl.getTopPageUrl());
		HttpGet get = new HttpGet(url);
		get.setHeader("Cookie", cookie);

		try {
			HttpResponse res = httpClient.execute(get);

			// Any status other than 200 returns null before anything is written.
			if (res.getStatusLine().getStatusCode() != 200) {
				return null;
			}

			HttpEntity entity = res.getEntity();

			// The output name comes only from a filename parameter in Content-Disposition; if
			// several headers or parameters match, the last one wins. Example: attachment;
			// filename="a.zip" splits on ';' into attachment and  filename="a.zip", the second
			// starts with filename after trim, the text after '=' is "a.zip" with quotes, and
			// removing the quotes leaves a.zip.
			Header[] hs = res.getHeaders("Content-Disposition");
			for (Header h : hs) {
				String value = h.getValue();
				String temp;
				if (value != null) {
					String[] s = value.split(";");
					for (String t : s) {
						if (t != null && t.trim().startsWith("filename")) {
							temp = t.substring(t.indexOf('=') + 1).trim();
							fileName = temp.replace("\"", "");
						}
					}
				}
			}
			// The name comes from the server, so it is appended to filePath and refused unless its
			// canonical path stays inside the target directory; a name such as ../x.zip returns
			// null without writing. filePath must end with a separator because the name is
			// appended directly, and both callers pass a path ending in /odds/ or /race/.
			File outFile = new File(filePath + fileName);
			if (!isInDirectory(dir, outFile)) {
				return null;
			}
			in = entity.getContent();
			// The output is opened only after the name check passes; an existing file with the
			// same name is overwritten.
			fs = new FileOutputStream(outFile);
			int i;
			byte[] b = new byte[10000];
			// Copies in 10000-byte chunks until read returns -1 at end of stream; the file name is
			// returned only after the whole body has been written.
			while((i = in.read(b)) > 0){
				fs.write(b, 0, i);
			}

		} catch (Exception e) {
			// 失敗時はnullを返す
			return null;

		} finally {
			// Closes both streams on every exit from the try, including the null return in the
			// catch; close failures are ignored so they cannot replace the method's result.
			if (in != null) {
				try {
					in.close();
					in = null;

				} catch (IOException e) {
					// 処理しない
				}
			}
			if (fs != null) {
				try {
					fs.close();
					fs = null;
				} catch (IOException e) {
					// 処理しない
				}
			}
		}
		// Returns the bare file name, not a path; callers rebuild the full path from their own
		// directory constant.
		return fileName;
	}

	/**
	 * ファイルがディレクトリ配下にあるか判定
	 * @param dir ディレクトリ
	 * @param file ファイル
	 * @return true：配下にある
	 */
	private static boolean isInDirectory(File dir, File file) {
		// Both paths are canonicalised so that .. segments and symbolic links are resolved before
		// the comparison.
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// The separator is appended so a sibling such as /files/odds2/x is not accepted as
			// lying under /files/odds, and the directory itself does not count as a file inside
			// it. Example: base /files/odds and target /files/odds/a.zip give a target starting
			// with /files/odds/, so it is accepted.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			// An I/O error while resolving either path counts as outside the directory, which
			// makes getFile refuse the download.
			return false;
		}
	}

	/**
	 * HrRaceDtoへセット
	 * @param paramClass レース情報をもつClass
	 * @return HrRaceDto
	 */
	public static HrRaceDto getRaceDto(Object paramClass) {
		// Copies raceY, raceMd, raceJoCd, raceKai, raceHi, raceNo and yobiCd from a PurchaseDto or
		// a BalanceDto. Any other object, and null, for which instanceof is false, returns a
		// freshly constructed HrRaceDto with none of these fields assigned here.
		HrRaceDto hrRaceDto = new HrRaceDto();

		if (paramClass instanceof PurchaseDto) {
			PurchaseDto paramDto = (PurchaseDto) paramClass;
			hrRaceDto.raceY = paramDto.raceY;
			hrRaceDto.raceMd = paramDto.raceMd;
			hrRaceDto.raceJoCd = paramDto.raceJoCd;
			hrRaceDto.raceKai = paramDto.raceKai;
			hrRaceDto.raceHi = paramDto.raceHi;
			hrRaceDto.raceNo = paramDto.raceNo;
			hrRaceDto.yobiCd = paramDto.yobiCd;
		}

		if (paramClass instanceof BalanceDto) {
			BalanceDto paramDto = (BalanceDto) paramClass;
			hrRaceDto.raceY = paramDto.raceY;
			hrRaceDto.raceMd = paramDto.raceMd;
			hrRaceDto.raceJoCd = paramDto.raceJoCd;
			hrRaceDto.raceKai = paramDto.raceKai;
			hrRaceDto.raceHi = paramDto.raceHi;
			hrRaceDto.raceNo = paramDto.raceNo;
			hrRaceDto.yobiCd = paramDto.yobiCd;
		}

		return hrRaceDto;
	}

	/**
	 * 式別ごとのdao取得(出走馬対象)
	 * @param context
	 * @param shikibetsuCode
	 * @return dao
	 */
	public static OddsDao getUmaDao(Context context, String shikibetsuCode) {
		// Same code handling as getDao, including NumberFormatException and null for unknown
		// codes, but codes 3 to 8 use the Waku and Uma variants that updatePayoutUma also uses;
		// codes 1 and 2 still share HrTfOddsDao.
		OddsDao ret = null;
		switch (Integer.valueOf(shikibetsuCode)) {
		case 1:
			ret = new HrTfOddsDao(context);
			break;
		case 2:
			ret = new HrTfOddsDao(context);
			break;
		case 3:
			ret = new HrWakuOddsWakuDao(context);
			break;
		case 4:
			ret = new HrUwOddsUmaDao(context);
			break;
		case 5:
			ret = new HrUwOddsUmaDao(context);
			break;
		case 6:
			ret = new HrUtOddsUmaDao(context);
			break;
		case 7:
			ret = new HrU3fOddsUmaDao(context);
			break;
		case 8:
			ret = new HrU3tOddsUmaDao(context);
			break;
		}
		return ret;
	}

	/**
	 * オッズ更新失敗エラーダイアログ
	 * @param context
	 * @param errRaceList エラーなったレース
	 * @param message 追加メッセージ
	 */
	public static void oddsUpdateErrorDialog(Context context, List<HrRaceDto> errRaceList, String message) {
		// Shows nothing for a null or empty list. Otherwise it writes the header, the optional
		// extra message, one line per race in list order using createRaceString's layout, and a
		// connectivity hint. The dialog is not cancelable, so it closes only through OK, whose
		// listener adds nothing to the default dismiss. Like any dialog it must be shown from the
		// UI thread with an Activity context.
		if (errRaceList != null && errRaceList.size() > 0) {
			StringBuffer buf = new StringBuffer("下記レースのオッズ情報更新に失敗しました。");
			if (message != null) {
				buf.append(message);
			}
			buf.append("\n");
		
			for (HrRaceDto errorDto : errRaceList) {
				buf.append("\n");
				buf.append(DateUtil.formatDate(
						DateUtil.convertYYYYMMDDToDate(errorDto.raceY + errorDto.raceMd), "M/d"));
				buf.append(Constants.YOBI.get(errorDto.yobiCd));
				buf.append(" ");
				buf.append(Constants.JO.get(errorDto.raceJoCd));
				buf.append(" ");
				buf.append(StringUtil.toZeroSuppress(errorDto.raceNo));
				buf.append("R");
			}
			buf.append("\n\n");
			buf.append("※端末を圏内で使用していて、データ接続が可能なことをご確認ください。");
	
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("オッズ情報取得エラー");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setMessage(buf.toString());
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * レース更新失敗エラーダイアログ
	 * @param context
	 * @param errRaceList エラーなったレース
	 * @param message 追加メッセージ
	 */
	public static void raceUpdateErrorDialog(Context context, List<HrRaceDto> errRaceList, String message) {
		// errorDto starts as an empty HrRaceDto and then tracks the current group of races that
		// share raceY, raceMd and raceJoCd; unlike oddsUpdateErrorDialog, lines show date, weekday
		// and venue but no race number.
		HrRaceDto errorDto = new HrRaceDto();
		if (errRaceList != null && errRaceList.size() > 0) {
			StringBuffer buf = new StringBuffer("下記レースのレース情報更新に失敗しました。");
			if (message != null) {
				buf.append(message);
			}
			buf.append("\n");
		
			for (HrRaceDto nextDto : errRaceList) {
				// A line for the previous group is written only when the key changes, so
				// consecutive races on the same day and venue collapse into one line, while a key
				// that returns after a different one is listed again. Each entry needs non-null
				// raceY, raceMd and raceJoCd because equals is called on them. Example with keys
				// A, A, B and a starting raceY of null: the first A becomes the group and writes
				// nothing, the second A is skipped, B writes A's line, and B's line follows the
				// loop.
				if (!(nextDto.raceY.equals(errorDto.raceY) &&
						nextDto.raceMd.equals(errorDto.raceMd) &&
						nextDto.raceJoCd.equals(errorDto.raceJoCd))) {
					// No line is written while errorDto.raceY is null.
					if (errorDto.raceY != null) {
						buf.append("\n");
						buf.append(DateUtil.formatDate(
								DateUtil.convertYYYYMMDDToDate(errorDto.raceY + errorDto.raceMd), "M/d"));
						buf.append(Constants.YOBI.get(errorDto.yobiCd));
						buf.append(" ");
						buf.append(Constants.JO.get(errorDto.raceJoCd));
					}
					errorDto = nextDto;
				}
			}
			// The last group is written here because the loop emits a group only when the next one
			// begins.
			buf.append("\n");
			buf.append(DateUtil.formatDate(
					DateUtil.convertYYYYMMDDToDate(errorDto.raceY + errorDto.raceMd), "M/d"));
			buf.append(Constants.YOBI.get(errorDto.yobiCd));
			buf.append(" ");
			buf.append(Constants.JO.get(errorDto.raceJoCd));
			buf.append("\n\n");
			buf.append("※端末を圏内で使用していて、データ接続が可能なことをご確認ください。");
	
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("レース情報取得エラー");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setMessage(buf.toString());
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * オッズ情報登録
	 * @param context
	 * @param hrRaceDto 対象
	 * @param docom true：購入・収支データでフィルターして取得
	 * @param registMap 登録対象の式別
	 * @return true：成功、false：失敗
	 */
	private static boolean registOdds(Context context, HrRaceDto hrRaceDto, boolean docom, Map<String, String> registMap) {

		// Needs an Activity context for the same cast as getFile.
		GalveVexApplication appl =
			(GalveVexApplication)((Activity)context).getApplication();
		StringBuffer baseBuf = new StringBuffer();

		String flag = "0";
		String[] filterStrArr = null;
		// With docom true the server is asked for file type "8" instead of "0", and the CSV import
		// receives three filter strings. getU3tList must return at least three maps from each DAO,
		// indexed 0 to 2; with docom false filterStrArr stays null.
		if (docom) {
			// CSVのフィルターする配列を作成しておく
			flag = "8";
			PurchaseDao purchaseDao = new PurchaseDao(context);
			BalanceDao balanceDao = new BalanceDao(context);
			Map<String, String>[] purchaseArr = purchaseDao.getU3tList(hrRaceDto);
			Map<String, String>[] balanceArr = balanceDao.getU3tList(hrRaceDto);
			// Balance keys are merged into the purchase maps so each filter covers both sources,
			// and a key present in both appears once; values are never used, since only keys are
			// passed to StringUtil.hashMapKeyToString with | as the separator argument. Example:
			// purchase keys a, b and balance keys b, c in slot 0 leave the merged map holding keys
			// a, b and c.
			purchaseArr[0].putAll(balanceArr[0]);
			purchaseArr[1].putAll(balanceArr[1]);
			purchaseArr[2].putAll(balanceArr[2]);

			// キーの文字列作成
			filterStrArr = new String[] {
					StringUtil.hashMapKeyToString(purchaseArr[0], null, "|"),
					StringUtil.hashMapKeyToString(purchaseArr[1], null, "|"),
					StringUtil.hashMapKeyToString(purchaseArr[2], null, "|")
			};
		}

		// オッズ情報ファイルのURL編集
		baseBuf.append(appl.getRaceDataUrl());
		// The y parameter is a plain concatenation with no separators: raceJoCd, raceY without its
		// first two characters, raceKai, raceHi, raceNo and raceMd, then four dashes and arg1
		// carrying the file type. Nothing here pads or validates the fields, and a raceY shorter
		// than two characters throws from substring.
		baseBuf.append("?y=");
		baseBuf.append(hrRaceDto.raceJoCd);	// 【競馬場コード】
		baseBuf.append(hrRaceDto.raceY.substring(2));
		baseBuf.append(hrRaceDto.raceKai);
		baseBuf.append(hrRaceDto.raceHi);
		baseBuf.append(hrRaceDto.raceNo); 	// 【レース番号】
		baseBuf.append(hrRaceDto.raceMd);	// 【開催月日】
		baseBuf.append("----&arg1=");
		baseBuf.append(flag);		// ファイル種別
		// ファイルダウンロード
		LogUtil.d("start download file : " + baseBuf.toString());
		// A null name stands for every download failure in getFile, from a non-200 status to I/O
		// errors or a refused file name, and ends the update before any CSV is read.
		String fileName = RaceOddsUtil.getFile(context, baseBuf.toString(),
				context.getFilesDir().getPath() + RaceOddsUtil.ODDS_PATH);
		if (fileName == null) {
			LogUtil.d("Failed to download of odds information.");
			return false;
		}
		LogUtil.d("end   download file : " + baseBuf.toString());
		LogUtil.d("start unzip file : " + fileName);
		// Extracts into the same odds directory; the returned entry names are resolved against
		// that directory in the loop below.
		List<String> registFileList = FileUtil.unzip(
				context.getFilesDir().getPath() + RaceOddsUtil.ODDS_PATH + fileName,
				context.getFilesDir().getPath() + RaceOddsUtil.ODDS_PATH,
				"/data/data/jp.galvevex.ar/files/odds/", false);
		LogUtil.d("end   unzip file : " + fileName);
		try {
			// Files are imported in the order FileUtil.unzip returns them; an exception from any
			// import stops the loop and returns false after earlier files have already been passed
			// to importCsv.
			for (String registFile : registFileList) {

				// Files with an unknown prefix, or whose bet codes are not keys in registMap, get
				// a null DAO and are skipped rather than treated as errors.
				OddsDao dao = getDaoCsv(context, registFile, registMap);
				if (dao != null) {
					LogUtil.d("start import csv : " + registFile + " -> " + String.valueOf(System.currentTimeMillis()));
					dao.importCsv(context.getFilesDir().getPath() + RaceOddsUtil.ODDS_PATH + registFile, filterStrArr);
 					LogUtil.d("end   import csv : " + registFile + " -> " + String.valueOf(System.currentTimeMillis()));
				}
			}
		} catch (Exception e ) {
			// Only exceptions thrown inside the import loop reach this handler; the stack trace is
			// printed and false returned.
			LogUtil.d("Failed to update of odds information.");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 不要ファイル削除
	 * @param context
	 */
	public static void removeFiles(Context context) {
		// 不要ファイル削除
		String fPath = context.getFilesDir().getPath();
		// Passes the .zip and .csv extensions to FileUtil.removeFile for both the race and odds
		// download directories; no database data is touched here.
		String[] extensions = {".zip", ".csv"};
		FileUtil.removeFile(fPath + RaceOddsUtil.RACE_PATH, extensions);
		FileUtil.removeFile(fPath + RaceOddsUtil.ODDS_PATH, extensions);
	}

	/**
	 * 不要データ削除
	 * @param context
	 * @param map
	 */
	public static void removeUnusedData(Context context, Map<String, String> map) {

		// A null or empty map returns at once. Each key must be at least eight characters long,
		// and only those first eight characters are read; the map's values are ignored.
		if (map == null || map.size() < 1) {
			return;
		}
		for (String unusedKey : map.keySet()) {

			// Example: a key beginning YYYYMMDD gives y = YYYY and md = MMDD, the same split as
			// the raceY and raceMd fields used elsewhere in this class.
			String y = unusedKey.substring(0, 4);
			String md = unusedKey.substring(4, 8);

			PurchaseDao purchaseDao = new PurchaseDao(context);
			BalanceDao balanceDao = new BalanceDao(context);
			// A day is cleared only when both DAOs report a count of zero for it, so a single
			// remaining purchase or balance record keeps all of that day's data.
			int purchseCnt = purchaseDao.getRaceYMDCount(y, md);
			int balanceCnt = balanceDao.getRaceYMDCount(y, md);
			// 購入・収支データがない場合、その日のデータ削除
			if (purchseCnt == 0 && balanceCnt == 0) {
				LogUtil.d("delete unused data start -> " + y + md);
				PurchaseHistoryDao historyDao = new PurchaseHistoryDao(context);
				BalanceHistoryDao bHistoryDao = new BalanceHistoryDao(context);
				HrRaceDao hrRaceDao = new HrRaceDao(context);
				HrKyososeiDao hrKyososeiDao = new HrKyososeiDao(context);
				// 購入データ削除
				historyDao.deleteYMDData(y, md);
				// 収支データ削除
				bHistoryDao.deleteYMDData(y, md);
				// 出走マスタ削除
				hrRaceDao.deleteYMDData(y, md);
				hrKyososeiDao.deleteYMDData(y, md);
				// オッズデータ削除
				Set<String> shikibetsuSet = Constants.SHIKIBETSU.keySet();
				for (String shikibetsuCode : shikibetsuSet) {
					// Each key of Constants.SHIKIBETSU is mapped through getDao and dropTable is
					// called for the day; where both codes of a pair such as 1 and 2 or 4 and 5
					// are keys, the same DAO class drops that day twice.
					RaceOddsUtil.getDao(context, shikibetsuCode).dropTable(y, md);
				}
				LogUtil.d("delete unused data end   -> " + y + md);
			}
		}
	}

	/**
	 * オッズ情報更新
	 * @param context
	 * @param hrRaceDto 対象
	 * @param registMap 登録対象の式別
	 * @return true：成功、false：失敗
	 */
	public static boolean updateOdds(Context context, HrRaceDto hrRaceDto, Map<String, String> registMap) {
		// レースマスタ取得
		HrRaceDao raceDao = new HrRaceDao(context);
		// A missing race row does not stop the update; it only skips the dataKbn check below.
		HrRaceDto registRaceDto = raceDao.getHrRace(hrRaceDto);

		// 確定報済フラグがONの場合は何もしない
		if (registRaceDto != null && "9".equals(registRaceDto.dataKbn)) {
			// A stored race whose dataKbn is "9" counts as success without any download.
			return true;
		}

		// registMap must not be null. When code "8" is requested the odds are fetched twice, first
		// the unfiltered type "0" archive for every requested type and then the filtered type "8"
		// archive; the first pass's result is not checked, so the return value comes only from the
		// filtered pass.
		if (registMap.containsKey("8")) {
			// 3連単が対象の場合、通常のオッズ取得後にフィルター付きで取得する
			RaceOddsUtil.registOdds(context, hrRaceDto, false, registMap);
			return RaceOddsUtil.registOdds(context, hrRaceDto, true, registMap);
		}
		// Without code "8" one unfiltered pass decides the result.
		return RaceOddsUtil.registOdds(context, hrRaceDto, false, registMap);
	}

	/**
	 * オッズ更新フラグ更新
	 * @param context
	 * @param hrRaceDto 対象
	 */
	public static void updateOddsFlg(Context context, HrRaceDto hrRaceDto) {
		// レースマスタ取得
		HrRaceDao raceDao = new HrRaceDao(context);
		PurchaseDao purchaseDao = new PurchaseDao(context);
		BalanceDao balanceDao = new BalanceDao(context);

		// Copies the stored race master into both purchase and balance records with only the
		// middle one of updateRaceInfo's three boolean flags set; when no race row exists nothing
		// is changed.
		HrRaceDto registRaceDto = raceDao.getHrRace(hrRaceDto);

		if (registRaceDto != null) {
			purchaseDao.updateRaceInfo(registRaceDto, false, true, false);
			balanceDao.updateRaceInfo(registRaceDto, false, true, false);
		}
	}

	/**
	 * 払戻情報更新
	 * @param context
	 * @param hrRaceDto 対象
	 */
	public static void updatePayout(Context context, HrRaceDto hrRaceDto) {
		// レースマスタ取得
		HrRaceDao raceDao = new HrRaceDao(context);
		BalanceDao balanceDao = new BalanceDao(context);

		// Does nothing when the race row is missing, when its dataKbn is "9", or when haraiFlg is
		// anything other than "1".
		HrRaceDto registRaceDto = raceDao.getHrRace(hrRaceDto);
		if (registRaceDto != null) {
			// 確定報済フラグがONの場合は何もしない
			if ("9".equals(registRaceDto.dataKbn)) {
				return;
			}
			// 払戻フラグがON "1"の場合払戻情報取得処理を行う
			if ("1".equals(registRaceDto.haraiFlg)) {

				// 返還の払戻更新
				balanceDao.updateHenkan(registRaceDto, 1, registRaceDto.tanNo1, registRaceDto.tanGaku1);
				// updateHenkan runs for all eight codes, each with that type's first number and
				// amount, before any updatePayout call; each updatePayout call then gets the full
				// lists of numbers and amounts for one type.
				balanceDao.updateHenkan(registRaceDto, 2, registRaceDto.fukuNo1, registRaceDto.fukuGaku1);
				balanceDao.updateHenkan(registRaceDto, 3, registRaceDto.wakuNo1, registRaceDto.wakuGaku1);
				balanceDao.updateHenkan(registRaceDto, 4, registRaceDto.umaNo1, registRaceDto.umaGaku1);
				balanceDao.updateHenkan(registRaceDto, 5, registRaceDto.wideNo1, registRaceDto.wideGaku1);
				balanceDao.updateHenkan(registRaceDto, 6, registRaceDto.utNo1, registRaceDto.utGaku1);
				balanceDao.updateHenkan(registRaceDto, 7, registRaceDto.u3fNo1, registRaceDto.u3fGaku1);
				balanceDao.updateHenkan(registRaceDto, 8, registRaceDto.u3tNo1, registRaceDto.u3tGaku1);
				// 払戻情報取得
				// 払戻情報更新
				// 単勝
				HrTfOddsDao tanOddsDao = new HrTfOddsDao(context);
				// Amount strings become Integers through StringUtil.stringToInteger, and the
				// number and amount arrays are built in parallel. Sizes are 3 for codes 1, 3, 4, 7
				// and 8, 5 for code 2, 6 for code 6 and 7 for code 5. Code 2 reuses tanOddsDao,
				// matching getDao's mapping of codes 1 and 2.
				balanceDao.updatePayout(tanOddsDao, registRaceDto, 1,
						new String[] { registRaceDto.tanNo1, registRaceDto.tanNo2, registRaceDto.tanNo3 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.tanGaku1), StringUtil.stringToInteger(registRaceDto.tanGaku2), StringUtil.stringToInteger(registRaceDto.tanGaku3) });

				// 複勝
				balanceDao.updatePayout(tanOddsDao, registRaceDto, 2,
						new String[] { registRaceDto.fukuNo1, registRaceDto.fukuNo2, registRaceDto.fukuNo3, registRaceDto.fukuNo4, registRaceDto.fukuNo5 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.fukuGaku1), StringUtil.stringToInteger(registRaceDto.fukuGaku2),
									StringUtil.stringToInteger(registRaceDto.fukuGaku3), StringUtil.stringToInteger(registRaceDto.fukuGaku4), StringUtil.stringToInteger(registRaceDto.fukuGaku5) });

				// 枠連
				HrWakuOddsDao wakuOddsDao = new HrWakuOddsDao(context);
				balanceDao.updatePayout(wakuOddsDao, registRaceDto, 3,
						new String[] { registRaceDto.wakuNo1, registRaceDto.wakuNo2, registRaceDto.wakuNo3 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.wakuGaku1), StringUtil.stringToInteger(registRaceDto.wakuGaku2), StringUtil.stringToInteger(registRaceDto.wakuGaku3) });

				// 馬連
				HrUwOddsDao umaOddsDao = new HrUwOddsDao(context);
				// Code 5 reuses this HrUwOddsDao, matching getDao's mapping of codes 4 and 5; code
				// 6 is updated before it.
				balanceDao.updatePayout(umaOddsDao, registRaceDto, 4,
						new String[] { registRaceDto.umaNo1, registRaceDto.umaNo2, registRaceDto.umaNo3 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.umaGaku1), StringUtil.stringToInteger(registRaceDto.umaGaku2), StringUtil.stringToInteger(registRaceDto.umaGaku3) });

				// 馬単
				HrUtOddsDao utOddsDao = new HrUtOddsDao(context);
				balanceDao.updatePayout(utOddsDao, registRaceDto, 6,
						new String[] { registRaceDto.utNo1, registRaceDto.utNo2, registRaceDto.utNo3,
									registRaceDto.utNo4, registRaceDto.utNo5, registRaceDto.utNo6 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.utGaku1), StringUtil.stringToInteger(registRaceDto.utGaku2), StringUtil.stringToInteger(registRaceDto.utGaku3),
									StringUtil.stringToInteger(registRaceDto.utGaku4), StringUtil.stringToInteger(registRaceDto.utGaku5), StringUtil.stringToInteger(registRaceDto.utGaku6) });

				// ワイド
				balanceDao.updatePayout(umaOddsDao, registRaceDto, 5,
						new String[] { registRaceDto.wideNo1, registRaceDto.wideNo2, registRaceDto.wideNo3,
									registRaceDto.wideNo4, registRaceDto.wideNo5, registRaceDto.wideNo6, registRaceDto.wideNo7 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.wideGaku1), StringUtil.stringToInteger(registRaceDto.wideGaku2), StringUtil.stringToInteger(registRaceDto.wideGaku3),
									StringUtil.stringToInteger(registRaceDto.wideGaku4), StringUtil.stringToInteger(registRaceDto.wideGaku5), StringUtil.stringToInteger(registRaceDto.wideGaku6),
									StringUtil.stringToInteger(registRaceDto.wideGaku7) });

				// 3連複
				HrU3fOddsDao u3fOddsDao = new HrU3fOddsDao(context);
				balanceDao.updatePayout(u3fOddsDao, registRaceDto, 7,
						new String[] { registRaceDto.u3fNo1, registRaceDto.u3fNo2, registRaceDto.u3fNo3 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.u3fGaku1), StringUtil.stringToInteger(registRaceDto.u3fGaku2), StringUtil.stringToInteger(registRaceDto.u3fGaku3) });

				// 3連単
				HrU3tOddsDao u3tOddsDao = new HrU3tOddsDao(context);
				// The updateRaceInfo call that follows, with only its third flag set, runs only
				// after every payout update has been issued.
				balanceDao.updatePayout(u3tOddsDao, registRaceDto, 8,
						new String[] { registRaceDto.u3tNo1, registRaceDto.u3tNo2, registRaceDto.u3tNo3 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.u3tGaku1), StringUtil.stringToInteger(registRaceDto.u3tGaku2), StringUtil.stringToInteger(registRaceDto.u3tGaku3) });

				// 払戻フラグ更新
				balanceDao.updateRaceInfo(registRaceDto, false, false, true);
			}
		}
	}

	/**
	 * 払戻情報更新(出走馬対象)
	 * @param context
	 * @param hrRaceDto 対象
	 */
	public static void updatePayoutUma(Context context, HrRaceDto hrRaceDto) {
		// レースマスタ取得
		HrRaceDao raceDao = new HrRaceDao(context);
		BalanceDao balanceDao = new BalanceDao(context);

		// Follows updatePayout step for step; only the odds DAOs differ, using HrWakuOddsWakuDao
		// and the Uma variants that getUmaDao returns, while codes 1 and 2 still use HrTfOddsDao.
		HrRaceDto registRaceDto = raceDao.getHrRace(hrRaceDto);
		if (registRaceDto != null) {
			// 確定報済フラグがONの場合は何もしない
			if ("9".equals(registRaceDto.dataKbn)) {
				return;
			}
			// 払戻フラグがON "1"の場合払戻情報取得処理を行う
			if ("1".equals(registRaceDto.haraiFlg)) {

				// 返還の払戻更新
				balanceDao.updateHenkan(registRaceDto, 1, registRaceDto.tanNo1, registRaceDto.tanGaku1);
				balanceDao.updateHenkan(registRaceDto, 2, registRaceDto.fukuNo1, registRaceDto.fukuGaku1);
				balanceDao.updateHenkan(registRaceDto, 3, registRaceDto.wakuNo1, registRaceDto.wakuGaku1);
				balanceDao.updateHenkan(registRaceDto, 4, registRaceDto.umaNo1, registRaceDto.umaGaku1);
				balanceDao.updateHenkan(registRaceDto, 5, registRaceDto.wideNo1, registRaceDto.wideGaku1);
				balanceDao.updateHenkan(registRaceDto, 6, registRaceDto.utNo1, registRaceDto.utGaku1);
				balanceDao.updateHenkan(registRaceDto, 7, registRaceDto.u3fNo1, registRaceDto.u3fGaku1);
				balanceDao.updateHenkan(registRaceDto, 8, registRaceDto.u3tNo1, registRaceDto.u3tGaku1);

				// 払戻情報取得
				// 払戻情報更新
				// 単勝
				HrTfOddsDao tanOddsDao = new HrTfOddsDao(context);
				balanceDao.updatePayout(tanOddsDao, registRaceDto, 1,
						new String[] { registRaceDto.tanNo1, registRaceDto.tanNo2, registRaceDto.tanNo3 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.tanGaku1), StringUtil.stringToInteger(registRaceDto.tanGaku2), StringUtil.stringToInteger(registRaceDto.tanGaku3) });

				// 複勝
				balanceDao.updatePayout(tanOddsDao, registRaceDto, 2,
						new String[] { registRaceDto.fukuNo1, registRaceDto.fukuNo2, registRaceDto.fukuNo3, registRaceDto.fukuNo4, registRaceDto.fukuNo5 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.fukuGaku1), StringUtil.stringToInteger(registRaceDto.fukuGaku2),
									StringUtil.stringToInteger(registRaceDto.fukuGaku3), StringUtil.stringToInteger(registRaceDto.fukuGaku4), StringUtil.stringToInteger(registRaceDto.fukuGaku5) });

				// 枠連
				HrWakuOddsWakuDao wakuOddsDao = new HrWakuOddsWakuDao(context);
				// Code 3 reads through HrWakuOddsWakuDao here instead of HrWakuOddsDao.
				balanceDao.updatePayout(wakuOddsDao, registRaceDto, 3,
						new String[] { registRaceDto.wakuNo1, registRaceDto.wakuNo2, registRaceDto.wakuNo3 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.wakuGaku1), StringUtil.stringToInteger(registRaceDto.wakuGaku2), StringUtil.stringToInteger(registRaceDto.wakuGaku3) });

				// 馬連
				HrUwOddsUmaDao umaOddsDao = new HrUwOddsUmaDao(context);
				// Shared by codes 4 and 5, as in getUmaDao.
				balanceDao.updatePayout(umaOddsDao, registRaceDto, 4,
						new String[] { registRaceDto.umaNo1, registRaceDto.umaNo2, registRaceDto.umaNo3 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.umaGaku1), StringUtil.stringToInteger(registRaceDto.umaGaku2), StringUtil.stringToInteger(registRaceDto.umaGaku3) });

				// 馬単
				HrUtOddsUmaDao utOddsDao = new HrUtOddsUmaDao(context);
				balanceDao.updatePayout(utOddsDao, registRaceDto, 6,
						new String[] { registRaceDto.utNo1, registRaceDto.utNo2, registRaceDto.utNo3,
										registRaceDto.utNo4, registRaceDto.utNo5, registRaceDto.utNo6 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.utGaku1), StringUtil.stringToInteger(registRaceDto.utGaku2), StringUtil.stringToInteger(registRaceDto.utGaku3),
						StringUtil.stringToInteger(registRaceDto.utGaku4), StringUtil.stringToInteger(registRaceDto.utGaku5), StringUtil.stringToInteger(registRaceDto.utGaku6) });

				// ワイド
				balanceDao.updatePayout(umaOddsDao, registRaceDto, 5,
						new String[] { registRaceDto.wideNo1, registRaceDto.wideNo2, registRaceDto.wideNo3, registRaceDto.wideNo4,
										registRaceDto.wideNo5, registRaceDto.wideNo6, registRaceDto.wideNo7 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.wideGaku1), StringUtil.stringToInteger(registRaceDto.wideGaku2), StringUtil.stringToInteger(registRaceDto.wideGaku3),
										StringUtil.stringToInteger(registRaceDto.wideGaku4), StringUtil.stringToInteger(registRaceDto.wideGaku5), StringUtil.stringToInteger(registRaceDto.wideGaku6),
										StringUtil.stringToInteger(registRaceDto.wideGaku7) });

				// 3連複
				HrU3fOddsUmaDao u3fOddsDao = new HrU3fOddsUmaDao(context);
				balanceDao.updatePayout(u3fOddsDao, registRaceDto, 7,
						new String[] { registRaceDto.u3fNo1, registRaceDto.u3fNo2, registRaceDto.u3fNo3 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.u3fGaku1), StringUtil.stringToInteger(registRaceDto.u3fGaku2), StringUtil.stringToInteger(registRaceDto.u3fGaku3) });
				// 3連単
				HrU3tOddsUmaDao u3tOddsDao = new HrU3tOddsUmaDao(context);
				balanceDao.updatePayout(u3tOddsDao, registRaceDto, 8,
						new String[] { registRaceDto.u3tNo1, registRaceDto.u3tNo2, registRaceDto.u3tNo3 },
						new Integer[] { StringUtil.stringToInteger(registRaceDto.u3tGaku1), StringUtil.stringToInteger(registRaceDto.u3tGaku2), StringUtil.stringToInteger(registRaceDto.u3tGaku3) });

				// 払戻フラグ更新
				balanceDao.updateRaceInfo(registRaceDto, false, false, true);
			}
		}
	}

	/**
	 * レース情報更新
	 * @param context
	 * @param paramDto 対象
	 * @return true：成功、false：失敗
	 */
	public static boolean updateRace(Context context, HrRaceDto paramDto) {

		// Needs an Activity context for the same cast as getFile. The URL follows registOdds'
		// layout but has -- where raceNo goes and no arg1 parameter.
		GalveVexApplication appl =
			(GalveVexApplication)((Activity)context).getApplication();
		HrRaceDao hrRaceDao = new HrRaceDao(context);
		HrKyososeiDao hrKyososeiDao = new HrKyososeiDao(context);
		StringBuffer baseBuf = new StringBuffer();

		// 出走情報ファイルのURL編集
		baseBuf.append(appl.getRaceDataUrl());
		baseBuf.append("?y=");
		baseBuf.append(paramDto.raceJoCd);	// 【競馬場コード】
		baseBuf.append(paramDto.raceY.substring(2));
		baseBuf.append(paramDto.raceKai);
		baseBuf.append(paramDto.raceHi);
		baseBuf.append("--");
		baseBuf.append(paramDto.raceMd);	// 【開催月日】
		baseBuf.append("----");
		// ファイルダウンロード
		LogUtil.d("start download file : " + baseBuf.toString());
		// Files go to the race directory, kept apart from the odds directory; removeFiles clears
		// both.
		String fileName = RaceOddsUtil.getFile(context, baseBuf.toString(),
				context.getFilesDir().getPath() + RaceOddsUtil.RACE_PATH);
		if (fileName == null) {
			LogUtil.d("Failed to download of race information.");
			return false;
		}
		LogUtil.d("end   download file : " + baseBuf.toString());
		LogUtil.d("start unzip file : " + fileName);
		List<String> registFileList = FileUtil.unzip(
				context.getFilesDir().getPath() + RaceOddsUtil.RACE_PATH + fileName,
				context.getFilesDir().getPath() + RaceOddsUtil.RACE_PATH,
				"/data/data/jp.galvevex.ar/files/race/", false);
		LogUtil.d("end   unzip file : " + fileName);
		try {
			for (String s : registFileList) {
				// Every extracted file is parsed as Shift-JIS CSV before its name is checked, so
				// files that are neither race nor kyososei are read and then ignored.
				FileInputStream is = new FileInputStream(context.getFilesDir().getPath() + RaceOddsUtil.RACE_PATH + s);
				CsvUtil csvUtil = new CsvUtil(is, "Shift-JIS");
				List<List<String>> records = csvUtil.getRows();
				LogUtil.d("start import csv : " + s + " -> " + String.valueOf(System.currentTimeMillis()));
				// Routing is by name prefix: race files go to HrRaceDao.save and kyososei files to
				// HrKyososeiDao.save, each receiving all parsed rows in one call.
				if (s.startsWith("race")) {
					hrRaceDao.save(records);
				} else if (s.startsWith("kyososei")) {
					hrKyososeiDao.save(records);
				}
 				LogUtil.d("end   import csv : " + s + " -> " + String.valueOf(System.currentTimeMillis()));
			}
		} catch (FileNotFoundException e) {
			LogUtil.d("Failed to update of race information.");
			return false;
		} catch (Exception e ) {
			LogUtil.d("Failed to update of race information.");
			return false;
		}
		return true;
	}
}
