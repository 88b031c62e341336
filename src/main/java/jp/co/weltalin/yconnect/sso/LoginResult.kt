/*
 * Serializable login outcome that a finishing screen puts into its result intent and a caller
 * reads back. Each finish helper flushes cookies, stores a Success or Failure under one fixed
 * extra key, sets RESULT_OK and finishes the activity. fromIntent reads the same key back.
 */
package jp.co.weltalin.yconnect.sso

import android.app.Activity
import android.content.Intent
import app.security.CookieHelper
import java.io.Serializable

/**
 * ログインの結果
 */
sealed class LoginResult : Serializable {

    /**
     * ログインの成功
     * @property serviceUrl サービスの URL
     */
    data class Success(val serviceUrl: String? = null) : LoginResult()

    /**
     * ログインの失敗
     * @property error エラー
     */
    data class Failure(val error: Throwable? = null) : LoginResult()

    companion object {
        /**
         * リクエストの失敗
         * @param activity アクティビティ
         * @param error エラー
         */
        fun finishWithFailure(activity: Activity, error: Throwable?) {
            CookieHelper.flushCookies()
            val loginResult = Failure(error)

            Intent().apply {
                putExtra("jp.co.weltalin.yconnect.sso.LoginResult", loginResult)
            }.also {
                // RESULT_OK is used for failures too, so callers must inspect the LoginResult type
                // rather than the result code.
                activity.setResult(Activity.RESULT_OK, it)
                activity.finish()
            }
        }

        /**
         * リクエストの成功
         * @param activity アクティビティ
         * @param serviceUrl サービス URL
         */
        fun finishWithSuccess(activity: Activity, serviceUrl: String?) {
            CookieHelper.flushCookies()
            val loginResult = Success(serviceUrl)
            Intent().apply {
                putExtra("jp.co.weltalin.yconnect.sso.LoginResult", loginResult)
            }.also {
                activity.setResult(Activity.RESULT_OK, it)
                activity.finish()
            }
        }

        /**
         * LoginResult への変換
         * @param intent インテント
         */
        fun fromIntent(intent: Intent?): LoginResult? {
            // Returns null for a null intent, a missing extra, or an object of another type, since
            // the safe cast turns a wrong type into null.
            val loginResult = intent?.getSerializableExtra("jp.co.weltalin.yconnect.sso.LoginResult")
            return loginResult as? LoginResult
        }
    }
}
