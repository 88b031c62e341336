/*
 * Content provider that returns the shared ID and its saved timestamp, both read through
 * YJPvLibrary, to callers whose first signing certificate matches this app's. onCreate registers
 * one URI under code 0; its authority is this app's package name plus ".appsharedidprovider", with
 * path CONTENT_PATH. query checks the signature, then matches the URI, and returns a cursor with
 * both columns. The write operations and getType throw UnsupportedOperationException.
 */
package jp.co.weltalin.android.customlog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import jp.co.weltalin.customlogpv.YJPvLibrary;

/**
 * アプリ共通IDを提供するための、ContentProviderです。
 * <p>
 * アプリ共通IDへのアクセスは、同じ署名を持つアプリからのアクセスのみに制限されています。<br>
 * アプリ共通IDへのアクセスにはContentProviderのURIを指定することでアクセスできます。
 * <p>
 * 例）"content://{packageName}.appsharedidprovider/appsharedid"
 * <p>
 * 取得する値は２つ
 * <ul>
 * <li>共通ID</li>
 * <li>保存されたタイムスタンプ</li>
 * </ul>
 * <p>
 * ContentProviderのauthoritiesにはpackageNameに.appsharedidproviderを接続した文字列を指定してください。<br>
 * <p>
 * <ul>
 * <li>{@literal <provider}</li>
 * <li>android:name=".CustomLogAppSharedIdProvider"</li>
 * <li>android:authorities="{packageName}.appsharedidprovider" /></li>
 * </ul>
 * @see YJPvLibrary#getSharedBCookieFromPreferences(Context)
 */

public class CustomLogAppSharedIdProvider extends ContentProvider {

    /**
     * ユーザーＩＤのカラム名
     * @see {@link YJPvLibrary#getSharedBCookieFromPreferences(Context)}
     */
    public static final String COLUMN_APP_SHARED_ID = "app_shared_id";
    /**
     * ユーザーＩＤのタイムスタンプのカラム名
     * @see {@link YJPvLibrary#getSharedBCookieTimestampFromPreferences(Context)}
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";
    /**
     * アプリ共通IDを提供するContentProviderのパス
     */
    public static final String CONTENT_PATH = "appsharedid";

    /**
     * The matcher is static, so it and its registered URI are shared by every instance in the
     * process. query depends on onCreate having added the entry.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private void initializeUriMatching() {
        uriMatcher.addURI(getContext().getPackageName() + ".appsharedidprovider", CONTENT_PATH, 0);
    }

    /**
     * Compares the first signer of the caller with the first signer of this app by their char
     * strings. On Android P and later the signers come from signingInfo, and from signatures
     * before that. Any exception, such as an unknown or null calling package, gives false.
     */
    private boolean isValidSignature() {
        PackageManager pm = getContext().getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo callerPackageInfo = pm.getPackageInfo(getCallingPackage(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (callerPackageInfo != null && packageInfo != null && callerPackageInfo.signingInfo.getApkContentsSigners()[0].toCharsString()
                        .equals(packageInfo.signingInfo.getApkContentsSigners()[0].toCharsString())) {
                    return true;
                }
            } else {
                PackageInfo callerPackageInfo = pm.getPackageInfo(getCallingPackage(), PackageManager.GET_SIGNATURES);
                PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
                if (callerPackageInfo != null && packageInfo != null && callerPackageInfo.signatures[0].toCharsString()
                        .equals(packageInfo.signatures[0].toCharsString())) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // All write operations and getType throw, so the provider can only be queried.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        initializeUriMatching();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor is built before any check, so a URI that does not match still gets it back,
        // with the columns but no rows.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{COLUMN_APP_SHARED_ID, COLUMN_TIMESTAMP});

        //署名チェック
        if (!isValidSignature()) {
            // A failed signature check throws instead of returning an empty cursor, and it happens
            // before the URI is matched.
            throw new SecurityException("Accessed another app with invalid signature.");
        }

        String debugMessage = "";

        switch (uriMatcher.match(uri)) {
            // Code 0 is the only code that initializeUriMatching registers.
            case 0: {
                //アプリ共通IDとその保存時のタイムスタンプを共有します
                matrixCursor.addRow(new Object[] {
                        YJPvLibrary.getInstance().getSharedBCookieFromPreferences(getContext()),
                        YJPvLibrary.getInstance().getSharedBCookieTimestampFromPreferences(getContext()) });
                return matrixCursor;
            }
            case UriMatcher.NO_MATCH: {
                //mismatch of request URI
                debugMessage += "Not found the URI that matches the definition.";
                break;
            }
            default: {
                debugMessage += "Invalid URI.";
                break;
            }
        }
        
        // Only the mismatch paths reach this point; the message is logged and the empty cursor is
        // returned.
        CustomLogUtil.logDebug(debugMessage);
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
