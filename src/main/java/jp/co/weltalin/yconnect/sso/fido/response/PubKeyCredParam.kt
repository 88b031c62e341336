/*
 * Pairs a credential type string with an integer algorithm identifier for serialization.
 */
package jp.co.weltalin.yconnect.sso.fido.response

import kotlinx.serialization.Serializable

@Serializable
internal data class PubKeyCredParam(
    val type: String,
    val alg: Int
)
