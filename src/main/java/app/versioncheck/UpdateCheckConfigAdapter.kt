/*
 * Implements the update-check settings by passing every call straight to a `VersionCheckStore`,
 * mapping each `Last…` getter and setter to the store method of the same role. No value is
 * transformed, and each caller's default goes to the store unchanged.
 */
package app.versioncheck

class UpdateCheckConfigAdapter (private val yVersionCheckPreferences: VersionCheckStore) : UpdateCheckConfig {
    override fun getLastCachedTime(default: Long) = yVersionCheckPreferences.getCachedTime(default)
    override fun getLastNoticedId(default: Long) = yVersionCheckPreferences.getNoticedId(default)
    override fun getLastNoticedTime(default: Long) = yVersionCheckPreferences.getNoticedTime(default)
    override fun getLastCheckedTime(default: Long) = yVersionCheckPreferences.getCheckedTime(default)

    override fun setLastCachedTime(time: Long) = yVersionCheckPreferences.setCachedTime(time)
    /**
     * The parameter is named `time` but carries the noticed ID and is stored as that ID.
     */
    override fun setLastNoticedId(time: Long) = yVersionCheckPreferences.setNoticedId(time)
    override fun setLastNoticedTime(time: Long) = yVersionCheckPreferences.setNoticedTime(time)
    override fun setLastCheckedTime(time: Long) = yVersionCheckPreferences.setCheckedTime(time)
}
