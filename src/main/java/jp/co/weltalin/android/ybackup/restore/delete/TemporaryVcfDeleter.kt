/*
 * Starts the temporary-Vcf delete use case with a null parameter and a shared callback object that
 * ignores the result, any error and completion, so callers get no outcome back.
 */
package jp.co.weltalin.android.ybackup.restore.delete

import app.core.BasePresenter
import app.executor.UseCase
import app.usecase.DeleteTemporaryVcfUseCase

class TemporaryVcfDeleter(private val deleteTemporaryVcf: DeleteTemporaryVcfUseCase) :
    BasePresenter {

    fun runDelete() {
        val observer = DeleteResultObserver
        deleteTemporaryVcf.execute(observer, null)
    }

    private object DeleteResultObserver : UseCase.Callback<Boolean> {
        override fun onResult(result: Boolean) {
            // do nothing.
        }

        override fun onError(e: Throwable) {
            // do nothing.
        }

        override fun onComplete() {
            // do nothing.
        }
    }
}
