package jp.co.weltalin.yconnect.sso.fido.response

import kotlinx.serialization.Serializable

/**
 * Assertion result response
 *
 * @property status
 * @property errorMessage
 * @property url
 */
@Serializable
data class AssertionResultResponse(
    val status: String,
    val errorMessage: String,
    val url: String? = null
)
