/*
 * Extends FileProvider so that shared backup media get a readable display name and MIME type. A
 * uri whose path contains "media_original" or "media_standard" counts as media. Its last path
 * segment is looked up by md5 in the BoxMediaFile cache, and the stored file name is used,
 * rewritten to .jpeg for live photos and for HEIF on standard paths. getType and the DISPLAY_NAME
 * column of query both use that name. Other uris fall through to FileProvider's own handling.
 */
package jp.co.weltalin.android.ybackup.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import app.core.ComponentFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;

import app.files.FileHelper;

/**
 * メディアファイルのShareのためにファイル名返却しファイルを提供するクラスです。
 */
public class ShareFileProvider extends FileProvider {

    /**
     * Columns that query adds when the caller passes no projection.
     */
    private static final String[] defaultColumns = {
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE
    };

    /**
     * URIからMediaFileのファイル名を解決します
     *
     * @param uri URI, uri.lastPath がMediaFileのUUID、uri.path が "/media_original/" 又は "/media_standard/" を含むことを期待します。
     * @return UUIDに対応したDBを検索し、MediaFileに対応するファイル名を返します。
     */
    private String resolveFileName(@NonNull Uri uri) {
        String path = uri.getPath();
        String uuid = uri.getLastPathSegment();
        if (null == path || null == uuid) {
            return null;
        }
        // A segment that already has an extension is returned unchanged, with no cache lookup.
        if (FileHelper.hasExtension(uuid)) {
            // すでに拡張子がついている場合は変換不要
            return uuid;
        }

        Context context = getContext();
        if (null == context) {
            return uuid;
        }

        List<BoxMediaFile> fileList = ComponentFactory.createBoxMediaFileCache(context).findByMd5(uuid);

        // When the cache has no match, the raw segment is used as the name.
        if (fileList.isEmpty()) {
            return uuid;
        }
        // Only the first match is used. The live photo check runs before the HEIF check, so a live
        // photo is always renamed by replaceLivePhotoName.
        BoxMediaFile file = fileList.get(0);
        if (file.isLivePhoto()) {
            return replaceLivePhotoName(file.getFileName());
        }
        // HEIF files become .jpeg only on standard paths. On original paths they keep their stored
        // name.
        if (file.isHeif() && isStandardPath(path)) {
            return replaceHeicExtension(file.getFileName());
        }
        return file.getFileName();
    }

    /**
     * @return boolean true:バックアップ用Uriと判定, false:それ以外
     */
    private boolean isMediaUri(@NonNull Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        return isStandardPath(path) || isOriginalPath(path);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Media MIME types come from the lowercased extension of the resolved name through
        // MimeTypeMap. For example, "IMG.HEIC" on a standard path resolves to "IMG.jpeg" and then
        // to "image/jpeg". An unknown extension falls back to "application/octet-stream".
        if (isMediaUri(uri)) {
            String fileName = resolveFileName(uri);
            if (fileName == null) {
                return null;
            }
            String extension = FileHelper.getExtension(fileName);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (type != null) {
                return type;
            }
            return "application/octet-stream";
        }
        return super.getType(uri);
    }

    /**
     * Substring match anywhere in the path, not only in one segment.
     */
    boolean isOriginalPath(String path) {
        return path.contains("media_original");
    }

    boolean isStandardPath(String path) {
        return path.contains("media_standard");
    }

    /**
     * Case-insensitive, and only at the end of the name: "a.HEIF" becomes "a.jpeg", while
     * "a.heic.txt" is unchanged.
     */
    String replaceHeicExtension(String fileName) {
        return fileName.replaceAll("(?i)\\.(heic|heif)$", ".jpeg");
    }

    /**
     * 名前から .LivePhoto*.yjMultiFile拡張子を削除し、拡張子を .jpegにします。
     * 例えば Sample File.LivePhoto-Recovered Copy 4.yjmultiFile は、Sample File.jpeg になります。
     */
    String replaceLivePhotoName(String fileName) {
        return fileName.replaceAll("(?i)\\.livephoto(.*)\\.yjmultifile$", ".jpeg");
    }

    /**
     * Wraps FileProvider's cursor in a MatrixCursor and copies every cell as a string.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }
        boolean isMediaProvider = isMediaUri(uri);
        // The columns are the union of the projection (or the default columns) and the base
        // cursor's columns. A LinkedHashSet removes duplicates and keeps the projection order first.
        HashSet<String> cols = new LinkedHashSet<>();
        cols.addAll(Arrays.asList(projection == null ? defaultColumns : projection));
        cols.addAll(Arrays.asList(cursor.getColumnNames()));
        String[] columns = cols.toArray(new String[cols.size()]);
        MatrixCursor ret = new MatrixCursor(columns, cursor.getCount());

        // Per cell: for media uris, DISPLAY_NAME is replaced by the resolved name. Otherwise a
        // column present in the base cursor is copied. MIME_TYPE is computed by getType only when
        // the base cursor lacks it. Any remaining column gets null.
        while (cursor.moveToNext()) {
            MatrixCursor.RowBuilder builder = ret.newRow();
            for (String col : columns) {
                int index = cursor.getColumnIndex(col);
                if (isMediaProvider && OpenableColumns.DISPLAY_NAME.equals(col)) {
                    builder.add(resolveFileName(uri));
                } else if (index >= 0) {
                    builder.add(cursor.getString(index));
                } else if (MediaStore.MediaColumns.MIME_TYPE.equals(col)) {
                    builder.add(getType(uri));
                } else {
                    builder.add(null);
                }
            }
        }
        // The base cursor is closed once its rows are copied, and only the copy is returned.
        cursor.close();
        return ret;
    }
}
