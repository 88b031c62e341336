/*
 * Builds a fresh analytics parameter map holding the action under "act" and the status under
 * "stat".
 */
package app.common

import app.analytics.LogListUtils
import java.util.HashMap

class EventParams : LogListUtils() {

    companion object {
        @JvmStatic
        fun build(action: String, status: String): HashMap<String, String> {
            val params = HashMap<String, String>()
            params["act"] = action
            params["stat"] = status
            return params
        }
    }
}
