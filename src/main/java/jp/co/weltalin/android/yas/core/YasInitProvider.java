package jp.co.weltalin.android.yas.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Starts the YAS core with the app's process: Android creates the providers of the manifest before
 * the Application's onCreate. It initializes YasLogger with the application context; until this has
 * run, CoreLogger drops every log. The repeating flush starts when an activity does (ActivityMonitor).
 */
public class YasInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // YasLogger.init passes the backend's exceptions on, so they are caught here and the app's
        // start goes on without the logger.
        try {
            YasLogger.getInstance().init(getContext().getApplicationContext());
        } catch (Throwable e) {
            CoreLog.error("YASCoreLoggerの初期化に失敗しました。ログは送信されません。");
            CoreLog.printStackTrace(e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
