/*
 * Wraps a FidoRegisterError as an exception whose message is the error's message, together with an
 * optional session id. The error kind is private, so callers test it through boolean properties.
 * Each property is true for exactly one kind, except isLoginRelated.
 */
package jp.co.weltalin.yconnect.sso.fido

/**
 * FIDO 端末登録時のエラー
 *
 * @property error エラー種別
 * @property session Session ID
 */
data class FidoRegisterException(
        private val error: FidoRegisterError,
        val session: String? = null
) : Exception(error.message) {

    /**
     * Because this is a data class, equals and copy still include the private error.
     */
    val isLifecycleError
        get() = when (error) {
            FidoRegisterError.LIFECYCLE_ERROR -> true
            else -> false
        }

    val isRegisterInvalidState
        get() = when (error) {
            FidoRegisterError.REGISTER_INVALID_STATE_ERROR -> true
            else -> false
        }

    val isRegisterCancel
        get() = when (error) {
            FidoRegisterError.REGISTER_CANCEL_ERROR -> true
            else -> false
        }

    /**
     * Groups three kinds: not logged in, session fetch failure and an invalid cookie.
     */
    val isLoginRelated
        get() = when (error) {
            FidoRegisterError.NOT_LOGGED_IN_ERROR,
            FidoRegisterError.FETCH_SESSION_ERROR,
            FidoRegisterError.INVALID_COOKIE_ERROR -> true
            else -> false
        }

    val isRegisterResultCanceled
        get() = when (error) {
            FidoRegisterError.REGISTER_RESULT_CANCELED -> true
            else -> false
        }

    val isNotAvailable
        get() = when (error) {
            FidoRegisterError.NOT_AVAILABLE_ERROR -> true
            else -> false
        }

    val isLimitOver
        get() = when (error) {
            FidoRegisterError.LIMIT_OVER_ERROR -> true
            else -> false
        }

    val isRegisterTimeout
        get() = when (error) {
            FidoRegisterError.REGISTER_TIMEOUT_ERROR -> true
            else -> false
        }
}
