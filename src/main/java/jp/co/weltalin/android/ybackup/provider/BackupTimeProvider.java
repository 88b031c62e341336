/*
 * Read-only content provider that returns the time of the previous backup, read from
 * BackupStatusPreferences, as a one-row cursor shaped by the caller's projection. Only query
 * returns data; the other operations return null or 0.
 */
package jp.co.weltalin.android.ybackup.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import app.backup.BackupStatusPreferences;

import app.provider2.LoggingProvider;

/**
 * バックアップ日時を取得するプロバイダです。
 */
public class BackupTimeProvider extends LoggingProvider {

    /**
     * 前回バックアップ日時取得用URI
     */
    public static final Uri previousBackupTimeUri = Uri.parse("content://jp.co.weltalin.android.ybackup.provider.backup.info/previous_backup_time");

    /**
     * Returns null for a null uri, a null or empty projection, a missing context, a uri other than
     * previousBackupTimeUri, or any exception while reading preferences. Otherwise the row has one
     * cell per projection column. Only "previous_backup_time" is filled and every other cell stays
     * null. For example, projection {"x", "previous_backup_time"} gives the row {null, time}.
     */
    @Nullable
    @Override
    public Cursor query(@Nullable Uri uri, @Nullable String[] strings, @Nullable String s, @Nullable String[] strings1, @Nullable String s1) {
        logProviderCall("BackupTimeProvider");

        if (null == uri) {
            return null;
        }
        if (null == strings) {
            return null;
        }
        if (1 > strings.length) {
            return null;
        }

        Context context = getContext();
        if (null == context) {
            return null;
        }
        Context applicationContext = context.getApplicationContext();

        try {
            BackupStatusPreferences preferences = new BackupStatusPreferences(applicationContext);
            long backupTime = preferences.getPreviousTime();
            // The preferences are read before this check, so a non-matching uri still reads them
            // and then falls through to return null.
            if (previousBackupTimeUri.equals(uri)) {
                // projectionに合わせた、appInfoを作成し、cursorに渡す
                Long[] appInfoList = new Long[strings.length];
                for (int i = 0; i < appInfoList.length; i++) {
                    if ("previous_backup_time".equals(strings[i])) {
                        appInfoList[i] = backupTime;
                    }
                }

                MatrixCursor cursor = new MatrixCursor(strings);
                cursor.addRow(appInfoList);
                return cursor;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Nothing is set up here, because each query builds its own preferences object.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public String getType(@Nullable Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@Nullable Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(@Nullable Uri uri, @Nullable String s, @Nullable String[] strings) {
        return 0;
    }

    @Override
    public int update(@Nullable Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
        return 0;
    }
}
