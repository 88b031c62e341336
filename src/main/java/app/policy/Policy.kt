package app.policy

/**
 * A switch the use cases consult; GlobalConfigPolicy turns it on once the tutorial has been shown.
 */
interface Policy {
    fun isEnabled(): Boolean
}
