/*
 * Reports backup availability by delegating to BackupAvailability.
 */
package app.backup

import app.core.BackupAvailability

class DefaultAvailabilityChecker : BackupLifeCycleProvider {
    override fun isAvailable(): Boolean {
        return BackupAvailability.isAvailable()
    }
}
