/*
 * Runs a resumable restore of backed-up contacts, photos and videos from a cloud storage API onto
 * the device. start picks either the full sequence or the contacts-only sequence, and each
 * sequence walks numbered steps: summary fetch, network check, meta archive fetch and extraction,
 * storage limit check, and file restore. After each step the sequence stores that step in
 * RestoreStatusConfig, so a later run skips the steps already done; counters and the destination
 * folder are persisted the same way and reloaded by syncFromStore. Files are written either into
 * media entries through MediaStoreGateway or, when scopedStorage is true, into a work directory
 * and then renamed into an external folder. Progress snapshots reach the registered
 * ProgressListener through reportStatus.
 */
package jp.co.weltalin.android.ybackup.restore.status.domain.model;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.util.Pair;

import app.api.ApiClient;
import app.api.UrlRequestClient;
import box.cache.CacheEntry;
import box.cache.CacheItem;
import box.cache.ForwardingCacheStore;
import app.core.ComponentFactory;
import app.core.TaskState;
import app.cache.db.CacheFileDao;
import app.database.BackupCacheDatabase;
import device.DeviceInfo;
import app.clients.MediaStoreGateway;
import app.factory.ClientFactory;
import app.files.FileHelper;
import app.io.IoUtils;
import model.FileIndex;
import app.login4.LoginSession;
import app.model2.MediaType;
import app.backup.model.BackupItem;
import app.network.NetworkUtils;
import api.photo.request.ApiRequest;
import api.photo.request.FileListRequest;
import app.api.response.BaseResponse;
import app.api.response.FileResponse;
import app.api.response.RawResponse;
import app.api.response.SearchResponse;
import app.api.response.TextResponse;
import app.api.response.UrlResponse;
import app.restore3.RestoreEntry;
import app.restore3.RestoreStatusConfig;
import app.restore3.RestoreWorkDir;
import app.result.BoxFailure;
import app.result.BoxResult;
import app.result.BoxSuccess;
import app.backup.space.CloudStorageHolder;
import app.backup2.TsvReader;
import app.backup3.AccessTokenProvider;
import app.backup3.UriStreamWriter;
import app.util.StorageUtils;
import app.util.StreamUtils;
import app.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.jvm.functions.Function1;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.backup.resetconfig.ResetConfigReceiver;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDaoDelegate;
import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;
import jp.co.weltalin.android.ybackup.download.DownloadService;
import jp.co.weltalin.android.ybackup.exceptions.BoxCacheException;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;
import jp.co.weltalin.android.ybackup.exceptions.TaskException;
import jp.co.weltalin.android.ybackup.utils.YjMultiFileUtils;
import jp.co.weltalin.android.ybackup.utils.YjMultiFileUtils.YjMultiFileUtilsException;

/**
 * 復元タスク.
 */
public class RestoreTaskImpl extends TaskState implements RestoreController {
    /**
     * コンテキスト.
     */
    private final Context context;

    /**
     * 状態.
     */
    private final RestoreStatusConfig state;

    /**
     * 進捗.
     */
    private final Progress progress;

    /**
     * ファイルキャッシュ.
     */
    private final ForwardingCacheStore fileCache;

    /**
     * ボックスファイルキャッシュ.
     */
    private final BoxMediaFileDaoDelegate mediaFileRepo;

    /**
     * Gateway used to check remote paths (existsRemote) and to create media entries whose content
     * is filled by a callback (createMediaFile).
     */
    private final MediaStoreGateway remoteStore;

    /**
     * URI を Stream に変換.
     */
    private final UriStreamWriter.UriStreamWriterBuilder uriSource;

    /**
     * Only its isAccessGranted() result is used: it picks 301 or 401 in ensureDir and gates
     * transfers when the delta flag is set in sendRequest.
     */
    private final DeviceInfo authenticator;

    /**
     * Meta unique ID loaded from state by syncFromStore; used to fetch meta.zip, as the progress
     * detail, and as the ID stored in the parsed summary.
     */
    private String parentUniqId;

    /**
     * Number of contact entries to restore; loaded from state and overwritten by countEntries from
     * the address book list, but only when "vcf" is a target.
     */
    private int vcfCount;

    /**
     * Contacts already handled; restoreVcf increments it before the work starts, so a failed
     * attempt still counts as handled.
     */
    private int vcfDone;

    /**
     * Contact data size taken into the limit and network checks only when "vcf" is a target; 0
     * otherwise.
     */
    private long vcfSize;

    /**
     * Relative restore folder, chosen once in prepareRestore and persisted as the destination so
     * that a resumed run writes into the same folder.
     */
    private String restoreDirName;

    /**
     * Notified once, after the summary step of the full sequence succeeds.
     */
    private RestoreController.CompletionListener completionListener;

    /**
     * Total photo rows; together with imageDone and imageSkip it decides whether the image pass in
     * step 6 still has rows left.
     */
    private int imageCount;

    /**
     * Photo rows counted as processed, persisted through state.setProgress; restoreMediaList skips
     * the first done + skip rows of the list on resume.
     */
    private int imageDone;

    /**
     * Photo rows skipped because the uniq ID or the file name is missing; part of the resume
     * offset with imageDone.
     */
    private int imageSkip;

    /**
     * Total video rows, compared with videoDone + videoSkip just like the photo counters.
     */
    private int videoCount;

    private int videoDone;

    private int videoSkip;

    /**
     * Photo size from the summary or from state; feeds sumSelectedSizes for the network and
     * storage limit checks.
     */
    private long imageSize;

    private long videoSize;

    /**
     * Receives a progress snapshot on every reportStatus call; when null, only the internal
     * Progress object is updated.
     */
    private RestoreController.ProgressListener callback;

    /**
     * Created in prepareRestore with a fresh access token; queryFileList throws
     * IllegalStateException when called before that.
     */
    private ApiClient apiClient;

    /**
     * Sends the transfer request to the URL returned by the API; cancelled together with apiClient
     * by handleResult and stop.
     */
    private UrlRequestClient uploader;

    /**
     * Set in prepareRestore from StorageUtils.isLegacyExternalStorage(); when true, files go
     * through localStore and externalRestoreDir, otherwise straight into media entries under
     * restoreDirName.
     */
    private boolean scopedStorage;

    /**
     * External storage root joined with restoreDirName; only set while scopedStorage is true, and
     * deleted when the task ends with code 101.
     */
    private File externalRestoreDir;

    /**
     * Temporary work directory, created in prepareRestore only in the scopedStorage mode; files
     * are fetched here before being renamed into externalRestoreDir.
     */
    private RestoreWorkDir localStore;

    /**
     * Set by handleResult; in the full sequence it decides whether a 102 or 101 exit ends in
     * status 3 or is reported as error 71.
     */
    private boolean cancelled;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト.
     */
    public RestoreTaskImpl(Context context) {
        this.context = context;
        // Only local collaborators are built here; the network clients are made later in
        // prepareRestore, once connectivity and the login have been checked.
        state = new RestoreStatusConfig(context);
        progress = new Progress();
        mediaFileRepo = ComponentFactory.createBoxMediaFileCache(context);
        fileCache = ComponentFactory.createBoxFileService(context);
        remoteStore = ClientFactory.createPermissionClient(context);
        uriSource = ComponentFactory.createContentResolverStore(context);
        authenticator = ClientFactory.createFidoClient(context);
    }

    @Override
    public void start(Bundle param, boolean vcfOnly) {
        // vcfOnly runs the shorter sequence, which restores only the contact file.
        if (vcfOnly) {
            restoreVcfOnly(param);
        } else {
            restoreAll(param);
        }
    }

    @Override
    public void setProgressListener(ProgressListener callback) {
        this.callback = callback;
    }

    @Override
    public void cleanup() {
        // Reloads the persisted counters into progress before the state is wiped, so the final
        // status 7 snapshot carries the last known totals.
        syncFromStore();
        state.clear();
        reportStatus(7, 0);
    }

    @Override
    public boolean handleResult(boolean cancel) {
        boolean finished = false;
        // Only acts while isStarted() is false; when tryStart() returns true, any request in
        // flight on either client is cancelled, and that result is returned.
        if (!isStarted()) {
            cancelled = cancel;
            finished = super.tryStart();
            if (finished && apiClient != null) {
                apiClient.cancel();
            }
            if (finished && uploader != null) {
                uploader.cancel();
            }
        }
        return finished;
    }

    @Override
    public void setCompletionListener(CompletionListener callback) {
        this.completionListener = callback;
    }

    @Override
    public void stop() {
        // Once finished, further stop calls do nothing; otherwise tryFinish runs first and then
        // both clients are cancelled if they have been created.
        if (!isFinished()) {
            tryFinish();
            if (apiClient != null) {
                apiClient.cancel();
            }
            if (uploader != null) {
                uploader.cancel();
            }
        }
    }

    /**
     * 復元.
     *
     * @param param バンドル.
     */
    private void restoreAll(Bundle param) {
        try {
            // A persisted lastStep of 0 means a fresh run: the bundle is applied and the start
            // time recorded; any other value resumes, and the bundle is ignored.
            state.setStatus(1);
            int prev = state.getLastStep();
            if (prev == 0) {
                reportStatus(12, 0);
                applyBundle(param);
                long current = System.currentTimeMillis();
                state.setStartTime(current);
            } else {
                reportStatus(12, prev);
            }

            // Must run before any step that uses the network, because it creates apiClient and
            // uploader and restores counters from state.
            prepareRestore();
            ensureNotRunning();

            if (prev < 1) {
                // Step 1 fetches and parses the summary of the backup; applySummary then stores
                // the sizes used by steps 2 and 5.
                BackupItem summary = downloadSummary(state.getParentUniqueId(), parentUniqId);

                applySummary(summary);
                if (completionListener != null) {
                    completionListener.onCompleted();
                }

                state.setLastStep(1);
                ensureNotRunning();
            }

            // lastStep is set to 2 before the exception is thrown, so a resumed run no longer
            // performs the space and network check.
            if (prev < 2) {
                boolean insufficient = hasInsufficientSpace();

                state.setLastStep(2);

                if (insufficient) {
                    throw new TaskException(700);
                }

                ensureNotRunning();
            }
            // The archive lives in the app files directory under a fixed name, so step 4 finds it
            // on resume even when step 3 is skipped.
            File metaZip = new File(context.getFilesDir(), "meta.zip");

            if (prev < 3) {
                resetProgress();
                progress.setMessageAndDetail("meta", parentUniqId);
                reportStatus(1, 3);

                uploadMetaZip(metaZip);

                state.setLastStep(3);

                ensureNotRunning();
            }

            // Extracted into filesDir/meta; extractZip deletes any earlier contents of that folder
            // first.
            File metaDir = new File(context.getFilesDir(), "meta");
            if (prev < 4) {
                resetProgress();
                progress.setMessageAndDetail("meta", parentUniqId);
                reportStatus(1, 4);
                extractZip(metaZip, metaDir);

                state.setLastStep(4);

                ensureNotRunning();
            }

            File addressFile = new File(metaDir, "addressbook.tsv");
            File photoFile = new File(metaDir, "photo.tsv");
            File videoFile = new File(metaDir, "movie.tsv");
            // Runs on every pass, including resumes, because the row counts come from the
            // extracted lists and are not gated by lastStep.
            countEntries(addressFile, photoFile, videoFile);

            if (prev < 5) {
                resetProgress();
                reportStatus(1, 5);
                // 上限 0 は無制限
                long max = ClientFactory.createYahooAnalyticsClient().getStorageLimit();
                // Example: vcf 5, image 100 and video 300 with only image and video targeted gives
                // 400; with max 350 this throws 302, and with max 0 it passes.
                long selected = sumSelectedSizes(vcfSize, imageSize, videoSize,
                    state.isTarget("vcf"),
                    state.isTarget("image"),
                    state.isTarget("video"));
                if (max != 0 && selected > max) {
                    throw new TaskException(302);
                }
                state.setLastStep(5);

                ensureNotRunning();
            }

            if (prev < 6) {
                resetProgress();
                reportStatus(1, 6);

                // A type is restored only when it is targeted and rows remain; for example 50
                // images with 30 done and 5 skipped resume at row 35.
                if (state.isTarget("image") && imageCount > imageDone + imageSkip) {
                    if (scopedStorage) {
                        ensureDir(externalRestoreDir);
                    }

                    restoreMediaList("image", imageDone, imageSkip, photoFile,
                            externalRestoreDir, restoreDirName);
                }
                if (state.isTarget("video") && videoCount > videoDone + videoSkip) {
                    if (scopedStorage) {
                        ensureDir(externalRestoreDir);
                    }

                    restoreMediaList("video", videoDone, videoSkip, videoFile,
                            externalRestoreDir, restoreDirName);
                }
                // The work directory is only removed after both media passes have finished without
                // an exception.
                if (scopedStorage) {
                    localStore.deleteWorkDir();
                }
                state.setLastStep(6);

                ensureNotRunning();
            }

            // On success the persisted state is cleared and the pending reset schedule is
            // cancelled before status 4 is sent.
            state.clear();
            ResetConfigReceiver.cancelResetSchedule(context);
            reportStatus(4, 0);
        } catch (TaskException e) {
            int code = e.getCode();
            // Codes other than 102, and 101 while not started, take the first branch; 102, and 101
            // while isStarted() is true, take the cancellation branch below.
            if (code != 102 && (code != 101 || !isStarted())) {
                if (code == 101) {
                    // Exit with code 101: the partly written external folder and the work dir are
                    // removed and the state is wiped, so the next run starts from step 0.
                    resetProgress();
                    if (scopedStorage) {
                        FileHelper.delete(externalRestoreDir);
                        localStore.deleteWorkDir();
                    }
                    state.clear();
                    ResetConfigReceiver.cancelResetSchedule(context);
                    reportStatus(7, state.getLastStep());
                } else {
                    // Any other code leaves the state in place with status 2 and schedules a reset
                    // after 24*60*60*1000 (86,400,000), so the run can be resumed until then.
                    progress.setError(e);
                    state.setStatus(2);
                    ResetConfigReceiver.scheduleReset(context, 24 * 60 * 60 * 1000);

                    reportStatus(2, state.getLastStep());
                }
            } else {
                resetProgress();

                // The cancelled flag set by handleResult separates a requested cancel (status 3)
                // from an unrequested stop, which is wrapped as error 71.
                if (cancelled) {
                    state.setStatus(3);
                    ResetConfigReceiver.scheduleReset(context, 24 * 60 * 60 * 1000);
                    reportStatus(3, state.getLastStep());
                } else {
                    TaskException cause = new TaskException(71, e);
                    progress.setError(cause);
                    state.setStatus(2);
                    ResetConfigReceiver.scheduleReset(context, 24 * 60 * 60 * 1000);
                    reportStatus(2, state.getLastStep());
                }
            }
        }
    }

    /**
     * ファイル一覧からファイル復元.
     *
     * @param item          アイテム.
     * @param originDirName 復元先ディレクトリ名
     * @param fileList      一時ファイル名一覧.
     * @throws TaskException             タスクエラー.
     * @throws YjMultiFileUtilsException ライブフォトエラー.
     */
    private void restoreFiles(RestoreEntry item, String originDirName, List<String> fileList)
        throws TaskException, YjMultiFileUtilsException {
        // Each path from the cache is copied into the first album folder and then duplicated into
        // every other album; the first missing file ends the loop.
        for (String src : fileList) {
            File srcFile = new File(src);
            boolean isVideo = YjMultiFileUtils.isMovieFile(srcFile.getName());
            // A missing piece is reported as YjMultiFileUtilsException 4 for a movie and 5 for an
            // image; mapErrorCode turns these into 8 and 7.
            if (!srcFile.exists()) {

                if (isVideo) {
                    throw new YjMultiFileUtilsException(
                            4,
                            "動画ファイルが足りてません");
                }
                throw new YjMultiFileUtilsException(
                        5,
                        "画像ファイルが足りてません");
            }
            // Creates the media entry in the first album and fills it from the local path; its URI
            // becomes the source for the copies to the extra albums.
            Uri uri = copyUriFromSource(
                    isVideo,
                    srcFile.getAbsolutePath(),
                    item,
                    originDirName,
                    srcFile.getName());
            copyToNewUris(isVideo, uri, item, originDirName, srcFile.getName());
        }
    }

    /**
     * キャッシュからファイル復元.
     *
     * @param item     アイテム.
     * @param dstTitle 復元先ディレクトリ名.
     * @param entry    キャッシュ情報.
     * @throws YjMultiFileUtilsException ライブフォトエラー.
     */
    private void restoreFromCache(RestoreEntry item, String dstTitle, CacheEntry entry)
        throws TaskException, YjMultiFileUtilsException {
        try {
            // Cache errors are mapped to YjMultiFileUtilsException 2 when the code is 100 and 3
            // otherwise; mapErrorCode turns these into progress codes 10 and 9.
            List<String> fileList = fileCache.getSourcePaths(entry);
            restoreFiles(item, dstTitle, fileList);

        } catch (BoxCacheException e) {
            if (e.getCode() == 100) {
                throw new YjMultiFileUtilsException(2, e);
            }
            throw new YjMultiFileUtilsException(3, e);
        } finally {
            // Runs even when the restore throws, so the cache entry is released after every
            // attempt.
            fileCache.isCleared(entry);
        }
    }

    /**
     * VCF復元.
     *
     * @param param バンドル.
     */
    private void restoreVcfOnly(Bundle param) {
        try {
            state.setStatus(1);
            int prev = state.getLastStep();
            // Same resume rule as restoreAll: the bundle is applied only on a fresh run with
            // lastStep 0.
            if (prev == 0) {
                reportStatus(12, 0);
                applyBundle(param);
                long current = System.currentTimeMillis();
                state.setStartTime(current);
            } else {
                reportStatus(12, prev);
            }

            prepareRestore();
            ensureNotRunning();

            // Steps 1, 3 and 4 are absent here, so only the space check, the storage limit check
            // and the contact restore run.
            if (prev < 2) {
                boolean insufficient = hasInsufficientSpace();

                state.setLastStep(2);

                if (insufficient) {
                    throw new TaskException(700);
                }

                ensureNotRunning();
            }

            if (prev < 5) {
                resetProgress();
                reportStatus(1, 5);
                // 上限 0 は無制限
                long max = ClientFactory.createYahooAnalyticsClient().getStorageLimit();
                long selected = sumSelectedSizes(vcfSize, imageSize, videoSize,
                    state.isTarget("vcf"),
                    state.isTarget("image"),
                    state.isTarget("video"));
                if (max != 0 && selected > max) {
                    throw new TaskException(302);
                }
                state.setLastStep(5);
                ensureNotRunning();
            }

            if (prev < 6) {
                resetProgress();
                reportStatus(1, 6);
                // The contact file goes to cacheDir/share_data; a failed mkdirs aborts with 301
                // before anything is fetched.
                if (state.isTarget("vcf") && vcfCount > vcfDone) {
                    File outputDir = new File(context.getCacheDir(), "share_data");

                    if (!outputDir.exists() && !outputDir.mkdirs()) {
                        throw new TaskException(301);
                    }
                    restoreVcf(outputDir);
                }
                state.setLastStep(6);

                ensureNotRunning();
            }

            state.clear();
            reportStatus(4, 0);
        } catch (TaskException e) {
            int code = e.getCode();
            // Same classification as restoreAll, except that no reset is scheduled and a cancel
            // always ends in status 3 regardless of the cancelled flag.
            if (code != 102 && (code != 101 || !isStarted())) {
                if (code == 101) {
                    resetProgress();

                    state.clear();
                    reportStatus(7, state.getLastStep());
                } else {
                    progress.setError(e);
                    state.setStatus(2);
                    reportStatus(2, state.getLastStep());
                }
            } else {
                resetProgress();
                state.setStatus(3);

                reportStatus(3, state.getLastStep());
            }
        }
    }

    /**
     * サーバ上にパスが存在するか.
     *
     * @param path パス.
     * @return 存在する時 true.
     * @throws TaskException 確認エラー.
     */
    private boolean existsRemote(String path) throws TaskException {
        // A BoxSuccess yields the Boolean; a BoxFailure becomes 83 with its cause, and any other
        // result becomes 83 without one.
        BoxResult<Boolean> result = remoteStore.directoryExists(path);
        if (result instanceof BoxSuccess) {
            return ((BoxSuccess<Boolean>) result).getValue();
        } else if (result instanceof BoxFailure) {
            throw new TaskException(83, ((BoxFailure) result).getError());
        } else {
            throw new TaskException(83);
        }
    }

    /**
     * ボックスエラーの再送出.
     *
     * @param e ボックスエラー.
     * @throws TaskException タスクエラー.
     */
    private void rethrowBoxError(BoxException e) throws TaskException {
        // Only exceptions with isBce() true are converted; others return normally, so each caller
        // decides what happens next (findEntryInfo, for example, returns null).
        if (e.isBce()) {
            throw TaskException.fromBoxException(context, e);
        }
    }

    /**
     * meta.zip 取得.
     *
     * @param metaZip meta.zipファイル.
     * @throws TaskException タスクエラー.
     */
    private void uploadMetaZip(File metaZip) throws TaskException {
        // The meta archive is looked up by the meta unique ID that syncFromStore loaded into
        // parentUniqId.
        uploadFile(metaZip, parentUniqId);
    }

    /**
     * ファイル一覧.
     *
     * @param localStore 作業ディレクトリ.
     * @param crcFile    CRCファイル.
     * @return ファイル一覧.
     * @throws YjMultiFileUtilsException ライブフォトエラー.
     */
    private FileIndex readFileIndex(RestoreWorkDir localStore, File crcFile)
        throws YjMultiFileUtilsException {
        FileIndex files;

        // Unpacks the archive into the work dir and checks it; the archive itself is deleted
        // afterwards, so only the unpacked pieces remain.
        files = YjMultiFileUtils.unpackAndVerify(crcFile, localStore.getWorkDir());
        crcFile.delete();
        return files;
    }

    /**
     * URL を取得しファイルへ転送.
     *
     * @param src      転送先ファイル.
     * @param uniqueId ユニークID.
     * @throws TaskException タスクエラー.
     */
    private void uploadFile(File src, String uniqueId) throws TaskException {
        try {
            // Two round trips: the API first returns a URL for the unique ID, then uploader sends
            // a request to that URL with a body bound to the file.
            ApiRequest req = CloudStorageHolder.createDownloadUrlRequest(uniqueId);
            req.setAppVersion("2.8.14");
            RawResponse resp = apiClient.send(req);
            UrlResponse data = new UrlResponse(resp);
            // Any status other than 200 from either round trip becomes 500; the API error text or
            // the response body is attached when present.
            if (data.getStatusCode() != HttpURLConnection.HTTP_OK) {
                throw new TaskException(500, data.getErrorMessage());
            }

            UrlRequestClient.StringRequestOptions opts = new UrlRequestClient.StringRequestOptions();
            opts.setBody(UrlRequestClient.StringRequestOptions.SimpleFileBody.of(src));
            BaseResponse res = uploader.send(data.getUrl(), opts);

            if (res.getCode() != HttpURLConnection.HTTP_OK) {
                if (res instanceof FileResponse) {
                    throw new TaskException(500, ((FileResponse) res).getBody());
                } else {
                    throw new TaskException(500);
                }
            }
        } catch (PSApiClientException e) {
            rethrowBoxError(new BoxException(e));
        }
    }

    /**
     * サマリ保存.
     *
     * @param uniqueId     ユニークID.
     * @param modifyTime   更新日時.
     * @param vcf          VCF.
     * @param vcfSize      VCFサイズ.
     * @param image        画像.
     * @param imageSize    画像サイズ.
     * @param video        動画.
     * @param videoSize    動画サイズ.
     */
    private void saveSummary(String uniqueId, long modifyTime,
                             int vcf, long vcfSize,
                             int image, long imageSize,
                             int video, long videoSize) {
        BackupCacheDatabase database = BackupCacheDatabase.getInstance();
        // The row is matched on its unique ID, which applySummary takes from the parsed summary,
        // and updated with the eight summary columns.
        new CacheFileDao(database).updateByUniqueId(
            buildSummaryValues(uniqueId, modifyTime, vcf, vcfSize, image, imageSize, video, videoSize), uniqueId);
    }

    /**
     * ファイル取得.
     *
     * @param dstFile   保存先ファイル.
     * @param uniqueId  ユニークID.
     * @throws TaskException タスクエラー.
     */
    private void uploadFileFor(File dstFile, String uniqueId) throws TaskException {
        uploadFile(dstFile, uniqueId);
    }


    /**
     * Debug text only; for a missing file it also describes the parent, walking up until a
     * directory exists or the path has no parent.
     */
    private String describeFile(File file) {
        if (file == null) {
            return "null\n";
        } else {
            return " file name  : " + file.getPath() + "\n" +
                "    exits   : " + file.exists() + "\n" +
                "    length  : " + file.length() + "\n" +
                "    lastmod : " + file.lastModified() + "\n" +
                "    isDir   : " + file.isDirectory() + "\n" +
                "    isFile  : " + file.isFile() + "\n" +
                (file.exists() ? "" : describeParent(file)) +
                "\n";
        }
    }
    /**
     * 一覧から名前で情報取得.
     *
     * @param list     一覧のユニークID.
     * @param uniqueId 探すファイル名.
     * @return ユニークIDと日付. 無いとき null.
     * @throws TaskException データ取得エラー.
     */
    private Pair<String, Long> findEntryInfo(String list, String uniqueId)
        throws TaskException {
        // Pages are requested from position 1; each response gives the total, the number returned
        // and the first position, which are used to compute the next start.
        int index = 1;
        long total;
        long next;

        do {
            long count;
            long point;
            try {
                SearchResponse resp = queryFileList(list, "1", index);

                int code = resp.getStatusCode();
                // Both 200 and 201 are treated as success; any other status aborts with 95.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
                    throw new TaskException(95);
                }

                total = resp.getTotalResults();
                count = resp.getReturnedResults();
                point = resp.getFirstResultPosition();

                // An empty list yields null, and downloadSummary turns that into 95.
                if (total == 0) {
                    return null;
                }

                // Search items carry the uniq_id in name and the file name in timeText.
                for (app.model3.BackupItem item : resp.getItems()) {
                    // Only the first match counts; its date becomes epoch milliseconds, with 0
                    // when the date is missing.
                    if (TextUtils.equals(uniqueId, item.getTimeText())) {

                        Date date = item.getDate();
                        long time = date != null ? date.getTime() : 0L;

                        return new Pair<String, Long>(item.getName(), time);
                    }
                }
            } catch (PSApiClientException e) {
                rethrowBoxError(new BoxException(e));
                return null;
            }

            // 次ページの開始位置
            next = count + point;
            // Example with 45 results at 20 per page: starts 1, 21 and 41; after the last page
            // next is 46, 45 - 46 is not positive and the loop ends with null.
            index = (int) next;
        } while (total - next > 0);
        return null;
    }
    private Pair<String, Long> findSummaryMeta(String uniqueId) throws TaskException {
        // Searches the list identified by uniqueId for the entry named summary.meta; null when it
        // is absent.
        return findEntryInfo(uniqueId, "summary.meta");
    }

    /**
     * サマリ読み取り.
     *
     * @param sum      サマリファイル.
     * @param modify   更新日付.
     * @param uniqueId ユニークID.
     * @return サマリ.
     * @throws TaskException タスクエラー.
     */
    private BackupItem parseSummaryTsv(File sum, long modify, String uniqueId)
        throws TaskException {
        TsvReader reader = null;
        try {
            reader = new TsvReader(sum);

            BackupItem item = new BackupItem();
            item.setUniqueId(uniqueId);
            item.setModifyTime(modify);
            // Reads rows until readRow returns null; a row without a key column aborts with 94,
            // and unknown keys are ignored.
            for (; ; ) {
                String[] record = reader.readRow();
                if (record == null) {
                    break;
                }

                String key = reader.getColumn(record, "key");
                String count = reader.getColumn(record, "count");
                String size = reader.getColumn(record, "size");
                if (key == null) {
                    throw new TaskException(94);
                }

                switch (key) {
                    case "addressbook":
                        // The address book size goes through setAddressSizeRaw, while applySummary
                        // reads it back with getAddressSize.
                        item.setAddressCount(Integer.valueOf(count));
                        item.setAddressSizeRaw(Long.valueOf(size));
                        break;
                    case "photo":
                        item.setPhotoCount(Integer.valueOf(count));
                        item.setPhotoSize(Long.valueOf(size));
                        break;
                    case "movie":
                        item.setVideoCount(Integer.valueOf(count));
                        item.setVideoSize(Long.valueOf(size));
                        break;
                }
            }

            return item;
        } catch (IOException e) {
            throw new TaskException(e);
        } finally {
            // The reader is closed and the summary file deleted on every exit, so a later run
            // always extracts a fresh copy.
            IoUtils.closeQuietly(reader);
            sum.delete();
        }
    }

    /**
     * キャッシュ情報取得.
     *
     * @param uniqueId ファイルのユニークID.
     * @return キャッシュ情報.
     */
    private CacheEntry fetchMediaFile(String uniqueId)
            throws TaskException {
        // No cached media record for the uniq ID gives 404, which handleTaskError records as a
        // missing file with code 5.
        BoxMediaFile item = mediaFileRepo.findByUniqId(uniqueId);
        if (item == null) {
            throw new TaskException(404);
        }

        // The entry is keyed by the record's MD5 under CacheItem.ORIGINAL; the caller checks
        // exists() before filling it.
        return fileCache.getEntry(CacheItem.ORIGINAL, item.getMd5());
    }


    /**
     * ファイル一覧取得.
     *
     * @param listFile タブ区切りファイル.
     * @return ファイル一覧.
     * @throws TaskException タスクエラー.
     */
    private List<RestoreEntry> readEntryList(File listFile) throws TaskException {
        TsvReader reader = null;
        List<RestoreEntry> itemList = new ArrayList<>();

        // A missing list, for example a type with no data in the archive, yields an empty list and
        // a count of 0 instead of an error.
        if (!listFile.exists()) {
            return itemList;
        }

        try {
            reader = new TsvReader(listFile);

            for (; ; ) {
                String[] record = reader.readRow();
                if (record == null) {
                    break;
                }

                // Called once per row, so a long list is checked between rows.
                ensureNotRunning();

                RestoreEntry item = new RestoreEntry(
                    reader.getUniqId(record),
                    reader.getFileName(record),
                    reader.getAlbumNames(record));

                itemList.add(item);
            }

            return itemList;
        } catch (IOException e) {
            // Any read error becomes 94, and the IOException is not attached.
            throw new TaskException(94);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * データ数反映.
     *
     * @param address  電話帳データ.
     * @param photo    画像データ.
     * @param video    動画データ.
     * @throws TaskException タスクエラー.
     */
    private void countEntries(File address, File photo, File video)
            throws TaskException {
        List<RestoreEntry> vcfList = readEntryList(address);
        List<RestoreEntry> photoList = readEntryList(photo);
        List<RestoreEntry> videoList = readEntryList(video);
        // Example: vcf with 3 rows and image with 10 rows targeted, video not: the progress target
        // is 13, and videoCount keeps its earlier value.
        int target = 0;

        if (state.isTarget("vcf")) {
            vcfCount = vcfList.size();
            target += vcfCount;
        }
        if (state.isTarget("image")) {
            imageCount = photoList.size();
            target += imageCount;
        }
        if (state.isTarget("video")) {
            videoCount = videoList.size();
            target += videoCount;
        }
        progress.setTarget(target);
    }

    /**
     * 合計サイズ.
     *
     * @param vcfSize      VCFサイズ.
     * @param photoSize    写真サイズ.
     * @param videoSize    動画サイズ.
     * @param vcfTarget    VCFが対象の時 true.
     * @param photoTarget  写真が対象の時 true.
     * @param videoTarget  動画が対象の時 true.
     * @return サイズ合計.
     */
    private long sumSelectedSizes(long vcfSize, long photoSize, long videoSize,
                                  boolean vcfTarget, boolean photoTarget, boolean videoTarget) {
        // Sizes of untargeted types are ignored; for example 10 + 20 + 30 with only the first and
        // last flags set gives 40.
        long selected = 0;
        if (vcfTarget) {
            selected += vcfSize;
        }
        if (photoTarget) {
            selected += photoSize;
        }
        if (videoTarget) {
            selected += videoSize;
        }

        return selected;
    }


    /**
     * サマリ取得.
     *
     * @param parentId 親ユニークID.
     * @param list     サマリに設定するユニークID.
     * @return サマリ.
     * @throws TaskException 実行エラー
     */
    private BackupItem downloadSummary(String parentId, String list)
        throws TaskException {
        // Both IDs are required; a missing one ends the run with code 0 before any request is
        // made.
        if (parentId == null || list == null) {
            throw new TaskException(0);
        }

        Pair<String, Long> info = findSummaryMeta(parentId);
        if (info == null) {
            throw new TaskException(95);
        }

        String uniqId = info.first;
        Long modified = info.second;

        // The archive and its extraction folder have fixed names under filesDir and are
        // overwritten on each call.
        File summeryZip = new File(context.getFilesDir(), "summary_meta.zip");

        uploadFileFor(summeryZip, uniqId);

        File summeryDir = new File(context.getFilesDir(), "summary_meta");

        extractZip(summeryZip, summeryDir);

        File summeryTsv = new File(summeryDir, "summary.tsv");

        // The modify time is 0 when the search returned none, and list becomes the unique ID of
        // the resulting BackupItem.
        BackupItem summary = parseSummaryTsv(summeryTsv, (modified != null) ? modified : 0, list);

        return summary;
    }
    /**
     * 復元先.
     *
     * @param context コンテキスト.
     * @return ディレクトリ. 無いとき null.
     * @throws TaskException タスクエラー.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private String getRestoreRootPath(Context context) throws TaskException {
        // The chosen mode decides the form of the path: relative to external storage for
        // scopedStorage, otherwise a DCIM path checked against the server.
        if (scopedStorage) {
            return getScopedPath(context);
        } else {
            return getFallbackRestorePath(context);
        }
    }

    private String getScopedPath(Context context) {
        // Picks a free name under the download directory by adding "(n)" when needed, then strips
        // the external storage root: "/root/Download/R" with root "/root" gives "Download/R".
        File restoreDst = FileHelper.createUniqueFile(
            DownloadService.getDownloadDirectory(context),
            context.getString(R.string.restore),
            "(%d)"
        );
        // Null when no unique name can be made or the folder lies outside external storage;
        // prepareRestore turns a null into 81.
        if (restoreDst == null) return null;
        String dstPath = restoreDst.getAbsolutePath();
        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!dstPath.startsWith(baseDir)) return null;
        return dstPath.substring(baseDir.length() + 1);
    }

    private String getFallbackRestorePath(Context context) throws TaskException {
        // Example: an app name of "App" gives root "DCIM/App/", and the restore label is appended
        // by uniquePath.
        String root = String.format("DCIM/%s/", context.getString(R.string.app_name_full));
        String filename = context.getString(R.string.restore);
        return uniquePath(root, filename);
    }

    // サーバに 既存ファイルを考慮したファイルパスを生成
    private String uniquePath(String dirPath,
                              String filename) throws
        TaskException {
        String base = dirPath + filename;
        // Example: if "DCIM/App/R" exists, "DCIM/App/R(1)", "DCIM/App/R(2)" and so on are tried;
        // with an extension, "a.b" becomes "a(1).b".
        if (!existsRemote(base)) { return base; }
        String[] nameSplit = FileHelper.splitName(filename);
        // Each candidate costs one remote existence check, and a failed check aborts with 83
        // through existsRemote.
        for (int i = 0; i < Integer.MAX_VALUE; ++i) {
            String modifiedName = String.format("(%d)", i + 1);
            String newName;
            if (nameSplit[1].equals("")) {
                newName = dirPath + String.format("%s%s", nameSplit[0], modifiedName);
            } else {
                newName = dirPath + String.format("%s%s.%s", nameSplit[0], modifiedName, nameSplit[1]);
            }
            if (!existsRemote(newName)) { return newName; }
        }
        return null;
    }
    /**
     * ファイル復元エラー処理.
     *
     * @param e      エラー
     * @param uniqId 種別
     * @param p      処理済み件数.
     * @param total  スキップ件数
     * @throws TaskException 処理対象外のエラー.
     */
    private void handleTaskError(Exception e, String uniqId, int p, int total) throws TaskException {
        // Only TaskException is looked at here; other types are left to handleYjError, and codes
        // not listed are rethrown, which ends the media pass.
        if (e instanceof TaskException) {
            TaskException ex = (TaskException) e;
            switch (ex.getCode()) {
                case 404:
                case 403:
                    // 404 and 403 count the row as a missing file with code 5; 406 and 82 count it
                    // as an other skip with code 11, and the loop goes on.
                    recordError(uniqId, p, total, 5, ex);
                    break;
                case 406:
                case 82:
                    recordSkip(uniqId, p, total, 11);
                    break;
                default:
                    throw ex;
            }
        }
    }
    private String uriDescription(Uri uri) {
        // Debug text for the copy failure message in copyToNewUris.
        return "/ from = \n" + uri.toString();
    }
    private String describeCopy(File src, File dst, boolean dbg) {
        // The verbose form adds existence, size and parent details for both files through
        // describeFile.
        if (dbg) {
            return "/ from = \n" + describeFile(src) + "/ to = \n" + describeFile(dst);
        } else {
            return "/ from = \n" + src.getPath() + "/ to = \n" + dst.getPath();
        }
    }

    private String describeSource(String from) {
        return "/ from = \n" + from;
    }
    /**
     * ファイル復元エラー処理.
     *
     * @param e     例外.
     * @param ID    種別
     * @param p     処理済み件数.
     * @param total スキップ件数
     */
    private void handleYjError(Exception e, String ID, int p, int total) {
        if (e instanceof YjMultiFileUtilsException) {
            // Counts the row as lost with the mapped code; in scopedStorage mode the work dir is
            // emptied so the leftover pieces do not mix with the next row.
            recordFailure(ID, p, total,
                mapErrorCode(((YjMultiFileUtilsException) e).getCode()));

            if (scopedStorage) {
                FileHelper.cleanupWorkDir(localStore.getWorkDir());
            }
        }
    }
    private int mapErrorCode(int code) {
        // Example: cache code 2 (cache error code 100) gives progress code 10; codes not listed
        // give 0.
        switch (code) {
            case 1:
                return 1;
            case 2:
                return 10;
            case 3:
                return 9;
            case 5:
                return 7;
            case 4:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * ファイル復元スキップ通知.
     *
     * @param uniqId    種別
     * @param p         処理済み件数
     * @param total     スキップ件数
     * @param errorCode エラーコード.
     */
    private void recordSkip(String uniqId, int p, int total, int errorCode) {
        // Each of the three record methods pairs a Progress counter with a persisted state
        // counter; syncFromStore reads them back in the same pairing.
        progress.advanceFile(uniqId);
        progress.setCode(errorCode);
        reportStatus(1, 6);
        // Persisting (p, total) is what lets restoreMediaList skip the first p + total rows on a
        // resumed run.
        state.setProgress(uniqId, p, total);
        state.incrementOtherCount(uniqId);
    }
    /**
     * ファイル復元エラー通知.
     *
     * @param uniqId    種別
     * @param p         処理済み件数
     * @param total     スキップ件数
     * @param errorCode エラーコード.
     * @param cause     エラー.
     */
    private void recordError(String uniqId, int p, int total, int errorCode, Throwable cause) {
        // Used for 403 and 404 answers; the exception is kept in progress as the error of the
        // snapshot.
        progress.advanceContact(uniqId);
        progress.setCode(errorCode);
        progress.setError(cause);
        reportStatus(1, 6);
        state.setProgress(uniqId, p, total);
        state.incrementNoFileCount(uniqId);
    }
    /**
     * ファイル復元失敗通知.
     *
     * @param uniqId    種別
     * @param p         処理済み件数
     * @param total     スキップ件数
     * @param errorCode エラーコード.
     */
    private void recordFailure(String uniqId, int p, int total, int errorCode) {
        // Used only by handleYjError, with a code from mapErrorCode.
        progress.advanceFailed(uniqId);
        progress.setCode(errorCode);
        reportStatus(1, 6);
        state.setProgress(uniqId, p, total);
        state.incrementFileLostCount(uniqId);
    }
    @TargetApi(Build.VERSION_CODES.Q)
    private void restoreMediaList(String type, int done, int skip, File list, File tempDir,
                                  String title) throws TaskException {
        // Collects absolute paths of renamed files in scopedStorage mode so they can be passed to
        // the media scanner in batches.
        TsvReader reader = null;
        List<String> restored = new ArrayList<>();

        try {
            reader = new TsvReader(list);
            int index = 0;

            for (; ; ) {
                String[] record = reader.readRow();
                if (record == null) {
                    break;
                }
                // 処理済み・スキップ済みの行は読み飛ばす
                if (index < done + skip) {
                    index++;
                    continue;
                }

                ensureNotRunning();

                resetProgress();
                progress.setMessageAndHint(type, "normal");
                // 復元アイテム作成
                RestoreEntry item = new RestoreEntry(
                        reader.getUniqId(record),
                        reader.getFileName(record),
                        reader.getAlbumNames(record));

                String uniqId = item.id;
                String name = item.title;
                // Rows without an ID or a name are skipped with code 3 or 6; skip is a local copy,
                // and recordSkip persists the new value.
                if (uniqId == null || name == null) {
                    index++;
                    skip++;
                    recordSkip(type, done, skip, (uniqId == null) ? 3 : 6);
                    continue;
                }

                // Incremented before the transfer, so a row that later fails still moves the
                // resume point past it.
                done++;
                index++;

                // Example: title "DCIM/App/R", albums ["A"], name "x.jpg" gives
                // "DCIM/App/R/A/x.jpg"; without albums it gives "DCIM/App/R/x.jpg".
                final String newPath = (scopedStorage ? tempDir.getAbsolutePath() : title) +
                    File.separator + ((item.fileNames.isEmpty()) ? name : item.fileNames.get(0) + File.separator + name);
                boolean livePhoto = YjMultiFileUtils.isYjMultiFile(name);

                // ライブフォトの場合progressにヒント追加
                if (livePhoto) {
                    progress.setHint("live_photo");
                }
                try {
                    progress.setTitleAndDetail(newPath, item.id);
                    if (scopedStorage) {
                        List<String> files = deliverFile(livePhoto, item, tempDir, localStore);
                        restored.addAll(files);
                    } else {
                        restoreEntry(type, livePhoto, item, title);
                    }

                } catch (TaskException | YjMultiFileUtilsException e) {
                    // Both handlers run; each acts only on its own exception type, and
                    // handleTaskError rethrows unknown task codes, which ends the pass.
                    handleYjError(e, type, done, skip);
                    handleTaskError(e, type, done, skip);
                    continue;
                }

                // Success path only: the persisted progress, the completed count and code 1 are
                // updated for each restored row.
                state.setProgress(type, done, skip);
                progress.incrementCompleted();
                progress.setCode(1);
                reportStatus(1, 6);

                // 100 件を超えたらメディアスキャンに渡す
                if (restored.size() > 100) {
                    scanMediaFiles(restored);

                    restored.clear();
                }
            }
        } catch (BoxException e) {
            // A BoxException from any row ends the loop and is rethrown as a TaskException.
            rethrowBoxError(e);
        } catch (IOException e) {
            // 一覧の読み取りに失敗した時点で打ち切る
            throw new TaskException(94, e);
        } finally {
            if (!restored.isEmpty()) {
                scanMediaFiles(restored);
            }
            IoUtils.closeQuietly(reader);
        }
    }
    /**
     * 電話帳復元.
     *
     * @param vcfDir 保存先ディレクトリ.
     */
    private void restoreVcf(File vcfDir)
        throws TaskException {
        // Counted before the work, so the single contact entry is treated as handled even when it
        // fails.
        ++vcfDone;
        resetProgress();
        progress.setMessage("vcf");
        String uniqueId = state.getVcfUniqueId();
        // Without a stored vcf uniq ID the contact entry is counted as an other skip with code 3,
        // and nothing is fetched.
        if (uniqueId == null) {
            progress.advanceFile("vcf");
            progress.setCode(3);
            reportStatus(1, 6);
            state.incrementOtherCount("vcf");
            return;
        }

        File address = new File(vcfDir, "addressbook.vcf");

        try {
            progress.setTitleAndDetail(address.getPath(), uniqueId);

            // Fetched without the access check and with up to 3 retries when the file is not
            // found.
            uploadOnce(uniqueId, address);

            //SJISエンコード指定があればエンコード
            if (address.exists() && state.shouldSjisEncode()) {
                File addressSjis = new File(vcfDir, "addressbook_sjis.vcf");
                progress.setTitle(addressSjis.getPath());
                try {
                    if (!FileHelper.convertToSjis(address, addressSjis)) {
                        throw new TaskException(600);
                    }
                } catch (OutOfMemoryError e) {
                    System.gc();
                    throw new TaskException(600, e);
                } catch (Exception e) {
                    throw new TaskException(600, e);
                }
            }
        } catch (TaskException e) {
            // Only 404 and 403 are absorbed as a missing contact file; every other task code,
            // including 600, ends the sequence.
            if (e.getCode() != 404 && e.getCode() != 403) {
                throw e;
            }
            progress.advanceContact("vcf");
            progress.setCode(5);
            progress.setError(e);
            reportStatus(1, 6);
            state.incrementNoFileCount("vcf");
            return;
        } catch (BoxException e) {
            // Non-BCE box errors return normally here, so the entry is then reported as completed
            // with code 1.
            rethrowBoxError(e);
        }

        progress.incrementCompleted();
        progress.setCode(1);
        reportStatus(1, 6);
    }

    /**
     * ディレクトリ作成.
     *
     * @param dir 対象ディレクトリ.
     * @throws TaskException 実行エラー.
     */
    private void ensureDir(File dir) throws TaskException {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                // A failed mkdirs is reported as 301 when access is granted and as 401 otherwise.
                if (authenticator.isAccessGranted()) {
                    throw new TaskException(301);
                } else {
                    throw new TaskException(401);
                }
            }
        }
    }

    /**
     * パラメータ適用.
     *
     * @param param バンドル.
     * @throws TaskException タスクエラー.
     */
    private void applyBundle(Bundle param) throws TaskException {
        String[] targetList = param.getStringArray("data_types");
        // A resume without data_types keeps the stored targets, but fails with 1 when none are
        // stored either.
        if (targetList == null || targetList.length <= 0) {
            if (!state.isTarget("image")
                && !state.isTarget("video")
                && !state.isTarget("vcf")) {
                throw new TaskException(1);
            }
            return;
        }

        for (String target : targetList) {
            state.setTarget(target, true);
        }
        // Missing bundle numbers default to 0 and the SJIS flag to false; unknown target names are
        // stored as given.
        state.setMetaUniqueId(param.getString("meta_uniq_id"));
        state.setParentUniqueId(param.getString("parent_uniq_id"));
        state.setCount("vcf", param.getInt("vcf_count", 0));
        state.setSize("vcf", param.getLong("vcf_size", 0L));
        state.setCount("image", param.getInt("image_count", 0));
        state.setSize("image", param.getLong("image_size", 0L));
        state.setCount("video", param.getInt("video_count", 0));
        state.setSize("video", param.getLong("video_size", 0L));
        state.setShouldSjisEncode(param.getBoolean("should_sjis_encode", false));
        state.setVcfUniqueId(param.getString("vcf_uniq_id"));

    }
    /**
     * zip 解凍.
     *
     * @param srcZip   圧縮ファイル.
     * @param dstDir   展開先.
     * @throws TaskException タスクエラー.
     */
    private void extractZip(File srcZip, File dstDir) throws TaskException {
        // A missing archive gives 91; the target folder is removed first so stale files from an
        // earlier run cannot remain, and a failed unzip gives 92.
        if (!srcZip.exists()) {
            throw new TaskException(91);
        }

        if (dstDir.exists()) {
            FileHelper.delete(dstDir);
        }

        if (!ZipUtils.unzipIfValid(srcZip, dstDir)) {
            throw new TaskException(92);
        }
    }
    /**
     * サマリ反映.
     *
     * @param item サマリ.
     */
    private void applySummary(BackupItem item) {
        int vcf = item.getAddressCount();
        long vcfSize = item.getAddressSize();
        int image = item.getPhotoCount();
        long imageSize = item.getPhotoSize();
        int video = item.getVideoCount();
        long videoSize = item.getVideoSize();
        String uniqueId = item.getUniqueId();
        long modifyTime = item.getModifyTime();

        // State sizes are updated for all three types, while the in-memory sizes used by the
        // checks are set only for targeted types.
        state.setSize("vcf", vcfSize);
        state.setSize("image", imageSize);
        state.setSize("video", videoSize);

        if (state.isTarget("vcf")) {
            this.vcfSize = vcfSize;
        }

        if (state.isTarget("image")) {
            this.imageSize = imageSize;
        }

        if (state.isTarget("video")) {
            this.videoSize = videoSize;
        }
        // The cache row gets the full summary, untargeted types included.
        saveSummary(uniqueId, modifyTime, vcf, vcfSize, image, imageSize, video, videoSize);
    }

    /**
     * メディアスキャン.
     *
     * @param paths パス一覧.
     */
    private void scanMediaFiles(List<String> paths) {
        // The application context is used, with no MIME types and no completion callback, so the
        // scan is not awaited.
        MediaScannerConnection.scanFile(
            context.getApplicationContext(),
            paths.toArray(new String[0]),
            null,
            null);
    }

    /**
     * 進捗通知.
     *
     * @param status 状態.
     * @param step   ステップ.
     */
    private void reportStatus(int status, int step) {
        // status and step are stored first so the snapshot reflects them.
        progress.setStatus(status);
        progress.setStep(step);
        if (callback != null) {
            callback.onProgress(progress.snapshot());
        }
    }

    /**
     * 進捗リセット.
     */
    private void resetProgress() {
        // Clears only per-item text, code and error; the counters and target set by syncFromStore
        // and countEntries stay as they are.
        progress.setMessageAndHint(null, null);
        progress.setTitleAndDetail(null, null);
        progress.setCode(0);
        progress.setError(null);
    }

    /**
     * ファイル一覧取得.
     *
     * @param uniqueId 一覧のユニークID.
     * @param type     ファイルタイプ.
     * @param index    開始番号（１開始）.
     * @return レスポンス.
     * @throws PSApiClientException ボックスエラー
     */
    private SearchResponse queryFileList(String uniqueId, String type, int index)
        throws PSApiClientException {
        FileListRequest req = CloudStorageHolder.createFolderRequest(uniqueId);
        req.setType(type);
        // Fixed page size of 20; findEntryInfo uses the returned counts to compute the next start.
        req.setResultCount(20);
        req.setStartIndex(index);
        req.setAppVersion("2.8.14");

        // The request is built first, but it is sent only once prepareRestore has created the
        // client.
        if (apiClient == null) {
            throw new IllegalStateException("call after prepare.");
        }

        RawResponse resp = apiClient.send(req);

        return new SearchResponse(resp);
    }

    /**
     * サマリ保存値.
     *
     * @param uniqueId   ユニークID.
     * @param modifyTime 更新日時.
     * @param vcf        電話帳数.
     * @param vcfSize    電話帳容量.
     * @param image      画像数.
     * @param imageSize  画像容量.
     * @param video      動画数.
     * @param videoSize  動画容量.
     * @return 保存値.
     */
    private ContentValues buildSummaryValues(String uniqueId, long modifyTime,
                                             int vcf, long vcfSize,
                                             int image, long imageSize,
                                             int video, long videoSize) {
        ContentValues cv = new ContentValues();
        // Column names match the ones the cache DAO updates by unique_id.
        cv.put("unique_id", uniqueId);
        cv.put("modify", modifyTime);
        cv.put("address_count", vcf);
        cv.put("address_size", vcfSize);
        cv.put("photo_count", image);
        cv.put("photo_size", imageSize);
        cv.put("video_count", video);
        cv.put("video_size", videoSize);

        return cv;
    }

    private Uri uploadEntryUri(boolean isVideo, RestoreEntry item, String dirPath)
        throws BoxException, TaskException {
        // The first album in fileNames decides the folder; with no albums the entry goes directly
        // into dirPath.
        String titlePath = buildPath(dirPath, item.fileNames, 0);
        MediaType.MediaCategory category = isVideo ? new MediaType.MediaCategory.VideoType() : new MediaType.MediaCategory.ImageType();
        BoxResult<Uri> result = remoteStore.createMediaFile(titlePath, item.title, category,
            new Function1<Uri, BoxResult<Uri>>() {
                @Override public BoxResult<Uri> invoke(Uri uri) {
                    try {
                        // The download runs inside the createMediaFile callback and writes into
                        // the new URI with up to 3 retries; errors are returned as failures so
                        // they can be rethrown below.
                        uploadUriWithRetry(item.id, uri, scopedStorage, 3);
                        return BoxResult.Companion.success(uri);
                    } catch (TaskException | BoxException ex) {
                        return BoxResult.Companion.failure(ex);
                    }
                }
            });
        if (result instanceof BoxSuccess) {
            return ((BoxSuccess<Uri>) result).getValue();
        } else {
            Throwable e = ((BoxFailure) result).getError();
            if (e instanceof TaskException) {
                throw (TaskException) e;
            } else if (e instanceof BoxException) {
                throw (BoxException) e;
            } else if (e instanceof RuntimeException) {
                // An unexpected runtime error becomes 82, which handleTaskError treats as a skip;
                // any other throwable becomes 99, which is rethrown.
                throw new TaskException(82, e);
            } else {
                throw new TaskException(99, e);
            }
        }
    }

    private Uri copyUriFromSource(boolean isVideo, String from, RestoreEntry item,
                                  String dirPath, String name)
        throws TaskException {
        String path = buildPath(dirPath, item.fileNames, 0);
        MediaType.MediaCategory category = isVideo ? new MediaType.MediaCategory.VideoType() : new MediaType.MediaCategory.ImageType();
        BoxResult<Uri> result = remoteStore.createMediaFile(path, name, category, new Function1<Uri, BoxResult<Uri>>() {
            @Override
            public BoxResult<Uri> invoke(Uri uri) {
                try {
                    // Copies the local cache file into the new media entry; any cache error ends
                    // as 1001 with the source path.
                    fileCache.writeTo(from, uri);
                    return BoxResult.Companion.success(uri);
                } catch (BoxCacheException e) {
                    return BoxResult.Companion.failure(e);
                }
            }
        });
        if (result instanceof BoxSuccess) {
            return ((BoxSuccess<Uri>) result).getValue();
        } else {
            throw new TaskException(1001, "copy failed:" + describeSource(from));
        }
    }

    /**
     * 追加のアルバムへ URI をコピー.
     *
     * @param isVideo 動画判定.
     * @param src     コピー元 URI.
     * @param item    復元ファイル情報.
     * @param dirPath 復元先ディレクトリ.
     * @param name    ファイル名.
     * @throws TaskException コピーエラー.
     */
    private void copyToNewUris(boolean isVideo, Uri src, RestoreEntry item, String dirPath, String name)
        throws TaskException {
        List<String> fileNames = item.fileNames;
        // Runs only with two or more albums: the first one already holds src, and every other one
        // gets a stream copy of it.
        if (!fileNames.isEmpty() && fileNames.size() != 1) {
            ContentResolver resolver = context.getContentResolver();
            List<String> subPaths = fileNames.subList(1, fileNames.size());
            int size = subPaths.size();
            for (int i = 0; i < size; i++) {
                // Example: albums ["A","B","C"] give the extra paths dirPath/B and dirPath/C,
                // indexed into the sublist.
                String path = buildPath(dirPath, subPaths, i);
                MediaType.MediaCategory category = isVideo ? new MediaType.MediaCategory.VideoType() : new MediaType.MediaCategory.ImageType();
                if (remoteStore.createMediaFile(path, name, category, new Function1<Uri, BoxResult<Uri>>() {
                    @Override
                    public BoxResult<Uri> invoke(Uri uri) {
                        try {
                            StreamUtils.copyUriToUri(resolver, src, uri);
                            return BoxResult.Companion.success(uri);
                        } catch (IOException e) {
                            return BoxResult.Companion.failure(e);
                        }
                    }
                }) instanceof BoxFailure) {
                    // The first failed copy aborts the row with 1001, and copies already made stay
                    // in place.
                    throw new TaskException(1001, "copy failed:" + uriDescription(src));
                }
            }
        }
    }

    private File uploadAndReturn(String uniqueId, File src) throws BoxException, TaskException {
        // The scopedStorage flag doubles as the access check flag, so work dir transfers require
        // granted access.
        uploadFileWithRetry(uniqueId, src, scopedStorage, 3);
        return src;
    }
    private void uploadOnce(String uniqueId, File src) throws BoxException, TaskException {
        uploadFileWithRetry(uniqueId, src, false, 3);
    }

    private void uploadFileWithRetry(String uniqueId, File src, boolean isDelta, int retry) throws BoxException, TaskException {
        uploadWithRetry(uniqueId, src, null, isDelta, retry);
    }
    private void uploadUriWithRetry(String uniqueId, Uri uri, boolean isDelta, int retry) throws BoxException, TaskException {
        uploadWithRetry(uniqueId, null, uri, isDelta, retry);
    }

    /**
     * ファイル転送（FILE_NOT_FOUND の時は待って再試行）.
     *
     * @param uniqueId ユニークID.
     * @param src      転送先ファイル.
     * @param uri      転送先 URI.
     * @param isDelta  トークン確認を行う時 true.
     * @param retry    リトライ数.
     * @throws BoxException  ボックスエラー.
     * @throws TaskException タスクエラー.
     */
    private void uploadWithRetry(String uniqueId, File src, Uri uri, boolean isDelta, int retry) throws BoxException, TaskException {
        if (src == null && uri == null) {
            throw new IllegalArgumentException("Either File or Uri must be set.");
        }
        // retry 3 means up to 4 attempts; only a BCE error with key FILE_NOT_FOUND is retried,
        // after a 1000 ms pause, and everything else is thrown at once.
        for (int i = 0; i <= retry; i++) {
            try {
                if (src != null) {
                    uploadLocalFile(uniqueId, src, isDelta);
                } else {
                    uploadUri(uniqueId, uri, isDelta);
                }
                return;
            } catch (BoxException e) {
                if (i == retry || !isFileNotFound(e)) { throw e; }
                sleepQuietly(1000);
            }
        }
    }

    private boolean isFileNotFound(Throwable e) {
        return (e instanceof BoxException
            && ((BoxException) e).isBce()
            && "FILE_NOT_FOUND".equals(((BoxException) e).getErrorKey()));
    }

    private void sleepQuietly(long ms) {
        // An interrupt is swallowed and the next attempt starts right away.
        try { Thread.sleep(ms); } catch (InterruptedException e) {}
    }
    private String describeParent(File file) {
        return describeFile(file.getParentFile());
    }

    private void uploadUri(String uniqueId, Uri src, boolean isDelta) throws BoxException, TaskException {
        UrlRequestClient.StringRequestOptions options = new UrlRequestClient.StringRequestOptions();
        // The builder is a shared field: its URI is replaced before each build, so one builder
        // serves every call in turn.
        uriSource.setUri(src);
        options.setBody(UrlRequestClient.StringRequestOptions.SimpleStreamBody.of(uriSource.build()));
        sendRequest(uniqueId, options, isDelta);
    }

    private void uploadLocalFile(String uniqueId, File src, boolean isDelta) throws BoxException, TaskException {
        UrlRequestClient.StringRequestOptions options = new UrlRequestClient.StringRequestOptions();
        options.setBody(UrlRequestClient.StringRequestOptions.SimpleFileBody.of(src));
        sendRequest(uniqueId, options, isDelta);
    }

    private void sendRequest(String uniqueId, UrlRequestClient.StringRequestOptions options, boolean isDelta) throws BoxException, TaskException {
        // 指定時はトークンチェックを行う
        if (isDelta && !authenticator.isAccessGranted()) {
            throw new TaskException(401);
        }
        try {
            ApiRequest req = CloudStorageHolder.createDownloadUrlRequest(uniqueId);
            req.setAppVersion("2.8.14");
            RawResponse resp = apiClient.send(req);
            UrlResponse data = new UrlResponse(resp);
            int code = data.getStatusCode();
            // 404 and 403 keep their own codes so that the callers can count the item as missing
            // and continue; other statuses become 500.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new TaskException(404, data.getErrorMessage());
            } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new TaskException(403, data.getErrorMessage());
            } else if (code != HttpURLConnection.HTTP_OK) {
                throw new TaskException(500, data.getErrorMessage());
            }

            BaseResponse res = uploader.send(data.getUrl(), options);

            if (res.getCode() != HttpURLConnection.HTTP_OK) {
                if (res instanceof TextResponse) {
                    throw new TaskException(500, ((TextResponse) res).getBody());
                } else if (res instanceof FileResponse) {
                    throw new TaskException(500, ((FileResponse) res).getBody());
                } else {
                    throw new TaskException(500);
                }
            }
        } catch (PSApiClientException e) {
            // Client error code 13 becomes 406, which handleTaskError counts as a skip; the rest
            // become BoxException and may be retried.
            if (e.getErrorCode() == 13) {
                throw new TaskException(406, e);
            } else {
                throw new BoxException(e);
            }
        }
    }

    /**
     * ファイル復元
     *
     * @param livePhoto  ライブフォト判定.
     * @param item       復元ファイル情報.
     * @param tempDir    復元先ディレクトリ.
     * @param localStore 作業ディレクトリ.
     * @return 復元したファイル名のリスト.
     * @throws BoxException  ボックスエラー.
     * @throws TaskException 復元エラー.
     */
    private List<String> deliverFile(boolean livePhoto, RestoreEntry item, File tempDir,
                                     RestoreWorkDir localStore)
        throws BoxException, TaskException, YjMultiFileUtilsException {
        // The file is fetched into the work dir under the entry title and then moved into the
        // album folders.
        File newFilePath = uploadAndReturn(item.id, localStore.getFile(item.title));
        return collectDelivered(livePhoto, item, tempDir, localStore, newFilePath);
    }

    /**
     * ファイル復元（非ライブフォトはメディアストア経由）.
     *
     * @param type      種別.
     * @param livePhoto ライブフォト判定.
     * @param item      復元ファイル情報.
     * @param title     復元先ディレクトリ.
     */
    private void restoreEntry(String type, boolean livePhoto, RestoreEntry item, String title)
        throws BoxException, TaskException, YjMultiFileUtilsException {
        if (livePhoto) {
            // Live photo files come from the local media cache: missing data is fetched into the
            // cache file, creating its folder first, and then split and restored.
            CacheEntry entry = fetchMediaFile(item.id);
            if (!entry.exists()) {
                File cacheFile = entry.file;
                if (!cacheFile.getParentFile().exists()) {
                    cacheFile.getParentFile().mkdirs();
                }
                uploadAndReturn(item.id, cacheFile);
            }
            restoreFromCache(item, title, entry);
        } else {
            boolean isVideo = "video".equals(type);
            // Other items are streamed into a media entry in the first album, and the resulting
            // URI is copied into the others.
            copyToNewUris(isVideo, uploadEntryUri(isVideo, item, title), item, title, item.title);
        }
    }

    private boolean hasInsufficientSpace() {
        long sum = sumSelectedSizes(vcfSize, imageSize, videoSize, state.isTarget("vcf"),
            state.isTarget("image"), state.isTarget("video"));
        // Example: a 200,000,000-byte selection on a non-Wi-Fi connection returns true, which the
        // callers turn into 700; below 104857600 the network type is not checked.
        if (104857600L <= sum) {
            if (!NetworkUtils.isWifiConnected(context)) {
                return true;
            }
        }
        return false;
    }

    private void prepareRestore() throws TaskException {
        // Checked before anything else, so a run without connectivity ends with 2 and the
        // persisted step stays unchanged.
        if (!NetworkUtils.isConnected(context)) {
            throw new TaskException(2);
        }
        try {
            syncFromStore();
            scopedStorage = StorageUtils.isLegacyExternalStorage();
            String destination = state.getDestination();
            // The folder is chosen only once and persisted, so a resumed run keeps writing into
            // the same place.
            if (destination == null) {
                // フォルダ名選定.
                restoreDirName = getRestoreRootPath(context);
                if (restoreDirName == null) {
                    throw new TaskException(81);
                }
                state.setDestination(restoreDirName);
            } else {
                // 再開時には destination を使用
                restoreDirName = destination;
            }
            if (scopedStorage) {
                externalRestoreDir = new File(Environment.getExternalStorageDirectory(), restoreDirName);
                localStore = new RestoreWorkDir();
                localStore.createWorkDir();
            }
            // A fresh token is taken at the start of each run; the token provider is attached for
            // later renewals.
            apiClient = new ApiClient(LoginSession.getFreshAccessToken(context));
            apiClient.setTokenProvider(new AccessTokenProvider(context), 1);
            uploader = new UrlRequestClient();
        } catch (YConnectException e) {
            // Login failures are mapped in order: relogin 201, refresh token 203, login error 205,
            // and anything else 204.
            if (e.isReLoginRequired()) {
                throw new TaskException(201, e);
            } else if (e.isRefreshTokenError()) {
                throw new TaskException(203, e);
            } else if (e.isYJLoginError()) {
                throw new TaskException(205, e);
            } else {
                throw new TaskException(204, e);
            }
        }
    }

    private List<String> renameUniquely(List<Pair<File, File>> pairs) throws TaskException {
        List<String> restored = new ArrayList<>(pairs.size());
        for (Pair<File, File> pair : pairs) {
            File srcUnique = pair.first;
            File dstUnique = pair.second;
            // Each pair is checked and moved in turn; the first failure gives 1001, and files
            // already moved stay where they are.
            if (!srcUnique.exists()) throw new TaskException(1001, "renameTo failed: src file does not exist:" + srcUnique.getPath());
            if (!dstUnique.getParentFile().exists() && !dstUnique.getParentFile().mkdirs()) throw new TaskException(1001, "rename failed: parent dir mkdirs failed:" + describeCopy(srcUnique, dstUnique, true));
            if (!dstUnique.getParentFile().exists()) throw new TaskException(1001, "rename failed: parent dir does not exist:" + describeCopy(srcUnique, dstUnique, true));
            // A name collision in the target folder is resolved with a "(n)" suffix, so existing
            // files are never overwritten.
            File uniqueDstUnique = FileHelper.createUniqueFile(dstUnique.getParentFile(), dstUnique.getName(), "(%d)");
            if (uniqueDstUnique == null) throw new TaskException(1001, "rename failed: cannot create unique file name:" + describeCopy(srcUnique, dstUnique, true));
            if (!srcUnique.renameTo(uniqueDstUnique)) throw new TaskException(1001, "rename failed:" + describeCopy(srcUnique, uniqueDstUnique, true));
            restored.add(uniqueDstUnique.getAbsolutePath());
        }
        return restored;
    }

    List<String> collectDelivered(boolean livePhoto, RestoreEntry item, File tempDir, RestoreWorkDir localStore,
                                  File dstUnique) throws TaskException, YjMultiFileUtilsException {
        // The fetched file must exist; for a live photo it is an archive that readFileIndex
        // unpacks, and otherwise it is the media file itself.
        if (!dstUnique.exists()) throw new TaskException(1001, "does not exist deliver source file." + describeFile(dstUnique));
        if (livePhoto) {
            FileIndex files = readFileIndex(localStore, dstUnique);
            List<Pair<File, File>> pairs = buildMultiCopies(item, tempDir, localStore, files);

            return renameUniquely(pairs);
        }
        List<Pair<File, File>> pairs = buildSingleCopy(item, tempDir, dstUnique);
        return renameUniquely(pairs);
    }

    private List<Pair<File, File>> buildMultiCopies(RestoreEntry item, File tempDir, RestoreWorkDir localStore,
                                                    FileIndex files) throws TaskException {
        List<Pair<File, File>> pairs = new ArrayList<>();
        // Each unpacked piece gets its own set of album pairs from its work dir file.
        for (String srcName : files.sourcePaths) {
            List<Pair<File, File>> localPairs = buildCopyPairs(tempDir, localStore.getWorkDir(), item.fileNames,
                    localStore.getFile(srcName), srcName);
            pairs.addAll(localPairs);
        }
        return pairs;
    }

    private List<Pair<File, File>> buildSingleCopy(RestoreEntry item, File tempDir, File dstFile) throws TaskException {
        List<Pair<File, File>> dstUniqueCopyList = buildCopyPairs(tempDir, dstFile.getParentFile(), item.fileNames, dstFile, item
            .title);
        return new ArrayList<>(dstUniqueCopyList);
    }

    /**
     * Examples: ("P", ["/A"], 0) gives "P/A", ("P", ["A"], 0) gives "P/A", and an index past the
     * end gives "P".
     */
    private String buildPath(String path, List<String> fileNames, int index) {
        if (!fileNames.isEmpty() && index < fileNames.size()) {
            String subPath = fileNames.get(index);
            if (subPath.startsWith(File.separator)) {
                return path + subPath;
            }
            return path + File.separator + subPath;
        }
        return path;
    }

    private List<Pair<File, File>> buildCopyPairs(File baseDir, File copyDir, List<String> dstPaths, File srcFile, String name) throws TaskException {
        List<Pair<File, File>> paths = new ArrayList<>(dstPaths.size());
        // The source itself is moved into the first album; for an entry with no album it goes
        // directly under baseDir.
        Pair<File, File> srcFirst = Pair.create(srcFile, resolveInside(baseDir, (dstPaths.isEmpty()) ? name : dstPaths.get(0) + File.separator + name));
        paths.add(srcFirst);
        if (dstPaths.isEmpty() || dstPaths.size() == 1) return paths;
        List<String> subPaths = dstPaths.subList(1, dstPaths.size());
        // 2つ目以降はコピーファイル
        for (int i = 0, subPathsSize = subPaths.size(); i < subPathsSize; i++) {
            File dst = resolveInside(copyDir, name + i);
            File dstUnique = resolveInside(baseDir, subPaths.get(i) + File.separator + name);
            if (!FileHelper.copyFile(srcFile, dst)) throw new TaskException(1001, "copy failed:" + describeCopy(srcFile, dst, true));
            paths.add(Pair.create(dst, dstUnique));
        }
        return paths;
    }

    private File resolveInside(File baseDir, String child) throws TaskException {
        // Names from the backup lists are resolved here; a name like "../x" whose canonical path
        // leaves baseDir is rejected with 1001.
        File file = new File(baseDir, child);
        try {
            String basePath = baseDir.getCanonicalPath();
            // The trailing separator keeps "/base2/x" from passing as a child of "/base".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new TaskException(1001, "invalid path:" + file.getPath());
            }
        } catch (IOException e) {
            throw new TaskException(1001, "invalid path:" + file.getPath());
        }
        return file;
    }

    private void syncFromStore() {
        // Only targeted types are loaded; fields of other types keep their earlier values, which
        // start at 0.
        parentUniqId = state.getMetaUniqueId();
        if (state.isTarget("vcf")) {
            vcfCount = state.getCount("vcf");
            vcfDone = state.getCountProgress("vcf");
            vcfSize = state.getSize("vcf");
        }
        if (state.isTarget("image")) {
            imageCount = state.getCount("image");
            imageDone = state.getCountProgress("image");
            imageSkip = state.getFailedCountProgress("image");
            imageSize = state.getSize("image");
        }
        if (state.isTarget("video")) {
            videoCount = state.getCount("video");
            videoDone = state.getCountProgress("video");
            videoSkip = state.getFailedCountProgress("video");
            videoSize = state.getSize("video");
        }
        // Totals and completed counts give a resumed run correct progress before any new item is
        // handled.
        progress.setTarget(vcfCount + imageCount + videoCount);
        progress.setCompleted(vcfDone + imageDone + videoDone);
        // リカバリ分も状態反映
        progress.setContactCounts(state.getFailedNoFileCount("vcf"),
                state.getFailedNoFileCount("image"),
                state.getFailedNoFileCount("video"));
        progress.setPhotoCounts(state.getFailedFileLostCount("vcf"),
                state.getFailedFileLostCount("image"),
                state.getFailedFileLostCount("video"));
        progress.setFileCounts(state.getFailedOtherCount("vcf"),
                state.getFailedOtherCount("image"),
                state.getFailedOtherCount("video"));
    }
}
