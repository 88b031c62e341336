/*
 * Implements CloudStorageApi over the photo-storage API and turns every failure into a
 * BoxObjectException with a numeric code. Network calls first run ensureClients, which builds an
 * ApiClient from a fresh access token. They then build a request through the static factories,
 * send it, and map non-200 error strings or thrown exceptions through checkUserError,
 * checkResponse, throwFromApiError and throwFromConnectError. Downloads take two steps: an API
 * call returns a URL, and UrlRequestClient fetches that URL into a file or a writer. Listing turns
 * BackupItems into ImageItem and MovieItem objects, and batch deletion sends ids in chunks,
 * keeping later errors once some ids are deleted.
 */
package app.backup.space;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import api.photo.request.ApiRequest;
import api.photo.request.DeleteFilesRequest;
import api.photo.request.FileDownloadUrlRequest;
import api.photo.request.FileListRequest;
import api.photo.request.PhotoSearchRequest;
import api.photo.request.PhotoUploadRequest;
import api.photo.request.RenameFileRequest;
import api.photo.request.ThumbnailUploadRequest;
import api.photo.request.TrashRequest;

import app.api.ApiClient;
import app.api.ErrorCode;
import app.api.UrlRequestClient;
import app.api.response.BaseResponse;
import app.api.response.EmptyResponse2;
import app.api.response.FileListResponse;
import app.api.response.ItemIdentityResponse;
import app.api.response.JsonResponse;
import app.api.response.RawResponse;
import app.api.response.StatusListResponse;
import app.api.response.UrlResponse;
import app.backup.settings.LoginManager;
import app.backup3.UriStreamWriter;
import app.boxinfo.CachingBoxInfoSource;
import app.model3.BackupItem;
import app.util.ListChunksKt;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;
import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;
import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;

public class CloudStorageClient implements CloudStorageApi {
    private LoginManager credentials;
    private CachingBoxInfoSource settings;
    private BackupSpaceConfig config;

    /**
     * Stays null until ensureClients builds it, then is reused by every later call; ensureClients
     * never replaces it once it is set.
     */
    private ApiClient apiClient;
    /**
     * Plain URL fetcher for the second download step, built lazily by ensureDownloader and reused
     * afterwards.
     */
    private UrlRequestClient downloader;

    /**
     * Shared 30000 timeouts used only by fetchListPage and uploadFile; the download and folder
     * requests are sent without options, and deleteObjects builds its own.
     */
    private ApiClient.RequestOptions requestConfig;

    private ContentResolver contentResolver;

    public CloudStorageClient(Context context, LoginManager credentials, CachingBoxInfoSource settings, BackupSpaceConfig config) {
        this.contentResolver = context.getContentResolver();
        this.credentials = credentials;
        this.settings = settings;
        this.config = config;
    }
    
    /**
     * Called only from toMediaItems, which skips items with a null detail, so detail is never null
     * here. Arguments map by position onto the ImageItem constructor: a missing date becomes -1,
     * which StorageItem stores as 0, and a -1 taken time makes MediaItem fall back to the
     * last-modified value.
     */
    private ImageItem toImageItem(BackupItem backupItem, String folderId) {
        BackupItem.Detail detail = backupItem.getDetail();
        BackupItem.Info info = backupItem.getInfo();

        return new ImageItem(
                backupItem.getName(),
                backupItem.getTimeText(),
                backupItem.getFileType(),
                toMillis(backupItem.getDate()),
                folderId,
                detail.getLength(),
                detail.getTitle(),
                extractTakenTime(info),
                isShared(info));

    }

    /**
     * Same positional mapping as toImageItem, producing a MovieItem instead.
     */
    private MovieItem toMovieItem(BackupItem photo, String folderId) {
        BackupItem.Detail detail = photo.getDetail();
        BackupItem.Info info = photo.getInfo();

        return new MovieItem(
                photo.getName(),
                photo.getTimeText(),
                photo.getFileType(),
                toMillis(photo.getDate()),
                folderId,
                detail.getLength(),
                detail.getTitle(),
                extractTakenTime(info),
                isShared(info));
    }

    /**
     * Always throws, keeping the BoxException as the cause. For example, 10 becomes 12, 6 and 12
     * both become 14, and an unlisted code such as 4 becomes 99.
     */
    private void throwFromApiError(PSApiClientException e) throws BoxObjectException {
        BoxException inner = new BoxException(e);

        int code = inner.getCode();
        if (code == 10) {
            throw new BoxObjectException(12, inner);
        } else if (code == 11) {
            throw new BoxObjectException(13, inner);
        } else if (code == 6 || code == 12) {
            throw new BoxObjectException(14, inner);
        } else if (code == 7) {
            throw new BoxObjectException(6, inner);
        } else if (code == 3) {
            throw new BoxObjectException(7, inner);
        } else if (code == 5) {
            throw new BoxObjectException(8, inner);
        } else if (code == 8) {
            throw new BoxObjectException(9, inner);
        } else if (code == 13) {
            throw new BoxObjectException(21, inner);
        } else {
            throw new BoxObjectException(99, inner);
        }

    }

    /**
     * Always throws, and the checks run in this order: an exception that reports both re-login and
     * a refresh-token error maps to 12. Anything unmatched maps to 14.
     */
    private void throwFromConnectError(YConnectException e) throws BoxObjectException {

        if (e.isReLoginRequired()) {
            throw new BoxObjectException(12, e);
        } else if (e.isRefreshTokenError()) {
            throw new BoxObjectException(13, e);
        } else if (e.isYJLoginError()) {
            throw new BoxObjectException(22, e);
        } else {
            throw new BoxObjectException(14, e);
        }

    }

    /**
     * Throws 10, 11 or 12 for the three user-level error codes and returns normally for any other
     * code, so the caller can go on to test its own codes.
     */
    private void checkUserError(String code) throws BoxObjectException {
        if (ErrorCode.NOT_SERVICE_USER.code.equals(code)) {
            throw new BoxObjectException(10);
        } else if (ErrorCode.SUSPEND_USER.code.equals(code)) {
            throw new BoxObjectException(11);
        } else if (ErrorCode.SESSION_ERROR.code.equals(code)) {
            throw new BoxObjectException(12);
        }
    }

    /**
     * Collects the unique ids of items whose status is true, in response order; a null or empty
     * item list gives an empty list.
     */
    private List<String> collectSelectedNames(StatusListResponse response) {
        List<String> selected = new ArrayList<>();

        List<StatusListResponse.StatusItem> items = response.getItems();
        if (items != null && !items.isEmpty()) {
            for (StatusListResponse.StatusItem item : items) {
                if (item.getStatus()) selected.add(item.getUniqId());
            }
        }

        return selected;
    }

    /**
     * An empty input returns an empty list at once; otherwise the output keeps input order but may
     * be shorter, because items are filtered by category.
     */
    private List<MediaItem> toMediaItems(List<BackupItem> items, String folderId) {
        List<MediaItem> media = new ArrayList<>();

        if (items.isEmpty()) {
            return media;
        }

        int type;
        for (Iterator<BackupItem> iterator = items.iterator(); iterator.hasNext(); ) {

            BackupItem item = iterator.next();

            BackupItem.Detail detail = item.getDetail();
            // Items without a detail are dropped, because the category comes from the detail id.
            if (detail != null) {
                type = detail.getId();
                if (type == FileListResponse.FileCategory.IMAGE.code) {
                    media.add(toImageItem(item, folderId));
                } else if (type == FileListResponse.FileCategory.MOVIE.code) {
                    media.add(toMovieItem(item, folderId));
                } else if (type == FileListResponse.FileCategory.YJMULTIFILE.code) {
                    media.add(toImageItem(item, folderId));
                }
            }
        }

        return media;
    }

    /**
     * Uses the meta's modified date only when the meta has a non-empty path. A null info, a null
     * meta or an empty path gives -1, which MediaItem replaces with the last-modified value.
     */
    private long extractTakenTime(BackupItem.Info info) {
        if (info == null) {
            return -1L;
        }

        BackupItem.Info.Meta meta = info.getMeta();
        if (meta != null && !TextUtils.isEmpty(meta.getPath())) {
            return toMillis(meta.getModifiedDate());
        }

        return -1L;
    }

    /**
     * True only when flags exist and are enabled; the result becomes the item's hidden field.
     */
    private boolean isShared(BackupItem.Info info) {
        if (info == null) {
            return false;
        }

        BackupItem.Info.Flags flags = info.getFlags();
        return flags != null && flags.isEnabled();
    }

    /**
     * -1 marks a missing date, and StorageItem and MediaItem treat negative values as absent.
     */
    private long toMillis(Date date) {
        return date == null ? -1L : date.getTime();
    }

    /**
     * Each client is built only while its field is null, so the access token is read only on first
     * creation. A null token throws 14 before anything is cached, so the next call tries again.
     */
    private void ensureClients() throws BoxObjectException, YConnectException {
        if (apiClient == null) {
            String accessToken = credentials.getFreshAccessToken();
            if (accessToken == null) {
                throw new BoxObjectException(14);
            }

            apiClient = new ApiClient(accessToken);

            apiClient.setTokenProvider(credentials.getTokenProvider(), 3);
        }

        // Reached only once apiClient exists, because a null token throws above before this point.
        if (requestConfig == null) {
            requestConfig = new ApiClient.RequestOptions();

            requestConfig.setConnectTimeout(30 * 1000);
            requestConfig.setReadTimeout(30 * 1000);
            requestConfig.setWriteTimeout(30 * 1000);
        }

    }

    private void ensureDownloader() {
        if (downloader == null) {
            downloader = new UrlRequestClient();
        }
    }

    /**
     * Creates missing parent folders, then downloads the object to the file at path through the
     * two-step URL request. A null size leaves the thumbnail size unset.
     */
    private void downloadFile(RectSize size, String path, String objectId) throws BoxObjectException {

        File localFile = new File(path);
        // Parent directories are created before any request is sent, so the file body has a place
        // to be written.
        if (!localFile.getParentFile().exists()) {
            localFile.getParentFile().mkdirs();
        }

        FileDownloadUrlRequest request = createDownloadUrlRequest(objectId);

        request.setAppVersion("2.8.14");
        // Only downloadWithRetry passes a size; downloadObject and downloadAndRename pass null.
        if (size != null) {
            request.setThumbnailSize(size.label);
        }

        downloadToFile(localFile, request);
    }

    // Always selects the current request factories.
    private static boolean useLegacyApi() {
        return false;
    }

    /**
     * These factories are public and static so that CloudStorageHolder can re-export them without
     * an instance.
     */
    public static FileDownloadUrlRequest createDownloadUrlRequest(String objectId) {
        if (useLegacyApi()) {
            return FileDownloadUrlRequest.createForStaging(objectId);
        }
        return FileDownloadUrlRequest.createForProduction(objectId);
    }

    public static DeleteFilesRequest createBatchRequest(List<String> objectIds) {
        if (useLegacyApi()) {
            return DeleteFilesRequest.createForStaging(objectIds);
        }
        return DeleteFilesRequest.createForProduction(objectIds);
    }

    public static FileListRequest createFolderRequest(String objectId) {
        if (useLegacyApi()) {
            return FileListRequest.createForStaging(objectId);
        }
        return FileListRequest.createForProduction(objectId);
    }

    public static RenameFileRequest createCopyRequest(String objectId, String newName) {
        if (useLegacyApi()) {
            return RenameFileRequest.createForStaging(objectId, newName);
        }
        return RenameFileRequest.createForProduction(objectId, newName);
    }

    public static PhotoSearchRequest createListRequest(String folderId) {
        if (useLegacyApi()) {
            return PhotoSearchRequest.createForStaging(folderId);
        }
        return PhotoSearchRequest.createForProduction(folderId);
    }

    public static ThumbnailUploadRequest createUploadFileRequest(String objectId, File file, String hash, String hash2) throws PSApiClientException {
        if (useLegacyApi()) {
            return ThumbnailUploadRequest.createStaging(objectId, file, hash, hash2);
        }
        return ThumbnailUploadRequest.create(objectId, file, hash, hash2);
    }

    public static TrashRequest createFolderCreateRequest(String folderId) {
        if (useLegacyApi()) {
            return TrashRequest.createStaging(folderId);
        }
        return TrashRequest.create(folderId);
    }

    public static PhotoUploadRequest createFileTransferRequest(String objectId, File file, String appVersion) throws PSApiClientException {
        if (useLegacyApi()) {
            return PhotoUploadRequest.createStaging(objectId, file, appVersion);
        }
        return PhotoUploadRequest.create(objectId, file, appVersion);
    }

    public static PhotoUploadRequest createThumbnailRequest(String objectId, ApiRequest.ContentUriBody body, String fileName, String mimeType) {
        if (useLegacyApi()) {
            return PhotoUploadRequest.createStaging(objectId, body, fileName, mimeType);
        }
        return PhotoUploadRequest.create(objectId, body, fileName, mimeType);
    }

    public static PhotoUploadRequest createFileUpdateRequest(String objectId, File file, String appVersion) throws PSApiClientException {
        if (useLegacyApi()) {
            return PhotoUploadRequest.createInFolderStaging(objectId, file, appVersion);
        }
        return PhotoUploadRequest.createInFolder(objectId, file, appVersion);
    }

    /**
     * Returns the page without checking its status; listFolder runs checkResponse on it. Token and
     * API exceptions are mapped and thrown.
     */
    private FileListResponse fetchListPage(String folderId, int limit, int offset) throws BoxObjectException {

        try {
            ensureClients();

            PhotoSearchRequest request = createListRequest(folderId);

            request.setAppVersion("2.8.14");
            request.setMimeType(1);
            request.addMimeType(2);
            request.addMimeType(10);

            request.setResultCount(limit);
            request.setStartIndex(offset);
            request.setTotalResultsAvailable(false);
            request.setType(1);

            // Sent with the shared requestConfig timeouts.
            RawResponse response = apiClient.send(request, requestConfig);

            return new FileListResponse(response);
        } catch (YConnectException e) {

            throwFromConnectError(e);
        } catch (PSApiClientException e) {
            throwFromApiError(e);
        }

        // Both handlers above always throw, so control never arrives here; Java still requires the
        // method to end in a return or a throw.
        throw new BoxObjectException(99);
    }

    /**
     * An interrupt during the wait surfaces as a BoxObjectException, which ends any retry loop.
     */
    private void sleepMillis(long delayMillis) throws BoxObjectException {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            throw new BoxObjectException(e);
        }
    }

    /**
     * Returns only on status 200. User errors are checked first, then both not-found codes map to
     * 2, and anything else maps to 99; each thrown exception carries a BoxException built from the
     * response.
     */
    private void checkResponse(JsonResponse response) throws BoxObjectException {
        if (response.getStatusCode() == 200) {
            return;
        }

        String code = response.getErrorMessage();
        BoxException inner = new BoxException(response);

        if (ErrorCode.NOT_SERVICE_USER.code.equals(code)) {
            throw new BoxObjectException(10, inner);
        } else if (ErrorCode.SUSPEND_USER.code.equals(code)) {
            throw new BoxObjectException(11, inner);
        } else if (ErrorCode.SESSION_ERROR.code.equals(code)) {
            throw new BoxObjectException(12, inner);
        }

        if (ErrorCode.PARENT_FOLDER_NOT_FOUND.code.equals(code)) {
            throw new BoxObjectException(2, inner);
        } else if (ErrorCode.OBJECT_NOT_FOUND.code.equals(code)) {
            throw new BoxObjectException(2, inner);
        }

        throw new BoxObjectException(99, inner);
    }

    /**
     * Downloads the object into the writer through the second request.
     */
    private void downloadToStream(final UriStreamWriter writer, FileDownloadUrlRequest fdurReq) throws BoxObjectException {
        UrlRequestClient.StringRequestOptions options = new UrlRequestClient.StringRequestOptions();

        UrlRequestClient.StringRequestOptions.SimpleStreamBody body = UrlRequestClient.StringRequestOptions.SimpleStreamBody.of(writer);
        options.setBody(body);

        sendDownloadRequest(fdurReq, options);
    }

    /**
     * File counterpart of downloadToStream; the two differ only in the body set on the options
     * before sendDownloadRequest.
     */
    private void downloadToFile(File file, FileDownloadUrlRequest request) throws BoxObjectException {
        UrlRequestClient.StringRequestOptions options = new UrlRequestClient.StringRequestOptions();
        options.setBody(UrlRequestClient.StringRequestOptions.SimpleFileBody.of(file));

        sendDownloadRequest(request, options);
    }

    /**
     * Two steps: the API call returns the object's URL, then it is fetched from there with the
     * plain downloader. Only the first step's error codes are mapped in detail; any non-200 from the
     * second gives 26.
     */
    private void sendDownloadRequest(FileDownloadUrlRequest request, UrlRequestClient.StringRequestOptions options) throws BoxObjectException {
        try {
            ensureClients();
            ensureDownloader();

            // The URL request goes out without the shared requestConfig.
            RawResponse response = apiClient.send(request);
            UrlResponse urlResponse = new UrlResponse(response);

            // The BoxObjectExceptions thrown in this block pass straight out, since only
            // PSApiClientException and YConnectException are caught below.
            if (urlResponse.getStatusCode() != 200) {
                String code = urlResponse.getErrorMessage();
                // User errors throw here first; any other code falls through to the
                // download-specific checks.
                checkUserError(code);

                if (ErrorCode.OBJECT_NOT_FOUND.code.equals(code)) {
                    throw new BoxObjectException(15);
                } else if (ErrorCode.THUMBNAIL_CAN_NOT_CREATE.code.equals(code)) {
                    throw new BoxObjectException(19);
                } else if (ErrorCode.THUMBNAIL_NOT_FOUND.code.equals(code)) {
                    // 20 is the only code that downloadWithRetry retries.
                    throw new BoxObjectException(20);
                }

                throw new BoxObjectException(99);
            }

            String url = urlResponse.getUrl();
            BaseResponse downloadResponse = downloader.send(url, options);

            // A non-200 result from the URL fetch gives 26 with no cause attached.
            if (downloadResponse.getCode() != 200) {

                throw new BoxObjectException(26);
            }
        } catch (PSApiClientException e) {

            throwFromApiError(e);
        } catch (YConnectException e) {
            throwFromConnectError(e);
        }

    }

    @Override
    public void deleteObject(String objectId) throws BoxObjectException {
        // With a single id, deleteObjects either reports that id as deleted or throws, so a normal
        // return means the server marked it deleted.
        List<String> matchers = new ArrayList<>();
        matchers.add(objectId);

        deleteObjects(matchers);
    }

    @Override
    public void downloadAndRename(String localPath, String renamedPath, String objectId) throws BoxObjectException {

        // Downloads with no size to localPath and then moves the file; a failed rename throws 101
        // and leaves the file at localPath.
        downloadFile(null, localPath, objectId);

        File source = new File(localPath);
        File dest = new File(renamedPath);
        if (!source.renameTo(dest)) {

            throw new BoxObjectException(101);
        }

    }

    @Override
    public void downloadToWriter(UriStreamWriter writer, String objectId) throws BoxObjectException {

        // Builds the URL request itself and skips downloadFile, so no directory is created and no
        // size is set.
        FileDownloadUrlRequest request = createDownloadUrlRequest(objectId);
        request.setAppVersion("2.8.14");

        downloadToStream(writer, request);
    }

    @Override
    public void downloadObject(String localPath, String objectId) throws BoxObjectException {
        downloadFile(null, localPath, objectId);
    }

    @Override
    public void downloadWithRetry(RectSize size, String localPath, String objectId, int maxRetries, long backoffMs) throws BoxObjectException {
        // attempts counts retries, not tries. With maxRetries 2, there are three downloads and two
        // waits before a third error 20 is rethrown; maxRetries 0 means a single try.
        int attempts = 0;

        // Retries only while the thumbnail is not found yet.
        while (true) {
            // There is no wait before the first try; each retry waits backoffMs first.
            if (attempts != 0) {
                sleepMillis(backoffMs);
            }

            try {
                downloadFile(size, localPath, objectId);
                break;
            } catch (BoxObjectException e) {

                // Any other error code, or error 20 once the retries are used up, is rethrown at
                // once.
                if (e.getErrorCode() != 20 || attempts >= maxRetries) {
                    throw e;
                }

                if (++attempts > maxRetries) {
                    break;
                }
            }
        }
    }

    @Override
    public PagedResult<MediaItem> listFolder(String folderId, String objectId, int limit, int offset) throws BoxObjectException {
        // objectId selects the folder that is searched; folderId is only stored on each returned
        // item.
        FileListResponse response = fetchListPage(objectId, limit, offset);
        // Throws for any status other than 200 before the items are read.
        checkResponse(response);

        List<BackupItem> items = response.getItems();
        List<MediaItem> media = toMediaItems(items, folderId);

        // PagedResult takes totalCount, limit and offset in that order, so these fields receive
        // the server's total available, total returned and first position.
        return new PagedResult<>(
                response.getTotalAvailable(),
                response.getTotalReturned(),
                response.getFirstPosition(),
                media);
    }

    @Override
    public void createFolder(String folderId) throws BoxObjectException {

        try {
            ensureClients();

            ApiRequest request = createFolderCreateRequest(folderId);

            request.setAppVersion("2.8.14");
            // Sent without the shared requestConfig.
            RawResponse response = apiClient.send(request);

            JsonResponse imageResponse = new ItemIdentityResponse(response);
            if (imageResponse.getStatusCode() == 200) {
                return;
            }

            String code = imageResponse.getErrorMessage();
            // User errors are checked first, then the folder limit gives 16 and a missing object
            // gives 15; any other code gives 99.
            checkUserError(code);

            if (ErrorCode.FOLDER_EXCEEDED.code.equals(code)) {
                throw new BoxObjectException(16);
            } else if (ErrorCode.OBJECT_NOT_FOUND.code.equals(code)) {
                throw new BoxObjectException(15);
            }

            throw new BoxObjectException(99);
        } catch (YConnectException e) {
            throwFromConnectError(e);
        } catch (PSApiClientException e) {
            throwFromApiError(e);
        }

    }

    @Override
    public void uploadFile(String objectId, File file, String hash, String hash2) throws BoxObjectException {

        try {
            ensureClients();

            ApiRequest request = createUploadFileRequest(objectId, file, hash, hash2);

            request.setAppVersion("2.8.14");
            // Sent with the shared requestConfig; only the 99 case below keeps the response as the
            // cause.
            RawResponse response = apiClient.send(request, requestConfig);

            JsonResponse uploadResponse = new EmptyResponse2(response);
            if (uploadResponse.getStatusCode() == 200) {
                return;
            }

            String code = uploadResponse.getErrorMessage();
            checkUserError(code);

            if (ErrorCode.REQUEST_FILE_SIZE_TOO_LARGE.code.equals(code)) {
                throw new BoxObjectException(18);
            } else if (ErrorCode.OBJECT_NOT_FOUND.code.equals(code)) {
                throw new BoxObjectException(15);
            }

            throw new BoxObjectException(99, new BoxException(uploadResponse));

        } catch (YConnectException e) {
            throwFromConnectError(e);
        } catch (PSApiClientException e) {
            throwFromApiError(e);
        }

    }

    @Override
    public OperationResult deleteObjects(List<String> objectIds) throws BoxObjectException {
        // Errors after a first successful batch are collected instead of thrown.
        List<String> deletedIds = new ArrayList<>();
        List<BoxObjectException> deletionErrors = new ArrayList<>();

        try {
            ensureClients();

            // Each chunk returned by chunked(objectIds, 100) is sent as a separate request, in
            // list order.
            List<List<String>> pages = ListChunksKt.chunked(objectIds, 100);
            for (Iterator<List<String>> iterator = pages.iterator(); iterator.hasNext(); ) {
                List<String> batch = iterator.next();
                ApiRequest request = createBatchRequest(batch);

                request.setAppVersion("2.8.14");

                // Each batch gets fresh options with 60000 timeouts instead of the shared 30000
                // ones.
                ApiClient.RequestOptions requestOptions = new ApiClient.RequestOptions();
                requestOptions.setConnectTimeout(60 * 1000);
                requestOptions.setReadTimeout(60 * 1000);
                requestOptions.setWriteTimeout(60 * 1000);

                RawResponse rawResponse = apiClient.send(request, requestOptions);
                StatusListResponse response = new StatusListResponse(rawResponse);

                if (response.getStatusCode() != 200) {
                    String errCode = response.getErrorMessage();
                    // A failing batch throws when no id has been deleted yet; once an earlier
                    // batch reported deletions, its error is recorded and the loop goes on to the
                    // next batch.
                    try {
                        checkUserError(errCode);

                        if (ErrorCode.SYSTEM_ERROR.code.equals(errCode)) {
                            throw new BoxObjectException(26);
                        } else if (ErrorCode.SYSTEM_MAINTENANCE.code.equals(errCode) || ErrorCode.USER_MAINTENANCE.code.equals(errCode)) {
                            throw new BoxObjectException(27);
                        }

                        throw new BoxObjectException(99);
                    } catch (BoxObjectException inner) {

                        if (deletedIds.isEmpty()) throw inner;

                        deletionErrors.add(inner);
                    }
                }

                // Ids whose status is true accumulate across all batches.
                deletedIds.addAll(collectSelectedNames(response));
            }

            // If no id is reported deleted, the call fails instead of returning an empty result.
            if (deletedIds.isEmpty()) {
                if (!deletionErrors.isEmpty()) {
                    throw deletionErrors.get(0);
                }

                throw new BoxObjectException(99);
            }

        } catch (YConnectException e) {

            // A token error ends the loop, so later batches are not sent; after earlier deletions
            // it is returned in the result rather than thrown.
            try {
                throwFromConnectError(e);
            } catch (BoxObjectException inner) {

                if (deletedIds.isEmpty()) throw inner;
                deletionErrors.add(inner);
            }

        } catch (PSApiClientException e) {

            // The same rule applies to API client exceptions: thrown before any deletion, recorded
            // after one.
            try {
                throwFromApiError(e);
            } catch (BoxObjectException inner) {

                if (deletedIds.isEmpty()) throw inner;
                deletionErrors.add(inner);
            }
        }

        // The result holds every id reported deleted, plus the errors recorded after the first
        // success.
        return new OperationResult(deletedIds, deletionErrors);
    }

    @Override
    public void downloadWithRetryAndRename(RectSize size, String localPath,
                                           String renamedPath, String objectId, int maxRetries, long backoffMs) throws BoxObjectException {
        // Downloads to the unrenamed path first, then renames the file.

        downloadWithRetry(size, localPath, objectId, maxRetries, backoffMs);

        // The rename runs only after downloadWithRetry returns; a failure gives 101, with
        // localPath still holding the file.
        File source = new File(localPath);
        File dest = new File(renamedPath);
        if (!source.renameTo(dest)) {

            throw new BoxObjectException(101);
        }
    }

}
