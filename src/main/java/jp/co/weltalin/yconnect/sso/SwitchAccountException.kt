/*
 * Exception that wraps a SwitchAccountError and takes that error's message as its own.
 */
package jp.co.weltalin.yconnect.sso

class SwitchAccountException(val error: SwitchAccountError) : Exception(error.message)
