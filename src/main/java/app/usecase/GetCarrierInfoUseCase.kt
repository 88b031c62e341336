/*
 * Reports carrier membership by wrapping the two SimInfo flag checks in a CarrierInfo and handing
 * it to the observer; nothing is logged and there is no error path.
 */
package app.usecase

import app.executor.UseCase
import app.executor.UseCaseRunner
import app.model2.CarrierInfo
import app.system.SimInfo

class GetCarrierInfoUseCase(
    useCaseHandler: UseCaseRunner,
    private val simInfo: SimInfo
) : UseCase<Void, CarrierInfo>(useCaseHandler) {

    override fun getName(): String {
        return "use_get_carrier_info"
    }

    override fun compute(observer: Callback<CarrierInfo>?, v: Void?) {
        observer?.onResult(
            CarrierInfo(simInfo.isSoftbank(), simInfo.isYmobile())
        )
    }

    companion object {
    }
}
