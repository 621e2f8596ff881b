/*
 * Static pass-through to android.util.Base64 that gives callers one entry point. flags are the
 * Base64 constants such as Base64.DEFAULT or NO_WRAP.
 */
package jp.galvevex.ar.util;

import android.util.Base64;

/**
 * Base64変換Util (android.util.Base64 に委譲).
 */
public class Base64Util {

    public static byte[] decode(String str, int flags) {
        // Malformed input such as bad padding throws IllegalArgumentException.
        return Base64.decode(str, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
