/*
 * Wraps an IssueCookieError so the failure reason travels with the exception.
 */
package jp.co.weltalin.yconnect.sso

class IssueCookieException(val error: IssueCookieError) : Exception(error.message)
