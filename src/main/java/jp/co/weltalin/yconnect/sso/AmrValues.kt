/*
 * Maps each constant to the lowercase string it carries; only SWK exists.
 */
package jp.co.weltalin.yconnect.sso

enum class AmrValues(val value: String) {
    SWK("swk"),
}
