/*
 * Gives ContentProvider subclasses a helper that logs an "inf_provider_call" analytics event with
 * the given class name and the calling package.
 */
package app.provider2

import android.content.ContentProvider
import app.analytics.AnalyticsLogger

abstract class LoggingProvider : ContentProvider() {
    fun logProviderCall(providerClassName: String) {
        // A provider has no context until it is attached, so nothing is logged before then.
        val ctx = context
        if (ctx != null) {
            AnalyticsLogger(ctx.getApplicationContext()).logEventWithMap(
                "inf_provider_call", mapOf(
                    "tag" to providerClassName, "pkg" to (getCallingPackage()?: ""),
                )
            )
        }
    }
}
