/*
 * Builds the parameter map for delete-related analytics events: the action goes under "act" and
 * the type under "typ", with the current epoch milliseconds under "systime". The extra text, error
 * tag and message are added only when non-empty, so a null or empty value leaves its key out.
 */
package jp.co.weltalin.android.ybackup.restore.delete

import app.analytics.LogListUtils

class DeleteEventLogger : LogListUtils() {
    companion object DeleteEventLogFactory {
        fun buildParams(action: String, type: String, extra: String? = null, errorTag: String? = null, message: String? = null): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("act", action)
                put("typ", type)
                put("systime", System.currentTimeMillis())
                if (!extra.isNullOrEmpty()) {
                    put("extra", extra)
                }
                if (!errorTag.isNullOrEmpty()) {
                    put("errtag", errorTag)
                }
                if (!message.isNullOrEmpty()) {
                    put("errmsg", message)
                }
            }
        }
    }
}
