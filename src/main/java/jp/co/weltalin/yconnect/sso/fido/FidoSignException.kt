/*
 * Wraps a FidoSignError as an exception whose message is that error's text, and offers Boolean
 * checks for the cases callers branch on.
 */
package jp.co.weltalin.yconnect.sso.fido

/**
 * As a data class, two exceptions with the same error compare equal; errors no check names, such
 * as SYSTEM_ERROR, make every check false.
 */
data class FidoSignException(private val error: FidoSignError): Exception(error.message) {
    val isKeyIdNotFound: Boolean get() = when (error) {
        FidoSignError.NOT_FOUND_KEYID_ERROR -> true
        else -> false
    }
    val isLoginUnavailable: Boolean get() = when (error) {
        // True for both NOT_AVAILABLE_ERROR and NOT_LOGGED_IN_ERROR.
        FidoSignError.NOT_AVAILABLE_ERROR, FidoSignError.NOT_LOGGED_IN_ERROR -> true
        else -> false
    }
    val isLifecycleError: Boolean get() = when (error) {
        FidoSignError.LIFECYCLE_ERROR -> true
        else -> false
    }
    val isSignCancelError: Boolean get() = when (error) {
        FidoSignError.SIGN_CANCEL_ERROR -> true
        else -> false
    }
    val isSignNotAllowedError: Boolean get() = when (error) {
        FidoSignError.SIGN_NOT_ALLOWED_ERROR -> true
        else -> false
    }
    val isSignTimeoutError: Boolean get() = when (error) {
        FidoSignError.SIGN_TIMEOUT_ERROR -> true
        else -> false
    }
}
