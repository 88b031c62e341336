/*
 * A size range from min to max, defaulting to 0 through Long.MAX_VALUE.
 */
package app.model2

/**
 * サイズ範囲
 */
data class SizeRange(
    val min: Long = 0,
    val max: Long = Long.MAX_VALUE
) {

    init {
        require(min <= max) { "'min' must be less than or equal to 'max'" }
    }

    companion object {

        /**
         * ピンポイントサイズ範囲
         * @param size サイズ
         */
        fun ofSize(size: Long): SizeRange {
            // ofSize(5) gives min 5 and max 5, which the init check accepts.
            return SizeRange(size, size)
        }
    }
}
