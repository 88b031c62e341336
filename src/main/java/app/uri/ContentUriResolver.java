/*
 * Resolves files and URI strings to content URIs through the ContentResolver. findMediaUri looks
 * up a file's MediaStore row by absolute path, and getProviderUri delegates to the UriProvider.
 * resolveUri parses the string and confirms by query that it yields at least one row. Every
 * failure path in these three methods ends in FileNotFoundException.
 */
package app.uri;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.fileshare.UriProvider;
import app.media.index.DelegatingMediaRepository;
import app.util.StorageUtils;
import box.cache.ForwardingCacheStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * ContentUriResolver is an implementation of UriResolver using Android's ContentResolver.
 *
 */
public class ContentUriResolver implements UriResolver {
    private DelegatingMediaRepository fileLookup;
    private ContentResolver contentResolver;
    private ForwardingCacheStore uriBuilder;
    private UriProvider providerResolver;

    public ContentUriResolver(DelegatingMediaRepository fileLookup,
                              ContentResolver resolver,
                              ForwardingCacheStore provider,
                              UriProvider uriProvider) {
        this.fileLookup = fileLookup;
        this.contentResolver = resolver;
        this.uriBuilder = provider;
        this.providerResolver = uriProvider;
    }

    /**
     * Parses given uriString into Uri.
     *
     * @param uriString uri to parse
     * @param isOriginalUriRequired whether the parsed uri is to be wrapped with MediaStore.setRequireOriginal
     * @return parsed Uri or null if the parsing was not possible
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri parseUri(String uriString, boolean isOriginalUriRequired) {
        // Null or empty input gives null, which resolveUri turns into FileNotFoundException.
        if (TextUtils.isEmpty(uriString)) {
            return null;
        }
        // A plain parse is used on legacy storage or when the original is not required; only
        // otherwise is the URI wrapped with setRequireOriginal.
        if (StorageUtils.isLegacyExternalStorage()) {
            return Uri.parse(uriString);
        } else if (!isOriginalUriRequired) {
            return Uri.parse(uriString);
        } else {
            try {
                return MediaStore.setRequireOriginal(Uri.parse(uriString));
            } catch (UnsupportedOperationException operationException) {
                return null;
            }
        }
    }

    @Override
    public Uri findMediaUri(File localFile) throws FileNotFoundException {
        if (!localFile.exists()) {
            throw new FileNotFoundException();
        }

        Uri baseUri = MediaStore.Files.getContentUri("external");

        Cursor localFileCursor = null;
        try {
            String [] projection = new String[] {MediaStore.Files.FileColumns._ID};
            String selection = MediaStore.Files.FileColumns.DATA + " = ?";
            String[] selectionArgs = new String[]{localFile.getAbsolutePath()};
            localFileCursor = contentResolver.query(baseUri, projection, selection, selectionArgs, null);

            if (localFileCursor != null && localFileCursor.moveToFirst()) {
                int idIndex = localFileCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                long id = localFileCursor.getLong(idIndex);
                return MediaStore.Files.getContentUri("external", id);
            }

            // Reached when the query returns no cursor or no row.
            throw new FileNotFoundException();
        } finally {
            // Runs on both the return and the throw paths, so the cursor is released either way.
            if (localFileCursor != null && !localFileCursor.isClosed()) {
                localFileCursor.close();
            }
        }
    }

    @Override
    public Uri getProviderUri(File localFile) throws FileNotFoundException {
        if (!localFile.exists()) {
            throw new FileNotFoundException();
        }
        return providerResolver.getUri(localFile);
    }

    @Override
    public Uri resolveUri(String uriString, boolean isOriginalUriRequired) throws FileNotFoundException {
        Uri uri = parseUri(uriString, isOriginalUriRequired);
        if (uri == null) {
            throw new FileNotFoundException();
        }
        Cursor metadataCursor = null;
        try {
            metadataCursor = contentResolver.query(uri, null, null, null, null);
            if (metadataCursor == null || !metadataCursor.moveToFirst()) {
                throw new FileNotFoundException();
            }
            return uri;
        } finally {
            if (metadataCursor != null && !metadataCursor.isClosed()) {
                metadataCursor.close();
            }
        }
    }

}
