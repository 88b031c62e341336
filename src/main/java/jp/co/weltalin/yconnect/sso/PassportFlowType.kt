/*
 * Passkey flow types, each carrying its string value.
 */
package jp.co.weltalin.yconnect.sso

enum class PassportFlowType(val value: String) {
    /**
     * パスキー登録を表す。
     */
    REG("reg_fido2"),

    /**
     * パスキー認証を表す。
     */
    AUTH("auth_fido2")
}
