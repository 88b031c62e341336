/*
 * A Unix time period from start to end. Construction throws when start is after end.
 */
package app.model2

/**
 * Unix time 期間
 */
data class UnixtimePeriod(
    val start: Long,
    val end: Long
) {

    init {
        require(start <= end) { "'start' must be less than or equal to 'end'" }
    }

}
