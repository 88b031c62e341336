/*
 * Builds analytics params for update-tokens events. "act" and a fixed "stat" are always present,
 * while "errcod" and "errmsg" are added only when non-empty. For example, buildParams("tap", "",
 * "") returns two entries.
 */
package app.notification

import app.analytics.LogListUtils

class UpdateTokensEventParams : LogListUtils() {
    companion object {
        @JvmStatic
        fun buildParams(action: String, code: String, message: String): HashMap<String, String> {
            val hashMap = HashMap<String, String>()
            hashMap["act"] = action
            hashMap["stat"] = "update_tokens"
            if (code.isNotEmpty()) {
                hashMap["errcod"] = code
            }
            if (message.isNotEmpty()) {
                hashMap["errmsg"] = message
            }
            return hashMap
        }
    }
}
