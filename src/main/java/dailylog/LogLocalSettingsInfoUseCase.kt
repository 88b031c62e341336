package dailylog

import app.backup2.GlobalConfig
import app.executor.Analytics
import app.executor.UseCase
import app.executor.UseCaseRunner

/**
 * Daily log of the settings kept on the device: the regular backup schedule, the mobile upload
 * limit and the monthly report notification.
 */
class LogLocalSettingsInfoUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val config: GlobalConfig
) : UseCase<Void?, Void?>(useCaseHandler) {

    override fun getName(): String {
        return "inf_local_setting"
    }

    override fun compute(callback: Callback<Void?>?, value: Void?) {
        val statistic = Analytics.EventBuilder()
        statistic.putBoolean("reg", config.isRegularBackupSetting())
        statistic.putBoolean("reg_usr", config.isRegularBackupSettingByUser())
        statistic.putBoolean("reg_wifi", config.isRegularBackupWifiOnly())
        // Weeks, hour and minute are -1 until a schedule is stored.
        statistic.putInt("reg_wk", config.getRegularBackupWeeks())
        statistic.putInt("reg_h", config.getRegularBackupStartHour())
        statistic.putInt("reg_i", config.getRegularBackupStartMinute())
        statistic.putInt("mb_lmt", config.getMobileUploadLimitMb())
        statistic.putBoolean("rpt_ntf", config.isBackupReportNotification())
        useCaseLogger.track(this, statistic)
    }
}
