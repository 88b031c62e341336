package app.login4

/**
 * Logging ids of the analytics SDK. The id must be one listed under "loggingids" in the asset
 * yahoo-analytics.json, which pairs it with its token.
 */
object TrackingIds {

    private const val LOGGING_ID = "YOUR_LOGGING_ID"

    /**
     * The logging id for screen view events.
     */
    @JvmStatic
    fun trackingId(): String = LOGGING_ID
}
