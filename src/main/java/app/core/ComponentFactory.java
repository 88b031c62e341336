/*
 * Builds the app's use cases, tasks and their collaborators through static methods, and keeps no
 * state of its own. Most use cases get a scheduler from one of two helpers. getDefaultScheduler
 * returns UseCaseRunner.getInstance(), while createMainScheduler wraps a new SyncTaskScheduler in
 * a new UseCaseRunner. Many also get an event tracker from getContextExecutor. Shared building
 * blocks such as createMediaInfoReader, createBoxFileService, createBoxMediaFileCache,
 * getDeviceInfo and createAuthorizedClient are composed by many other methods, so changing one
 * changes every product built on it. Objects made with new are fresh on each call, while those
 * from getInstance or peekInstance come from those classes' own accessors at the moment of the
 * call.
 */
package app.core;

import android.content.Context;
import android.os.Build;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import app.analytics.TimestampedEventTracker;
import app.backup.AutoBackupTask;
import app.backup.BackupManager;
import app.backup.BackupNotifier;
import app.backup.BackupRunningGuard;
import app.backup.BackupStatusPreferences;
import app.backup.BackupTask;
import app.backup.DailyLimiter;
import app.backup.DefaultAvailabilityChecker;
import app.backup.WorkBackupGuard;
import app.backup.model.StorageFactories;
import app.backup.settings.AutoBackupSettings;
import app.backup.settings.LoginManager;
import app.backup.space.BackupSpaceConfig;
import app.backup.task.BoxInfoTask;
import app.backup.space.CloudStorageClient;
import app.backup.space.CloudStorageHolder;
import app.backup.usecase.GetBackupImpossibleItemsUseCase;
import app.backup.usecase.IsBackupTaskRunningUseCase;
import app.backup.usecase.IsLifeCycleAvailableUseCase;
import app.backup2.GlobalConfig;
import app.backup3.UriStreamWriter;
import app.backup5.BackupListTask;
import app.backup7.ServiceInfoTask;
import app.box.BoxAccountStore;
import app.box.BoxFileRequest;
import app.box.BoxRegistrationChecker;
import app.box.CacheSyncUseCase;
import app.box.FetchBoxFileTask;
import app.box.SharedFileLoader;
import app.box.sync.BoxSyncUseCase;
import app.boxfile.BoxFileRepository;
import app.backup.task2.BackupItemListTask;
import app.boxinfo.BoxInfoAccessor;
import app.boxinfo.BoxInfoApi;
import app.boxinfo.BoxInfoPreferences;
import app.boxinfo.CachingBoxInfoSource;
import app.database.BackupInfoDatabase;
import app.dialog3.DialogEventHandler;
import app.download.MediaDownloadUseCase;
import app.executor.Analytics;
import app.executor.SyncTaskScheduler;
import app.executor.UseCaseRunner;
import app.factory.ClientFactory;
import app.fileshare.FileUriProvider;
import app.license.AssetLicenseReader;
import app.license2.LicenseFetchUseCase;
import app.logging.BatteryDialogLogger;
import app.logging.MobileDialogLogger;
import app.logging.PermissionDialogLogger;
import app.logging.PermissionLogger;
import app.login.LoginStatusChecker;
import app.media.index.CachedMediaRepository;
import app.media.index.DelegatingMediaRepository;
import app.media.index.SqliteMediaRepository;
import app.exif.ContentExifFactory;
import app.exif.ExifFactory;
import app.policy.GlobalConfigPolicy;
import app.policy.Policy;
import app.restore.ContactCounter;
import app.restore3.RestoreStatusConfig;
import app.service.ServiceInfoLoader;
import app.status.BackupStatusUseCase;
import app.storage.path.CachePathProvider;
import app.sync.ClearStateUseCase;
import app.sync.SyncTask;
import app.task.BoxFileWatcher;
import app.task.PreviewTask;
import app.task.ThumbnailFetchTask;
import app.update.UpdateTargetMatcher;
import app.update2.GetUpdateNoticesUseCase;
import app.update3.UpdateChecker;
import app.update3.UpdateCheckerImpl;
import app.upload.MediaFileUploadTask;
import app.uri.ContentUriResolver;
import app.uri.UriResolver;
import app.usecase.AcknowledgePurchaseUseCase;
import app.usecase.DeleteTemporaryVcfUseCase;
import app.usecase.GetCarrierInfoUseCase;
import app.usecase.GetUploadSummaryUseCase;
import app.usecase.GetYidUseCase;
import app.usecase.RegisterReportNotificationUseCase;
import app.usecase.ThumbnailUpdateTask;
import app.usecase.UnregisterAllReportNotificationsUseCase;
import app.usecase2.DeleteFilesUseCase;
import app.usecase2.FindFilePositionUseCase;
import app.usecase2.GetContentUrisUseCase;
import app.usecase2.ListBoxFilesUseCase;
import app.usecase2.RestoreFromTrashUseCase;
import app.usecase3.BackupSettingsUseCase;
import app.usecase3.RestoreCallbackUseCase;
import app.usecase3.RestoreFileWriterUseCase;
import app.usecase3.RestoreProgressUseCase;
import app.usecase3.RestoreSessionUseCase;
import app.usecase3.RestoreTaskManagerUseCase;
import app.usecase3.RestoreValidatorUseCase;
import app.usecase3.TookPhotoUseCase;
import app.usecase4.GetBackupSummaryUseCase;
import app.versioncheck.UpdateCheckConfig;
import app.versioncheck.UpdateCheckConfigAdapter;
import app.versioncheck.UpdateCheckLocalDataSource;
import app.versioncheck.UpdateCheckRemoteDataSource;
import app.versioncheck.UpdateCheckRepository;
import app.versioncheck.VersionCheckStore;
import box.cache.FileCacheStore;
import box.cache.ForwardingCacheStore;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDaoDelegate;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDatabase;
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNoticeParser;
import jp.co.weltalin.android.ybackup.restore.status.domain.model.RestoreController;
import jp.co.weltalin.android.ybackup.restore.status.domain.model.RestoreTaskImpl;
import jp.co.weltalin.android.ybackup.setup.update.UpdateUseCase;
import jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase.FetchOriginalBoxFile;
import jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase.FetchThumbnailBoxFile;
import jp.co.weltalin.android.ybackup.utils.concurrent.ConcurrentDuplicationChecker;
import jp.co.weltalin.android.ybackup.utils.concurrent.TryableChecker;

import java.util.Date;

/**
 * Static factory methods that wire use cases and tasks together with their dependencies.
 */
public class ComponentFactory {
    /**
     * Builds the update-notice use case on a new runner from createMainScheduler;
     * createBackupTaskManager differs by using getDefaultScheduler and switching to the
     * application context first. The repository, matcher and checker are built anew here, so the
     * matcher's date is the time of this call.
     */
    public static GetUpdateNoticesUseCase createBackupTaskManagerAsync(Context context) {
        return new GetUpdateNoticesUseCase(createMainScheduler(), getContextExecutor(context), createUpdateCheckRepository(context), createUpdateTargetMatcher(), createUpdateChecker(context));
    }

    /**
     * Returns a new parser on each call; createUpdateCheckRepository calls it twice, so the remote
     * and local data sources never share one parser instance.
     */
    public static UpdateNoticeParser createUpdateCheckRecord() {
        return new UpdateNoticeParser();
    }

    /**
     * The repository is composed from a remote source (config, parser, logging client) and a local
     * source (parser), then gets its own config and logging client as well.
     * createUpdateCheckConfig runs twice here, giving two adapter objects, each wrapping whatever
     * VersionCheckStore.getInstance returns for the application context.
     */
    public static UpdateCheckRepository createUpdateCheckRepository(Context context) {
        return UpdateCheckRepository.create(
                new UpdateCheckRemoteDataSource(context, createUpdateCheckConfig(context), createUpdateCheckRecord(),
                        ClientFactory.createCustomLoggerClient()),
                new UpdateCheckLocalDataSource(context, createUpdateCheckRecord()),
                createUpdateCheckConfig(context),
                ClientFactory.createCustomLoggerClient()
        );
    }

    public static UpdateCheckConfig createUpdateCheckConfig(Context context) {
        // The store is always looked up with the application context, so passing an Activity here
        // does not place that Activity inside the config.
        return new UpdateCheckConfigAdapter(VersionCheckStore.getInstance(context.getApplicationContext()));
    }

    public static GetUpdateNoticesUseCase createBackupTaskManager(Context context) {
        // Reassigning to the application context means every collaborator below, the tracker
        // included, receives it instead of the caller's context; the use case runs on
        // getDefaultScheduler rather than a new runner.
        context = context.getApplicationContext();
        return new GetUpdateNoticesUseCase(getDefaultScheduler(), getContextExecutor(context),
                createUpdateCheckRepository(context), createUpdateTargetMatcher(),
                createUpdateChecker(context));
    }

    public static UpdateUseCase createSetupUpdateTask(Context context) {
        // Reads GlobalConfig.peekInstance() at this moment and passes it with new status
        // preferences and BackupInfoDatabase.getInstance(); the use case runs on a new runner from
        // createMainScheduler.
        return new UpdateUseCase(createMainScheduler(), getContextExecutor(context),
                GlobalConfig.peekInstance(), new BackupStatusPreferences(context),
                BackupInfoDatabase.getInstance());
    }

    public static ListBoxFilesUseCase createSyncStatusStore(Context context) {
        // File listing goes through a newly built forwarding cache store from
        // createBoxFileService, run on the default scheduler.
        return new ListBoxFilesUseCase(getDefaultScheduler(), createBoxFileService(context));
    }

    public static ForwardingCacheStore createBoxFileService(Context context) {
        // Each call layers a new ForwardingCacheStore over a new FileCacheStore whose paths come
        // from a CachePathProvider for the same context. Callers such as createContentMediaStore,
        // createAnalyticsSender and getSyncTask each get their own pair.
        return new ForwardingCacheStore(new FileCacheStore(new CachePathProvider(context), context));
    }

    public static ThumbnailFetchTask createThumbnailFetchTask(Context context) {
        // The task's second collaborator is the ContactCounter from createNotificationBuilder.
        return new ThumbnailFetchTask(getDefaultScheduler(), createNotificationBuilder(context));
    }

    public static ThumbnailUpdateTask createThumbnailUpdater(Context context) {
        // Switching to the application context first means both the tracker and the cached
        // box-info source get it; the source is wrapped in a BoxInfoAccessor before it reaches the
        // task.
        context = context.getApplicationContext();
        return new ThumbnailUpdateTask(getDefaultScheduler(), getContextExecutor(context),
                new BoxInfoAccessor(createMediaInfoReader(context)));
    }

    public static DeleteFilesUseCase createBoxFileUploader(Context context) {
        // Only the storage client, its LoginManager and the media-file cache are built from the
        // application context; the tracker from getContextExecutor gets the context exactly as
        // passed.
        return new DeleteFilesUseCase(getDefaultScheduler(), getContextExecutor(context),
                createAuthorizedClient(context.getApplicationContext(), createTokenProvider(context.getApplicationContext())),
                createBoxMediaFileCache(context.getApplicationContext()));
    }

    public static FindFilePositionUseCase createMediaFileRepository(Context context) {
        // Position lookups run against the media-file DAO delegate from createBoxMediaFileCache on
        // the default scheduler.
        return new FindFilePositionUseCase(getDefaultScheduler(), createBoxMediaFileCache(context));
    }

    public static RestoreFromTrashUseCase createBoxFileFetcher(Context context) {
        // Unlike createBoxFileUploader, every collaborator here takes the caller's context as
        // given; the storage client gets a fresh LoginManager from createTokenProvider.
        return new RestoreFromTrashUseCase(getDefaultScheduler(), getContextExecutor(context),
                createAuthorizedClient(context, createTokenProvider(context)), createBoxMediaFileCache(context));
    }

    public static ServiceInfoTask createThumbnailLoader(Context context) {
        // Pairs a new ServiceInfoLoader with the cached box-info source; this variant runs on
        // getDefaultScheduler.
        return new ServiceInfoTask(getDefaultScheduler(),
                getContextExecutor(context),
                new ServiceInfoLoader(context),
                createMediaInfoReader(context));
    }

    public static ServiceInfoTask createThumbnailLoaderForBackup(Context context) {
        // The same as createThumbnailLoader except that the task runs on a new runner from
        // createMainScheduler.
        return new ServiceInfoTask(createMainScheduler(),
                getContextExecutor(context),
                new ServiceInfoLoader(context),
                createMediaInfoReader(context));
    }

    public static FetchOriginalBoxFile createFetchOriginalBoxFile(Context context,
                                                                  Analytics analytics,
                                                                  ConcurrentDuplicationChecker<String> concurrentDuplicationChecker) {
        // The scheduler is fixed to the default one, while the analytics and duplication checker
        // come from the caller. Tasks given the same checker instance therefore share whatever
        // that checker tracks.
        return new FetchOriginalBoxFile(getDefaultScheduler(), analytics,
                createAuthorizedClient(context, createTokenProvider(context)),
                concurrentDuplicationChecker);
    }

    public static FetchThumbnailBoxFile createFetchThumbnailBoxFile(Context context,
                                                                    UseCaseRunner executor,
                                                                    Analytics analytics,
                                                                    ConcurrentDuplicationChecker<String> dupChecker,
                                                                    TryableChecker<String> retryHandler) {
        // The runner, analytics, duplication checker and retry checker all come from the caller;
        // only the storage client and logging client are built here, each anew.
        return new FetchThumbnailBoxFile(executor,
                analytics,
                createAuthorizedClient(context, createTokenProvider(context)),
                ClientFactory.createCustomLoggerClient(),
                dupChecker,
                retryHandler);
    }

    public static GetContentUrisUseCase createMediaFileCursor(Context context) {
        // URI lookups go through the ContentUriResolver from createContentMediaStore, run on the
        // default scheduler.
        return new GetContentUrisUseCase(getDefaultScheduler(), createContentMediaStore(context));
    }

    public static AcknowledgePurchaseUseCase createPhotoStore(Context context) {
        // Pairs the default scheduler and a new tracker with the cached box-info source.
        return new AcknowledgePurchaseUseCase(getDefaultScheduler(), getContextExecutor(context),
                createMediaInfoReader(context));
    }

    public static UriResolver createContentMediaStore(Context context) {
        // The resolver combines the device media repository, the context's ContentResolver, a new
        // file cache store and a FileUriProvider for the same context.
        return new ContentUriResolver(getDeviceInfo(), context.getContentResolver(),
                createBoxFileService(context), new FileUriProvider(context));
    }

    public static ClearStateUseCase createCacheWarmer() {
        // Takes no context; the use case receives only the default scheduler.
        return new ClearStateUseCase(getDefaultScheduler());
    }

    public static GetUploadSummaryUseCase createUploadQueue(Context context) {
        // Switches to the application context before building the tracker; the media source is a
        // new CachedMediaRepository wrapping the repository from getDeviceInfo.
        context = context.getApplicationContext();
        return new GetUploadSummaryUseCase(getDefaultScheduler(), getContextExecutor(context),
                ClientFactory.createCustomLoggerClient(),
                new CachedMediaRepository(getDeviceInfo()));
    }

    public static BackupListTask createBoxFileLoader(Context context) {
        // Builds the list task over the cached box-info source on the default scheduler.
        return new BackupListTask(getDefaultScheduler(), createMediaInfoReader(context));
    }

    public static BoxMediaFileDaoDelegate createBoxMediaFileCache(Context context) {
        // Both the database and the DAO delegate come from getInstance accessors, so this method
        // constructs no object itself; which instances come back is decided by those classes.
        return BoxMediaFileDaoDelegate.getInstance(BoxMediaFileDatabase.getInstance(context));
    }

    public static CachingBoxInfoSource createMediaInfoReader(Context context) {
        // A new LoginManager is constructed on every call and handed to BoxInfoApi.getInstance;
        // whether earlier API, preference or caching objects are reused is decided by their
        // getInstance methods. Many methods in this class, createAuthorizedClient among them,
        // build on this reader, so a change here reaches a wide set of use cases.
        return CachingBoxInfoSource.getInstance(BoxInfoApi.getInstance(context, createTokenProvider(context)),
                BoxInfoPreferences.getInstance(context));
    }

    public static FetchBoxFileTask createFetchBoxFileTask(Context context, Analytics analytics) {
        // The task gets the default scheduler, the caller's analytics and the device media
        // repository.
        return new FetchBoxFileTask(getDefaultScheduler(), analytics, getDeviceInfo());
    }

    public static BoxFileRequest createBoxFileRequest(Context context) {
        return new BoxFileRequest(getDefaultScheduler(), createMediaInfoReader(context));
    }

    public static MediaDownloadUseCase createAnalyticsSender(Context context, Analytics analytics) {
        // Gathers a download's collaborators: the media-file cache, an authorized storage client,
        // a file cache store, a permission client, a writer builder over the ContentResolver and
        // the device repository. It runs on a new runner from createMainScheduler.
        return new MediaDownloadUseCase(createMainScheduler(), analytics,
                createBoxMediaFileCache(context),
                createAuthorizedClient(context, createTokenProvider(context)),
                createBoxFileService(context),
                ClientFactory.createPermissionClient(context),
                createContentResolverStore(context),
                getDeviceInfo());
    }

    public static CloudStorageHolder createAuthorizedClient(Context context,
                                                            LoginManager loginManager) {
        // A new CloudStorageClient, with its own BackupSpaceConfig and the cached box-info source,
        // is constructed on every call and passed to CloudStorageHolder.getInstance; whether the
        // holder keeps an earlier client or takes this one is decided by the holder.
        return CloudStorageHolder.getInstance(new CloudStorageClient(context, loginManager, createMediaInfoReader(context),
                new BackupSpaceConfig(context)));
    }

    public static SharedFileLoader createSharedFileLoader(Context context, Analytics analytics) {
        // Loads shared files through a new file cache store on the default scheduler with the
        // caller's analytics.
        return new SharedFileLoader(getDefaultScheduler(), analytics, createBoxFileService(context));
    }

    public static LoginManager createTokenProvider(Context context) {
        // Returns a new LoginManager each time, so callers such as createAuthorizedClient and
        // createMediaInfoReader each build their own rather than sharing one.
        return new LoginManager(context);
    }

    public static Analytics getContextExecutor(Context context) {
        // The returned Analytics is a new TimestampedEventTracker with its own logging client on
        // each call.
        return new TimestampedEventTracker(context, ClientFactory.createCustomLoggerClient());
    }

    public static UseCaseRunner getDefaultScheduler() {
        // All callers of this helper get whatever runner UseCaseRunner.getInstance() provides,
        // whereas createMainScheduler constructs a new runner per call.
        return UseCaseRunner.getInstance();
    }

    public static MediaFileUploadTask createMediaFileUploader(Context context) {
        // Builds the upload task over the cached box-info source on the default scheduler.
        return new MediaFileUploadTask(getDefaultScheduler(), createMediaInfoReader(context));
    }

    public static BackupSettingsUseCase createRestoreJobScheduler(Context context) {
        // Combines auto-backup settings, a LoginManager and a GlobalConfigPolicy from
        // createBoxFileIdentifier on a new runner.
        return new BackupSettingsUseCase(createMainScheduler(), getContextExecutor(context),
                createBoxFileHelper(context), createTokenProvider(context), createBoxFileIdentifier());
    }

    public static BoxRegistrationChecker createLocalFileHelper(Context context) {
        // Builds the same checker type with the same arguments as createBoxFileQuery.
        return new BoxRegistrationChecker(getDefaultScheduler(), createMediaInfoReader(context));
    }

    public static BoxInfoTask createFileSizeReader(Context context) {
        return new BoxInfoTask(getDefaultScheduler(), createMediaInfoReader(context));
    }

    public static BoxRegistrationChecker createBoxFileQuery(Context context) {
        return new BoxRegistrationChecker(getDefaultScheduler(), createMediaInfoReader(context));
    }

    public static RestoreTaskManagerUseCase createRestoreTaskManager(Context context) {
        // The restore manager runs on a new runner and receives a LoginManager, auto-backup
        // settings, the box-info source and the device repository.
        return new RestoreTaskManagerUseCase(createMainScheduler(), getContextExecutor(context),
                createTokenProvider(context), createBoxFileHelper(context),
                createMediaInfoReader(context), getDeviceInfo());
    }

    public static LoginStatusChecker createLoginStatusChecker(Context context) {
        // Login status is read from the primary store supplied by StorageFactories, on a new
        // runner.
        return new LoginStatusChecker(createMainScheduler(), StorageFactories.createPrimaryStore(context));
    }

    public static DelegatingMediaRepository getDeviceInfo() {
        // Wraps the SQLite repository from its accessor in the delegating repository's accessor;
        // both come from getInstance, so no context is needed.
        return DelegatingMediaRepository.getInstance(SqliteMediaRepository.getInstance());
    }

    public static AutoBackupSettings createBoxFileHelper(Context context) {
        // Each call builds new settings over the GlobalConfig present at call time and a new FIDO
        // client from ClientFactory.
        return new AutoBackupSettings(GlobalConfig.peekInstance(), context, ClientFactory.createFidoClient(context));
    }

    public static UseCaseRunner createMainScheduler() {
        // Every call constructs a new UseCaseRunner around a new SyncTaskScheduler, so use cases
        // built with it never share a runner with each other or with getDefaultScheduler.
        return new UseCaseRunner(new SyncTaskScheduler());
    }

    public static RestoreFileWriterUseCase createRestoreFileWriter (Context context) {
        // The restore file writer gets a new file cache store and runs on a new runner.
        return new RestoreFileWriterUseCase(createMainScheduler(), getContextExecutor(context),
                createBoxFileService(context));
    }

    public static RestoreProgressUseCase createRestoreProgressReporter(Context context) {
        // Progress reporting draws on auto-backup settings and the cached box-info source.
        return new RestoreProgressUseCase(createMainScheduler(), getContextExecutor(context),
                         createBoxFileHelper(context),
                         createMediaInfoReader(context));
    }

    public static RestoreCallbackUseCase createRestoreCallbackUseCase(Context context) {
        return new RestoreCallbackUseCase(createMainScheduler(), getContextExecutor(context),
                ClientFactory.createFidoClient(context));
    }

    public static RestoreSessionUseCase createRestoreSessionUseCase(Context context) {
        // Receives both the ULT and area clients from ClientFactory.
        return new RestoreSessionUseCase(createMainScheduler(), getContextExecutor(context),
                ClientFactory.createUltClient(context), ClientFactory.createAreaClient(context));
    }

    public static RestoreValidatorUseCase createRestoreValidatorUseCase(Context context) {
        // Validation receives the HTTP, permission and FIDO clients from ClientFactory.
        return new RestoreValidatorUseCase(createMainScheduler(), getContextExecutor(context),
                ClientFactory.createHttpClient(), ClientFactory.createPermissionClient(context),
                ClientFactory.createFidoClient(context));
    }

    public static TookPhotoUseCase createTookPhotoUseCase(Context context) {
        return new TookPhotoUseCase(createMainScheduler(), getContextExecutor(context),
                ClientFactory.createFidoClient(context), ClientFactory.createCustomLoggerClient(),
                ClientFactory.createPermissionClient(context));
    }

    public static dailylog.LogLocalSettingsInfoUseCase provideLogLocalSettingsInfo(Context context) {
        // The dailylog use cases below are named by fully qualified class names, and each runs on
        // a new runner with a new tracker; this one reads the GlobalConfig present at the call.
        return new dailylog.LogLocalSettingsInfoUseCase(createMainScheduler(), getContextExecutor(context),
                GlobalConfig.peekInstance());
    }

    public static dailylog.LogLocalStorageInfoUseCase provideLogLocalStorageInfo(Context context) {
        // Passes the device's data directory from Environment.getDataDirectory() rather than
        // anything tied to the context.
        return new dailylog.LogLocalStorageInfoUseCase(createMainScheduler(), getContextExecutor(context),
                android.os.Environment.getDataDirectory());
    }

    public static dailylog.LogBoxStorageInfoUseCase provideLogBoxStorageInfo(Context context) {
        return new dailylog.LogBoxStorageInfoUseCase(createMainScheduler(), getContextExecutor(context),
                createMediaInfoReader(context));
    }

    public static dailylog.LogCacheControlInfoUseCase provideLogCacheControlInfo(Context context) {
        // Gets the context's cache directory together with the current GlobalConfig.
        return new dailylog.LogCacheControlInfoUseCase(createMainScheduler(), getContextExecutor(context),
                context.getCacheDir(), GlobalConfig.peekInstance());
    }

    public static dailylog.LogDailyPermissionsInfoUseCase provideLogDailyPermissionsInfo(Context context) {
        return new dailylog.LogDailyPermissionsInfoUseCase(createMainScheduler(), getContextExecutor(context),
                ClientFactory.createFidoClient(context));
    }

    public static dailylog.LogDailyNotificationSettingsUseCase provideLogDailyNotificationSettings(Context context) {
        // The notification settings log is built around the SSO client.
        return new dailylog.LogDailyNotificationSettingsUseCase(createMainScheduler(), getContextExecutor(context),
                ClientFactory.createSsoClient(context));
    }

    public static RestoreController createRestoreStatusModel (Context context) {
        // Returns a new RestoreTaskImpl under the RestoreController type, so callers depend only
        // on that type.
        return new RestoreTaskImpl(context);
    }

    public static BoxSyncUseCase createBoxSyncUseCase(Context context) {
        // The sync use case combines the device repository with a new file cache store.
        return new BoxSyncUseCase(getDefaultScheduler(), getDeviceInfo(), createBoxFileService(context));
    }

    public static CacheSyncUseCase createBoxFileCache(Context context) {
        return new CacheSyncUseCase(getDefaultScheduler(), createBoxFileService(context));
    }

    public static BoxFileWatcher createBoxFileWatcher(Context context) {
        // The watcher gets an authorized storage client built with its own LoginManager.
        return new BoxFileWatcher(getDefaultScheduler(), createAuthorizedClient(context, createTokenProvider(context)));
    }

    public static ContactCounter createNotificationBuilder(Context context) {
        // Returns a new ContactCounter each call; createThumbnailFetchTask uses it as well.
        return new ContactCounter(context);
    }

    public static BackupItemListTask createBoxFileSender(Context context, Analytics analytics) {
        // The repository is composed from the media-file cache and a new WorkBackupGuard from
        // createBackupRunningGuard.
        return new BackupItemListTask(getDefaultScheduler(), analytics,
                new BoxFileRepository(createBoxMediaFileCache(context), createBackupRunningGuard(context)));
    }

    public static UnregisterAllReportNotificationsUseCase createBoxFileDownloader(Context context) {
        return new UnregisterAllReportNotificationsUseCase(getDefaultScheduler(), getContextExecutor(context),
                ClientFactory.createSsoClient(context));
    }

    public static BoxAccountStore createBoxAccountStore(Context context) {
        return new BoxAccountStore(getDefaultScheduler(), ClientFactory.createAreaClient(context));
    }

    public static DailyLimiter createBoxAuthHelper() {
        // The limiter reads the GlobalConfig present at this call and needs no context.
        return new DailyLimiter(GlobalConfig.peekInstance());
    }

    public static UpdateChecker createUpdateChecker(Context context) {
        // The config always uses the application context, so the kind of context the caller passes
        // makes no difference to it.
        return new UpdateCheckerImpl(ClientFactory.createCustomLoggerClient(), createUpdateCheckConfig(context.getApplicationContext()));
    }

    public static GetYidUseCase createPhotoFetcher(Context context) {
        // Reads from the primary store supplied by StorageFactories.
        return new GetYidUseCase(getDefaultScheduler(), getContextExecutor(context), StorageFactories.createPrimaryStore(context));
    }

    public static GetCarrierInfoUseCase createSyncProgressTracker(Context context) {
        return new GetCarrierInfoUseCase(getDefaultScheduler(), ClientFactory.createUltClient(context));
    }

    public static RegisterReportNotificationUseCase createUploadSummaryUseCase(Context context) {
        // Combines the primary store, auto-backup settings, a logging client and the SSO client.
        return new RegisterReportNotificationUseCase(getDefaultScheduler(), getContextExecutor(context),
                StorageFactories.createPrimaryStore(context), createBoxFileHelper(context),
                ClientFactory.createCustomLoggerClient(), ClientFactory.createSsoClient(context));
    }

    public static DeleteTemporaryVcfUseCase createDeleteTemporaryVcfUseCase(Context context) {
        // Uses the secondary store from StorageFactories rather than the primary one.
        return new DeleteTemporaryVcfUseCase(createMainScheduler(), getContextExecutor(context),
                StorageFactories.createSecondaryStore(context));
    }

    public static PreviewTask getPreviewLoader(Context context) {
        // The config is read once and handed to createManagerFactory, so the preview task's
        // factory holds the instance present at this call.
        GlobalConfig config = GlobalConfig.peekInstance();
        return new PreviewTask(getDefaultScheduler(), createManagerFactory(context, config));
    }

    public static BackupManager.ManagerFactory createManagerFactory(Context context, GlobalConfig config) {
        // Each call builds a new ManagerFactory with its own LoginManager and the cached box-info
        // source; getPreviewLoader and createBackupStatusUseCase both call it.
        return new BackupManager.ManagerFactory(context, createTokenProvider(context), config, createMediaInfoReader(context));
    }

    public static BackupTask createBackupTask(Context context) {
        // Assembles the backup task from fresh collaborators: settings, media-file cache, an
        // authorized client with its own LoginManager, device repository, file cache store,
        // logging client, box-info source, FIDO and upload clients, and an exif factory from
        // getMedia.
        return new AutoBackupTask(context, createBoxFileHelper(context), createBoxMediaFileCache(context),
                createAuthorizedClient(context, createTokenProvider(context)), getDeviceInfo(),
                createBoxFileService(context), ClientFactory.createCustomLoggerClient(),
                createMediaInfoReader(context), ClientFactory.createFidoClient(context),
                ClientFactory.createUploadClient(context), getMedia(context));
    }

    public static BackupRunningGuard createBackupRunningGuard(Context context) {
        // Returns a new WorkBackupGuard under the BackupRunningGuard type;
        // createBackupRunningChecker and createBoxFileSender each get their own.
        return new WorkBackupGuard(context);
    }

    public static IsBackupTaskRunningUseCase createBackupRunningChecker(Context context) {
        return new IsBackupTaskRunningUseCase(getDefaultScheduler(), createBackupRunningGuard(context));
    }

    public static UriStreamWriter.UriStreamWriterBuilder createContentResolverStore(Context context) {
        // The builder receives only the ContentResolver, not the context itself.
        return new UriStreamWriter.UriStreamWriterBuilder(context.getContentResolver());
    }

    public static SyncTask getSyncTask(Context context) {
        // The config is read once and each collaborator is built into a local; since none of these
        // lines uses another, their order does not change the result.
        GlobalConfig config = GlobalConfig.peekInstance();
        BackupStatusPreferences statusPreferences = new BackupStatusPreferences(context);
        RestoreStatusConfig restoreStatusConfig = new RestoreStatusConfig(context);
        BackupNotifier notifier = new BackupNotifier(context);
        BoxMediaFileDaoDelegate mediaFileCache = createBoxMediaFileCache(context);
        ForwardingCacheStore fileService = createBoxFileService(context);
        CachingBoxInfoSource mediaInfoReader = createMediaInfoReader(context);
        DelegatingMediaRepository deviceInfo = getDeviceInfo();
        // The primary store is created inline as the final argument, and the task runs on the
        // default scheduler.
        return new SyncTask(getDefaultScheduler(), config, statusPreferences, restoreStatusConfig, notifier,
                mediaFileCache, fileService, mediaInfoReader, deviceInfo,
                StorageFactories.createPrimaryStore(context));
    }

    public static IsLifeCycleAvailableUseCase getIdleScheduler() {
        // Takes no context; a new DefaultAvailabilityChecker is paired with a new runner.
        return new IsLifeCycleAvailableUseCase(createMainScheduler(), new DefaultAvailabilityChecker());
    }

    public static ExifFactory getMedia(Context context) {
        // Returns a new ContentExifFactory each call; createBackupTask and
        // provideGetBackupImpossibleItems use it.
        return new ContentExifFactory(context);
    }

    public static BackupStatusUseCase createBackupItemListTask(Context context) {
        // New status preferences are built per call; the use case also gets the device repository,
        // box-info source, settings and a FIDO client on a new runner.
        BackupStatusPreferences statusPreferences = new BackupStatusPreferences(context);
        return new BackupStatusUseCase(createMainScheduler(), getDeviceInfo(), createMediaInfoReader(context),
                statusPreferences, createBoxFileHelper(context), ClientFactory.createFidoClient(context));
    }

    public static GetBackupImpossibleItemsUseCase provideGetBackupImpossibleItems(Context context) {
        // Switching to the application context first means the settings and the exif factory both
        // receive it.
        context = context.getApplicationContext();
        return new GetBackupImpossibleItemsUseCase(getDefaultScheduler(), getDeviceInfo(), createBoxFileHelper(context),
                getMedia(context));
    }

    public static GetBackupSummaryUseCase createBackupStatusUseCase(Context context) {
        context = context.getApplicationContext();
        // The same config object goes to both the manager factory and the use case, so they cannot
        // hold different GlobalConfig instances even if peekInstance changes between these lines.
        GlobalConfig config = GlobalConfig.peekInstance();
        return new GetBackupSummaryUseCase(getDefaultScheduler(), getContextExecutor(context),
                createManagerFactory(context, config), config);
    }

    public static LicenseFetchUseCase createLicenseFetchUseCase(Context context) {
        // Licenses are read through an AssetLicenseReader on the default scheduler.
        return new LicenseFetchUseCase(getDefaultScheduler(), new AssetLicenseReader(context));
    }

    public static Policy createBoxFileIdentifier() {
        // Wraps the current GlobalConfig in a GlobalConfigPolicy; createRestoreJobScheduler uses
        // it.
        return new GlobalConfigPolicy(GlobalConfig.peekInstance());
    }

    public static DialogEventHandler createDialogEventHandler(Context context,
                                                              AnalyticsLogger.PageData permissionDialogConfig,
                                                              AnalyticsLogger.PageData permissionConfig,
                                                              AnalyticsLogger.PageData batteryDialogConfig,
                                                              AnalyticsLogger.PageData mobileDialogConfig,
                                                              String permissionDialogScreen,
                                                              String permissionScreen,
                                                              String batteryDialogScreen,
                                                              String mobileDialogScreen) {
        // Every logger below is built from the application context, so the handler does not retain
        // the caller's context. Each PageData is paired with its matching screen name, for example
        // permissionDialogConfig with permissionDialogScreen, and that name goes to both its
        // ScreenViewTracker and its ScreenLogger; swapping two arguments would log one dialog's
        // events under another's screen.
        Context applicationContext = context.getApplicationContext();
        // The loggers are passed in parameter order: permission dialog, permission, battery
        // dialog, then mobile dialog.
        return new DialogEventHandler(
                new PermissionDialogLogger(new AnalyticsLogger(applicationContext, permissionDialogConfig),
                        new ScreenViewTracker(permissionDialogScreen), new ScreenLogger(permissionDialogScreen)),
                new PermissionLogger(new AnalyticsLogger(applicationContext, permissionConfig),
                        new ScreenViewTracker(permissionScreen), new ScreenLogger(permissionScreen)),
                new BatteryDialogLogger(new AnalyticsLogger(applicationContext, batteryDialogConfig),
                        new ScreenViewTracker(batteryDialogScreen), new ScreenLogger(batteryDialogScreen)),
                new MobileDialogLogger(new AnalyticsLogger(applicationContext, mobileDialogConfig),
                        new ScreenViewTracker(mobileDialogScreen), new ScreenLogger(mobileDialogScreen)));
    }

    // Describes the running app version, OS version and current time for update notice matching.
    public static UpdateTargetMatcher createUpdateTargetMatcher() {
        // A new builder is filled and built on each call, so each matcher reflects the OS release,
        // model and clock at the moment it is created.
        UpdateTargetMatcher.Builder builder = new UpdateTargetMatcher.Builder();
        // The app version is a string literal, not read from the installed package, so notices are
        // matched against this value whatever build is running.
        builder.setAppVersion("2.8.14");
        builder.setOsVersion(Build.VERSION.RELEASE);
        // Build.MODEL is the model name that a notice's Device names.
        builder.setDeviceId(Build.MODEL);
        // new Date() captures the current time, and a matcher kept for later use still carries
        // that time.
        builder.setDate(new Date());
        return builder.build();
    }
}
