package billing

/**
 * Failures found by the app itself rather than answered by the billing library. The codes lie
 * above the library's response codes, so they do not collide with them.
 */
enum class BillingStatusCode(val code: Int) {
    IS_NOT_READY(100),
    SERVICE_DISCONNECTED(101),
    NOT_FOUND_PRODUCT_DETAILS(102),
    NOT_FOUND_OFFER_TOKEN(103)
}
