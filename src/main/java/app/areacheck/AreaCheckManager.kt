package app.areacheck

import android.app.Application
import app.area.AreaChangeHandler
import app.area.AreaLifecycleObserver
import app.area.AreaStore
import jp.co.weltalin.android.yrequiredcondition.config.AvailableAreaCheckConfiguration

/**
 * Holds the app's one current-area store. AreaInterceptor writes the area that each response
 * reports into it, and the handler given to initialize runs for every activity that observes it.
 */
object AreaCheckManager {

    private val currentArea = AreaStore()

    @JvmStatic
    fun instance(): AreaStore = currentArea

    @JvmStatic
    fun initialize(
        application: Application,
        configuration: AvailableAreaCheckConfiguration,
        areaChangeHandler: AreaChangeHandler
    ) {
        AreaLifecycleObserver(currentArea, arrayOf(areaChangeHandler)).register(application)
    }
}
