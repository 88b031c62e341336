package app.model2

import account.Cap

/**
 * 容量の割り当て
 */
sealed class Quota private constructor() {

    /**
     * 無制限
     */
    data class Unlimited(
        val used: Long,
        val trash: Long,
        val cap: Cap
    ) : Quota()

    /**
     * 制限あり
     */
    data class Limited(
        val max: Long,
        val used: Long,
        val trash: Long,
        val over: Boolean
    ) : Quota()
}
