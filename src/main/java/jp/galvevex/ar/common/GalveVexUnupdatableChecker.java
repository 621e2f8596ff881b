/*
 * Decides whether the current app and OS combination is blocked from updating. The setting is a
 * comma-separated list whose entries are either an app version or an app version and an OS version
 * joined by a colon. The constructor parses the setting into a list once. isUnupdatable then
 * returns true if any entry matches. Matching compares string prefixes against the given app
 * version and Build.VERSION.RELEASE.
 */
package jp.galvevex.ar.common;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import jp.galvevex.ar.util.ValidateUtil;

public class GalveVexUnupdatableChecker {
	
	/**
	 * アップデート不可リスト
	 */
	private final List<UnupdatableInfo> unupdatableList = new ArrayList<>();

	/**
	 * 現在のアプリバージョン
	 */
	private final String currentAppVer;
	
	/**
	 * 現在のOSバージョン
	 */
	private final String currentOSVer;
	
	/**
	 * セパレータ（カンマ）
	 */
	private final static String SEPARATOR_CSV = ",";
	
	/**
	 * セパレータ（コロン）
	 */
	private final static String SEPARATOR_COLON = ":";
	
	/**
	 * 1つの「アップデート不可」の情報
	 */
	public static class UnupdatableInfo {
		/**
		 * アップデート不可のアプリのバージョン
		 */
		private final String unupdatableAppVer;
		
		/**
		 * アップデート不可のOSのバージョン
		 */
		private final String unupdatableOSVer;
		
		/**
		 * コンストラクタ
		 * @param	unupdatableAppVerSetting	アップデート不可のアプリのバージョン
		 */
		public UnupdatableInfo(String unupdatableAppVerSetting) {
			unupdatableAppVer = unupdatableAppVerSetting;
			unupdatableOSVer = "";
		}
		
		/**
		 * コンストラクタ
		 * @param	unupdatableAppVerSetting	アップデート不可のアプリのバージョン
		 * @param 	unupdatableOSVerSetting	アップデート不可のOSのバージョン
		 */
		public UnupdatableInfo(String unupdatableAppVerSetting, String unupdatableOSVerSetting) {
			unupdatableAppVer = unupdatableAppVerSetting;
			unupdatableOSVer = unupdatableOSVerSetting;
		}
	}
	
	/**
	 * アップデート出来ないかチェック
	 */
	public boolean isUnupdatable() {
		for (UnupdatableInfo unupdatableInfo : unupdatableList) {
			if (isUnupdatable(unupdatableInfo)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * アップデート出来ないかチェック
	 * @param	unupdatableInfo	チェック対象の「アップデート不可」の情報
	 */
	private boolean isUnupdatable(UnupdatableInfo unupdatableInfo) {
		// Matching is by prefix, so an entry of "1.2" matches current versions "1.2" and "1.2.5",
		// and also "1.20".
		if (!currentAppVer.startsWith(unupdatableInfo.unupdatableAppVer)) {
			return false;
		}
		
		// An entry without an OS part applies to every OS version.
		if (ValidateUtil.isNullOrEmptyWithTrim(unupdatableInfo.unupdatableOSVer)) {
			return true;
		}
		
		if (currentOSVer.startsWith(unupdatableInfo.unupdatableOSVer)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * コンストラクタ
	 * @param	unupdatableSetting	アップデート不可設定パラメータ
	 * @param 	currentAppVerSetting	現在のアプリバージョン
	 */
	public GalveVexUnupdatableChecker(String unupdatableSetting, String currentAppVerSetting) {
		currentAppVer = currentAppVerSetting;
		currentOSVer = Build.VERSION.RELEASE;
		
		makeUnupdatableList(unupdatableSetting);
	}
	
	/**
	 * リスト作成
	 * 「アプリバージョン」または「アプリバージョン:OSバージョン」をカンマ区切りで並べた設定を解析する
	 * @param	unupdatableText	アップデート不可設定パラメータ
	 */
	private void makeUnupdatableList(String unupdatableText) {
		
		if (ValidateUtil.isNullOrEmptyWithTrim(unupdatableText)) {
			return;
		}
		
		// For "3.1,3.2:9" this yields "3.1" and "3.2:9". A limit of 0 drops trailing empty
		// strings, so a trailing comma adds no entry.
		String[] unupdatableArray = unupdatableText.split(SEPARATOR_CSV, 0);
		for (String unupdatableSetting : unupdatableArray) {
			String[] unupdatable = unupdatableSetting.split(SEPARATOR_COLON, 0);
			// Entries with more than one colon, or with a blank part such as ":9", are skipped.
			// Parts are stored as written, so surrounding spaces would prevent a prefix match.
			if (unupdatable.length == 1) {
				if (!ValidateUtil.isNullOrEmptyWithTrim(unupdatable[0])) {
					unupdatableList.add(new UnupdatableInfo(unupdatable[0]));
				}
			} else if (unupdatable.length == 2) {
				if (!ValidateUtil.isNullOrEmptyWithTrim(unupdatable[0])
					&& !ValidateUtil.isNullOrEmptyWithTrim(unupdatable[1])) {
					unupdatableList.add(new UnupdatableInfo(unupdatable[0], unupdatable[1]));
				}
			}
		}
	}
}
