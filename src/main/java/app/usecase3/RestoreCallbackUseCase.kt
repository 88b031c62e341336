package app.usecase3

import device.DeviceInfo
import app.executor.Analytics
import app.executor.UseCaseRunner

/**
 * Built by ComponentFactory with a runner, the analytics logger and its sources; nothing in the
 * app runs it, so it holds them only.
 */
class RestoreCallbackUseCase(
    private val useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val permissionChecker: DeviceInfo
)
