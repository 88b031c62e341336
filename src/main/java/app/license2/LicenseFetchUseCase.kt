/*
 * Reads the license text through LicenseReader and hands it to the callback; any Exception thrown
 * while reading goes to onError instead.
 */
package app.license2

import app.executor.UseCase
import app.executor.UseCaseRunner
import app.license.LicenseReader

class LicenseFetchUseCase(
    useCaseHandler: UseCaseRunner,
    private val licenseDataSource: LicenseReader
) : UseCase<Void, String>(useCaseHandler) {
    override fun compute(observer: Callback<String>, requestValues: Void?) {
        try {
            observer.onResult(licenseDataSource.readLicense())
        } catch (e: Exception) {
            observer.onError(e)
        }
    }
}
