/*
 * Holds the client data and attestation object strings nested in CredentialInfo.
 */
package jp.co.weltalin.yconnect.sso.fido.request

import kotlinx.serialization.Serializable

@Serializable
data class CredentialInfoResponse(
    val clientDataJSON: String,
    val attestationObject: String
)
