/*
 * Value object describing a billing outcome for display: a code plus dialog text, a help link and
 * support-mail fields. The int constructors wrap a library response code with an optional message
 * and help data. The String constructor parses a server JSON reply and keeps the raw reply as the
 * code when it is not JSON. Fields are set only in constructors and read through getters.
 */
package jp.galvevex.ar.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金処理の結果.
 * 課金サーバーの応答(JSON)または課金ライブラリの応答コードから作成する.
 */
public class IabResult {

    /** 結果コード（"0" は正常）. */
    private String code;
    /** ダイアログのタイトル. */
    private String title;
    /** ダイアログのメッセージ. */
    private String message;
    /** サポート用エラーコード. */
    private String supportErrorCode;
    /** 遷移先・ヘルプのURL. */
    private String url;
    /** ヘルプボタンを表示するか. */
    private boolean showHelp;
    /** 問い合わせ先メールアドレス. */
    private String mailTo;
    /** 問い合わせメールの件名. */
    private String subject;
    /** 問い合わせメールの本文. */
    private String body;
    /** Adjust に購入イベントを送るか（"1" で送る）. */
    private String adjustFlg;

    public IabResult(int response) {
        this(response, null);
    }

    public IabResult(int response, String message) {
        // Stored as text, in the same form as server codes: 0 becomes "0".
        this.code = String.valueOf(response);
        this.message = message;
    }

    public IabResult(int response, String message, int supportErrorCode, String url, boolean showHelp) {
        this(response, message);
        // Only this constructor sets supportErrorCode; the two shorter ones leave it null and
        // showHelp false.
        this.supportErrorCode = String.valueOf(supportErrorCode);
        this.url = url;
        this.showHelp = showHelp;
    }

    /**
     * 課金サーバーの応答から作成する. JSONでない応答はそのまま結果コードとする.
     * @param serverReply 応答文字列
     */
    public IabResult(String serverReply) {
        // Set first so that a non-JSON reply keeps the raw text as its code; a null reply leaves
        // every field null.
        this.code = serverReply;
        if (serverReply == null) {
            return;
        }
        try {
            // CRLF pairs are removed outright, and any remaining LF becomes the marker "|||".
            // Example: "a\r\nb" becomes "ab", while "a\nb" becomes "a|||b". lineBreak turns the
            // marker back into "a\nb" for title, message and body only; other fields keep the
            // marker.
            JSONObject json = new JSONObject(serverReply.replace("\r\n", "").replace("\n", "|||"));
            // If the JSON has no "code", the code becomes null, not the raw reply.
            this.code = json.optString("code", null);
            this.title = lineBreak(json.optString("title", null));
            this.message = lineBreak(json.optString("message", null));
            this.supportErrorCode = json.optString("support_error_code", null);
            this.url = json.optString("url", null);
            // Only the string "1" turns help on; a missing key reads as "" and gives false.
            this.showHelp = "1".equals(json.optString("show_help"));
            this.mailTo = json.optString("mail_to", null);
            this.subject = json.optString("subject", null);
            this.body = lineBreak(json.optString("body", null));
            this.adjustFlg = json.optString("adjust_flg", null);
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so on failure every field except
            // code stays unset.
            LogUtil.w("IabResult: not a JSON reply -> " + serverReply);
        }
    }

    private static String lineBreak(String text) {
        return text == null ? null : text.replace("|||", "\n");
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getSupportErrorCode() {
        return supportErrorCode;
    }

    public String getUrl() {
        return url;
    }

    public boolean isShowHelp() {
        return showHelp;
    }

    public String getMailTo() {
        return mailTo;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getAdjustFlg() {
        return adjustFlg;
    }
}
