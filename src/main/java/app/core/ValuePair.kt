/*
 * Holds two nullable values as a serializable data class, printed as (first, second).
 */
package app.core

import java.io.Serializable

/**
 * 2つの値を保持するクラス（値はNULLを許可する）
 */
@Suppress("SERIAL_VERSION_UID_MISSING")
data class ValuePair(val first: Any?, val second: Any?) : Serializable {

    override fun toString(): String {
        return "($first, $second)"
    }
}
