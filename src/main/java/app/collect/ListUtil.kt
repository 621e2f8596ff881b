/*
 * Copies an ArrayList into a read-only List: emptyList for size 0, a one-element listOf for size
 * 1, otherwise toList.
 */
package app.collect

/**
 * Listの補助的機能を提供するクラス。
 */
object ListUtil {
    /**
     * 長さ 1 の場合はシングルトンリストを返し、 長さ 0 の場合は空リストを返します。
     * それ以外の場合は複製したリストを返します。
     */
    fun <T> emptyOrSingleton(list: ArrayList<T>): List<T> {
        return when (list.size) {
            0 -> emptyList()
            1 -> listOf(list[0])
            else -> list.toList()
        }
    }
}
