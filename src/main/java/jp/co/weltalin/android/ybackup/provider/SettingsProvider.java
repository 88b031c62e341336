/*
 * Read-only content provider that reports the automatic backup settings held in GlobalConfig, as
 * strings in a one-row cursor shaped by the caller's projection. getType, insert, delete and
 * update do nothing and return null or 0.
 */
package jp.co.weltalin.android.ybackup.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import app.backup2.GlobalConfig;

import app.provider2.LoggingProvider;

/**
 * 自動バックアップ設定を取得するプロバイダです。
 */
public class SettingsProvider extends LoggingProvider {

    /**
     * 自動バックアップ設定でのバックアップ設定情報取得用URI
     */
    public static final Uri regularBackupUri = Uri.parse("content://jp.co.weltalin.android.ybackup.provider.settings/regular_backup");

    /**
     * Returns null only for a null uri or projection. Otherwise a cursor with the projection's
     * columns is always returned. It has a row only when the uri equals regularBackupUri.
     */
    @Nullable
    @Override
    public Cursor query(@Nullable Uri uri, @Nullable String[] strings, @Nullable String s, @Nullable String[] strings1, @Nullable String s1) {
        logProviderCall("SettingsProvider");

        if (null == uri || null == strings) {
            return null;
        }

        // Created before the uri check, so any other uri gets an empty cursor that still has the
        // requested columns.
        MatrixCursor cursor = new MatrixCursor(strings);

        // Reuses an existing GlobalConfig instance when one exists, and otherwise obtains it with
        // the provider's context.
        GlobalConfig globalConfig = GlobalConfig.peekInstance();
        if (null == globalConfig) {
            globalConfig = GlobalConfig.getInstance(getContext());
        }

        if (uri.equals(regularBackupUri)) {
            // Each known column name is mapped to a GlobalConfig value through String.valueOf. An
            // unknown name gets the literal string "null", not a null cell. For example,
            // {"regular_backup_is_wifi_only", "foo"} gives {"true" or "false", "null"}.
            String[] settingList = new String[strings.length];
            for (int i = 0; i < strings.length; i++) {
                if (strings[i].equals("regular_backup_setting")) {
                    settingList[i] = String.valueOf(globalConfig.isRegularBackupSetting());
                } else if (strings[i].equals("regular_backup_setting_by_user")) {
                    settingList[i] = String.valueOf(globalConfig.isRegularBackupSettingByUser());
                } else if (strings[i].equals("regular_backup_is_wifi_only")) {
                    settingList[i] = String.valueOf(globalConfig.isRegularBackupWifiOnly());
                } else if (strings[i].equals("regular_backup_setting_weeks")) {
                    settingList[i] = String.valueOf(globalConfig.getRegularBackupWeeks());
                } else if (strings[i].equals("regular_backup_start_hour")) {
                    settingList[i] = String.valueOf(globalConfig.getRegularBackupStartHour());
                } else if (strings[i].equals("regular_backup_start_minute")) {
                    settingList[i] = String.valueOf(globalConfig.getRegularBackupStartMinute());
                } else {
                    settingList[i] = "null";
                }
            }
            cursor.addRow(settingList);
        }

        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public String getType(@Nullable Uri uri) {
        // not support
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@Nullable Uri uri, @Nullable ContentValues contentValues) {
        // not support
        return null;
    }

    @Override
    public int delete(@Nullable Uri uri, @Nullable String s, @Nullable String[] strings) {
        // not support
        return 0;
    }

    @Override
    public int update(@Nullable Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
        // not support
        return 0;
    }
}
