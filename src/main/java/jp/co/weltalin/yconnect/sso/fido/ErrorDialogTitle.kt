/*
 * Japanese error dialog titles, one each for registration, credential reading, signing and network
 * failures.
 */
package jp.co.weltalin.yconnect.sso.fido

enum class ErrorDialogTitle(val title: String) {
    REGISTER_ERROR("登録できませんでした"),
    READ_CREDENTIAL_ERROR("認証情報が読み取れませんでした"),
    SIGN_ERROR("生体認証に失敗しました"),
    NETWORK_ERROR("ネットワークエラー")
}
