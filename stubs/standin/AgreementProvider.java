// Stand-in for the carrier set-up app's agreement provider
// (content://jp.co.weltalin.android.ymsetupcore.agreementprovider/), which app/permissions/AgreementManager
// reads and updates. Another app, not this one: tests and the start command register it in Robolectric with
// Robolectric.setupContentProvider(AgreementProvider.class, AgreementProvider.AUTHORITY).
// Rows are (package name, "true"/"false") plus the "_DECIDED" marker, as AgreementManager reads columns 0 and 1;
// an update stores each package's value and marks the agreements decided.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgreementProvider extends ContentProvider {

    public static final String AUTHORITY = "jp.co.weltalin.android.ymsetupcore.agreementprovider";
    public static final String DECIDED = "_DECIDED";

    private static final Map<String, String> rows = new LinkedHashMap<>();

    /** Lists a package as the set-up app knows it, agreed or not. */
    public static synchronized void putPackage(String packageName, boolean agreed) {
        rows.put(packageName, String.valueOf(agreed));
    }

    public static synchronized void setDecided(boolean decided) {
        rows.put(DECIDED, String.valueOf(decided));
    }

    public static synchronized String valueOf(String packageName) {
        return rows.get(packageName);
    }

    public static synchronized void clear() {
        rows.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"package", "value"});
        synchronized (AgreementProvider.class) {
            for (Map.Entry<String, String> row : rows.entrySet()) {
                cursor.addRow(new Object[] {row.getKey(), row.getValue()});
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        synchronized (AgreementProvider.class) {
            for (String key : values.keySet()) {
                rows.put(key, String.valueOf(values.get(key)));
                count++;
            }
            if (count > 0) {
                rows.put(DECIDED, "true");
            }
        }
        return count;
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
}
