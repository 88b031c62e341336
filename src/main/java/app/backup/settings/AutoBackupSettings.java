/*
 * Adapts GlobalConfig into the UserSettingsRepository view of automatic backup: which media kinds
 * are targets, whether reports are shown and how much mobile data may be used. Categories are
 * mapped to the type strings "vcf", "image" and "video" before lookup. The stored megabyte limit
 * is snapped to one of the BackupLimit tiers, and Wi-Fi-only mode forces the WIFI_ONLY tier.
 * Permission checks go to DeviceInfo, and display text comes from the Context's string resources.
 */
package app.backup.settings;

import android.content.Context;

import app.backup2.GlobalConfig;

import java.util.Arrays;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;

import app.media.MediaCategory;

import app.repository.UserSettingsRepository;

import device.DeviceInfo;

public class AutoBackupSettings implements UserSettingsRepository {

    /**
     * Each tier pairs a mobile upload cap with a warning size, both in megabytes; WIFI_ONLY uses 0
     * for both.
     */
    public enum BackupLimit {
        LIMIT_500MB(500, 100),
        LIMIT_100MB(100, 20),
        LIMIT_10MB(10, 2),
        WIFI_ONLY(0, 0);

        public final int limitMb;
        public final int warnMb;

        BackupLimit(int limitMb, int warnMb) {
            this.limitMb = limitMb;
            this.warnMb = warnMb;
        }

        public static List<BackupLimit> getAll() {
            return Arrays.asList(BackupLimit.values());
        }
    }

    private final GlobalConfig settings;
    private final Context context;
    private final DeviceInfo preferences;

    public AutoBackupSettings(GlobalConfig settings, Context context, DeviceInfo preferences) {
        this.settings = settings;
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Tiers are picked by thresholds, not exact match. 600 and 500 give LIMIT_500MB, 250 gives
     * LIMIT_100MB and 0 gives WIFI_ONLY. Anything else below 100, including 50 or a negative
     * value, gives LIMIT_10MB.
     */
    private BackupLimit getLimitForSize(int size) {
        if (size >= BackupLimit.LIMIT_500MB.limitMb) {
            return BackupLimit.LIMIT_500MB;
        }
        if (size >= BackupLimit.LIMIT_100MB.limitMb) {
            return BackupLimit.LIMIT_100MB;
        }

        if (size == 0) {
            return BackupLimit.WIFI_ONLY;
        }

        return BackupLimit.LIMIT_10MB;
    }

    @Override
    public boolean isEnabledFor(MediaCategory category) {
        String type;

        switch (category) {
            case ADDRESS_BOOK:
                type = "vcf";
                break;
            case IMAGE:
                type = "image";
                break;
            case VIDEO:
                type = "video";
                break;
            default:
                // Categories other than the three mapped ones always report disabled.
                return false;
        }
        return settings.isRegularBackupTarget(type);
    }

    public boolean isTypeAllowed(String type) {
        if ("vcf".equals(type)) {
            // Contacts need their own permission; every other type string, known or not, falls
            // back to the general access check.
            return preferences.hasContactsPermission();
        }

        return preferences.isAccessGranted();
    }

    @Deprecated
    public boolean isTypeEnabled(String type) {
        return settings.isRegularBackupTarget(type);
    }

    @Override
    public boolean isReportEnabled() {
        return settings.isBackupReportNotification();
    }

    public boolean isWifiOnly() {
        return settings.isRegularBackupWifiOnly();
    }

    public BackupLimit getLimit() {
        // Wi-Fi-only mode overrides the stored limit, so getLimit returns WIFI_ONLY whatever limit
        // was saved.
        int mb = isWifiOnly() ? 0 : settings.getMobileUploadLimitMb();
        return getLimitForSize(mb);
    }

    public String getLimitLabel() {
        return getLimitText(getLimit());
    }

    public String getLimitText(BackupLimit limit) {
        if (limit == BackupLimit.WIFI_ONLY) {
            return context.getString(R.string.item_text_settings_auto_backup_dialog_wifi_only);
        }
        // The format string receives the cap and then the warning size, e.g. 100 and 20 for
        // LIMIT_100MB.
        return String.format(context.getString(R.string.item_text_settings_auto_limit_val), limit.limitMb, limit.warnMb);
    }

    @Override
    public boolean isAutoBackupActive() {
        return settings.isRegularBackupSetting();
    }

    public void setEnabled(boolean enabled) {
        // Writes the backup-report notification flag, the same value isReportEnabled reads.
        settings.setBackupReportNotification(enabled);
    }

    public void setLimit(int sizeMb) {
        // Stores the raw value; it is mapped to a tier only when read back through getLimit.
        settings.setMobileUploadLimitMb(sizeMb);
    }

    @Deprecated
    public void setTypeEnabled(String type, boolean enabled) {
        settings.setRegularBackupTarget(type, enabled);
    }

    /**
     * These three helpers set only the vcf and image targets; the video target keeps its current
     * value.
     */
    public void enableContactsOnly() {
        settings.setRegularBackupTarget("vcf", true);
        settings.setRegularBackupTarget("image", false);
    }

    public void enableImagesOnly() {
        settings.setRegularBackupTarget("vcf", false);
        settings.setRegularBackupTarget("image", true);
    }

    public void enableAll() {
        settings.setRegularBackupTarget("vcf", true);
        settings.setRegularBackupTarget("image", true);
    }

    public void setWifiOnly(boolean enabled) {
        settings.setRegularBackupWifiOnly(enabled);
    }
}
