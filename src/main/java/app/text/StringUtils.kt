/*
 * Two static helpers: one checks whether a string contains a fixed sync-account error phrase, and
 * the other returns the text after the string's last dot.
 */
package app.text

abstract class StringUtils : TextBase() {

    companion object {
        @JvmStatic
        fun containsSyncAccountError(str: String): Boolean {
            val nindex = str.indexOf("Unable to get sync account", 0)
            return (if (nindex >= 0) true else false)
        }
        @JvmStatic
        fun substringAfterLastDot(str: String): String {
            val dotIndex: Int = str.lastIndexOf('.', str.length - 1)
            // With no dot the whole string is returned; a trailing dot yields an empty string, so
            // "a.b." gives "" while "a.b" gives "b".
            return if (dotIndex == -1) { str } else { str.substring(dotIndex + 1, str.length) }
        }
    }
}
