package dailylog

import app.executor.Analytics
import app.executor.UseCase
import app.executor.UseCaseRunner
import device.DeviceInfo

/**
 * Daily log of the runtime permissions: contacts and notifications granted or not, and the media
 * storage status (GRANTED, PARTIALLY_GRANTED or DENIED).
 */
class LogDailyPermissionsInfoUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val permissionChecker: DeviceInfo
) : UseCase<Void?, Void?>(useCaseHandler) {

    override fun getName(): String {
        return "inf_permission"
    }

    override fun compute(callback: Callback<Void?>?, value: Void?) {
        val statistic = Analytics.EventBuilder()
        statistic.putBoolean("adrs", permissionChecker.hasContactsPermission())
        statistic.putString("media", permissionChecker.getPermissionStatus().name.lowercase())
        statistic.putBoolean("ntf", permissionChecker.hasNotificationPermission())
        useCaseLogger.track(this, statistic)
    }
}
