/*
 * Reads and writes app settings in the default SharedPreferences, using keys taken mostly from
 * string resources. Four checkbox keys are stored as booleans and returned as "true"/"false"
 * strings. Three password keys are kept out of preferences and stored as AES/CBC ciphertext in
 * binary files named after the key plus a suffix: '1' for the key, '2' for the IV and '3' for the
 * data. getPreference tries to decrypt these files and falls back to the plain preference value on
 * any failure. The class also packs review dialog state into a 17-character string under
 * "REV"+userId, compares versions using "V<number>" keys, and reads values from JSON settings
 * files.
 */
package jp.galvevex.ar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.galvevex.ar.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PreferenceのユーティリティClass
 * 
 */
public class PreferencesUtil {

    /**
     * Carries the IV chosen by encrypt together with the ciphertext; setPreference writes each of
     * the two to its own file.
     */
    public static class EncryptData {
        private byte[] data;

        private byte[] iv;

        public EncryptData(byte[] iv, byte[] data) {
            this.iv = iv;
            this.data = data;
        }
    }

    /**
     * All resource-based accessors build their preference key here, so changing one of these
     * string resources changes which stored entry is read.
     */
    public static final String getResourseString(Context activity, int id) {
        return activity.getResources().getString(id);
    }

    public static String getInetId(Context activity) {
        return PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_INET_ID));
    }

    public static String getGalveVexId(Context activity) {
        return PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_JRA_VAN_ID));
    }

    public static String getPassword(Context activity) {
        return PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_JRA_VAN_PASSWORD));
    }

    /**
     * Resolves the resource id to its key string and delegates to the String overload.
     */
    public static String getPreference(Context activity, int id) {
        return PreferencesUtil.getPreference(activity, getResourseString(activity, id));
    }

    /**
     * 設定値を取得する
     * 
     * @param activity
     * @param key
     * @return
     */
    public static String getPreference(Context activity, String key) {

        // プリファレンスロード
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        // 設定が存在しない場合、nullを返却
        if (sp == null) {
            return null;
        }

        // 設定値を返却
        String value;
        // These checkbox keys are written with putBoolean by setChkboxPreference, so they must be
        // read with getBoolean; getString would throw ClassCastException for a boolean entry. A
        // missing entry gives "false".
        if (getResourseString(activity, R.string.KEY_CHECKBOX_IPAT_PASSWORD).equals(key)) {
            value = String.valueOf(sp.getBoolean(key, false));
        } else if (getResourseString(activity, R.string.KEY_UMACA_CHECKBOX_UMACA_PASSWORD)
                .equals(key)) {
            value = String.valueOf(sp.getBoolean(key, false));
        } else if (getResourseString(activity, R.string.KEY_UMACA_CHECKBOX_UMACA_PRIORITY)
                .equals(key)) {
            value = String.valueOf(sp.getBoolean(key, false));
        } else if (getResourseString(activity,
                R.string.KEY_UMACA_CHECKBOX_SELECT_EVERYTIME).equals(key)) {
            value = String.valueOf(sp.getBoolean(key, false));
        } else {
            // All other keys are read as strings, returning null when absent.
            value = sp.getString(key, null);
        }

        // For the three password keys, the encrypted files take priority. setPreference never
        // writes these keys to preferences, so the fallback is whatever preferences already hold,
        // or null.
        if (getResourseString(activity, R.string.KEY_JRA_VAN_PASSWORD).equals(key)
                || getResourseString(activity, R.string.KEY_IPAT_PASSWORD).equals(key)
                || getResourseString(activity, R.string.KEY_UMACA_PASSWORD).equals(key)) {
            try {
                // getKey may generate and save a fresh key file as a side effect when none exists
                // yet. Any exception from loading or decrypting is swallowed.
                return decrypt(getKey(activity, key), getIv(activity, key), getData(activity, key));
            } catch (Exception e) {
                // 復号できない場合はプリファレンスの値を返す
            }
        }

        return value;
    }

    /**
     * Scans every key that starts with "V" and has at least 2 characters, parses the rest as an
     * int and keeps the largest. With V3 and V10 stored, a compareVersion of 12 gives true and 10
     * gives false. No matching key gives false, and any "V" key with a non-numeric rest returns
     * false at once.
     */
    public static boolean isBeforeVersionLessThan(Context activity, int compareVersion) {

        // プリファレンスロード
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        int maxVersion = -1;

        for (String key : sp.getAll().keySet()) {

            if (key == null || key.length() < 2 || !key.startsWith("V") ) {
                continue;
            }

            try {
                int version = Integer.parseInt(key.substring(1));
                if (maxVersion < version) {
                    maxVersion = version;
                }
            } catch (NumberFormatException e) {
                return false;
            }

        }

        // 一度もmaxVersionが決まっていない（==prefの保存値がからの場合）はfalse
        if (maxVersion < 0) {
            return false;
        }

        // maxVersionよりも、compareの方が大きかったら、ture
        return maxVersion < compareVersion;
    }

    /**
     * Ciphertext is stored in the file named key + '3'.
     */
    private static byte[] getData(Context activity, String suffixFileName) throws IOException {
        return FileUtil.loadBinary(activity, suffixFileName + '3');
    }

    /**
     * The IV is stored in the file named key + '2'.
     */
    private static byte[] getIv(Context activity, String suffixFileName) throws IOException {
        return FileUtil.loadBinary(activity, suffixFileName + '2');
    }

    /**
     * Loads the key from key + '1'. If the load throws IOException or yields null, a new 128-bit
     * AES key is generated and saved. A failed save is ignored, so the new key is still returned
     * for this call.
     */
    private static byte[] getKey(Context activity, String suffixFileName)
            throws NoSuchAlgorithmException {
        byte[] key = null;
        try {
            key = FileUtil.loadBinary(activity, suffixFileName + '1');
        } catch (IOException e) {
            // ファイル無いのを無視
        }

        if (key == null) {
            try {
                key = generateKey(activity);
                saveKey(activity, key, suffixFileName);
            } catch (IOException e) {
                // 保存失敗は無視
            }
        }

        return key;
    }

    /*
     * 設定値の表示用文字列を取得する
     */
    public static String getPreferenceSammary(Context activity, String key) {

        // 設定値の取得
        String value = getPreference(activity, key);
        // Reads the current value, decrypted for passwords, and formats it with the three-argument
        // overload.
        return getPreferenceSammary(activity, key, value);
    }

    /*
     * 設定値の表示用文字列を取得する
     */
    public static String getPreferenceSammary(Context activity, String key, String value) {

        // 設定値の表示変換
        if (getResourseString(activity, R.string.KEY_JRA_VAN_PASSWORD).equals(key)
                || getResourseString(activity, R.string.KEY_IPAT_PASSWORD).equals(key)
                || getResourseString(activity, R.string.KEY_UMACA_PASSWORD).equals(key)) {
            // Password values are never shown: a non-blank value becomes asterisks, and a blank or
            // null one becomes the not-set label.
            if (value != null && !"".equals(value.trim())) {
                value = "********";
            } else {
                value = "未設定";
            }
        } else {
            // Other values are returned unchanged unless they are null or blank after trimming, in
            // which case the not-set label is used.
            if (value == null || "".equals(value.trim())) {
                value = "未設定";
            }
        }

        return value;
    }

    /**
     * Resolves the resource id to its key string and delegates to the String overload.
     */
    public static void setPreference(Context activity, int id, String value) {
        PreferencesUtil.setPreference(activity, getResourseString(activity, id), value);
    }

    /**
     * 設定値を保存する
     * 
     * @param activity
     * @param key
     * @param value
     */
    public static void setPreference(Context activity, String key, String value) {

        // プリファレンスロード
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        // Password keys are encrypted with the stored or newly generated key, then the IV and
        // ciphertext files are written. Any exception, including a null value reaching getBytes,
        // is swallowed, and nothing is put into preferences.
        if (getResourseString(activity, R.string.KEY_JRA_VAN_PASSWORD).equals(key)
                || getResourseString(activity, R.string.KEY_IPAT_PASSWORD).equals(key)
                || getResourseString(activity, R.string.KEY_UMACA_PASSWORD).equals(key)) {
            try {
                // encrypt picks a new IV on every call, so the IV and data files must be saved
                // together for decrypt to succeed later.
                EncryptData data = encrypt(getKey(activity, key), value);
                saveIv(activity, data.iv, key);
                saveData(activity, data.data, key);
            } catch (Exception e) {
                // 例外は無視
            }
        } else {
            // プリファレンス編集
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
        }

    }

    private static void saveData(Context activity, byte[] data, String suffixFileName)
            throws IOException {
        // The data file name is the preference key plus '3', matching getData.
        FileUtil.saveBinary(activity, data, suffixFileName + '3');
    }

    private static void saveIv(Context activity, byte[] iv, String suffixFileName)
            throws IOException {
        // The IV file name is the preference key plus '2', matching getIv.
        FileUtil.saveBinary(activity, iv, suffixFileName + '2');
    }

    private static void saveKey(Context activity, byte[] key, String suffixFileName)
            throws IOException {
        // The key file name is the preference key plus '1', matching getKey.
        FileUtil.saveBinary(activity, key, suffixFileName + '1');
    }

    public static String getIpatPassword(Context activity) {
        return PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_IPAT_PASSWORD));
    }

    public static String getPArs(Context activity) {
        return PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_P_ARS));
    }

    public static String getUmacaCardId(Context activity) {
        return PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_UMACA_CARDNO));
    }

    public static String getUmacaBirthday(Context activity) {
        return PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_UMACA_BIRTHDAY));
    }

    public static String getUmacaPassword(Context activity) {
        return PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_UMACA_PASSWORD));
    }

    /**
     * Boolean.valueOf returns true only for "true" ignoring case, so a missing entry or null gives
     * false.
     */
    public static boolean getChkboxUmacaPassword(Context activity) {
        return Boolean.valueOf(PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_UMACA_CHECKBOX_UMACA_PASSWORD)));
    }

    public static boolean getChkboxIpatPassword(Context activity) {
        return Boolean.valueOf(PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_CHECKBOX_IPAT_PASSWORD)));
    }

    public static boolean getChkboxUmacaPriority(Context activity) {
        return Boolean.valueOf(PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_UMACA_CHECKBOX_UMACA_PRIORITY)));
    }

    public static boolean getChkboxUmacaEverytime(Context activity) {
        return Boolean.valueOf(PreferencesUtil.getPreference(activity, getResourseString(
                activity, R.string.KEY_UMACA_CHECKBOX_SELECT_EVERYTIME)));
    }

    /**
     * The stored string must be exactly 17 characters: 14 for the date-time followed by one
     * character for each of the three dialog statuses. For example, "12345678901234" + "102" maps
     * to statuses "1", "0" and "2". Any other length, a blank user id or a missing entry yields an
     * empty map.
     */
    public static Map<String, String> getReviewPreferences(Context activity, String userId) {
        Map<String, String> reviewPreferences = new HashMap<String, String>();

        // ユーザーIDのチェック
        if (ValidateUtil.isNullOrEmptyWithTrim(userId)) {
            // ユーザーIDが取得できない場合は何もしない
            return reviewPreferences;
        }

        // レビューPreferenceの取得
        String prefStr = PreferencesUtil.getPreference(activity, "REV" + userId);
        if (ValidateUtil.isNullOrEmptyWithTrim(prefStr)) {
            // Preferenceが得られなかった場合も、何もしない
            return reviewPreferences;
        } else {
            // preference文字がフォーマット通りかのチェック（日時14桁＋ステータス3桁）
            if (prefStr.length() != 17) {
                // 文字列の長さが違う場合も何もしない
                return reviewPreferences;
            }
        }

        // 日付、ステータスを取得し、Mapに保存
        String dateTime = prefStr.substring(0, 14);
        String statusDialog1 = prefStr.substring(14, 15);
        String statusDialog2 = prefStr.substring(15, 16);
        String statusDialog3 = prefStr.substring(16, 17);
        reviewPreferences.put("review_dialog_date_time", dateTime);
        reviewPreferences.put("review_dialog1_status", statusDialog1);
        reviewPreferences.put("review_dialog2_status", statusDialog2);
        reviewPreferences.put("review_dialog3_status", statusDialog3);

        return reviewPreferences;
    }

    /**
     * Writes the packed review string only when userId is exactly 5 characters and data is
     * non-null. The date-time entry must be present, or length() throws NullPointerException, and
     * it must be 14 characters long.
     */
    public static Boolean setReviewPreferences(Context activity, String userId,
            Map data) {

        // ユーザーIDの取得結果によって、レビューPreferenceを保存するかを変える
        if (ValidateUtil.isNullOrEmptyWithTrim(userId) || userId.length() != 5) {
            return false;
        }

        // 整合性チェック
        if (data == null) {
            return false;
        }

        // Preferenceから取り出す
        String dateTime = (String) data.get("review_dialog_date_time");
        String statusDialog1 = (String) data.get("review_dialog1_status");
        String statusDialog2 = (String) data.get("review_dialog2_status");
        String statusDialog3 = (String) data.get("review_dialog3_status");

        // 日付部分はフォーマットがチェック
        if (dateTime.length() != 14) {
            return false;
        }

        // 日付とステータスを結合する
        if (ValidateUtil.isNullOrEmptyWithTrim(statusDialog1)) {
            // Blank statuses default to "0". A status longer than one character makes the packed
            // string longer than 17, which getReviewPreferences then ignores.
            statusDialog1 = "0";
        }
        if (ValidateUtil.isNullOrEmptyWithTrim(statusDialog2)) {
            statusDialog2 = "0";
        }
        if (ValidateUtil.isNullOrEmptyWithTrim(statusDialog3)) {
            statusDialog3 = "0";
        }
        String prefStr = dateTime + statusDialog1 + statusDialog2 + statusDialog3;

        // Preferenceに保存
        PreferencesUtil.setPreference(activity, "REV" + userId, prefStr);

        return true;
    }

    /**
     * Stores a real boolean, which is the type getPreference expects for the four checkbox keys.
     */
    public static void setChkboxPreference(Context activity, String key, boolean value) {
        // プリファレンス編集
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity)
                .edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getSubscriberId(Context activity) {
        return PreferencesUtil.getPreference(activity,
                getResourseString(activity, R.string.KEY_SUBSCRIBER_ID));
    }

    /**
     * AES/CBC/PKCS5Padding with the stored key and IV. The plaintext bytes are turned back into a
     * String with the platform default charset, the same charset encrypt uses in getBytes.
     */
    public static String decrypt(byte[] key, byte[] iv, byte[] encData)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec sks = null;
        Cipher cipher = null;
        sks = new SecretKeySpec(key, "AES");
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(iv));
        byte[] byteText = cipher.doFinal(encData);
        return new String(byteText);
    }

    /**
     * Initialising with a SecureRandom and no IV lets the cipher choose a random IV, which getIV
     * reads back so that it can be returned alongside the ciphertext.
     */
    public static EncryptData encrypt(byte[] key, String plainData)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException,
            BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec sks = null;
        Cipher cipher = null;
        byte[] iv = null;
        byte[] encData = null;
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sks = new SecretKeySpec(key, "AES");
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sks, sr);
        iv = cipher.getIV();
        encData = cipher.doFinal(plainData.getBytes());
        return new EncryptData(iv, encData);
    }

    /**
     * Produces a 128-bit AES key from KeyGenerator seeded with a SHA1PRNG instance and returns its
     * encoded bytes.
     */
    public static byte[] generateKey(Context activity) throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");

        KeyGenerator kg = null;
        byte[] key = null;

        kg = KeyGenerator.getInstance("AES");
        kg.init(128, sr);
        key = kg.generateKey().getEncoded();
        return key;
    }

    /**
     * 設定ファイル取得
     *
     * @param activity
     * @param key
     * @return
     */
    public static String getSetting(Context activity, String key) {

        String value = null;
        // 設定ファイル取得
        try {
            // 設定
            JSONObject json = new JSONObject(FileUtil.loadText(activity, "settings.txt"));
            value = json.getString(key);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            // 設定値が取得できなくても、異常終了させずにnullを出す
            value = null;
        }

        // 設定値を返却
        return value;
    }

    /**
     * 設定ファイル取得 Base64変換
     *
     * @param activity
     * @param key
     * @return
     */
    public static String getSettingWithBase64(Context activity, String key) {

        String value = null;
        // 設定ファイル取得
        try {
            // 設定
            JSONObject json = new JSONObject(FileUtil.loadText(activity, "settings.txt"));
            value = json.getString(key);
            // The stored value is Base64-decoded with NO_WRAP and read as UTF-8. JSON errors and
            // IllegalArgumentException both produce null.
            byte[] bt = Base64Util.decode(value, Base64.NO_WRAP);
            value = new String(bt, "UTF-8");

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (JSONException | IllegalArgumentException e) {
            // 設定値が取得できなくても、異常終了させずにnullを出す
            value = null;
        }

        // 設定値を返却
        return value;
    }

    /**
     * 設定ファイル取得
     *
     * @param activity
     * @param key
     * @param fileName
     * @return
     */
    public static String getNewSetting(Context activity, String key, String fileName) {

        String value = null;
        // 設定ファイル取得
        try {
            // 設定
            JSONObject json = new JSONObject(FileUtil.loadText(activity, fileName));
            value = json.getString(key);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            // 設定値が取得できなくても、異常終了させずにnullを出す
            value = null;
        }

        // 設定値を返却
        return value;
    }
}
