/*
 * Exception wrapping a cause, with an integer code defaulting to 99.
 */
package jp.co.weltalin.android.ybackup.data.shared

class HttpApiClientException(
    private val code: Int = 99,
    exception: Exception = Exception()
) : Exception(exception) {

    companion object
}
