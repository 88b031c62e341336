/*
 * An OkHttp interceptor that lets each request proceed and reads an area result from the response.
 * It stores that result and returns the response unchanged.
 */
package tracker

import app.area.AreaChecker
import app.area.AreaStore
import app.areacheck.AreaCheckManager
import okhttp3.Interceptor
import okhttp3.Response

class AreaInterceptor(
    private val areaChecker: AreaChecker,
    private val currentAreaEvent: AreaStore
) : Interceptor {
    /**
     * The default wiring uses a new AreaChecker with the AreaCheckManager instance as the store.
     */
    constructor() : this(
        areaChecker = AreaChecker(),
        currentAreaEvent = AreaCheckManager.instance()
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())

        val area = areaChecker.parseResponseArea(response)
        currentAreaEvent.setArea(area)
        return response
    }
}
