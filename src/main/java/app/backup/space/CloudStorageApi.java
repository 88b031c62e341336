/*
 * Operations a backup client needs against remote storage: deleting one or many objects,
 * downloading to a path or a writer, downloading with retries and renaming, listing one folder
 * page, creating a folder and uploading a file. Every method reports failure as a
 * BoxObjectException.
 */
package app.backup.space;

import app.backup3.UriStreamWriter;

import java.io.File;
import java.util.List;

import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;

public interface CloudStorageApi {
    void deleteObject(String objectId) throws BoxObjectException;

    void downloadAndRename(String localPath, String renamedPath, String objectId) throws BoxObjectException;

    void downloadToWriter(UriStreamWriter writer, String objectId) throws BoxObjectException;

    void downloadObject(String localPath, String objectId) throws BoxObjectException;

    /**
     * maxRetries limits how many extra tries follow the first, and retryDelayMillis is the wait
     * before each of them.
     */
    void downloadWithRetry(RectSize size, String localPath, String objectId, int maxRetries, long retryDelayMillis) throws BoxObjectException;

    PagedResult<MediaItem> listFolder(String folderId, String objectId, int limit, int offset) throws BoxObjectException;

    void createFolder(String folderId) throws BoxObjectException;

    void uploadFile(String objectId, File file, String hash, String hash2) throws BoxObjectException;

    OperationResult deleteObjects(List<String> objectIds) throws BoxObjectException;

    void downloadWithRetryAndRename(RectSize size, String localPath,
                                    String renamedPath, String objectId, int maxRetries, long retryDelayMillis) throws BoxObjectException;

}
