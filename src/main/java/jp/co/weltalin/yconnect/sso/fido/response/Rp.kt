/*
 * Holds the relying party id and name as plain serializable strings.
 */
package jp.co.weltalin.yconnect.sso.fido.response

import kotlinx.serialization.Serializable

@Serializable
internal data class Rp(
    val id: String,
    val name: String
)
