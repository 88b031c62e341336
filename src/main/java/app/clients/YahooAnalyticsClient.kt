package app.clients

/**
 * Storage of the device as a restore or download sizes it. ClientFactory.createYahooAnalyticsClient
 * serves it through YahooAnalyticsClientImpl.
 */
interface YahooAnalyticsClient {
    /**
     * Bytes free on the device's external storage; 0 when they cannot be read, which callers treat
     * as no limit.
     */
    fun getStorageLimit(): Long
}
