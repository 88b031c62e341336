/*
 * Implements DialogView by sending analytics logs rather than changing any UI. Showing logs a
 * view, a choice or an agree tap logs a click, and sendPageLog fans one page event out to all
 * three loggers.
 */
package app.logging

import app.analytics.AnalyticsLogger
import app.analytics.ScreenLogger
import app.analytics.ScreenViewTracker
import app.dialog3.PermissionLogs
import app.view.DialogView

/**
 * 権限ダイアログのロギング処理
 */
class PermissionLogger(
    private val customLogger: AnalyticsLogger,
    private val userActionLogger: ScreenViewTracker,
    private val yahooAnalytics: ScreenLogger
) : DialogView {

    /**
     * ダイアログを表示時のログ
     */
    override fun showDialog() {
        customLogger.logView(PermissionLogs.permissionNotificationLog())
    }

    /**
     * ダイアログのユーザーアクションログ
     */
    override fun setDialogVisible(isPositive: Boolean) {
        // True logs permit and false logs denied, both under pm_ntf_dlg.
        customLogger.logClick(
            "pm_ntf_dlg",
            if (isPositive) "permit" else "denied"
        )
    }

    override fun hideDialog() {
        customLogger.logClick(
            "agree",
            "btn"
        )
    }

    override fun sendPageLog() {
        // The cookie is generated before the page-view list is logged and before the other two
        // trackers run.
        customLogger.generateEICookie()
        customLogger.logViewListWithStatus(PermissionLogs.agreePageLogThird())
        userActionLogger.sendScreenView()
        yahooAnalytics.trackScreen()
    }
}
