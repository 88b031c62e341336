package jp.co.weltalin.yconnect.sso.fido.request

import kotlinx.serialization.Serializable

/**
 * Assertion 結果送信 API 用リクエスト型。
 */
@Serializable
data class AssertionResultRequest(
    val type: String = "yconnect",
    val assertionInfo: AssertionInfo,
    val redirectUrl: String = "https://auth.login.example/yconnect/v2/authorization",
    val ckey: String,
    val src: String = "yconnectv2",
)
