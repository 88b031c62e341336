/*
 * Holds the user's id, name and display name as serializable strings.
 */
package jp.co.weltalin.yconnect.sso.fido.response

import kotlinx.serialization.Serializable

@Serializable
internal data class User(
    val id: String,
    val name: String,
    val displayName: String
)
