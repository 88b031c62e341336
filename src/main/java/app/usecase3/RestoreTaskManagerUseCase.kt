package app.usecase3

import app.backup.settings.AutoBackupSettings
import app.backup.settings.LoginManager
import app.boxinfo.CachingBoxInfoSource
import app.media.index.DelegatingMediaRepository
import app.executor.Analytics
import app.executor.UseCaseRunner

/**
 * Built by ComponentFactory with a runner, the analytics logger and its sources; nothing in the
 * app runs it, so it holds them only.
 */
class RestoreTaskManagerUseCase(
    private val useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val loginManager: LoginManager,
    private val settings: AutoBackupSettings,
    private val boxInfoSource: CachingBoxInfoSource,
    private val mediaRepository: DelegatingMediaRepository
)
