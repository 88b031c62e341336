package app.core

import core.ActivityLifecycleHandler

/**
 * Whether the app is in a state where backup screens may act: one of its activities is started.
 */
object BackupAvailability {
    @JvmStatic
    fun isAvailable(): Boolean = ActivityLifecycleHandler.isForeground()
}
