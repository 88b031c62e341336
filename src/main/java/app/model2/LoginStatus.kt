/*
 * Three login states: not logged in, expired or valid.
 */
package app.model2

/**
 * ログイン状態
 */
enum class LoginStatus {

    NOT_LOGIN,

    EXPIRED,

    VALID,;
}
