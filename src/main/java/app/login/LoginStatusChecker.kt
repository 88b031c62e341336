package app.login

import app.executor.UseCase
import app.executor.UseCaseRunner
import app.model2.LoginStatus
import app.repository.AccountRepository

/**
 * Tells whether a user is logged in, counting an expired login as logged in: true for VALID and
 * EXPIRED, false for NOT_LOGIN. The value is not used.
 */
class LoginStatusChecker(
    useCaseHandler: UseCaseRunner,
    private val accountRepository: AccountRepository
) : UseCase<Void, Boolean>(useCaseHandler) {

    override fun compute(observer: Callback<Boolean>, value: Void?) {
        val status = accountRepository.getLoginStatus()
        observer.onResult(status == LoginStatus.VALID || status == LoginStatus.EXPIRED)
    }
}
