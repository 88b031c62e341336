/*
 * Callback contract through which a login flow reports its outcome; errors arrive as the login
 * library's YJLoginException.
 */
package app.login

import jp.co.weltalin.yconnect.sso.YJLoginException

interface LoginCallback {
    fun onSuccess()
    fun onError(exception: YJLoginException)
    fun onSuccessWithoutUrl()
    fun onFinish()
    fun onUrl(useProxy: String)
}
