/*
 * Wraps one CloudStorageApi and forwards each interface call to it, so one storage object can be
 * shared across the process. The shared holder lives in a static field: getInstance creates it
 * around the first client it is passed, and clearInstance drops it so a later getInstance can
 * build a new one. Static methods re-export CloudStorageClient's request factories unchanged.
 */
package app.backup.space;

import java.io.File;
import java.util.List;

import api.photo.request.ApiRequest;
import api.photo.request.FileDownloadUrlRequest;
import api.photo.request.FileListRequest;
import api.photo.request.PhotoSearchRequest;
import api.photo.request.PhotoUploadRequest;
import api.photo.request.RenameFileRequest;

import app.backup3.UriStreamWriter;
import app.util.Preconditions;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;
import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;

public class CloudStorageHolder implements CloudStorageApi {
    /**
     * Every CloudStorageApi method forwards to this delegate with its arguments unchanged and
     * returns or throws whatever the delegate does.
     */
    private final CloudStorageApi delegate;
    private boolean active = false;
    /**
     * Shared holder: null until the first getInstance call, and null again after clearInstance.
     */
    private static CloudStorageHolder instance;

    private CloudStorageHolder(CloudStorageApi storage) {
        this.delegate = Preconditions.checkNotNull(storage);
    }

    /**
     * The static factories below only re-export CloudStorageClient's, so callers can build
     * requests through this class.
     */
    public static FileDownloadUrlRequest createDownloadUrlRequest(String objectId) {
        return CloudStorageClient.createDownloadUrlRequest(objectId);
    }

    public static FileListRequest createFolderRequest(String objectId) {
        return CloudStorageClient.createFolderRequest(objectId);
    }

    public static RenameFileRequest createCopyRequest(String objectId, String newName) {
        return CloudStorageClient.createCopyRequest(objectId, newName);
    }

    public static PhotoSearchRequest createListRequest(String objectId) {
        return CloudStorageClient.createListRequest(objectId);
    }

    public static PhotoUploadRequest createFileTransferRequest(String objectId, File file, String appVersion) throws PSApiClientException {
        return CloudStorageClient.createFileTransferRequest(objectId, file, appVersion);
    }

    public static PhotoUploadRequest createThumbnailRequest(String objectId, ApiRequest.ContentUriBody body, String fileName, String mimeType) {
        return CloudStorageClient.createThumbnailRequest(objectId, body, fileName, mimeType);
    }

    public static PhotoUploadRequest createFileUpdateRequest(String objectId, File file, String appVersion) throws PSApiClientException {
        return CloudStorageClient.createFileUpdateRequest(objectId, file, appVersion);
    }

    /**
     * After this call, the next getInstance wraps whatever client it is given; existing references
     * to the old holder still reach their own delegate.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * The argument is used only when no instance exists: getInstance(a) followed by getInstance(b)
     * returns the same holder, which still forwards to a.
     */
    public static CloudStorageHolder getInstance(CloudStorageApi client) {
        if (instance == null) {
            instance = new CloudStorageHolder(client);
        }

        return instance;
    }

    @Override
    public void deleteObject(String objectId) throws BoxObjectException {
        delegate.deleteObject(objectId);
    }

    @Override
    public void downloadAndRename(String localPath, String renamedPath, String objectId) throws BoxObjectException {
        delegate.downloadAndRename(localPath, renamedPath, objectId);
    }

    @Override
    public void downloadToWriter(UriStreamWriter writer, String objectId) throws BoxObjectException {
        delegate.downloadToWriter(writer, objectId);
    }

    @Override
    public void downloadObject(String localPath, String objectId) throws BoxObjectException {
        delegate.downloadObject(localPath, objectId);
    }

    @Override
    public void downloadWithRetry(RectSize size, String localPath, String objectId, int maxRetries, long retryDelayMillis) throws BoxObjectException {
        delegate.downloadWithRetry(size, localPath, objectId, maxRetries, retryDelayMillis);
    }

    @Override
    public PagedResult<MediaItem> listFolder(String folderId, String objectId, int limit, int offset) throws BoxObjectException {
        return delegate.listFolder(folderId, objectId, limit, offset);
    }

    /**
     * The parameter is named objectId here but fills the folderId slot of the delegate's
     * createFolder.
     */
    @Override
    public void createFolder(String objectId) throws BoxObjectException {
        delegate.createFolder(objectId);
    }

    @Override
    public void uploadFile(String objectId, File file, String hash, String hash2) throws BoxObjectException {
        delegate.uploadFile(objectId, file, hash, hash2);
    }

    @Override
    public OperationResult deleteObjects(List<String> objectIds) throws BoxObjectException {
        return delegate.deleteObjects(objectIds);
    }

    @Override
    public void downloadWithRetryAndRename(RectSize size, String localPath,
                                           String renamedPath, String objectId, int maxRetries, long retryDelayMillis) throws BoxObjectException {
        delegate.downloadWithRetryAndRename(size, localPath, renamedPath, objectId, maxRetries, retryDelayMillis);
    }

}
