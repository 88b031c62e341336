/*
 * Saves a list of cloud media files to public device storage, reporting progress through the
 * callback. Events run START_DOWNLOAD, then PRE_DOWNLOAD_FILE and POST_DOWNLOAD_FILE per file,
 * then FINISH_DOWNLOAD. For each id, compute loads the record and looks up a local cache entry by
 * MD5. It skips files that are neither image nor video, or that already exist on the device.
 * Otherwise it copies from the cache or downloads via mediaStore, into plain files under external
 * storage on legacy storage or into URIs created by downloader. Live-photo records pass through
 * the cache entry and expand into several files. Per-file errors are counted and skipped, and only
 * a DownloadFileException ends the run early.
 */
package app.download;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Environment;

import app.analytics.MediaTypes;
import app.backup.space.CloudStorageHolder;
import app.backup3.UriStreamWriter;
import app.executor.Analytics;
import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.files.FileHelper;
import app.media.index.DelegatingMediaRepository;
import app.clients.MediaStoreGateway;
import app.model2.MediaType;
import app.result.BoxFailure;
import app.result.BoxResult;
import app.result.BoxSuccess;
import app.util.Preconditions;
import app.util.StorageUtils;
import box.cache.CacheEntry;
import box.cache.CacheItem;
import box.cache.ForwardingCacheStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDaoDelegate;
import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;
import jp.co.weltalin.android.ybackup.download.domain.usecase.DownloadFileException;
import jp.co.weltalin.android.ybackup.exceptions.BoxCacheException;
import jp.co.weltalin.android.ybackup.utils.YjMultiFileUtils;

import kotlin.jvm.functions.Function1;

import lombok.SneakyThrows;

public class MediaDownloadUseCase extends UseCase<MediaDownloadUseCase.DownloadRequest, MediaDownloadUseCase.DownloadProgress> {

    /**
     * subDir is joined to the external storage root on legacy storage, and is otherwise passed to
     * createMediaFile. fileIds are uniq ids resolved with findByUniqId.
     */
    public static class DownloadRequest {
        private final String subDir;
        private final String[] fileIds;

        public DownloadRequest(String subDir, String[] fileIds) {
            this.subDir = subDir;
            this.fileIds = fileIds;
        }
    }

    /**
     * The PRE_DOWNLOAD_FILE event and the file's later POST_DOWNLOAD_FILE event share the same
     * per-file lists. A consumer holding the PRE event sees those lists fill in after delivery
     * succeeds.
     */
    public static class DownloadProgress {
        public final Stage stage;
        public final BoxMediaFile mediaFile;
        public final List<String> localPaths;
        public final List<Uri> uris;
        /**
         * 0 on START_DOWNLOAD and 1-based for per-file events. At FINISH_DOWNLOAD it equals the
         * number of ids processed.
         */
        public final int currentIndex;
        public final int totalCount;
        /**
         * errorCount counts unsupported types and failed transfers. existingCount counts files
         * skipped because a copy with the same MD5 is already on the device.
         */
        public final int errorCount;
        public final int existingCount;

        /**
         * totalCount comes before currentIndex here, which is the reverse of the field order. Call
         * sites must keep this argument order.
         */
        public DownloadProgress(Stage stage, BoxMediaFile mediaFile,
                                List<String> localPaths, List<Uri> uris,
                                int totalCount, int currentIndex,
                                int errorCount, int existingCount) {
            this.stage = stage;
            this.mediaFile = mediaFile;
            this.localPaths = localPaths;
            this.uris = uris;
            this.totalCount = totalCount;
            this.currentIndex = currentIndex;
            this.errorCount = errorCount;
            this.existingCount = existingCount;
        }

        public enum Stage {
            START_DOWNLOAD,
            PRE_DOWNLOAD_FILE,
            POST_DOWNLOAD_FILE,
            FINISH_DOWNLOAD,
        }
    }

    // Infrastructure services
    private BoxMediaFileDaoDelegate mediaFileRepository;
    private CloudStorageHolder mediaStore;
    private ForwardingCacheStore localCache;
    /**
     * Creates destination media entries through createMediaFile and scans saved legacy paths. The
     * bytes themselves come from mediaStore or localCache.
     */
    private MediaStoreGateway downloader;
    /**
     * A single builder is reused: each delivery calls setUri before build.
     */
    private UriStreamWriter.UriStreamWriterBuilder deliverySession;
    private DelegatingMediaRepository existenceChecker;

    public MediaDownloadUseCase(UseCaseRunner runner, Analytics eventLogger,
                                BoxMediaFileDaoDelegate mediaFileRepository,
                                CloudStorageHolder mediaStore,
                                ForwardingCacheStore localCache,
                                MediaStoreGateway downloader,
                                UriStreamWriter.UriStreamWriterBuilder deliverySession,
                                DelegatingMediaRepository existenceChecker) {
        // Every dependency is null-checked here, so a missing one fails at construction rather
        // than mid-download.
        super(Preconditions.checkNotNull(runner));
        this.eventLogger = Preconditions.checkNotNull(eventLogger);
        this.mediaFileRepository = Preconditions.checkNotNull(mediaFileRepository);
        this.mediaStore = Preconditions.checkNotNull(mediaStore);
        this.localCache = Preconditions.checkNotNull(localCache);
        this.downloader = Preconditions.checkNotNull(downloader);
        this.deliverySession = Preconditions.checkNotNull(deliverySession);
        this.existenceChecker = Preconditions.checkNotNull(existenceChecker);
    }

    // Analytics logging
    private Analytics eventLogger;

    @Override
    public String getName() {
        return "use_download";
    }

    @Override
    protected void onError(Exception e) {
        eventLogger.track(this, Analytics.ErrorEventFactory.create(e));
    }

    @TargetApi(29)
    @Override
    @SneakyThrows
    protected void compute(Callback<DownloadProgress> callback, final DownloadRequest request) {
        // These lists accumulate across all files. They feed the FINISH_DOWNLOAD event and the
        // media scan in finally.
        List<String> successfulPaths = new ArrayList<>();
        List<Uri> successfulUris = new ArrayList<>();

        logStart(request);

        try {
            int totalFiles = request.fileIds.length;
            int currentIndex = 0;
            int errorCount = 0;
            int existingCount = 0;

            callback.onResult(new DownloadProgress(DownloadProgress.Stage.START_DOWNLOAD, 
                    null, Collections.emptyList(), Collections.emptyList(), 
                    totalFiles, 0, 0, 0));

            for (String mediaId : request.fileIds) {
                // Incremented before the PRE event, so with three ids the per-file events report
                // 1, 2 and 3.
                currentIndex++;
                // Each id must resolve to a record, because the result is dereferenced
                // immediately.
                BoxMediaFile mediaFile = mediaFileRepository.findByUniqId(mediaId);
                String timelineId = mediaFile.getSid();

                List<String> currentLocalPaths = new ArrayList<>();
                List<Uri> currentUris = new ArrayList<>();

                DownloadProgress progress = new DownloadProgress(
                        DownloadProgress.Stage.PRE_DOWNLOAD_FILE, mediaFile, currentLocalPaths, currentUris,
                        totalFiles, currentIndex, errorCount, existingCount);
                callback.onResult(progress);

                // The entry is keyed by the ORIGINAL variant and the file's MD5. isCached decides
                // between copying from the cache and downloading.
                CacheEntry cacheEntry = localCache.getEntry(CacheItem.ORIGINAL, mediaFile.getMd5());
                boolean isCached = cacheEntry.exists();
                logPreProgress(progress, timelineId, mediaId, isCached);

                MediaType.MediaCategory mediaType;
                // Only images and videos go on. Anything else counts as an error and gets its POST
                // event without any transfer.
                if (mediaFile.isImage()) {
                    mediaType = new MediaType.MediaCategory.ImageType();
                } else if (mediaFile.isVideo()) {
                    mediaType = new MediaType.MediaCategory.VideoType();
                } else {
                    logSkip("UnexpectedCondition", "media type is invalid.", 0, timelineId, mediaId);
                    errorCount++;
                    callback.onResult(new DownloadProgress(DownloadProgress.Stage.POST_DOWNLOAD_FILE, mediaFile,
                            currentLocalPaths, currentUris, totalFiles, currentIndex, errorCount, existingCount));
                    continue;
                }

                // A file whose MD5 is already present for this media type counts as existing, not
                // as an error, and nothing is written.
                if (existenceChecker.findFirstExisting(mediaType, mediaFile.getMd5()).exists) {
                    logExclusionSkip("exists in local", timelineId, mediaId);
                    existingCount++;
                    callback.onResult(new DownloadProgress(DownloadProgress.Stage.POST_DOWNLOAD_FILE, mediaFile,
                            currentLocalPaths, currentUris, totalFiles, currentIndex, errorCount, existingCount));
                    continue;
                }

                try {
                    // Legacy storage writes real files and collects paths. Otherwise delivery goes
                    // through content URIs and collects Uris, so on one device only one kind of
                    // list gets entries.
                    if (StorageUtils.isLegacyExternalStorage()) {
                        File publicDir = new File(Environment.getExternalStorageDirectory(), request.subDir);
                        if (isCached) {
                            List<String> localFiles = saveToPublicFolder(mediaFile, cacheEntry, publicDir);
                            currentLocalPaths.addAll(localFiles);
                        } else {
                            List<String> localFiles = saveFileToExternal(mediaFile, cacheEntry, publicDir);
                            currentLocalPaths.addAll(localFiles);
                        }
                    } else {
                        if (isCached) {
                            List<Uri> files = deliverMediaFiles(mediaFile, cacheEntry, request.subDir);
                            currentUris.addAll(files);
                        } else {
                            List<Uri> uris = deliverFileOrArchive(mediaFile, cacheEntry, request.subDir);
                            currentUris.addAll(uris);
                        }
                    }

                    // Reached only after a helper returned. On failure the per-file lists stay
                    // empty and nothing joins the totals.
                    successfulPaths.addAll(currentLocalPaths);
                    successfulUris.addAll(currentUris);

                    logPostProgress(progress, timelineId, mediaId);
                } catch (BoxCacheException e) {
                    skipWithCacheError(e, timelineId, mediaId);
                    errorCount++;
                } catch (BoxObjectException e) {
                    // DownloadFileException is thrown from inside a catch clause, so the sibling
                    // Throwable catch does not see it. It leaves the loop, reaches the outer
                    // handler and abandons the remaining ids.
                    throwIfFileLimitReached(e);
                    logObjectSkip(e, timelineId, mediaId);
                    errorCount++;
                } catch (Throwable th) {
                     logSkipWithoutCode(th.getClass().getName(), th.getMessage(), timelineId, mediaId);
                     errorCount++;
                }

                // Together with the two early continue paths, each file that gets past the type
                // check emits exactly one POST event, whether it succeeded or failed.
                callback.onResult(new DownloadProgress(DownloadProgress.Stage.POST_DOWNLOAD_FILE, 
                        mediaFile, currentLocalPaths, currentUris, totalFiles, 
                        currentIndex, errorCount, existingCount));
            }

            // Example: five ids, one unsupported type, one already on the device, one failed
            // transfer and two delivered. That gives errorCount 2, existingCount 1 and the two
            // files' paths or URIs.
            DownloadProgress finishProgress = new DownloadProgress(DownloadProgress.Stage.FINISH_DOWNLOAD,
                    null, successfulPaths, successfulUris, totalFiles, 
                    currentIndex, errorCount, existingCount);
            logComplete(finishProgress);
            callback.onResult(finishProgress);
            // onComplete follows only a normal finish. An abort sends onError instead, with no
            // FINISH_DOWNLOAD event.
            callback.onComplete();
        } catch (DownloadFileException dfe) {
            logDownloadError(dfe);
            callback.onError(dfe);
        } finally {
            // Runs after a normal finish and after an abort, so legacy files saved before an abort
            // are still scanned. URI deliveries are never added to this list.
            if (!successfulPaths.isEmpty()) {
                downloader.scanPaths(successfulPaths.toArray(new String[0]), null);
            }
        }
    }

    // Helper methods for the main download flow
    private void throwIfFileLimitReached(BoxObjectException boe) throws DownloadFileException {
        // Only error code 12 is converted, into a DownloadFileException with code 101. For any
        // other code this returns normally and the file is just counted as an error.
        if (boe.getErrorCode() == 12) {
            throw new DownloadFileException(101, boe);
        }
    }

    private void skipWithCacheError(BoxCacheException bce, String timelineId, String uniqId) {
        logSkip(bce.getClass().getName(), bce.getMessage(), bce.getCode(), timelineId, uniqId);
    }

    private void logObjectSkip(BoxObjectException boe, String timelineId, String uniqId) {
        logSkip(boe.getClass().getName(), boe.getMessage(), boe.getErrorCode(), timelineId, uniqId);
    }

    /**
     * Same event as logSkip minus errcod, for throwables that carry no code.
     */
    private void logSkipWithoutCode(String errtag, String errmsg, String timelineId, String uniqId) {
        eventLogger.track(this, new Analytics.EventBuilder()
                .putString("act", "skip")
                .putString("errtag", errtag)
                .putString("errmsg", errmsg)
                .putString("sid", timelineId)
                .putString("uniq_id", uniqId)
        );
    }

    // Logging methods
    private void logStart(DownloadRequest request) {
        eventLogger.track(this, new Analytics.EventBuilder()
                .putString("act", "start")
                .putInt("cnt", request.fileIds.length)
        );
    }

    private void logSkip(String errtag, String errmsg, int errcod, String timelineId, String uniqId) {
        eventLogger.track(this, new Analytics.EventBuilder()
                .putString("act", "skip")
                .putString("errtag", errtag)
                .putString("errmsg", errmsg)
                .putInt("errcod", errcod)
                .putString("sid", timelineId)
                .putString("uniq_id", uniqId)
        );
    }

    private void logDownloadError(DownloadFileException dfe) {
        logError(dfe.getClass().getName(), dfe.getMessage(), dfe.getErrorCode());
    }

    /**
     * Sends the total and 1-based index, plus whether the original was already cached.
     */
    private void logPreProgress(DownloadProgress progress, String timelineId, String uniqId, boolean isCache) {
        eventLogger.track(this, new Analytics.EventBuilder()
                .putString("act", "pre_progress")
                .putInt("cnt", progress.totalCount)
                .putInt("crnt", progress.currentIndex)
                .putString("sid", timelineId)
                .putString("uniq_id", uniqId)
                .putString("typ", MediaTypes.typeName(progress.mediaFile))
                .putBoolean("cache", isCache)
        );
    }

    private void logExclusionSkip(String reason, String timelineId, String uniqId) {
        eventLogger.track(this, new Analytics.EventBuilder()
                .putString("act", "exclusion_skip")
                .putString("rsn", reason)
                .putString("sid", timelineId)
                .putString("uniq_id", uniqId)
        );
    }

    private void logPostProgress(DownloadProgress progress, String timelineId, String uniqId) {
        eventLogger.track(this, new Analytics.EventBuilder()
                .putString("act", "post_progress")
                .putString("sid", timelineId)
                .putString("uniq_id", uniqId)
                .putString("typ", MediaTypes.typeName(progress.mediaFile))
        );
    }

    /**
     * Logs the total and the error count. existingCount is not included.
     */
    private void logComplete(DownloadProgress progress) {
        eventLogger.track(this, new Analytics.EventBuilder()
                .putString("act", "complete")
                .putInt("cnt", progress.totalCount)
                .putInt("ecnt", progress.errorCount)
        );
    }

    private void logError(String errtag, String errmsg, int errcod) {
        eventLogger.track(this, new Analytics.EventBuilder()
                .putString("act", "error")
                .putString("errtag", errtag)
                .putString("errmsg", errmsg)
                .putInt("errcod", errcod)
        );
    }

    // File download helper methods
    private List<String> saveFileToExternal(BoxMediaFile bmf, CacheEntry entry, File publicDir)
            throws IOException, BoxObjectException, BoxCacheException {
        // A live photo is first downloaded into the cache entry's path, then exported by the cache
        // into publicDir, which may produce several paths. Any other file is downloaded straight
        // to a unique name in publicDir.
        if (bmf.isLivePhoto()) {
            mediaStore.downloadObject(entry.path, bmf.getUniqId());
            return localCache.exportTo(entry, publicDir.getAbsolutePath());
        }

        File destFile = FileHelper.createUniqueFile(publicDir, bmf.getFileName(), "(%d)");
        // A null result becomes an IOException, which compute counts as a per-file error.
        if (destFile == null) {
            throw new IOException("can not create unique file path");
        }
        List<String> dest = new ArrayList<>(1);
        mediaStore.downloadObject(destFile.getAbsolutePath(), bmf.getUniqId());
        dest.add(destFile.getAbsolutePath());
        return dest;
    }

    private List<Uri> deliverFileOrArchive(BoxMediaFile bmf, CacheEntry entry, String subdir)
            throws Throwable {
        // A live photo is downloaded into the cache entry first and then expanded by
        // deliverFromArchive. Any other file streams straight from cloud storage into one new URI.
        if (bmf.isLivePhoto()) {
            mediaStore.downloadObject(entry.path, bmf.getUniqId());
            return deliverFromArchive(entry, subdir);
        }

        List<Uri> destUris = new ArrayList<>(1);
        destUris.add(deliverSingleFile(bmf.isVideo(), subdir, bmf.getFileName(), bmf.getUniqId()));
        return destUris;
    }

    /**
     * createMediaFile passes the new URI to the callback. The callback points the shared writer
     * builder at it and streams the object into it, turning a BoxObjectException into a failure
     * result. The failure's error is rethrown as is, so compute still sees the original
     * BoxObjectException and can apply the code check.
     */
    private Uri deliverSingleFile(boolean isVideo, String subdir, String destName, final String uniqId) throws Throwable {
        final MediaType.MediaCategory type = isVideo
                ? new MediaType.MediaCategory.VideoType() : new MediaType.MediaCategory.ImageType();
        BoxResult<Uri> deliverResult = downloader.createMediaFile(
                subdir, destName, type,
                new Function1<Uri, BoxResult<Uri>>() {
                    @Override
                    public BoxResult<Uri> invoke(Uri uri) {
                        try {
                            deliverySession.setUri(uri);
                            UriStreamWriter proc = deliverySession.build();
                            mediaStore.downloadToWriter(proc, uniqId);
                            return BoxResult.Companion.success(uri);
                        } catch (BoxObjectException e) {
                            return BoxResult.Companion.failure(e);
                        }
                    }
                }
        );

        if (!(deliverResult instanceof BoxSuccess)) {
            // Anything that is not a BoxSuccess is treated as a BoxFailure, and its error is
            // thrown.
            throw ((BoxFailure<Uri>) deliverResult).getError();
        }
        return ((BoxSuccess<Uri>) deliverResult).getValue();
    }

    /**
     * Works from the cache only, with no network. A live photo is exported as several files, and
     * any other file is copied to a unique name in publicDir.
     */
    private List<String> saveToPublicFolder(BoxMediaFile bmf, CacheEntry entry, File publicDir)
            throws IOException, BoxCacheException {
        if (bmf.isLivePhoto()) {
            return localCache.exportTo(entry, publicDir.getAbsolutePath());
        }

        File destFile = FileHelper.createUniqueFile(publicDir, bmf.getFileName(), "(%d)");
        if (destFile == null) {
            throw new IOException("can not create unique file path");
        }

        List<String> dest = new ArrayList<>(1);
        localCache.copyTo(entry, destFile.getAbsolutePath());
        dest.add(destFile.getAbsolutePath());
        return dest;
    }

    private List<Uri> deliverMediaFiles(BoxMediaFile bmf, CacheEntry entry, String subdir)
            throws Throwable {
        if (bmf.isLivePhoto()) {
            return deliverFromArchive(entry, subdir);
        }

        List<Uri> destUris = new ArrayList<>(1);
        // The cached file's local path is the source, and the delivered file keeps the record's
        // file name.
        destUris.add(deliverFileUri(bmf.isVideo(), entry.file.getAbsolutePath(), subdir, bmf.getFileName()));
        return destUris;
    }

    /**
     * Copies an existing local file into a newly created media URI. A BoxCacheException is carried
     * out as a failure and rethrown unchanged.
     */
    private Uri deliverFileUri(boolean isVideo, final String localPath, String subdir, String destName)
            throws Throwable {
        final MediaType.MediaCategory type = isVideo
                ? new MediaType.MediaCategory.VideoType() : new MediaType.MediaCategory.ImageType();
        BoxResult<Uri> deliverResult = downloader.createMediaFile(
                subdir, destName, type,
                new Function1<Uri, BoxResult<Uri>>() {
                    @Override
                    public BoxResult<Uri> invoke(Uri uri) {
                        try {
                            localCache.writeTo(localPath, uri);
                            return BoxResult.Companion.success(uri);
                        } catch (BoxCacheException e) {
                            return BoxResult.Companion.failure(e);
                        }
                    }
                }
        );

        if (!(deliverResult instanceof BoxSuccess)) {
            throw ((BoxFailure<Uri>) deliverResult).getError();
        }
        return ((BoxSuccess<Uri>) deliverResult).getValue();
    }

    /**
     * localCache.isCleared(entry) is called whether expansion and delivery succeeded or threw, and
     * its return value is not used.
     */
    private List<Uri> deliverFromArchive(CacheEntry entry, String subdir) throws Throwable {
        try {
            List<String> files = localCache.getSourcePaths(entry);
            return deliverYjMultiFiles(subdir, files);
        } finally {
            localCache.isCleared(entry);
        }
    }

    /**
     * Each expanded file keeps its own name and is typed as video or image by
     * YjMultiFileUtils.isMovieFile. A missing part throws and stops the loop, and URIs created for
     * earlier parts are not returned.
     */
    private List<Uri> deliverYjMultiFiles(String subdir, List<String> srcFiles) throws Throwable {
        List<Uri> dest = new ArrayList<>();
        for (String path : srcFiles) {
            File file = new File(path);
            if (!file.exists()) {
                throw new FileNotFoundException("deliverMediaFilesForYjMultiFile failed. A file does not exist.");
            }
            Uri uri = deliverFileUri(YjMultiFileUtils.isMovieFile(file.getName()), file.getAbsolutePath(), subdir, file.getName());
            dest.add(uri);
        }

        return dest;
    }

}
