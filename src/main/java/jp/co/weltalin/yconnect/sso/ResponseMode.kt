package jp.co.weltalin.yconnect.sso

/**
 * responseMode を表す。
 */
enum class ResponseMode(val value: String) {
    /**
     * JSONを表す。
     */
    JSON("json")
}
