/*
 * Reads the account's yid and nickname and returns them together as a YUserAccount. compute
 * receives the nickname flag as Any and casts it to Boolean, so a null or non-Boolean argument
 * throws before the start event is logged. The flag is passed unchanged to the repository's
 * getNickname.
 */
package app.usecase

import app.executor.Analytics
import app.executor.Analytics.EventBuilder
import app.executor.UseCase
import app.executor.UseCaseRunner
import app.model2.YUserAccount
import app.repository.AccountRepository

class GetYidUseCase(
    useCaseHandler: UseCaseRunner,
    private val useCaseLogger: Analytics,
    private val accountRepository: AccountRepository) : UseCase<Any, YUserAccount>(useCaseHandler) {

    override fun getName(): String {
        return "use_get_yid"
    }

    public override fun compute(observer: Callback<YUserAccount>?, fetchNickname: Any?) {
        fetchYid(observer, fetchNickname as Boolean)
    }

    protected fun fetchYid(observer: Callback<YUserAccount>?, fetchNickname: Boolean) {
        logEvent(act = "start")

        // Null values from the repository become empty strings, so the observer always gets a
        // YUserAccount with non-null fields.
        val yid = accountRepository.getYid() ?: ""
        val nickname = accountRepository.getNickname(fetchNickname) ?: ""

        observer?.onResult(YUserAccount(yid, nickname))
        logEvent(act = "complete")
    }

    private fun logEvent(act: String, errTag: String? = null, errMsg: String? = null) {
        useCaseLogger.track(this, EventBuilder().apply {
            putString("act", act)
            if (!errTag.isNullOrEmpty()) {
                putString("errtag", errTag)
            }
            if (!errMsg.isNullOrEmpty()) {
                putString("errmsg", errMsg)
            }
        })
    }

    companion object {
    }
}
