/*
 * Passes to its callback the Boolean returned by the guard's cancelIfRunning; the input is ignored
 * and nothing else is done.
 */
package app.backup.usecase

import app.backup.BackupRunningGuard
import app.executor.UseCase
import app.executor.UseCase.Callback
import app.executor.UseCaseRunner

class IsBackupTaskRunningUseCase(
    useCaseHandler: UseCaseRunner,
    private val backupTaskWorkerWrapper: BackupRunningGuard
) : UseCase<Void, Boolean>(useCaseHandler) {

    override fun compute(observer: Callback<Boolean>, input: Void?) {
        observer.onResult(backupTaskWorkerWrapper.cancelIfRunning())
    }
}
