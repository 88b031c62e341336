/*
 * Reports runtime permission state for notifications, contacts and media storage, choosing the
 * storage permission set by Android API level. getStoragePermissions supplies the list that
 * getPermissionStatus checks and that getAllRequiredPermissions joins after the contacts
 * permission. getPermissionStatus returns one of three states: partially granted, denied or
 * granted. isAccessGranted reduces that to a boolean, counting partial access as granted. Every
 * check goes through the application context, so holding this object does not keep an activity
 * alive.
 */
package app.permission

import android.content.Context
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import app.model2.ConsentStatus
import device.DeviceInfo

class MediaPermissionChecker(context: Context) : DeviceInfo {
    private val appContext: Context = context.applicationContext

    private fun hasPermission(name: String): Boolean {
        // Zero is PackageManager.PERMISSION_GRANTED, so any other result counts as not granted.
        return ContextCompat.checkSelfPermission(appContext, name) == 0
    }

    override fun hasNotificationPermission(): Boolean {
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33, so older devices
        // count as allowed.
        return if (Build.VERSION.SDK_INT >= 33) {
            hasPermission("android.permission.POST_NOTIFICATIONS")
        } else {
            true
        }
    }

    override fun hasContactsPermission(): Boolean {
        return hasPermission("android.permission.READ_CONTACTS")
    }

    // Only user-selected media access, without full image and video access
    private fun hasPartialMediaAccess(): Boolean {
        return Build.VERSION.SDK_INT >= 34 &&
            hasPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") &&
            hasPermission("android.permission.ACCESS_MEDIA_LOCATION") &&
            !hasPermission("android.permission.READ_MEDIA_IMAGES") &&
            !hasPermission("android.permission.READ_MEDIA_VIDEO")
    }

    /**
     * The partial check runs first because a partial grant would otherwise fail the loop below.
     * Example on API 34: user-selected and media location granted, images and video denied, so
     * PARTIALLY_GRANTED; images granted but video denied, so the loop returns DENIED at the video
     * entry.
     */
    override fun getPermissionStatus(): ConsentStatus {
        if (hasPartialMediaAccess()) {
            return ConsentStatus.PARTIALLY_GRANTED
        }
        for (permission in getStoragePermissions()) {
            // A full grant must not depend on the user-selected permission, so it is skipped here.
            if (permission == "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") {
                continue
            }
            if (!hasPermission(permission)) {
                return ConsentStatus.DENIED
            }
        }
        return ConsentStatus.GRANTED
    }

    override fun getContactsPermissions(): Array<String> {
        return arrayOf("android.permission.READ_CONTACTS")
    }

    override fun getAllRequiredPermissions(): Array<String> {
        return getContactsPermissions() + getStoragePermissions()
    }

    override fun isAccessGranted(): Boolean {
        val status = getPermissionStatus()
        return status === ConsentStatus.GRANTED || status === ConsentStatus.PARTIALLY_GRANTED
    }

    /**
     * Branches are checked in order, so API 34 and up match first; ACCESS_MEDIA_LOCATION is added
     * only from API 29 and only when the app is not in legacy external storage mode.
     */
    override fun getStoragePermissions(): Array<String> {
        return when {
             Build.VERSION.SDK_INT >= 34 -> {
                arrayOf(
                    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO",
                    "android.permission.ACCESS_MEDIA_LOCATION"
                )
            }
            Build.VERSION.SDK_INT == 33 -> {
                arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.ACCESS_MEDIA_LOCATION")
            }
            Build.VERSION.SDK_INT >= 29 && !Environment.isExternalStorageLegacy() -> {
                arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION")
            }
            else -> {
                arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
            }
        }
    }

    override fun getNotificationPermissions(): Array<String>?{
        // Returns null rather than an empty array below API 33, so callers must handle null.
        return if (Build.VERSION.SDK_INT >= 33) arrayOf("android.permission.POST_NOTIFICATIONS") else null
    }

    /**
     * With no arguments the loop never runs and the result is true.
     */
    override fun hasAllPermissions(vararg permissions: String): Boolean {
        for (permission in permissions) {
            if (!hasPermission(permission)) {
                return false
            }
        }
        return true
    }
}
