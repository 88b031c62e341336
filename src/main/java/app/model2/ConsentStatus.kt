/*
 * Three outcomes of the user's consent check: granted, partially granted or denied.
 */
package app.model2

/**
 * ユーザの同意確認
 */
enum class ConsentStatus {

    GRANTED,

    PARTIALLY_GRANTED,

    DENIED,;
}
