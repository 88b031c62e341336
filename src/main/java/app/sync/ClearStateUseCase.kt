/*
 * Use case whose compute step forces AcookieInitializer to update and ignores its input value.
 */
package app.sync

import app.analytics.AcookieInitializer
import app.executor.UseCase
import app.executor.UseCaseRunner

class ClearStateUseCase(useCaseHandler: UseCaseRunner)
    : UseCase<Void, Void>(useCaseHandler) {
    override fun compute(callback: UseCase.Callback<Void>, value: Void?) {
        AcookieInitializer.forceUpdate()
    }
}
