/*
 * Represents the app version as one integer code fixed in init; that code alone drives ordering,
 * equality and hashing, while toString returns a fixed string.
 */
package app.core

/**
 * バージョンを保持するクラス
 */
class Version : Comparable<Version> {

    val code: Int

    /**
     * 文字列変換する
     */
    override fun toString(): String {
        return "1.8.22"
    }

    /**
     * バージョンと比較する
     *
     * 比較の結果の本体である整数値のうち：
     * - 負の値は less than 関係、
     * - 0はequivalent(等値)な関係、
     * - 正の値はgreater than 関係を意味する。
     */
    override fun compareTo(other: Version): Int {
        return this.code - other.code
    }

    /**
     * バージョン比較する
     */
    override fun equals(other: Any?): Boolean {
        // A non-Version argument casts to null, which never equals the Int code, so the result is
        // false.
        return this === other || code == (other as? Version)?.code
    }

    /**
     * バージョンのハッシュ
     */
    override fun hashCode(): Int {
        return code
    }

    companion object {
        /** バージョン要素の最大値 */
        private const val VERSION_MASK = 0xFF

        /**
         * 現在のバージョン
         */
        val CURRENT = Version()
    }

    init {
        // The literal components are checked against 0..VERSION_MASK before code is set; a failure
        // throws IllegalArgumentException when CURRENT is created.
        require(1 in 0..VERSION_MASK && 8 in 0..VERSION_MASK && 22 in 0..VERSION_MASK) {
            "Version components are out of range: 1.8.22"
        }
        code = 67606
    }
}
