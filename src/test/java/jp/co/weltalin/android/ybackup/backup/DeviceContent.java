/*
 * Registers two ContentProviders in Robolectric under the MediaStore and Contacts authorities, and
 * lets tests fill them before the app scans. Media keeps rows in memory and writes each added file
 * to the cache dir. A query returns the rows whose table matches the query URI, with the requested
 * columns. A file open returns a read-only descriptor and can first run a one-shot hook set by
 * onUpload. Contacts lists lookup keys and, when one is opened, writes that vCard to a file and
 * serves it. install has to run before the app queries, since setupContentProvider is what
 * connects the app's resolver calls to these instances.
 */
package jp.co.weltalin.android.ybackup.backup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's photos, videos and contacts for the tests: the MediaStore ("media") and Contacts
 * ("com.android.contacts") providers, hosted in Robolectric and answering the queries and opens the
 * app makes, from files the test puts there.
 */
final class DeviceContent {

    private final Media media;
    private final Contacts contacts;

    /**
     * Runs once, when the app opens the file of that name to upload it (the scan reads it with
     * requireOriginal): to act in the middle of a run.
     */
    void onUpload(String name, Runnable action) {
        // Keyed by display name; a second hook for the same name replaces the first, and openFile
        // removes a hook when it runs it.
        media.onOpen.put(name, action);
    }

    private DeviceContent() {
        // setupContentProvider creates each provider and registers it under the authority, so the
        // app's resolver queries and opens reach these instances.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    static DeviceContent install() {
        return new DeviceContent();
    }

    Uri addPhoto(String name, byte[] bytes) {
        return media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/", name, bytes);
    }

    Uri addVideo(String name, byte[] bytes) {
        return media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", name, bytes);
    }

    void addContact(String lookupKey, String fullName) {
        // A vCard 3.0 with CRLF line endings; N puts the full name in the first field and leaves
        // the others empty.
        contacts.vcards.put(lookupKey, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + fullName + "\r\nN:" + fullName
                + ";;;;\r\nEND:VCARD\r\n");
    }

    /** A file of the given size whose bytes differ from any other made with another seed. */
    static byte[] bytes(int size, int seed) {
        // Byte i is i * 31 + seed truncated to 8 bits, e.g. size 3 with seed 2 gives {2, 33, 64}.
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    public static class Media extends ContentProvider {
        /**
         * Each row holds its values in the same order as the names array in query.
         */
        private final List<Object[]> rows = new ArrayList<>();
        private final Map<Long, File> files = new LinkedHashMap<>();
        private final Map<String, Runnable> onOpen = new LinkedHashMap<>();

        Uri add(Uri table, String relativePath, String name, byte[] bytes) {
            // Ids come from one counter shared by photos and videos, so they run 1, 2, 3 across
            // both tables and openFile can find a file by id alone.
            long id = files.size() + 1;
            // Named device_<id>_<name>; openFile reads the display name back from this form.
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "device_" + id + "_" + name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            files.put(id, file);
            // Removes the trailing slash and keeps the last segment: "DCIM/Camera/" gives "Camera"
            // and "Movies/" gives "Movies". relativePath must end in '/'.
            String bucket = relativePath.substring(0, relativePath.length() - 1);
            bucket = bucket.substring(bucket.lastIndexOf('/') + 1);
            // DATE_MODIFIED is stored in seconds, and SIZE as a long.
            rows.add(new Object[]{table.toString(), id, file.lastModified() / 1000, (long) bytes.length, bucket, name,
                    relativePath, MediaStore.VOLUME_EXTERNAL_PRIMARY, file.getAbsolutePath()});
            return ContentUris.withAppendedId(table, id);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] names = {"table", MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.VOLUME_NAME, MediaStore.MediaColumns.DATA};
            // The cursor has exactly the projection's columns; a requested column missing from
            // names is left null, and a null projection is not handled.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                // The whole query URI must equal the row's table string, so a query on a URI with
                // an id or parameters appended matches nothing.
                if (!uri.toString().equals(row[0])) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    for (int j = 0; j < names.length; j++) {
                        if (names[j].equals(projection[i])) {
                            values[i] = row[j];
                        }
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is looked up by id only, whichever table the URI names.
            File file = files.get(ContentUris.parseId(uri));
            if (file == null) {
                throw new FileNotFoundException(uri.toString());
            }
            // An open with requireOriginal leaves the hook pending; any other open removes it and
            // runs it. indexOf('_', 7) skips "device_" and finds the underscore after the id, e.g.
            // "device_12_a.jpg" gives "a.jpg". The hook runs on the caller's thread before the
            // descriptor is returned.
            Runnable action = uri.getQueryParameter("requireOriginal") != null ? null
                    : onOpen.remove(file.getName().substring(file.getName().indexOf('_', 7) + 1));
            if (action != null) {
                action.run();
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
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

    public static class Contacts extends ContentProvider {
        private final Map<String, String> vcards = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One LOOKUP_KEY column with one row per contact, in insertion order; projection and
            // selection are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.LOOKUP_KEY});
            for (String key : vcards.keySet()) {
                cursor.addRow(new Object[]{key});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI's last path segment is used as the lookup key.
            String vcard = vcards.get(uri.getLastPathSegment());
            if (vcard == null) {
                throw new FileNotFoundException(uri.toString());
            }
            // The file is written again on every open, so it always holds the current vCard for
            // that key.
            File file = new File(getContext().getCacheDir(), "vcard_" + uri.getLastPathSegment());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(vcard.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Write failures are rethrown as FileNotFoundException, the only checked exception
                // openFile declares.
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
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
}
