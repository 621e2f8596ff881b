package jp.galvevex.ar.util;

/**
 * データベースUtil。
 */
public class DatabaseUtil {

}
