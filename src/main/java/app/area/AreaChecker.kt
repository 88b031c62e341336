/*
 * Turns the integer area code that TrackerResultParser reads from HTTP headers into an AreaType,
 * taking either bare Headers or an OkHttp Response.
 */
package app.area

import okhttp3.Headers
import okhttp3.Response
import tracker.AvailabilityDebugger
import tracker.TrackerResultParser

/**
 * HTTPヘッダーをもとに現在のエリア情報を決定するクラス。
 */
class AreaChecker(
    private val parser: TrackerResultParser = TrackerResultParser(),
    availabilityDebugger: AvailabilityDebugger? = null
) {
    /**
     * HTTPヘッダーを元に現在のエリア情報を取得する。
     *
     * @param headers HTTPヘッダー
     * @return エリアタイプ
     */
    fun parseArea(headers: Headers): AreaType {
        // A code with no matching entry, such as 7, comes back as AreaType.UNKNOWN.
        return AreaType.fromCode(parser.parseHeaders(headers))
    }

    /**
     * [HttpResponse] のヘッダーを元に現在のエリア情報を取得する。
     *
     * @param response HttpResponse
     * @return エリアタイプ
     */
    fun parseResponseArea(response: Response): AreaType {
        // Delegates to parseArea, so both entry points give the same result for the same headers.
        return parseArea(response.headers)
    }
}
