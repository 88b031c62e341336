/*
 * start gates a run on the trigger, settings, permissions, network and server load, then hands off
 * to backup and turns its exceptions into Result.Failure codes through the three toFailure
 * overloads. backup walks one fixed path: account checks, folder tree, the cache sync, media
 * scans, the contacts upload, the per-category upload loop and the meta files. The volatile
 * stopped flag, set by stop, is checked between files and steps so that a stopped run returns
 * Result.Empty. Progress goes through notifyProgress, with counts re-read from the local file
 * tables each time.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import api.photo.request.ApiRequest;
import api.photo.request.PhotoUploadRequest;

import app.api.response.ItemMetaResponse;
import app.backup.settings.AutoBackupSettings;
import app.backup.space.CloudStorageHolder;
import app.backup.space.MediaItem;
import app.backup.space.MovieItem;
import app.backup2.CategoryExporter;
import app.backup2.GlobalConfig;
import app.backup2.MediaImporter;
import app.backup4.FileTextReader;
import app.boxinfo.CachingBoxInfoSource;
import app.cache.db.ImageFileDao;
import app.cache.db.MediaFileDao;
import app.cache.db.VcfFileDao;
import app.cache.db.VideoFileDao;
import app.clients.CustomLoggerClient;
import app.exif.ExifFactory;
import app.hash.StreamDigest;
import app.media.MediaCategory;
import app.media.index.DelegatingMediaRepository;
import app.model2.BoxUserState;
import app.upload.UploadClient;
import app.util.VCardExporter;

import box.cache.ForwardingCacheStore;
import device.DeviceInfo;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDaoDelegate;
import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;
import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;
import jp.co.weltalin.android.ybackup.backup.trigger.BackupTriggerChecker;
import jp.co.weltalin.android.ybackup.exceptions.TaskException;

/**
 * One backup run: finds or creates the account's backup folder tree (BackupManager), scans the
 * device's photos and videos into the local file tables (MediaImporter), uploads what is not on
 * the storage yet, uploads the contacts as one vCard when they changed, and finally writes
 * categories.meta and summary.meta into the device folder (CategoryExporter).
 *
 * Local file statuses: 1 waits for upload, 22 was uploaded by this app, 52 could not be uploaded
 * (too large, left out of the counts; the backup-impossible list); MediaImporter links the files
 * found among the storage's photos and videos (the media-file cache) as 12 or 41.
 */
public class AutoBackupTask implements BackupTask {
    /**
     * Compared with params.getTrigger(); a user start skips only the auto-backup switch, and the
     * time-elapsed trigger is further gated on BackupTriggerChecker.
     */
    private static final String TRIGGER_USER_START = "trigger_type_user_start";
    private static final String TRIGGER_TIME_ELAPSED = "trigger_type_time_elapsed";

    private static final int STATUS_PENDING = 1;
    private static final int STATUS_UPLOADED = 22;
    private static final int STATUS_IMPOSSIBLE = 52;
    /** Statuses counted as backed up, as CategoryExporter lists them. */
    private static final int[] STATUSES_BACKED_UP = {22, 2, 12, 33, 41, 42};

    /**
     * Converts the settings' upload limit from megabytes to bytes.
     */
    private static final long MB = 1024L * 1024L;
    /**
     * The listing is paged by this size, and a shorter page ends it.
     */
    private static final int LIST_PAGE_SIZE = 100;
    /**
     * Length of the window over which uploads on a metered network are summed before the running
     * total resets.
     */
    private static final long ONE_DAY = 24L * 60L * 60L * 1000L;

    private final Context context;
    private final AutoBackupSettings settings;
    private final BoxMediaFileDaoDelegate mediaFileCache;
    private final CloudStorageHolder storage;
    private final DelegatingMediaRepository mediaRepository;
    private final ForwardingCacheStore fileService;
    /**
     * Used here only for currentTimeMillis, which stamps the start, upload, vCard and
     * previous-backup times.
     */
    private final CustomLoggerClient clock;
    private final CachingBoxInfoSource boxInfo;
    private final DeviceInfo permissions;
    private final UploadClient uploader;
    private final ExifFactory exifFactory;

    /**
     * Written by stop and read by the running start, which may be on another thread.
     */
    private volatile boolean stopped;
    private volatile ProgressListener listener;

    public AutoBackupTask(Context context, AutoBackupSettings settings, BoxMediaFileDaoDelegate mediaFileCache,
                          CloudStorageHolder storage, DelegatingMediaRepository mediaRepository,
                          ForwardingCacheStore fileService, CustomLoggerClient clock,
                          CachingBoxInfoSource boxInfo, DeviceInfo permissions, UploadClient uploader,
                          ExifFactory exifFactory) {
        // Keeps the application context, so the task does not hold on to whatever context created
        // it.
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.mediaFileCache = mediaFileCache;
        this.storage = storage;
        this.mediaRepository = mediaRepository;
        this.fileService = fileService;
        this.clock = clock;
        this.boxInfo = boxInfo;
        this.permissions = permissions;
        this.uploader = uploader;
        this.exifFactory = exifFactory;
    }

    @Override
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the run at its next check; the upload in flight is aborted.
     */
    @Override
    public void stop() {
        stopped = true;
        uploader.cancel();
    }

    private void notifyProgress(Progress.Step step, TotalCount totalCount, ItemInfo itemInfo) {
        // The field is read once, so a concurrent setListener(null) between the check and the call
        // cannot cause a NullPointerException.
        ProgressListener l = listener;
        if (l != null) {
            l.onProgress(new Progress(step, totalCount, itemInfo));
        }
    }

    /**
     * Every category other than ADDRESS_BOOK and IMAGE maps to "video".
     */
    private static String typeOf(MediaCategory category) {
        switch (category) {
            case ADDRESS_BOOK:
                return "vcf";
            case IMAGE:
                return "image";
            default:
                return "video";
        }
    }

    private static MediaFileDao daoFor(MediaCategory category) {
        switch (category) {
            case ADDRESS_BOOK:
                return new VcfFileDao();
            case IMAGE:
                return new ImageFileDao();
            default:
                return new VideoFileDao();
        }
    }

    /**
     * Counts as unmetered only when a ConnectivityManager and an active network exist and the
     * network is not metered; otherwise a wifi-only setting fails the run with 4.
     */
    private boolean isOnUnmeteredNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null && !cm.isActiveNetworkMetered();
    }

    @Override
    public Result start(Params params) {
        // Cleared at each start, so the same task can run again after an earlier stop.
        stopped = false;
        notifyProgress(Progress.Step.INITIALIZE, null, null);

        boolean userStart = TRIGGER_USER_START.equals(params.getTrigger());
        if (!userStart && !settings.isAutoBackupActive()) {
            return new Result.Skip(Result.Skip.SkipReason.SCHEDULED_BACKUP_OFF);
        }
        // the 6-hourly trigger backs up only once 20 hours have passed since the last start
        if (TRIGGER_TIME_ELAPSED.equals(params.getTrigger()) && !BackupTriggerChecker.isBackupDue(context)) {
            return new Result.Skip(Result.Skip.SkipReason.NEITHER_TIME_ELAPSED_NOR_USER_START);
        }

        // The targets chosen in settings; one without its permission fails the run with 401.
        List<MediaCategory> targets = new ArrayList<>();
        // Categories are checked in enum order; the first enabled one whose type lacks its
        // permission ends the run, for example with 401 and "image".
        for (MediaCategory category : MediaCategory.values()) {
            if (settings.isEnabledFor(category)) {
                if (!settings.isTypeAllowed(typeOf(category))) {
                    return new Result.Failure(401, "PERMISSIONS_OFF", typeOf(category));
                }
                targets.add(category);
            }
        }
        if (targets.isEmpty()) {
            return new Result.Failure(1, "SETTINGS_OFF", null);
        }
        // Until the user has decided on restoring the stored contacts (RestoreVcfActivity), a new
        // export would replace them.
        if (targets.contains(MediaCategory.ADDRESS_BOOK) && GlobalConfig.getInstance(context).isConfirmRestoreVcf()) {
            return new Result.Skip(Result.Skip.SkipReason.NEED_CONFIRM_RESTORE_CONTACT);
        }

        boolean unmetered = isOnUnmeteredNetwork();
        if (settings.isWifiOnly() && !unmetered) {
            return new Result.Failure(4, "NETWORK_NOT_WIFI", null);
        }

        // Server load: a run not forced past it waits while the load info names an active window.
        if (!params.isForceBackupOnServerLoad()) {
            BackupSettings.BackupTarget active = null;
            try {
                // Any exception from fetching or reading the load info is swallowed, leaving
                // active null.
                active = ServerLoadHelper.findActiveItem(ServerLoadHelper.fetchInfo(context));
            } catch (Exception e) {
                // without load info the run goes on
            }
            if (active != null) {
                return new Result.Failure(502, "SERVER_LOAD", null);
            }
        }

        // Errors thrown by backup become failure codes, except when stop was called, in which case
        // the cancelled upload's error yields Result.Empty.
        try {
            return backup(params, targets, unmetered);
        } catch (BoxException e) {
            if (stopped) {
                return Result.Empty.INSTANCE;
            }
            return toFailure(e);
        } catch (BoxInfoException e) {
            if (stopped) {
                return Result.Empty.INSTANCE;
            }
            return toFailure(e);
        }
    }

    /**
     * A storage error of the account lookup maps as in the run; a login error gives 201 for a
     * re-login, 205 for a failed token refresh and 204 otherwise.
     */
    private static Result.Failure toFailure(BoxInfoException e) {
        if (e.getCause() instanceof BoxException) {
            // A wrapped storage error is mapped by its own key first, so, for example, a wrapped
            // SUSPEND_USER still yields 308.
            return toFailure((BoxException) e.getCause());
        }
        int code = e.getCode() == 1001 ? 201 : e.getCode() == 1000 ? 205 : 204;
        return new Result.Failure(code, "BOX_INFO", e.getMessage());
    }

    /**
     * Token errors give the login-expired codes (205 asks for a token update), network errors 2 and
     * 6, account errors 307 and 308, a full storage 302 and a capped one 505, the storage's high
     * load 502 and maintenance 506.
     */
    private static Result.Failure toFailure(BoxException e) {
        int code;
        // Client-side errors are checked by code before key, so client code 12 gives 204 whatever
        // its key is.
        if (e.isBce()) {
            int clientCode = e.getCode();
            if (clientCode == 10) {
                code = 201;
            } else if (clientCode == 11) {
                code = 205;
            } else if (clientCode == 6 || clientCode == 12) {
                code = 204;
            } else if ("NETWORK".equals(e.getErrorKey())) {
                code = 2;
            } else if ("TIMEOUT".equals(e.getErrorKey())) {
                code = 6;
            } else {
                code = 500;
            }
        } else {
            String key = e.getErrorKey();
            if ("NOT_SERVICE_USER".equals(key)) {
                code = 307;
            } else if ("SUSPEND_USER".equals(key)) {
                code = 308;
            } else if (key != null && key.startsWith("QUOTA_OVER")) {
                code = 302;
            } else if ("CAP_LIMIT_EXCEEDED".equals(key)) {
                code = 505;
            } else if ("SYSTEM_HIGH_LOAD".equals(key)) {
                code = 502;
            } else if ("SYSTEM_MAINTENANCE".equals(key) || "USER_MAINTENANCE".equals(key)) {
                code = 506;
            } else if (e.getStatusCode() == 401) {
                code = 205;
            } else {
                code = 500;
            }
        }
        return new Result.Failure(code, e.getErrorTag(), e.getMessage());
    }

    private Result backup(Params params, List<MediaCategory> targets, boolean unmetered)
            throws BoxException, BoxInfoException {
        notifyProgress(Progress.Step.PREPARE, null, null);

        // The account's storage root, then 連携サービス / the service's backup folder.
        boxInfo.invalidateAccountInfo();
        BoxUserState account = boxInfo.getAccountInfo();
        // An account that is not a service user, or a suspended one, gets the same codes that the
        // NOT_SERVICE_USER and SUSPEND_USER keys map to.
        if (!(account instanceof BoxUserState.ServiceUser)) {
            return new Result.Failure(307, "NOT_SERVICE_USER", null);
        }
        BoxUserState.ServiceUser serviceUser = (BoxUserState.ServiceUser) account;
        if (serviceUser.getSuspended()) {
            return new Result.Failure(308, "SUSPEND_USER", null);
        }
        QuotaTracker quota = new QuotaTracker();
        // Starts from the account's limit and usage; addUsed raises the usage after each
        // successful upload, so canStore sees the quota shrink within the run.
        quota.setQuota(account.getLimit(), account.getUsed());

        String backupFolderId;
        try {
            backupFolderId = BackupManager.findOrCreateBackupFolder(
                    serviceUser.getStorage().getRootUniqid(), uploader.getApiClient(), uploader.getRequestOptions());
        } catch (BoxException e) {
            // the destination (連携サービス) is gone from the storage: 303, the space does not exist
            if (e.isBce() && e.getCode() == 4) {
                return new Result.Failure(303, e.getErrorTag(), e.getMessage());
            }
            throw e;
        }
        GlobalConfig config = GlobalConfig.getInstance(context);
        String sid = config.getSid();
        BackupManager manager = new BackupManager(context, uploader.getApiClient(), sid, backupFolderId);
        manager.setApiOptions(uploader.getRequestOptions());
        // device folder, AddressBooks/AddressBook, Photos/Photo, Movies/Movie, and the files
        // already stored there
        manager.backup();
        if (stopped) {
            return Result.Empty.INSTANCE;
        }
        try {
            // The cache is refreshed before the scans below, because MediaImporter links the
            // device's files against it.
            syncMediaFiles(backupFolderId, sid);
        } catch (BoxObjectException e) {
            return toFailure(e);
        }

        // Only the chosen categories are scanned, so the pending rows read below belong to enabled
        // targets.
        if (targets.contains(MediaCategory.IMAGE)) {
            MediaImporter.scanImages(context, new ImageFileDao());
        }
        if (targets.contains(MediaCategory.VIDEO)) {
            MediaImporter.scanVideos(context, new VideoFileDao());
        }

        BackupStatusPreferences status = new BackupStatusPreferences(context);
        long now = clock.currentTimeMillis();
        // the run as the trigger check (20 h since the start) and the status screen read it
        status.setStartTime(now);
        status.setWifiOnly(settings.isWifiOnly());
        for (MediaCategory category : MediaCategory.values()) {
            status.setTarget(typeOf(category), targets.contains(category));
        }
        // Once the reset time has passed, the metered total goes back to 0 and the next reset is
        // set a day after this run; a run at 10:30 sets the next reset to 10:30 the following day.
        if (now >= status.getResetTimeForMobileUploadTotalSize()) {
            status.setMobileUploadTotalSize(0);
            status.setResetTimeForMobileUploadTotalSize(now + ONE_DAY);
        }
        // For example, a limit of 100 MB is 104,857,600 bytes.
        long mobileLimit = settings.getLimit().limitMb * MB;

        // Counts of files sent in this run per category; contacts count at most 1.
        Map<MediaCategory, Integer> completed = new EnumMap<>(MediaCategory.class);
        ErrorItem errorItem = null;
        boolean tooLargeFilesExist = false;
        // Once set, the current category's loop breaks and the remaining categories are skipped at
        // the check below.
        Result.LimitedSuccess.LimitReason limitReason = null;

        notifyProgress(Progress.Step.UPLOAD, countAll(targets), null);

        // contacts first: one vCard of the whole address book
        if (targets.contains(MediaCategory.ADDRESS_BOOK)) {
            if (uploadContacts(manager, sid, targets)) {
                completed.put(MediaCategory.ADDRESS_BOOK, 1);
            }
        }

        for (MediaCategory category : targets) {
            if (category == MediaCategory.ADDRESS_BOOK || limitReason != null) {
                continue;
            }
            MediaFileDao dao = daoFor(category);
            String folderId = manager.getItemSubFolderId(typeOf(category));
            // Pending rows are read oldest-modified first, and the column order here must match
            // the indexes read below.
            Cursor cursor = dao.queryByStatus(new String[]{"id", "path", "size", "digest", "content_uri"},
                    STATUS_PENDING, "modified_time");
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    // Returning here still closes the cursor through the finally block.
                    if (stopped) {
                        return Result.Empty.INSTANCE;
                    }
                    long id = cursor.getLong(0);
                    String path = cursor.getString(1);
                    long size = cursor.getLong(2);
                    String digest = cursor.getString(3);
                    String contentUri = cursor.getString(4);

                    // Applies only on a metered network when not forced: with 95 MB already sent,
                    // a 10 MB file against a 100 MB limit stops the uploads.
                    if (!unmetered && !params.isForceBackupOnUploadLimit()
                            && status.getMobileUploadTotalSize() + size > mobileLimit) {
                        limitReason = params.isForceBackupOnServerLoad()
                                ? Result.LimitedSuccess.LimitReason.UPLOAD_LIMIT_ON_SERVER_LOAD
                                : Result.LimitedSuccess.LimitReason.UPLOAD_LIMIT;
                        break;
                    }
                    if (quota.canStore(size)) {
                        // canStore is true when the file would not fit
                        return new Result.Failure(302, "QUOTA_OVER", null);
                    }

                    notifyProgress(Progress.Step.UPLOAD_FILE, countAll(targets), new ItemInfo(category,
                            contentUri != null ? contentUri : Uri.fromFile(new File(path)).toString()));
                    ItemMetaResponse response = uploadMedia(folderId, path, contentUri, digest, size);
                    int code = response.getStatusCode();
                    if (code == 200 || code == 201) {
                        updateRecord(dao, id, STATUS_UPLOADED, response.getUniqId(), digest, sid,
                                clock.currentTimeMillis());
                        // Usage rises for every successful upload, but the metered total rises
                        // only when the network is metered.
                        quota.addUsed(size);
                        if (!unmetered) {
                            status.setMobileUploadTotalSize(status.getMobileUploadTotalSize() + size);
                        }
                        Integer done = completed.get(category);
                        completed.put(category, done == null ? 1 : done + 1);
                    } else if ("REQUEST_FILE_SIZE_TOO_LARGE".equals(response.getErrorMessage())) {
                        // left out of the counts; reported as too large
                        updateRecord(dao, id, STATUS_IMPOSSIBLE, null, digest, sid, -1);
                        tooLargeFilesExist = true;
                        // Only the last too-large file is kept for the result.
                        errorItem = new ErrorItem(String.valueOf(id), path);
                    } else {
                        // Any other answer aborts the run; start maps it by its key, for example
                        // CAP_LIMIT_EXCEEDED to 505.
                        throw new BoxException(response);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        if (stopped) {
            return Result.Empty.INSTANCE;
        }
        notifyProgress(Progress.Step.FINALIZE, countAll(targets), null);
        // The meta files are uploaded even when an upload limit ended the loop early; only a stop
        // skips them.
        uploadMeta(manager, targets);

        // Counted again after the uploads, so the result reflects the final statuses.
        TotalCount total = countAll(targets);
        CompleteCount completeCount = new CompleteCount(completed);
        // the time of the last finished backup (previous_backup_time)
        status.setPreviousTime(clock.currentTimeMillis());
        if (limitReason != null) {
            return new Result.LimitedSuccess(total, errorItem, params.isForceBackupOnServerLoad(), limitReason);
        }
        // A run without a limit still reports limited success when TotalCount's backed-up count
        // differs from its total.
        if (total.getBackedUpCount() != total.getTotal()) {
            return new Result.LimitedSuccess(total, errorItem, params.isForceBackupOnServerLoad(),
                    Result.LimitedSuccess.LimitReason.SKIPPED_FILES_EXIST);
        }
        return new Result.Success(total, completeCount, tooLargeFilesExist);
    }

    /**
     * Contacts count as one backed-up file once any vCard record exists, and as one pending file
     * otherwise; for media, the backed-up and pending counts are both queried from the tables.
     */
    private TotalCount countAll(List<MediaCategory> targets) {
        Map<MediaCategory, Count> counts = new EnumMap<>(MediaCategory.class);
        for (MediaCategory category : targets) {
            if (category == MediaCategory.ADDRESS_BOOK) {
                boolean stored = new VcfFileDao().findLatest() != null;
                counts.put(category, new Count(stored ? 1 : 0, stored ? 0 : 1));
            } else {
                MediaFileDao dao = daoFor(category);
                counts.put(category, new Count(countDeviceFiles(dao, STATUSES_BACKED_UP),
                        countDeviceFiles(dao, new int[]{STATUS_PENDING})));
            }
        }
        return new TotalCount(counts);
    }

    /**
     * Rows of files on this device (MediaImporter stores their content URI); the rows BackupManager
     * collects from the storage listing have none and are not counted.
     */
    private static int countDeviceFiles(MediaFileDao dao, int[] statuses) {
        // For {22, 2} this builds "content_uri IS NOT NULL AND status IN (?,?)" with the arguments
        // "22" and "2".
        StringBuilder selection = new StringBuilder("content_uri IS NOT NULL AND status IN (");
        String[] args = new String[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(statuses[i]);
        }
        selection.append(")");
        Cursor c = dao.query(new String[]{"count(*)"}, selection.toString(), args);
        if (c == null) {
            return 0;
        }
        try {
            // No result row or a null cursor counts as 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * uploadTime (-1 for none) is the upload time the monthly report counts.
     */
    private static void updateRecord(MediaFileDao dao, long id, int status, String uniqId, String digest, String sid,
                                     long uploadTime) {
        MediaFileDao.MediaFileRecord record;
        // Any table other than images gets a video entry; the upload time is set on the concrete
        // entry type before the shared fields.
        if (dao instanceof ImageFileDao) {
            ImageFileDao.ImageFileEntry entry = new ImageFileDao.ImageFileEntry();
            entry.setUploadTime(uploadTime);
            record = entry;
        } else {
            VideoFileDao.VideoFileEntry entry = new VideoFileDao.VideoFileEntry();
            entry.setUploadTime(uploadTime);
            record = entry;
        }
        record.setId(id);
        record.setStatus(status);
        record.setUniqId(uniqId);
        record.setDigest(digest);
        record.setSid(sid);
        dao.update(record);
    }

    /**
     * Mirrors the photos and videos under the backup folder into the media-file cache
     * (box_media_files), which MediaImporter links the device's files against and the backed-up
     * list shows: rows not listed again are dropped. CloudStorageClient fills each MediaItem with
     * the uniq id, name, path, modified time, size, MD5 (thumbnailUrl), taken time and whether the
     * 1280 thumbnail exists (hidden).
     */
    private void syncMediaFiles(String backupFolderId, String sid) throws BoxObjectException {
        List<BoxMediaFile> files = new ArrayList<>();
        // The offset is 1-based: 250 items are read in pages starting at 1, 101 and 201, and the
        // third page of 50 ends the loop; a folder of exactly 200 items ends on an empty third
        // page.
        int start = 1;
        while (true) {
            List<MediaItem> items = storage.listFolder(backupFolderId, backupFolderId, LIST_PAGE_SIZE, start).items();
            for (MediaItem item : items) {
                BoxMediaFile file = new BoxMediaFile();
                file.setUniqId(item.objectId());
                file.setFileName(item.title());
                file.setPath(item.folderId());
                file.setFileType(item instanceof MovieItem
                        ? BoxMediaFileContract.FileType.VIDEO.value : BoxMediaFileContract.FileType.IMAGE.value);
                file.setSize(item.sizeBytes());
                file.setModifiedTime(item.lastModified());
                file.setShootingTime(item.capturedAt());
                file.setMd5(item.thumbnailUrl());
                file.setRect1280ThumbnailExistence(item.hidden() ? 1 : 0);
                file.setSid(sid);
                files.add(file);
            }
            if (items.size() < LIST_PAGE_SIZE) {
                break;
            }
            start += items.size();
        }
        // The cache is touched only after the whole listing succeeded, so a listing error leaves
        // it unchanged; flagging must come before saveAll, and deletion after it.
        mediaFileCache.flagAllDeleted();
        mediaFileCache.saveAll(files);
        mediaFileCache.deleteFlagged();
    }

    /**
     * The listing's errors: a storage answer maps as in the run, a login error gives 201 for a
     * re-login, 205 for a failed token refresh and 204 otherwise.
     */
    private static Result.Failure toFailure(BoxObjectException e) {
        if (e.getCause() instanceof BoxException) {
            return toFailure((BoxException) e.getCause());
        }
        int code = e.getErrorCode() == 12 ? 201 : e.getErrorCode() == 13 ? 205 : 204;
        return new Result.Failure(code, e.getErrorTag(), e.getMessage());
    }

    /**
     * A file path goes up as a file; a scoped-storage row goes up from its content URI with the
     * MD5 read from it first.
     */
    private ItemMetaResponse uploadMedia(String folderId, String path, String contentUri, String digest, long size)
            throws BoxException {
        File file = path != null ? new File(path) : null;
        PhotoUploadRequest request;
        // A readable file path is preferred; a null or unreadable path falls back to the content
        // URI.
        if (file != null && file.canRead()) {
            try {
                request = CloudStorageHolder.createFileTransferRequest(folderId, file, digest);
            } catch (jp.co.weltalin.android.photostorage.lib.core.PSApiClientException e) {
                throw new BoxException(e);
            }
        } else {
            Uri uri = Uri.parse(contentUri);
            ContentResolver resolver = context.getContentResolver();
            // Only the content-URI path reads the MD5 itself, and only when the row has none.
            if (digest == null) {
                digest = md5Of(resolver, uri);
            }
            ApiRequest.ContentUriBody.ContentUriBuilder builder = new ApiRequest.ContentUriBody.ContentUriBuilder(resolver, uri);
            builder.setSize(size);
            request = CloudStorageHolder.createThumbnailRequest(folderId, builder.build(), digest,
                    app.io.FileHelper.getFileName(path));
        }
        request.setRename(true);
        request.setBackupType();
        return uploader.upload(request);
    }

    private static String md5Of(ContentResolver resolver, Uri uri) throws BoxException {
        try {
            return StreamDigest.md5OfUri(resolver, uri);
        } catch (java.io.FileNotFoundException e) {
            throw new BoxException(new jp.co.weltalin.android.photostorage.lib.core.PSApiClientException(4, e));
        }
    }

    /**
     * Exports the address book to addressbook.vcf and uploads it over the stored one; an
     * unchanged export (same MD5 as the last upload) is not sent again. Returns true when sent.
     */
    private boolean uploadContacts(BackupManager manager, String sid, List<MediaCategory> targets) throws BoxException {
        // The exported file is deleted in the finally block whether or not it was sent.
        File vcf = VCardExporter.getVcfFile(context, "addressbook");
        try {
            // A failed export sends nothing and is not counted as completed.
            if (!VCardExporter.exportContacts(context, vcf)) {
                return false;
            }
            String digest;
            try {
                digest = FileTextReader.md5OfFile(vcf);
            } catch (TaskException e) {
                throw new BoxException(new jp.co.weltalin.android.photostorage.lib.core.PSApiClientException(9, e));
            }
            // A missing digest, like an unchanged one, leaves the stored vCard as it is.
            if (digest == null) {
                return false;
            }
            VcfFileDao vcfDao = new VcfFileDao();
            MediaFileDao.MediaFileRecord latest = vcfDao.findLatest();
            if (latest != null && digest.equals(latest.getDigest())) {
                return false;
            }
            notifyProgress(Progress.Step.UPLOAD_FILE, countAll(targets),
                    new ItemInfo(MediaCategory.ADDRESS_BOOK, Uri.fromFile(vcf).toString()));
            PhotoUploadRequest request;
            try {
                request = CloudStorageHolder.createFileTransferRequest(manager.getItemSubFolderId("vcf"), vcf, digest);
            } catch (jp.co.weltalin.android.photostorage.lib.core.PSApiClientException e) {
                throw new BoxException(e);
            }
            request.setForce(true);
            request.setBackupType();
            ItemMetaResponse response = uploader.upload(request);
            if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
                throw new BoxException(response);
            }
            // The new record becomes the latest, so the next run compares against this digest, and
            // countAll counts contacts as stored.
            VcfFileDao.VcfFileEntry entry = new VcfFileDao.VcfFileEntry();
            entry.setSize(vcf.length());
            entry.setSid(sid);
            entry.setUniqId(response.getUniqId());
            entry.setPath(response.getPath());
            entry.setModifiedTime(clock.currentTimeMillis());
            entry.setStatus(STATUS_UPLOADED);
            entry.setDigest(digest);
            entry.setScreeningFlag(0);
            vcfDao.replace(entry);
            return true;
        } finally {
            vcf.delete();
        }
    }

    /**
     * categories.meta (the tsv listings) and then summary.meta, which names it, go into the
     * device folder over the previous ones.
     */
    private void uploadMeta(BackupManager manager, List<MediaCategory> targets) throws BoxException {
        String deviceFolderId = manager.getStoredDeviceFolderId();
        // Without a stored device folder id, both meta files are skipped silently.
        if (deviceFolderId == null) {
            return;
        }
        int[] types = new int[targets.size()];
        for (int i = 0; i < types.length; i++) {
            MediaCategory category = targets.get(i);
            // Types in target order: 0 for the address book, 1 for images, 2 for anything else.
            types[i] = category == MediaCategory.ADDRESS_BOOK ? 0 : category == MediaCategory.IMAGE ? 1 : 2;
        }
        CategoryExporter exporter = new CategoryExporter(context, types);
        try {
            File categories = exporter.exportCategories();
            String categoriesId = null;
            if (categories != null) {
                // The uploaded id is saved and handed to the summary; when no categories file is
                // exported, the summary gets a null id.
                categoriesId = uploadMetaFile(deviceFolderId, categories);
                BackupManager.saveMetaId(context, "categories", categoriesId);
            }
            File summary = exporter.exportSummary(categoriesId, deviceFolderId);
            BackupManager.saveMetaId(context, "summary", uploadMetaFile(deviceFolderId, summary));
        } catch (java.io.IOException e) {
            throw new BoxException(new jp.co.weltalin.android.photostorage.lib.core.PSApiClientException(13, e));
        }
    }

    private String uploadMetaFile(String folderId, File file) throws BoxException {
        try {
            PhotoUploadRequest request = CloudStorageHolder.createFileTransferRequest(folderId, file, null);
            request.setForce(true);
            ItemMetaResponse response = uploader.upload(request);
            if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
                throw new BoxException(response);
            }
            return response.getUniqId();
        } catch (jp.co.weltalin.android.photostorage.lib.core.PSApiClientException e) {
            throw new BoxException(e);
        } finally {
            // The local file is deleted whether or not the upload succeeded.
            file.delete();
        }
    }
}
