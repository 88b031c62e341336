package app.usecase3

import box.cache.ForwardingCacheStore
import app.executor.Analytics
import app.executor.UseCaseRunner

/**
 * Built by ComponentFactory with a runner, the analytics logger and its sources; nothing in the
 * app runs it, so it holds them only.
 */
class RestoreFileWriterUseCase(
    private val useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val fileCache: ForwardingCacheStore
)
