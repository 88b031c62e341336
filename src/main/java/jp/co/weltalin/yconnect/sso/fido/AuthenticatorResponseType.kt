package jp.co.weltalin.yconnect.sso.fido

/**
 * What the FIDO authenticator handed back in its result intent.
 */
enum class AuthenticatorResponseType {
    /** A credential: an assertion or an attestation. */
    RESPONSE,
    /** An error of the authenticator. */
    ERROR,
    /** Nothing that can be read. */
    UNDEFINED,
}
