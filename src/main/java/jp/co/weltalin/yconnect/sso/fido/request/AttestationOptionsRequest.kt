package jp.co.weltalin.yconnect.sso.fido.request

import kotlinx.serialization.Serializable

/** Attestation コール用リクエスト型。 */
@Serializable
data class AttestationOptionsRequest(
    val type: String = "yconnect",
    val session: String,
    val ckey: String,
)
