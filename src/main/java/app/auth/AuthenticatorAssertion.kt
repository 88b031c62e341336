/*
 * Holds the four string fields of one authenticator assertion.
 */
package app.auth

data class AuthenticatorAssertion(
    val keyId: String,
    val signature: String,
    val authenticatorData: String,
    val clientDataJSON: String
)
