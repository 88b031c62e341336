package dailylog

import app.executor.UseCase

/**
 * Sends the daily information log. Each source is a use case that tracks one "inf_" event when it
 * runs; report starts them in the order given and waits for none of them.
 */
class DailyLogReporter(
    private val backupSettingsInfo: UseCase<Void?, Void?>,
    private val localSettingsInfo: UseCase<Void?, Void?>,
    private val localStorageInfo: UseCase<Void?, Void?>,
    private val boxStorageInfo: UseCase<Void?, Void?>,
    private val cacheControlInfo: UseCase<Void?, Void?>,
    private val tookPhotoInfo: UseCase<Void?, Void?>,
    private val permissionsInfo: UseCase<Void?, Void?>,
    private val notificationSettingsInfo: UseCase<Void?, Void?>
) {

    fun report() {
        listOf(
            backupSettingsInfo,
            localSettingsInfo,
            localStorageInfo,
            boxStorageInfo,
            cacheControlInfo,
            tookPhotoInfo,
            permissionsInfo,
            notificationSettingsInfo
        ).forEach { it.execute(IgnoreResult, null) }
    }

    /**
     * The sources report only through their own events, so results and errors are dropped here.
     */
    private object IgnoreResult : UseCase.Callback<Void?> {
        override fun onResult(result: Void?) {
        }

        override fun onError(e: Throwable) {
        }

        override fun onComplete() {
        }
    }
}
