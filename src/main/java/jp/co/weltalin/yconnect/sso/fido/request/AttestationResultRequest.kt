/*
 * Serializable request body pairing a WebAuthn attestation credential with display name, key and
 * fixed client fields.
 */
package jp.co.weltalin.yconnect.sso.fido.request

import kotlinx.serialization.Serializable

/**
 * Only credentialInfo, dispName and ckey have no defaults, so callers must always supply them.
 */
@Serializable
data class AttestationResultRequest(
    val credentialInfo: CredentialInfo,
    val redirectUrl: String = "https://auth.example/oauth/v2/authorization",
    val dispName: String,
    val from: String = "app_cushion",
    val os: String = "Android",
    val type: String = "yconnect",
    val ckey: String,
    val src: String = "yconnectv2"

)
