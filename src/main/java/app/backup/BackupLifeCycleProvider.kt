package app.backup

/**
 * Tells the use cases whether the app's lifecycle currently allows backup work to be shown.
 */
interface BackupLifeCycleProvider {
    fun isAvailable(): Boolean
}
