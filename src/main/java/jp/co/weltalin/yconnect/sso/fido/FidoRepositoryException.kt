/*
 * Holds a private FidoRepositoryError and sets no exception message.
 */
package jp.co.weltalin.yconnect.sso.fido

class FidoRepositoryException(
    private val error: FidoRepositoryError
) : Exception() {
}
