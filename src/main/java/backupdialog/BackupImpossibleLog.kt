/*
 * Builds the analytics link list for the backup-impossible dialog: one module under the key
 * bak_imp_dlg with the links close and hlp, the same names that BackupImpossibleDialog passes to
 * logClick, wrapped into a list by LogListUtils.listOf.
 */
package backupdialog

import app.analytics.LogListUtils
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap

class BackupImpossibleLog : LogListUtils() {
    companion object {
        fun buildLogList():CustomLogList<CustomLogMap> {

            val apiMap = CustomLogLinkModuleCreator(
                "bak_imp_dlg"
            ).apply {
                addLinks(
                    "close"
                )
                addLinks(
                    "hlp"
                )
            }.get()

            val list = LogListUtils.listOf(apiMap)
            return list
        }
    }
}
