/*
 * Extracts a numeric area code from a header shaped like r=<digits>, with AreaType codes as
 * fallbacks.
 */
package tracker

import app.area.AreaType
import okhttp3.Headers

class TrackerResultParser(
    private val headerKey: String = "X-Z-Chihaya",
    private val resultKey: String = "r="
) {
    fun matchesResult(value: String): Boolean = Regex("$resultKey[\\d]+$").containsMatchIn(value)

    fun parseHeaders(headers: Headers): Int = parseResult(headers[headerKey])

    /**
     * A missing header gives AVAILABLE. For example, "r=3" yields 3, while "xr=12" passes the
     * end-anchored match but becomes "x12" and falls back to UNKNOWN.
     */
    fun parseResult(value: String?): Int = when {
        value == null -> AreaType.AVAILABLE.code
        matchesResult(value).not() -> AreaType.UNKNOWN.code
        else -> value.replace(resultKey, "")?.toIntOrNull() ?: AreaType.UNKNOWN.code
    }

    companion object
}
