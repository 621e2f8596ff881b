/*
 * Reads a whole CSV stream eagerly in the constructor and parses each non-empty line into a list
 * of field strings, which getRows then exposes.
 */
package jp.galvevex.ar.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV読込みUtil.
 * ダブルクォートで囲まれた項目（"" はクォート1文字）に対応する. 空行は読み飛ばす.
 */
public class CsvUtil {

    /** 読み込んだ行. */
    private final List<List<String>> rows = new ArrayList<List<String>>();

    /**
     * コンストラクタ. ストリームを最後まで読み込んで閉じる.
     * @param is 入力ストリーム
     * @param charset 文字コード
     * @throws IOException 読込みエラー
     */
    public CsvUtil(InputStream is, String charset) throws IOException {
        // Closing the reader in finally also closes the given stream, even when reading fails.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only zero-length lines are skipped; a line of spaces becomes a row with one
                // field.
                if (line.length() == 0) {
                    continue;
                }
                rows.add(parseLine(line));
            }
        } finally {
            reader.close();
        }
    }

    /**
     * 読み込んだ全行を取得する.
     * @return 行ごとの項目リスト
     */
    public List<List<String>> getRows() {
        // Returns the internal list itself, so changes made by a caller are seen by later getRows
        // calls.
        return rows;
    }

    /**
     * Character-by-character state machine. A quoted field cannot span lines, because lines come
     * from readLine.
     */
    private static List<String> parseLine(String line) {
        List<String> values = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    // Inside quotes a doubled quote yields one literal quote. Example:
                    // a,"b,c","""" gives the fields a, b,c and ".
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        sb.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    sb.append(c);
                }
            } else if (c == '"') {
                inQuotes = true;
            } else if (c == ',') {
                values.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last field is always added, so a trailing comma gives a final empty field: "a,"
        // gives a and "".
        values.add(sb.toString());
        return values;
    }
}
