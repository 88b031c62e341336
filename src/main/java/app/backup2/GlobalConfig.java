/*
 * Process-wide settings store on the "global_config" preferences through PrefsStore. It holds
 * backup targets, scheduled backup settings, account identifiers, UI flags and version-migration
 * bookkeeping. getInstance creates the single instance lazily and seeds defaults while the
 * default-set flag still reads true. Version tracking uses key_previous_version_code plus stored
 * current and previous codes. migrateVersionCodes shifts the current code into previous and stamps
 * 253; getMigrationVersion then reports the version migrated from.
 */
package app.backup2;

import android.content.Context;
import android.content.SharedPreferences;

import app.storage.PrefsStore;

public class GlobalConfig extends PrefsStore {
    /**
     * Sentinel used as the default for backup weeks, start hour, start minute and the update-info
     * version code, meaning no value chosen yet.
     */
    public static int UNSET = -1;
    private static GlobalConfig singleton;

    /**
     * Returns the singleton instance.
     */
    public static synchronized GlobalConfig getInstance(Context context) {
        if (singleton == null) {
            singleton = new GlobalConfig(context);
        }
        if (singleton.isDefaultSet()) {
            singleton.resetDefaults();
        }
        return singleton;
    }

    /**
     * Never creates the instance, so it returns null until getInstance has run once.
     */
    public static synchronized GlobalConfig peekInstance() {
        return singleton;
    }

    private int getStoredCurrentVersionCode() {
        return getInt("key_stored_current_version_code", 0);
    }

    private void setStoredCurrentVersionCode(int value) {
        putInt("key_stored_current_version_code", value);
    }

    private int getStoredPreviousVersionCode() {
        return getInt("key_stored_previous_version_code", 0);
    }

    private void setStoredPreviousVersionCode(int value) {
        putInt("key_stored_previous_version_code", value);
    }

    private GlobalConfig(Context context) {
        super(context, "global_config");
    }

    private boolean isDefaultSet() {
        // The true default is what makes a missing key count as needing defaults; putDefaults
        // writes false.
        return getBoolean("key_is_default_set", true);
    }

    private boolean isCurrentVersionMigrated() {
        // Compares against the same constant migrateVersionCodes stores, so this turns true once
        // migration has run.
        return getStoredCurrentVersionCode() == 253;
    }

    /**
     * Only stages values into the caller's editor; nothing is saved until the caller applies it.
     * Video starts disabled for both manual and regular backup targets.
     */
    private void putDefaults(SharedPreferences.Editor editor) {
        editor.putBoolean("key_is_default_set", false);

        editor.putBoolean(String.format("key_is_target_%s", "vcf"), true);
        editor.putBoolean(String.format("key_is_target_%s", "image"), true);
        editor.putBoolean(String.format("key_is_target_%s", "video"), false);

        // 自動バックアップ
        editor.putBoolean(String.format("key_is_regular_backup_target_%s", "vcf"), true);
        editor.putBoolean(String.format("key_is_regular_backup_target_%s", "image"), true);
        editor.putBoolean(String.format("key_is_regular_backup_target_%s", "video"), false);
        editor.putBoolean("key_regular_backup_setting", true);
        editor.putBoolean("key_regular_backup_is_wifi_only", false);
        editor.putInt("key_regular_backup_setting_weeks", UNSET);
        editor.putInt("key_regular_backup_start_hour", UNSET);
        editor.putInt("key_regular_backup_start_minute", UNSET);

        // チュートリアル
        editor.putBoolean("key_showed_tutorial", false);
    }

    public void setSid(String value) {
        putString("key_sid", value);
    }

    public String getSid() {
        return getString("key_sid", null);
    }

    public void setGuid(String value) {
        putString("key_guid", value);
    }

    @Deprecated
    public void setMobileUploadLimitEnabled(boolean value) {
        putBoolean("key_regular_backup_mobile_upload_limit_enable", value);
    }

    public long getCacheUpdateTime() {
        return getLong("key_cache_update_time", 0);
    }

    public void setCacheUpdateTime(long value) {
        putLong("key_cache_update_time", value);
    }

    public long getThresholdRandomTime() {
        // The -1 default lets callers tell a never-set time from a stored zero.
        return getLong("key_threshold_random_time", -1);
    }

    public void setThresholdRandomTime(long value) {
        putLong("key_threshold_random_time", value);
    }

    public int getThresholdRandom() {
        return getInt("key_threshold_random", 0);
    }

    public void setThresholdRandom(int value) {
        putInt("key_threshold_random", value);
    }

    public int getPreviousVersionCode() {
        return getInt("key_previous_version_code", 0);
    }

    public void markPreviousVersionMigrated() {
        putInt("key_previous_version_code", 253);
    }

    public void setNewUser(boolean value) {
        putBoolean("key_is_new_user", value);
    }

    public boolean isV1ToV2UpdateUser() {
        return getBoolean("key_is_v1_to_v2_update_user", false);
    }

    public void setV1ToV2UpdateUser(boolean value) {
        putBoolean("key_is_v1_to_v2_update_user", value);
    }

    public boolean isConfirmRestoreVcf() {
        return getBoolean("key_is_confirm_restore_vcf", false);
    }

    public void setConfirmRestoreVcf(boolean value) {
        putBoolean("key_is_confirm_restore_vcf", value);
    }

    public boolean isInitialized() {
        return getBoolean("key_is_initialized", false);
    }

    public void setInitialized(boolean value) {
        putBoolean("key_is_initialized", value);
    }

    public void setTutorialShown(boolean value) {
        putBoolean("key_showed_tutorial", value);
    }

    public boolean isTutorialShown() {
        // The default true applies only when the key is missing. Because getInstance seeds false
        // through putDefaults, a fresh install reports false.
        return getBoolean("key_showed_tutorial", true);
    }

    public boolean isFirstWakeupLogSent() {
        return getBoolean("key_is_sent_first_wakeup_log", false);
    }

    public void setFirstWakeupLogSent(boolean value) {
        putBoolean("key_is_sent_first_wakeup_log", value);
    }

    public boolean isSysaLiaSettingsDialogShown() {
        return getBoolean("key_is_shown_first_backup_settings_dialog", false);
    }

    public void setSysaLiaSettingsDialogShown(boolean value) {
        putBoolean("key_is_shown_first_backup_settings_dialog", value);
    }

    public void setBoxUser(boolean value) {
        putBoolean("key_box_user_flag", value);
    }

    public boolean isBoxUser() {
        return getBoolean("key_box_user_flag", false);
    }

    public void setUnlimitedUser(boolean value) {
        putBoolean("key_is_unlimited_user", value);
    }

    public boolean isRegularBackupTarget(String type) {
        // The type becomes the key suffix, for example "video" reads
        // key_is_regular_backup_target_video; unknown types default to true.
        return getBoolean(String.format("key_is_regular_backup_target_%s", type), true);
    }

    public void setRegularBackupTarget(String type, boolean value) {
        putBoolean(String.format("key_is_regular_backup_target_%s", type), value);
    }

    public boolean isRegularBackupSetting() {
        // The fallback is false, but putDefaults seeds true, so this fallback is reached only if
        // the key is removed.
        return getBoolean("key_regular_backup_setting", false);
    }

    public boolean isRegularBackupSettingByUser() {
        return getBoolean("key_regular_backup_setting_by_user", false);
    }

    public void setRegularBackupSetting(boolean value) {
        putBoolean("key_regular_backup_setting", value);
    }

    public void setRegularBackupSettingByUser(boolean value) {
        putBoolean("key_regular_backup_setting_by_user", value);
    }

    public boolean isRegularBackupWifiOnly() {
        return getBoolean("key_regular_backup_is_wifi_only", false);
    }

    public void setRegularBackupWifiOnly(boolean value) {
        putBoolean("key_regular_backup_is_wifi_only", value);
    }

    public int getRegularBackupWeeks() {
        return getInt("key_regular_backup_setting_weeks", UNSET);
    }

    public int getRegularBackupStartHour() {
        return getInt("key_regular_backup_start_hour", UNSET);
    }

    public int getRegularBackupStartMinute() {
        return getInt("key_regular_backup_start_minute", UNSET);
    }

    public int getMobileUploadLimitMb() {
        // Falls back to 10 when no limit has been stored.
        return getInt("key_regular_backup_mobile_upload_limit_mb_size", 10);
    }

    public void setMobileUploadLimitMb(int value) {
        putInt("key_regular_backup_mobile_upload_limit_mb_size", value);
    }

    public long getLastLogoutTime() {
        return getLong("key_is_last_logout_time", -1);
    }

    public boolean hasLastLogoutTime() {
        // Relies on -1 being the getter's fallback for a never-stored logout time.
        return getLastLogoutTime() != -1;
    }

    public void setLastLogoutTime(long value) {
        putLong("key_is_last_logout_time", value);
    }

    public boolean isBackupReportNotification() {
        return getBoolean("key_backup_report_notification", true);
    }

    public void setBackupReportNotification(boolean value) {
        putBoolean("key_backup_report_notification", value);
    }

    public void setRootFolderUniqId(String value) {
        putString("key_root_folder_uniq_id", value);
    }

    public String getRootFolderUniqId() {
        return getString("key_root_folder_uniq_id", null);
    }

    public String getInstallReferrer() {
        return getString("key_install_referrer", "");
    }

    public void setInstallReferrer(String value) {
        putString("key_install_referrer", value);
    }

    public void setNoWifiErrorLastTime(long value) {
        putLong("key_show_no_wifi_error_last_time", value);
    }

    public long getNoWifiErrorLastTime() {
        return getLong("key_show_no_wifi_error_last_time", 0);
    }

    /**
     * リセットする
     */
    public void resetDefaults() {
        // SharedPreferences applies clear before any put in the same editor regardless of call
        // order. So all keys are wiped and then the defaults, including key_is_default_set false,
        // are written. apply saves asynchronously.
        SharedPreferences.Editor editor = getPreferences().edit();
        putDefaults(editor);
        editor.clear();
        editor.apply();
    }

    /**
     * 設定情報を消す
     */
    public void resetPreferences() {
        SharedPreferences preferences = getPreferences();
        // The preserved values are read from the current preferences before the clear takes
        // effect, so they survive it.
        SharedPreferences.Editor editor = preferences.edit();

        // 以下の設定値は残す
        putDefaults(editor);
        editor.putInt("key_previous_version_code", preferences.getInt("key_previous_version_code", 0));
        editor.putInt("key_stored_previous_version_code", preferences.getInt("key_stored_previous_version_code", 0));
        editor.putInt("key_stored_current_version_code", preferences.getInt("key_stored_current_version_code", 0));
        editor.putBoolean("key_is_new_user", preferences.getBoolean("key_is_new_user", true));
        editor.putBoolean("key_is_v1_to_v2_update_user", preferences.getBoolean("key_is_v1_to_v2_update_user", false));
        // This put comes after putDefaults wrote false for the same key, and the later put wins,
        // so the user's tutorial state is kept.
        editor.putBoolean("key_showed_tutorial", preferences.getBoolean("key_showed_tutorial", true));

        editor.clear();
        editor.apply();
    }

    public boolean isFirstLaunchSinceVersionUp() {
        return getBoolean("key_is_first_launch_since_version_up", false);
    }

    public void setFirstLaunchSinceVersionUp(boolean value) {
        putBoolean("key_is_first_launch_since_version_up", value);
    }

    public int getUpdateInfoVersionCode() {
        return getInt("key_update_info_version_code", UNSET);
    }

    public void setUpdateInfoVersionCode(int value) {
        putInt("key_update_info_version_code", value);
    }

    /**
     * 「復元したバージョン」を取得する。
     */
    public int getMigrationVersion() {
        // 端末のバージョンコードとストアのバージョンコードが一致したらもうマイグレーション済み
        if (isCurrentVersionMigrated()) {
            // After migration the stored previous code holds the version migrated from.
            return getStoredPreviousVersionCode();
        }

        int storedCurrentVersionCode = getStoredCurrentVersionCode();
        int previousVersionCode = getPreviousVersionCode();

        // ストアにバージョンコードが記録されていない場合、再初期化前のバージョンコードを返す
        if (storedCurrentVersionCode == 0 && previousVersionCode > 0) {
            // For example, stored current 0 with previous version code 40 returns 40.
            return previousVersionCode;
        }

        return storedCurrentVersionCode;
    }

    /**
     * Does nothing once the stored current code is already 253. Example: stored current 0, stored
     * previous 0 and previous 40 set the v1-to-v2 flag (40 is within 1 to 64), store previous 40,
     * stamp current 253 and mark first launch. With stored current 200, stored previous becomes
     * 200 instead.
     */
    public void migrateVersionCodes() {
        if (isCurrentVersionMigrated()) {
            return;
        }

        int storedCurrentVersionCode = getStoredCurrentVersionCode();
        int storedPreviousVersionCode = getStoredPreviousVersionCode();
        int previousVersionCode = getPreviousVersionCode();

        if (previousVersionCode > 0 && previousVersionCode <= 64) {
            setV1ToV2UpdateUser(true);
        }

        // ストアに前回のバージョンが記録されていない場合、再初期化前のバージョンを記録する
        if (storedCurrentVersionCode == 0 && storedPreviousVersionCode == 0 && previousVersionCode > 0) {
            setStoredPreviousVersionCode(previousVersionCode);
        } else {
            setStoredPreviousVersionCode(storedCurrentVersionCode);
        }
        // Stamped after the previous code has been shifted, so the guard at the top blocks any
        // second shift that would overwrite it.
        setStoredCurrentVersionCode(253);
        setFirstLaunchSinceVersionUp(true);
    }
}
