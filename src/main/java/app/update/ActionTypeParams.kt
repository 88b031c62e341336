/*
 * Builds analytics parameter maps with the action under "act" and the type under "typ"; @JvmStatic
 * exposes the builder to Java as a static method.
 */
package app.update

import app.analytics.LogListUtils
import java.util.HashMap

class ActionTypeParams : LogListUtils() {
    companion object {
        @JvmStatic
        fun createParams(action: String, type: String): HashMap<String, String> =
            HashMap<String, String>().apply {
                put("act", action)
                put("typ", type)
            }
    }
}
