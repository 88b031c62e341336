package app.versioncheck

/**
 * Passes every call straight to VersionCheckStore, so the data sources and repository depend only
 * on UpdateCheckConfig.
 */
class UpdateCheckConfigAdapter (private val yVersionCheckPreferences: VersionCheckStore) : UpdateCheckConfig {
    override fun getLastCachedTime(default: Long) = yVersionCheckPreferences.cachedTime(default)
    override fun getLastNoticedId(default: Long) = yVersionCheckPreferences.noticedId(default)
    override fun getLastNoticedTime(default: Long) = yVersionCheckPreferences.noticedTime(default)
    override fun getLastCheckedTime(default: Long) = yVersionCheckPreferences.checkedTime(default)

    override fun setLastCachedTime(time: Long) = yVersionCheckPreferences.setCachedTime(time)
    override fun setLastNoticedId(time: Long) = yVersionCheckPreferences.setNoticedId(time)
    override fun setLastNoticedTime(time: Long) = yVersionCheckPreferences.setNoticedTime(time)
    override fun setLastCheckedTime(time: Long) = yVersionCheckPreferences.setCheckedTime(time)
}
