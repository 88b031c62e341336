/*
 * Screen for the monthly backup report that turns events from its fragments into analytics logs.
 * initContent sets the layout and the toolbar, creates the two logger clients and then sends the
 * page log. Each callback method maps to one click log or one module-view log. When a summary
 * arrives, the toolbar title shows the year and month of the period it covers.
 */
package jp.co.weltalin.android.ybackup.report

import app.analytics.AnalyticsLogger
import app.analytics.ScreenViewTracker
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.core.BaseActivity
import java.util.Calendar
import jp.co.weltalin.android.ybackup.R
import v4.UploadSummary

class BackupReportActivity : BaseActivity(),
        ReportFragment.ReportCallbacks,
        ReportFragment.SummaryCallback,
        BoxUsageFragment.BoxUsageListener {

    /**
     * Both loggers are lateinit and assigned only in initContent. A callback or sendPageLog that
     * runs before initContent would throw UninitializedPropertyAccessException.
     */
    private lateinit var customLoggerClient: AnalyticsLogger
    private lateinit var userActionLoggerClient: ScreenViewTracker

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_backup_report)
        setUpToolbar()
        customLoggerClient = AnalyticsLogger(applicationContext, AnalyticsLogger.PageData.BACKUP_REPORT)
        userActionLoggerClient = ScreenViewTracker(ANALYTICS_REPORT_SCREEN_NAME)
        // This call must stay after both clients are assigned, because sendPageLog uses both of
        // them.
        sendPageLog()
    }

    private fun setUpToolbar() {
        // The default title is hidden because showReportTitle writes its own text into
        // toolbar_title. The home button uses a cross icon, and its tap is handled in
        // onOptionsItemSelected.
        setSupportActionBar(findViewById<Toolbar>(R.id.Toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.selector_ybkup_btn_cross_setting)
        }
    }

    override fun onAddStorageClicked() {
        customLoggerClient.logClick(
            "upsm_bous",
            "add"
        )
    }

    override fun onAddStorageShown() {
        customLoggerClient.logViewModule(
            ReportLogs.uploadLog()
        )
    }

    override fun onReportFailed() {
        customLoggerClient.logViewModule(
            ReportLogs.retryLog()
        )
    }

    override fun onErrorDialogShown() {
        customLoggerClient.logViewModule(
            ReportLogs.errorCloseLog()
        )
    }

    override fun onRetryClicked() {
        customLoggerClient.logClick(
            "upsm_info",
            "retry"
        )
    }

    /**
     * Logs the view with its status, calls generateEICookie, records the nav-close module view and
     * then ends screen tracking, in that order.
     */
    override fun sendPageLog() {
        customLoggerClient.logViewWithStatus()
        customLoggerClient.generateEICookie()
        customLoggerClient.logViewModule(
            ReportLogs.navCloseLog()
        )
        userActionLoggerClient.sendScreenEnd()
    }

    override fun onErrorDialogPositive() {
        customLoggerClient.logClick(
            "faiupsm_dlg",
            "close"
        )
    }

    override fun onSummaryReady(uploadSummary: UploadSummary) {
        showReportTitle(uploadSummary)
    }

    private fun showReportTitle(summary: UploadSummary) {
        val calendar = Calendar.getInstance()
        // period.start is used as epoch milliseconds. Calendar.MONTH counts from zero, so a period
        // starting in March reads 2 and the title receives 3.
        calendar.timeInMillis = summary.period.start
        // The !! throws if the layout has no toolbar_title view.
        findViewById<TextView>(R.id.toolbar_title)!!
            .text = getString(
            R.string.backup_report_title,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The cross/home button logs a nav close click and finishes the screen. Every other
            // item goes to the superclass.
            android.R.id.home -> {
                customLoggerClient.logClick(
                    "nav",
                    "close"
                )
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        private const val ANALYTICS_REPORT_SCREEN_NAME = "inform-monthly"
    }
}
