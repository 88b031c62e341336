/*
 * Serializable credential with id, raw id and attestation response; type defaults to "public-key".
 */
package jp.co.weltalin.yconnect.sso.fido.request

import kotlinx.serialization.Serializable

@Serializable
data class CredentialInfo(
    val id: String,
    val rawId: String,
    val response: CredentialInfoResponse,
    val type: String = "public-key"
)
