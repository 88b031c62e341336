/*
 * Registers one AreaActivityCallbacks instance, built from the store and handlers, with an
 * Application.
 */
package app.area

import android.app.Application

/**
 * エリア変化を監視するライフサイクルコールバックをアプリケーションに登録するクラス
 */
class AreaLifecycleObserver(
    currentAreaEvent: AreaStore,
    areaChangeHandlers: Array<AreaChangeHandler>
) {

    private val callbacks = AreaActivityCallbacks(currentAreaEvent, areaChangeHandlers)

    fun register(application: Application) {
        // Removing it first keeps repeated register calls from adding the same callbacks twice.
        application.unregisterActivityLifecycleCallbacks(callbacks)
        application.registerActivityLifecycleCallbacks(callbacks)
    }
}
