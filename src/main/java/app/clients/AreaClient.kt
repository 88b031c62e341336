package app.clients

/**
 * Whether the app is exempt from the system's battery optimisation. ClientFactory.createAreaClient
 * serves it through BatteryOptimizationChecker.
 */
interface AreaClient {
    /**
     * UNAVAILABLE when the device offers no screen to request the exemption, IGNORE when the app
     * is exempt, NOT_IGNORE when it is still optimised.
     */
    val status: Status

    /**
     * True only for NOT_IGNORE.
     */
    fun isNotIgnored(): Boolean

    enum class Status {
        UNAVAILABLE,
        IGNORE,
        NOT_IGNORE
    }
}
