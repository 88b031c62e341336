/*
 * Decides whether FIDO local authentication can be used or promoted for the logged-in account, and
 * keeps a per-account log of FIDO failure and promotion times. Both checks first ask the platform
 * FIDO2 client for a user-verifying platform authenticator and then require a login state from
 * YJLoginManager. The promotion check also reads the per-account log that updateAndShareFidoLog
 * writes to SecureAccountStore. After saving, that method bundles the stored ID tokens, the snonce
 * and the whole FIDO log list into SharedData and sends it through SharedDataSender.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.content.Context
import app.account.SecureAccountStore
import com.google.android.gms.fido.Fido
import app.helpers.Logger
import app.helpers.TimeUtils
import app.security.CookieHelper
import shareddata.SharedDataSender
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.data.storage.FidoLogList
import jp.co.weltalin.yconnect.sdk.SharedData
import kotlinx.coroutines.tasks.await

object FidoUtil {
    private val tag = FidoUtil::class.java.simpleName

    /**
     * Returns true only when an authenticator is available and the user is logged in with both a
     * current session ID and a service cookie. The authenticator check comes first, so the call
     * suspends on the FIDO2 task even for logged-out users.
     */
    suspend fun mayVerifyAvailable(context: Context): Boolean {
        val yjLoginManager = YJLoginManager.getInstance()

        val platformAuthenticatorAvailable = Fido.getFido2ApiClient(context)
            .isUserVerifyingPlatformAuthenticatorAvailable().await()
        if (!platformAuthenticatorAvailable) {
            Logger.verbose(tag, "[isVerifyAvailable] authenticator not available ")
            return false
        }

        if (!YJLoginManager.isLoggedIn(context) || yjLoginManager.getCurrentSessionId(context) == null || CookieHelper.getServiceCookie(context) == null) {
            Logger.verbose(tag, "[isVerifyAvailable] not login")
            return false
        }
        return true
    }

    suspend fun shouldDisplayPromotion(context: Context): Boolean {
        val yjLoginManager = YJLoginManager.getInstance()

        // The options flag gates everything else: when it is off, no FIDO query is made.
        if (!yjLoginManager.localAuthenticationPromotionOptions.isEnabled) {
            Logger.verbose(tag, "[isPromotionTarget] unable promotion.")
            return false
        }

        val platformAuthenticatorAvailable = Fido.getFido2ApiClient(context)
            .isUserVerifyingPlatformAuthenticatorAvailable().await()
        if (!platformAuthenticatorAvailable) {
            Logger.verbose(tag, "[isPromotionTarget] authenticator not available.")
            return false
        }

        val currentYid = yjLoginManager.getCurrentYid(context)
        if (!YJLoginManager.isLoggedIn(context) || currentYid == null) {
            Logger.verbose(tag, "[isPromotionTarget] not login.")
            return false
        }
        val fidoLog = SecureAccountStore.getInstance().getFidoLog(context, currentYid)
        // An account with no stored log has never used FIDO and is always a promotion target.
        if (fidoLog == null) {
            Logger.verbose(tag, "[isPromotionTarget] promotion target. never used fido.")
            return true
        }
        // A stored log whose failure time is zero is never promoted, whatever the interval.
        if (fidoLog.lastFailureTime == 0L) {
            Logger.verbose(tag, "[isPromotionTarget] lastFailureTime is 0.")
            return false
        }

        val now = TimeUtils.nowSeconds()
        // A non-positive configured interval becomes 0. Times are in seconds, so lastPromotionTime
        // 1000 with interval 3600 gives 4600, and a call at 4599 returns false.
        val promotionInterval = if (yjLoginManager.localAuthenticationPromotionOptions.interval > 0) yjLoginManager.localAuthenticationPromotionOptions.interval else 0L
        val nextPromotionTime = fidoLog.lastPromotionTime + promotionInterval
        if (now < nextPromotionTime) {
            Logger.verbose(tag, "[isPromotionTarget] now:$now next promotion time:$nextPromotionTime.")
            return false
        }
        Logger.verbose(tag, "[isPromotionTarget] promotion target. next promotion time is satisfied.")
        return true
    }

    /**
     * Returns early when both arguments are null or no login YID is stored. Otherwise it starts
     * from the account's stored log, or from a new log with both times set to now, and overwrites
     * only the non-null arguments.
     */
    fun updateAndShareFidoLog(applicationContext: Context, lastFailureTime: Long? = null, lastPromotionTime: Long? = null) {
        if (lastFailureTime == null && lastPromotionTime == null) {
            return
        }
        val secureAccountStore = SecureAccountStore.getInstance()
        val loginYid = secureAccountStore.getLoginYid(applicationContext) ?: return
        val currentTime = TimeUtils.nowSeconds()
        val fidoLogList = secureAccountStore.getFidoLog(applicationContext, loginYid)?.copy() ?: FidoLogList.FidoLog(
            lastFailureTime = currentTime,
            lastPromotionTime = currentTime,
        )
        lastFailureTime?.also { fidoLogList.lastFailureTime = it }
        lastPromotionTime?.also { fidoLogList.lastPromotionTime = it }

        // Saved before sending, so the shared list (peers read it as a FidoLogList) holds this log.
        secureAccountStore.saveFidoLog(applicationContext, loginYid, fidoLogList)

        val sharedDataSender = SharedDataSender(applicationContext)
        // A missing FIDO log list is sent as an empty string. The callback passed to send only
        // logs.
        val sharedData = SharedData(
            secureAccountStore.getV1SharedIdToken(applicationContext),
            secureAccountStore.getSnonce(applicationContext),
            secureAccountStore.getV2SharedIdToken(applicationContext),
            secureAccountStore.getFidoLogList(applicationContext)?.toString() ?: ""
        )

        sharedDataSender.send(sharedData) {
            Logger.verbose(tag, "[updateAndShareFidoLog] updated:$fidoLogList")
        }
    }
}
