/*
 * Contract for checking for a running backup and cancelling it.
 */
package app.backup

interface BackupRunningGuard {
    fun cancelIfRunning(): Boolean

    fun isRunning(): Boolean
}
