/*
 * Input for one update check: whether to force a refresh, and its trigger.
 */
package app.update2

data class Param(
    val forceRefresh: Boolean,
    val trigger: UpdateCheckTrigger
)
