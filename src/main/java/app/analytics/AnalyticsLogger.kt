/*
 * Wraps the custom log SDK for event, click and view logging, with an optional PageData screen
 * descriptor per instance. The static start configures the shared logger once, and each instance
 * then sends through its own CustomLogSender built from the context. View calls with status attach
 * page parameters built from PageData and the current LoginSession state, and map-based events are
 * flattened to string maps before sending.
 */
package app.analytics

import android.content.Context
import app.hash.StreamDigest
import app.login4.LoginSession
import jp.co.weltalin.android.customlog.CustomLogEICookieManager
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap
import jp.co.weltalin.android.customlog.CustomLogSender
import jp.co.weltalin.android.customlog.CustomLogger
import java.util.Properties

class AnalyticsLogger @JvmOverloads constructor(
    private val context: Context,
    private val pageData: PageData? = null
) {

    /**
     * Pairs a page type with a content type for view logs; pairs need not be unique, for example
     * four entries share the content type permatte.
     */
    enum class PageData(val pageType: String, val contentType: String) {
        LOGIN_PROMO("guide", "tutorial"),
        PERMISSION_REQUEST("configuration", "perm"),
        BOX_ACTIVATION("confirmation", "setup"),
        UPDATE_INFO("detail", "setup"),
        UPDATE_INFO_MULTI_SELECT("detail", "mlt_slct"),
        BACKUP_STATUS("action", "backup"),
        BACKUP_ITEM_LIST("list", "backup"),
        BACKUP_ITEM_DETAIL("detail", "backup"),
        RESTORE_DEVICE_LIST("list", "restore"),
        RESTORE_DEVICE_DETAIL("detail", "restore"),
        RESTORE_STATUS("action", "restore"),
        SETTINGS_TOP("configuration", "setting"),
        SERVICE_INFO("list", "srvinf"),
        BACKUP_DATA_DELETE("list", "delete"),
        TUTORIAL_PREMIUM("guide", "premium"),
        TUTORIAL_PERMIT_MEDIA("guide", "permmd"),
        TUTORIAL_PERMIT_NOTIFICATION("guide", "permnt"),
        TUTORIAL_BATTERY_OPTIMUM("guide", "permatte"),
        TUTORIAL_PERMIT_ATTENTION("guide", "permatte"),
        TUTORIAL_PERMIT_COMPLETE("guide", "permcomp"),
        SETTING_BATTERY_OPTIMUM("configuration", "permatte"),
        POPUP_BATTERY_OPTIMUM("configuration", "permatte"),
        RESTORE_TOP("top", "restore"),
        RESTORE_SELECT_VCF("list", "rst_adb"),
        BACKUP_REPORT("detail", "bkup_rep"),
        SUBSCRIPTION_PURCHASE("detail", "upsell"),
        SUBSCRIPTION_CANCEL_CONFIRM("detail", "plan_cnf"),
        SUBSCRIPTION_CANCEL_OVERLAP("detail", "plan_ovl")
    }

    companion object {

        @JvmStatic
        fun start(context: Context) {
            // Returning early keeps a second call from starting the shared logger again and
            // re-applying the configuration.
            if (CustomLogger.getInstance().isStarted) {
                return
            }
            // Start Custom Logger SDK
            val configuration = Properties().apply {
                setProperty("CONFIG_KEY_COMPRESSION", "9")
            }
            CustomLogger.getInstance().apply {
                start(context, configuration)
                // Common data is set after start, so later logs from the shared logger carry
                // service ybackup and opttype smartphone.
                setValueToCommonData("service", "ybackup")
                setValueToCommonData("opttype", "smartphone")
            }
        }
    }


    private val logSender = CustomLogSender(context)

    private val eiCookieManager = CustomLogEICookieManager(context)

    /**
     * Returns null when the instance has no PageData, so status views go out without page
     * parameters; for BACKUP_STATUS and a logged-in user it yields pagetype action, conttype
     * backup and status login.
     */
    private fun buildPageParams(isLoggedIn: Boolean): HashMap<String, String>? =
        pageData?.let {
            HashMap<String, String>().apply {
                put("pagetype", it.pageType)
                put("conttype", it.contentType)
                put("status", if (isLoggedIn) "login" else "logout")
            }
        }

    /**
     * Null values become empty strings and others use toString, so {n=3, x=null} becomes {n="3",
     * x=""}.
     */
    private fun toStringMap(data: Map<String, Any?>): HashMap<String, String> =
        HashMap<String, String>(data.size).apply {
            data.forEach { (k, v) ->
                put(k, v?.toString() ?: "")
            }
        }


    fun generateEICookie() = eiCookieManager.generateEICookie()

    /**
     * Hashes the cookie's UTF-8 bytes with StreamDigest.md5OfBytes, and returns null when the
     * manager holds no EI cookie.
     */
    fun getEncodedEiCookie(): String? =
        eiCookieManager.eiCookie?.let { StreamDigest.md5OfBytes(it.toByteArray()) }

    fun logEventWithValue(event: String, key: String, value: String) =
        logEventWithData(event, HashMap<String, String>().apply {
            put(key, value)
        })

    fun logEventWithData(event: String, data: HashMap<String, String>) =
        logSender.logEvent(event, data)

    fun logEventWithMap(event: String, data: Map<String, Any?>) =
        logSender.logEvent(event, toStringMap(data))

    /**
     * The first argument to the sender is always an empty string, here and in every view call
     * below.
     */
    fun logClick(sec: String, slk: String) = logSender.logClick("", sec, slk)

    fun logClickWithPos(sec: String, slk: String, pos: String) =
        logSender.logClick("", sec, slk, pos)

    fun logView(linkData: CustomLogList<CustomLogMap>) = logSender.logView("", linkData)

    fun logViewModule(linkModule: CustomLogMap) =
        logView(CustomLogList<CustomLogMap>().apply { add(linkModule) })

    /**
     * Reads the login state at call time, so the status parameter reflects the session when the
     * view is logged, not when the logger was built.
     */
    fun logViewListWithStatus(linkData: CustomLogList<CustomLogMap>) =
        logSender.logView("", linkData, buildPageParams(LoginSession.isLoggedIn(context)))

    fun logViewWithStatus() =
        logSender.logView("", null, buildPageParams(LoginSession.isLoggedIn(context)))

}
