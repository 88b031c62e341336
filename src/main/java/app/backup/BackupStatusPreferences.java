/*
 * Keeps backup progress and settings as typed values in the backup_status_config preferences file
 * through PrefsStore, with most getters returning 0 or false while their key is unset. Per-target
 * flags share one formatted key pattern. clearAll and clearUploadState wipe the file but first
 * re-write the values they keep, so each defines which state survives a reset. clearAll keeps
 * timing, cancel, sid and login data, while clearUploadState keeps only the mobile upload
 * counters.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import app.storage.PrefsStore;

public class BackupStatusPreferences extends PrefsStore {

    private static final String KEY_START_TIME = "key_start_time";
    private static final String KEY_PREVIOUS_TIME = "key_previous_time";
    private static final String KEY_MOBILE_UPLOAD_TOTAL_SIZE = "key_mobile_upload_total_size";
    private static final String KEY_RESET_TIME_FOR_MOBILE_UPLOAD_TOTAL_SIZE = "key_reset_time_for_mobile_upload_total_size";
    private static final String KEY_USER_CANCEL = "key_user_cancel";
    private static final String KEY_PREVIOUS_SID_LAST_MODIFIED = "key_previous_sid_last_modified";
    private static final String KEY_IS_LOGIN_EXPIRED = "key_is_login_expired";
    private static final String KEY_IS_TARGET_FORMAT = "key_is_target_%s";
    private static final String KEY_IS_WIFI_ONLY = "key_is_wifi_only";
    private static final String KEY_STATUS = "key_status";
    private static final String KEY_IS_BACKUP_ABORTED = "key_is_backup_aborted";

    public BackupStatusPreferences(Context context) {
        super(context, "backup_status_config");
    }

    public void setPreviousSidLastModified(long previousSidLastModified) {
        putLong(KEY_PREVIOUS_SID_LAST_MODIFIED, previousSidLastModified);
    }

    public void setPreviousTime(long previousTime) {
        putLong(KEY_PREVIOUS_TIME, previousTime);
    }

    public void setResetTimeForMobileUploadTotalSize(long mobileUploadTotalSizeResetTime) {
        putLong(KEY_RESET_TIME_FOR_MOBILE_UPLOAD_TOTAL_SIZE, mobileUploadTotalSizeResetTime);
    }

    public void setStartTime(long startTime) {
        putLong(KEY_START_TIME, startTime);
    }

    /**
     * The key is built from the format, so setTarget("video", true) writes key_is_target_video; a
     * null key becomes key_is_target_null.
     */
    public void setTarget(String key, boolean isTarget) {
        putBoolean(String.format(KEY_IS_TARGET_FORMAT, key), isTarget);
    }

    public void setUserCancel(boolean userCancel) {
        putBoolean(KEY_USER_CANCEL, userCancel);
    }

    public void setWifiOnly(boolean isWifiOnly) {
        putBoolean(KEY_IS_WIFI_ONLY, isWifiOnly);
    }

    public void clearAll() {
        SharedPreferences.Editor editor = getPreferences().edit();

        // MEMO do not remove following items
        editor.putLong(KEY_START_TIME, getStartTime());
        editor.putLong(KEY_PREVIOUS_TIME, getPreviousTime());
        editor.putLong(KEY_MOBILE_UPLOAD_TOTAL_SIZE, getMobileUploadTotalSize());
        // Re-putting stores the derived value: with no reset time saved and previous time 5000,
        // this writes 5000, so a later setPreviousTime no longer moves the reset time.
        editor.putLong(KEY_RESET_TIME_FOR_MOBILE_UPLOAD_TOTAL_SIZE, getResetTimeForMobileUploadTotalSize());
        editor.putBoolean(KEY_USER_CANCEL, isUserCancel());
        editor.putLong(KEY_PREVIOUS_SID_LAST_MODIFIED, getPreviousSidLastModified());
        editor.putBoolean(KEY_IS_LOGIN_EXPIRED, isLoginExpired());

        // When apply runs, the clear is carried out before the puts regardless of call order, so
        // only the re-put keys survive; target flags, wifi-only, status and aborted are dropped.
        editor.clear();
        editor.apply();
    }

    public long getMobileUploadTotalSize() {
        return getLong(KEY_MOBILE_UPLOAD_TOTAL_SIZE, 0);
    }

    public long getPreviousSidLastModified() {
        return getLong(KEY_PREVIOUS_SID_LAST_MODIFIED, 0);
    }

    public long getPreviousTime() {
        return getLong(KEY_PREVIOUS_TIME, 0);
    }

    /**
     * While unset, this mirrors the previous time instead of a fixed default.
     */
    public long getResetTimeForMobileUploadTotalSize() {
        return getLong(KEY_RESET_TIME_FOR_MOBILE_UPLOAD_TOTAL_SIZE, getPreviousTime());
    }

    public long getStartTime() {
        return getLong(KEY_START_TIME, 0);
    }

    public int getStatus() {
        return getInt(KEY_STATUS, 0);
    }

    public boolean isBackupAborted() {
        return getBoolean(KEY_IS_BACKUP_ABORTED, false);
    }

    public boolean isLoginExpired() {
        return getBoolean(KEY_IS_LOGIN_EXPIRED, false);
    }

    public boolean isTarget(String key) {
        return getBoolean(String.format(KEY_IS_TARGET_FORMAT, key), false);
    }

    public boolean isUserCancel() {
        return getBoolean(KEY_USER_CANCEL, false);
    }

    public boolean isWifiOnly() {
        return getBoolean(KEY_IS_WIFI_ONLY, false);
    }

    public void clearUploadState() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(KEY_PREVIOUS_TIME, getPreviousTime());
        editor.putLong(KEY_MOBILE_UPLOAD_TOTAL_SIZE, getMobileUploadTotalSize());
        editor.putLong(KEY_RESET_TIME_FOR_MOBILE_UPLOAD_TOTAL_SIZE, getResetTimeForMobileUploadTotalSize());
        // As in clearAll, the clear happens first on apply, so only previous time, mobile upload
        // total and reset time remain; start time, cancel, sid, login and all other keys go.
        editor.clear();
        editor.apply();
    }

    public void removeMobileUploadTotalSize() {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Only this key is removed; the getter then returns 0 and the reset time is untouched.
        editor.remove(KEY_MOBILE_UPLOAD_TOTAL_SIZE);
        editor.apply();
    }

    public void setBackupAborted(boolean aborted) {
        putBoolean(KEY_IS_BACKUP_ABORTED, aborted);
    }

    public void setLoginExpired(boolean loginExpired) {
        putBoolean(KEY_IS_LOGIN_EXPIRED, loginExpired);
    }

    public void setMobileUploadTotalSize(long mobileUploadTotalSize) {
        putLong(KEY_MOBILE_UPLOAD_TOTAL_SIZE, mobileUploadTotalSize);
    }
}
