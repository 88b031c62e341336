package jp.co.weltalin.yconnect.sso.fido

/**
 * Why a request of FidoRepository failed.
 */
enum class FidoRepositoryError {
    /** The HTTP request itself failed. */
    REQUEST_ERROR,
    /** The answer carries no Location header. */
    NOT_FOUND_LOCATION_HEADER_ERROR,
    /** The Location carries no "session" parameter. */
    NOT_FOUND_SESSION_ERROR,
    /** The first redirect does not lead to the grant endpoint. */
    NOT_GRANT_URL,
    /** The callback URI could not be parsed into an authorization result. */
    PARSE_CALLBACK_URI_ERROR,
    /** The answer body does not have the expected shape. */
    PARSE_RESPONSE_ERROR,
}
