/*
 * Turns a JSON payload that holds a "Notices" array into a list of UpdateNotice objects, one for
 * each array entry, in array order. parseNotices reads each entry's id, interval, type, title,
 * message, optional target conditions and optional actions. parseDate turns the target's start and
 * end strings into Date values. Only the "Notices" array and each entry's "Id" are required, and a
 * missing one throws JSONException; every other key falls back to a default.
 */
package jp.co.weltalin.android.ybackup.data.updatecheck

import android.annotation.SuppressLint
import android.net.Uri
import android.text.TextUtils
import android.text.format.Time
import android.util.TimeFormatException
import app.util2.DateFormatCache
import java.text.ParseException
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UpdateNoticeParser {

    @Throws(JSONException::class)
    fun parseNotices(json: JSONObject): List<UpdateNotice> {
        val list = mutableListOf<UpdateNotice>()
        // getJSONArray throws JSONException when "Notices" is missing or is not an array, so the
        // whole parse fails rather than returning an empty list.
        val jsonNotices: JSONArray = json.getJSONArray("Notices")
        val length = jsonNotices.length()

        for (i in 0 until length) {
            val jsonNotice = jsonNotices.getJSONObject(i)
            val notice = UpdateNotice()
            val target = UpdateNotice.TargetCondition()

            // getLong throws when "Id" is missing or not numeric, so one bad entry aborts the
            // parse of every notice.
            notice.id = jsonNotice.getLong("Id")
            // A missing Interval becomes -1.
            notice.interval = jsonNotice.optLong("Interval", -1L)
            val type = jsonNotice.optString("Type")
            // Only the NORMAL and FORCE labels set a type; any other or missing value leaves
            // notice.type unassigned here.
            if (UpdateNotice.UpdateType.NORMAL.label == type) {
                notice.type = UpdateNotice.UpdateType.NORMAL.code
            } else if (UpdateNotice.UpdateType.FORCE.label == type) {
                notice.type = UpdateNotice.UpdateType.FORCE.code
            }
            notice.title = jsonNotice.optString("Title")
            notice.message = jsonNotice.optString("Message")
            // When "Target" is absent, notice.target is not assigned. When it is present, any
            // missing pattern or device key is stored as the empty string that optString returns.
            jsonNotice.optJSONObject("Target")?.let { jsonTarget ->
                target.let {
                    it.appVerPattern = jsonTarget.optString("AppVersionPattern")
                    it.osVerPattern = jsonTarget.optString("OsVersionPattern")
                    it.exceptionalOsVerPattern = jsonTarget.optString("ExceptionalOsVersionPattern")
                    it.exceptionalAppVerPattern = jsonTarget.optString("ExceptionalAppVersionPattern")
                    // A missing or unreadable date becomes null through parseDate.
                    it.startDate = parseDate(jsonTarget.optString("StartDate"))
                    it.endDate = parseDate(jsonTarget.optString("EndDate"))
                    it.device = jsonTarget.optString("Device")
                }
                notice.target = target
            }
            val jsonActions = jsonNotice.optJSONArray("Actions")
            // A missing "Actions" array gives a size of 0, so the notice keeps no actions.
            val size = jsonActions?.length() ?:0
            if (size > 0) {
                for (j in 0 until size) {
                    val jsonAction = jsonActions?.getJSONObject(j)
                    val action: UpdateNotice.Action = UpdateNotice.Action()
                    action.label = jsonAction?.optString("Label")
                    // A missing or empty "Uri" leaves action.uri null instead of parsing an empty
                    // Uri.
                    action.uri = if (TextUtils.isEmpty(jsonAction?.optString("Uri")))
                        null else Uri.parse(jsonAction?.optString("Uri"))
                    val t = jsonAction?.optString("Type")
                    // Each action always goes into actionList, in array order. It is also placed
                    // in the positive or negative list when its Type matches, so an action with
                    // any other Type appears only in actionList.
                    if (POSITIVE == t) {
                        notice.positiveActionList.add(action)
                    } else if (NEGATIVE == t) {
                        notice.negativeActionList.add(action)
                    }
                    notice.actionList.add(action)
                }
            }
            list += notice
        }

        return list
    }

    @SuppressLint("SimpleDateFormat")
    private fun parseDate(timeStr: String): Date? {
        // The emptiness check runs before trimming, so a string of only spaces gets past it and is
        // left to the parsers.
        if (timeStr.isNotEmpty()) {
            val trimmed = timeStr.trim()
            try {
                val time = Time()
                time.parse3339(trimmed)
                // normalize(true) supplies the epoch milliseconds that the Date is built from.
                return Date(time.normalize(true))
            } catch (handled: TimeFormatException) {
                try {
                    // The pattern letter Z reads a numeric offset such as +0900 after the seconds.
                    return DateFormatCache.getFormatter("yyyy-MM-dd'T'HH:mm:ssZ").parse(trimmed)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    companion object {
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
    }
}
