/*
 * Forwards the lifecycle provider's isAvailable answer to the use-case callback as its single
 * result and ignores the input.
 */
package app.backup.usecase

import app.backup.BackupLifeCycleProvider
import app.executor.UseCase
import app.executor.UseCase.Callback
import app.executor.UseCaseRunner

class IsLifeCycleAvailableUseCase(
    useCaseHandler: UseCaseRunner,
    private val lifeCycleProvider: BackupLifeCycleProvider
) : UseCase<Void, Boolean>(useCaseHandler) {

    override fun compute(observer: Callback<Boolean>, input: Void?) {
        observer.onResult(lifeCycleProvider.isAvailable())
    }
}
