/*
 * Builds and records one analytics event that summarises the user's auto-backup settings. It
 * covers login or network state, whether each data type is enabled, the size limit, and the policy
 * flag.
 */
package app.usecase3

import app.backup.settings.AutoBackupSettings
import app.backup.settings.LoginManager
import app.executor.Analytics
import app.executor.UseCase
import app.executor.UseCaseRunner
import app.policy.Policy

class BackupSettingsUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val userSettings: AutoBackupSettings,
    private val loginUserInfo: LoginManager,
    private val appConfig: Policy
) : UseCase<Void?, Void?>(useCaseHandler) {
    override fun getName(): String {
        return "inf_bkup_setting"
    }

    override fun compute(callback: Callback<Void?>?, value: Void?) {
        val statistic = Analytics.EventBuilder()

        // The order matters: login problems come first. A logged-out user who has wifi-only set
        // reports "not_login", not "wifi".
        val act = when {
            loginUserInfo.loginState == LoginManager.LoginState.NOT_LOGIN -> "not_login"
            loginUserInfo.loginState == LoginManager.LoginState.EXPIRED -> "expired_login"
            userSettings.isWifiOnly() -> "wifi"
            else -> "on"
        }
        statistic.putString("act", act)

        // Each data type is reported separately as "on" or "off", from its own type key.
        val statisticAdrs = if (userSettings.isTypeEnabled("vcf")) {
            "on"
        } else {
            "off"
        }
        statistic.putString(
            "adrs", statisticAdrs
        )

        val statisticPic = if (userSettings.isTypeEnabled("image")) {
            "on"
        } else {
            "off"
        }
        statistic.putString(
            "pic", statisticPic
        )

        val statisticMv = if (userSettings.isTypeEnabled("video")) {
            "on"
        } else {
            "off"
        }
        statistic.putString(
            "mv", statisticMv
        )
        // The limit is recorded as a number of megabytes.
        statistic.putInt("lmt", userSettings.getLimit().limitMb)

        // The Policy flag is mapped to "done" or "notyet".
        val statisticTutr = if (appConfig.isEnabled()) {
            "done"
        } else {
            "notyet"
        }
        statistic.putString(
            "tutr", statisticTutr
        )
        // The event is passed together with this use case.
        useCaseLogger.track(this, statistic)
    }
}
