package app.usecase3

import app.clients.MediaStoreGateway
import device.DeviceInfo
import app.executor.Analytics
import app.executor.UseCaseRunner

/**
 * Built by ComponentFactory with a runner, the analytics logger and its sources; nothing in the
 * app runs it, so it holds them only.
 */
class RestoreValidatorUseCase(
    private val useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val httpClient: Any,
    private val deviceMediaStorage: MediaStoreGateway,
    private val permissionChecker: DeviceInfo
)
