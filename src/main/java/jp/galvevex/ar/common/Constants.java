/*
 * Read-only lookup tables that translate fixed code strings into display names for racecourses,
 * days and bet types. They are filled once in the static initializer.
 */
package jp.galvevex.ar.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.galvevex.ar.util.QRCodeMaker;

/**
 * 競馬場・曜日・式別のコード定数.
 */
public class Constants {

    /** 競馬場コード → 競馬場名. */
    public static final Map<String, String> JO;

    /** 曜日コード → 曜日表示. */
    public static final Map<String, String> YOBI;

    /** 式別コード → 式別名. */
    public static final Map<String, String> SHIKIBETSU;

    static {
        // Keys are two-digit, zero-padded strings, so "01" finds an entry and "1" finds nothing.
        Map<String, String> jo = new HashMap<String, String>();
        jo.put("01", "札幌");
        jo.put("02", "函館");
        jo.put("03", "福島");
        jo.put("04", "新潟");
        jo.put("05", "東京");
        jo.put("06", "中山");
        jo.put("07", "中京");
        jo.put("08", "京都");
        jo.put("09", "阪神");
        jo.put("10", "小倉");
        // Wrapped as unmodifiable, so put or remove on JO or YOBI throws
        // UnsupportedOperationException.
        JO = Collections.unmodifiableMap(jo);

        // Day codes are the single digits "1" to "8", not zero padded.
        Map<String, String> yobi = new HashMap<String, String>();
        yobi.put("1", "(土)");
        yobi.put("2", "(日)");
        yobi.put("3", "(祝)");
        yobi.put("4", "(月)");
        yobi.put("5", "(火)");
        yobi.put("6", "(水)");
        yobi.put("7", "(木)");
        yobi.put("8", "(金)");
        YOBI = Collections.unmodifiableMap(yobi);

        // 式別名は QR コード作成で使う表と同じもの
        SHIKIBETSU = QRCodeMaker.SHIKIBETSU;
    }
}
