/*
 * Data-class exception that carries a FidoPromotionError and uses its message as the exception
 * message.
 */
package jp.co.weltalin.yconnect.sso.fido

data class FidoPromotionException(val error: FidoPromotionError) : Exception(error.message)
