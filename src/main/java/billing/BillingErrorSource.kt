package billing

/**
 * The billing step an error came from. Its code is added to the response or status code, so the
 * combined value tells both apart: the thousands give the step, the rest the code.
 */
enum class BillingErrorSource(val code: Int) {
    BILLING_SETUP(1000),
    QUERY_PRODUCT_DETAILS(2000),
    LAUNCH_BILLING_FLOW(3000),
    PURCHASES_UPDATED(4000)
}
