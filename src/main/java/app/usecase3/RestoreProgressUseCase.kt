package app.usecase3

import app.backup.settings.AutoBackupSettings
import app.executor.Analytics
import app.executor.UseCaseRunner

/**
 * Built by ComponentFactory with a runner, the analytics logger and its sources; nothing in the
 * app runs it, so it holds them only.
 */
class RestoreProgressUseCase(
    private val useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val settings: AutoBackupSettings,
    private val accountClient: Any
)
