package app.usecase3

import app.clients.AreaClient
import app.system.SimInfo
import app.executor.Analytics
import app.executor.UseCaseRunner

/**
 * Built by ComponentFactory with a runner, the analytics logger and its sources; nothing in the
 * app runs it, so it holds them only.
 */
class RestoreSessionUseCase(
    private val useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val simInfo: SimInfo,
    private val areaClient: AreaClient
)
