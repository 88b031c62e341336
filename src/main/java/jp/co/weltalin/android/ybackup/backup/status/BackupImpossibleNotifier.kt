/*
 * Logs a "ntf_other" analytics event with the tap parameters from WorkerEventFactory, using a new
 * AnalyticsLogger on each call.
 */
package jp.co.weltalin.android.ybackup.backup.status

import app.analytics.AnalyticsLogger
import android.content.Context

class BackupImpossibleNotifier {
  companion object {
    @JvmStatic
    fun logTapEvent(context: Context) {
      val customLoggerClient = AnalyticsLogger(context)
      val params = WorkerEventFactory.buildNotifyParams("tap")
      customLoggerClient.logEventWithData("ntf_other", params)
    }
  }
}
