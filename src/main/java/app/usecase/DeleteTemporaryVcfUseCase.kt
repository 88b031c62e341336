/*
 * Removes the VCF file and a second temporary file from the share data repository and reports true
 * only when each was already missing or its delete call returned true. A start event is logged
 * first, and a complete event carries the outcome as "result=true" or "result=false".
 */
package app.usecase

import app.executor.Analytics
import app.executor.Analytics.EventBuilder
import app.executor.UseCase
import app.executor.UseCaseRunner
import app.repository.ShareDataRepository

class DeleteTemporaryVcfUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val shareDataRepository: ShareDataRepository
) : UseCase<Void, Boolean>(useCaseHandler) {

    override fun getName(): String {
        return "use_delete_temporary_vcf"
    }

    override fun compute(observer: Callback<Boolean>, v: Void?) {
        logEvent("start")

        val file = shareDataRepository.vcfFile()
        val deletedVcf = if (file.exists()) {
            file.delete()
        } else {
            // If the file already be deleted, execution is considered successful.
            true
        }
        val tempFile = shareDataRepository.tempFile()
        // As with the VCF file, a temp file that is already missing counts as deleted.
        val deletedTemp = if (tempFile.exists()) {
            tempFile.delete()
        } else {
            true
        }

        // Both deletions are attempted even if the first fails, because each result is computed
        // before they are combined.
        val result = (deletedVcf && deletedTemp)
        observer.onResult(result)
        logEvent("complete", "result=$result")
    }

    /**
     * UseCase の処理状態をログ出力します.
     */
    private fun logEvent(act: String, extra: String? = null) {
        useCaseLogger.track(this@DeleteTemporaryVcfUseCase, EventBuilder().apply {
            putString("act", act)
            if (!extra.isNullOrEmpty()) {
                putString("extra", extra)
            }
        })
    }

    companion object {
    }
}
