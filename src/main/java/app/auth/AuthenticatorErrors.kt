package app.auth

import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse

/**
 * ユーザーが登録に同意しなかった場合のエラーメッセージ。
 */
private const val USER_DID_NOT_CONSENT_TO_CREDENTIAL_CREATION = "User does not consent to create a new credential"

/**
 * 登録中に発生するエラーメッセージ。
 */
private const val SOMETHING_WENT_WRONG_DURING_REGISTRATION = "Something went wrong during registration"

/**
 * No matching credential error which is thrown when none of the allowed credentials can be authenticated.
 */
private const val NONE_OF_THE_ALLOWED_CREDENTIALS_CAN_BE_AUTHENTICATED =
    "None of the allowed credentials can be authenticated"

/**
 * AuthenticatorErrorResponse 型の拡張関数 `isRegistrationError`。
 * このメソッドは、Authenticator エラーが登録時に発生した場合に true を返します。
 *
 * @return 登録時にエラーが発生した場合は true、それ以外の場合は false。
 */
fun AuthenticatorErrorResponse.isRegistrationError(): Boolean {
    // Matching uses the exact, case-sensitive message text. Any change in wording, or a null
    // errorMessage, makes this return false.
    return when (errorMessage) {
        USER_DID_NOT_CONSENT_TO_CREDENTIAL_CREATION -> true
        SOMETHING_WENT_WRONG_DURING_REGISTRATION -> true
        else -> false
    }
}

/**
 * AuthenticatorErrorResponse 型の拡張関数 `isNoCredentialError`。
 * このメソッドは、Authenticator エラーが No matching credential error の場合に true を返します。
 *
 * @return No matching credential error の場合は true、それ以外の場合は false。
 */
fun AuthenticatorErrorResponse.isNoCredentialError(): Boolean {
    // The same exact-text rule applies: only the one no-matching-credential message returns true.
    return when (errorMessage) {
        NONE_OF_THE_ALLOWED_CREDENTIALS_CAN_BE_AUTHENTICATED -> true
        else -> false
    }
}
