/*
 * Records an analytics event with counts of images and videos in a time period. The period is
 * derived from the current time. Nothing is logged if access is not granted, or if either media
 * count does not succeed.
 */
package app.usecase3

import app.executor.Analytics
import app.executor.UseCase
import app.executor.UseCaseRunner
import app.result.BoxSuccess
import app.clients.CustomLoggerClient
import device.DeviceInfo
import app.clients.MediaStoreGateway

class TookPhotoUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val permissionChecker: DeviceInfo,
    private val deviceDateTimeProvider: CustomLoggerClient,
    private val deviceMediaStorage: MediaStoreGateway
) : UseCase<Void?, Void?>(useCaseHandler) {

    override fun getName(): String {
        return "inf_took_photo"
    }

    override fun compute(callback: Callback<Void?>?, value: Void?) {
        // Without access, the method returns before querying media or logging.
        if (!permissionChecker.isAccessGranted()) {
            return
        }
        val currentTime = deviceDateTimeProvider.currentTimeMillis()
        // The period comes from the provider and is based on the current time in milliseconds.
        val statsPeriod = deviceDateTimeProvider.getUnixtimePeriod(currentTime)
        val photoResult = deviceMediaStorage.countImagesByPeriod(statsPeriod)
        val videoResult = deviceMediaStorage.countVideosByPeriod(statsPeriod)
        // Both counts must be BoxSuccess. If one fails, the event is skipped entirely.
        if (photoResult is BoxSuccess && videoResult is BoxSuccess) {
            val download = photoResult.value + videoResult.value

            val statistic = Analytics.EventBuilder()
            // For example, 3 photos and 0 videos give a sum of 3, so act is true, cnt_p is 3 and
            // cnt_m is 0.
            statistic.putBoolean("act", download > 0)
            statistic.putInt("cnt_p", photoResult.value)
            statistic.putInt("cnt_m", videoResult.value)

            useCaseLogger.track(this, statistic)
        }
    }
}
