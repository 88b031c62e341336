/*
 * Failure kinds of the promotion flow's service URL fetch, with English messages.
 */
package jp.co.weltalin.yconnect.sso.fido

enum class FidoPromotionError(val message: String) {
    FETCH_SERVICE_URL_ERROR("fetch service_url error")
}
