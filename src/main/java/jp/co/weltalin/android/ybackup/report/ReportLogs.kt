/*
 * Builds the custom-log maps sent from the report screen. Each of the four log functions passes a
 * fixed module name and one link name to CustomLogLinkModuleCreator and returns the map it
 * produces, and buildLogParams packs an action and a status into a new map.
 */
package jp.co.weltalin.android.ybackup.report

import app.analytics.LogListUtils
import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator
import jp.co.weltalin.android.customlog.CustomLogMap
import java.util.HashMap

class ReportLogs : LogListUtils() {
    companion object {
        fun uploadLog(): CustomLogMap {
            return CustomLogLinkModuleCreator("upsm_bous")
                .addLinks("add")
                .get()
        }

        fun retryLog(): CustomLogMap {
            return CustomLogLinkModuleCreator("upsm_info")
                .addLinks("retry")
                .get()
        }

        fun errorCloseLog(): CustomLogMap {
            return CustomLogLinkModuleCreator("faiupsm_dlg")
                .addLinks("close")
                .get()
        }

        fun navCloseLog(): CustomLogMap {
            return CustomLogLinkModuleCreator("nav")
                .addLinks("close")
                .get()
        }

        /**
         * Returns a fresh map on each call, holding the action under "act" and the status under
         * "stat".
         */
        fun buildLogParams(action: String, status: String): HashMap<String, String> {
            val params = HashMap<String, String>()
            params["act"] = action
            params["stat"] = status
            return params
        }
    }
}
