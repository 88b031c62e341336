/*
 * Drives the backup settings screen by running use cases and pushing their results into
 * BackupSettingsView. start() loads the account title, backup path, Box user state and used size,
 * and isFirstStart and isReloadRequired decide which of these run. A successful user-state load
 * stores boxUserState and then starts the member-info and backup-items loads, whose callbacks read
 * that shared field to choose backup options and storage figures. Setting changes are written to
 * AutoBackupSettings, and report notifications for BackupReportReceiver are registered or
 * unregistered to match. pause() cancels the three chained loads.
 */
package jp.co.weltalin.android.ybackup.settings;

import java.util.List;

import androidx.annotation.Nullable;

import app.api.ErrorCode;
import app.backup.model.BackupItem;
import app.backup.settings.AutoBackupSettings;
import app.executor.UseCase;
import jp.co.weltalin.android.ybackup.data.exceptions.YConnectException;
import jp.co.weltalin.android.ybackup.exceptions.BoxException;
import jp.co.weltalin.android.ybackup.report.BackupReportReceiver;
import app.model2.BoxMemberInfo;
import app.model2.BoxUserState;
import app.model2.YUserAccount;
import app.backup2.ServiceInfoPreference;
import app.backup7.ServiceInfoTask;
import app.box.BoxAccountStore;
import app.backup5.BackupListTask;
import app.box.BoxFileRequest;
import app.box.BoxRegistrationChecker;
import app.box.FetchBoxFileTask;
import app.box.SharedFileLoader;
import app.box.CacheSyncUseCase;
import app.usecase.GetYidUseCase;
import app.usecase.RegisterReportNotificationUseCase;
import app.usecase.UnregisterAllReportNotificationsUseCase;

class BackupSettingsPresenterImpl implements BackupSettingsPresenter {

    private final BackupSettingsView view;
    private final MobileLimitDialogView mobileLimitDialogView;
    private final BoxRegistrationChecker boxRegistrationChecker;
    private final AutoBackupSettings autoBackupSettings;
    private final String settingsKey;
    private final ServiceInfoTask serviceInfoTask;
    private final ServiceInfoPreference serviceInfoPreference;
    private final BoxFileRequest memberInfoUseCase;
    private final GetYidUseCase getYidUseCase;
    private final BackupListTask backupItemsUseCase;
    private final CacheSyncUseCase usedSizeUseCase;
    private final SharedFileLoader resetSettingsUseCase;
    private final BoxAccountStore autoBackupEnabledUseCase;
    private final FetchBoxFileTask deleteAllDataUseCase;
    private final RegisterReportNotificationUseCase registerReportUseCase;
    private final UnregisterAllReportNotificationsUseCase unregisterAllUseCase;

    /**
     * Last Box user state from the registration check, null until the first successful result. The
     * member-info and backup-items callbacks read it, so it must be stored before they run.
     */
    private BoxUserState boxUserState;

    /**
     * True at construction, so the first start() requests a reload. It is cleared only when a
     * backup-items result arrives while a user state is known, and requestReload() sets it again.
     * A load cancelled by pause() before then leaves it true, so the next start() tries again.
     */
    private boolean isReloadRequired = true;
    /**
     * Lets the title and backup path load only once per presenter.
     */
    private boolean isFirstStart = true;

    BackupSettingsPresenterImpl(
            BackupSettingsView view,
            MobileLimitDialogView mobileLimitDialogView,
            BoxRegistrationChecker boxRegistrationChecker,
            BoxFileRequest memberInfoUseCase,
            BackupListTask backupItemsUseCase,
            GetYidUseCase getYidUseCase,
            AutoBackupSettings autoBackupSettings,
            String settingsKey,
            ServiceInfoTask serviceInfoTask,
            ServiceInfoPreference serviceInfoPreference,
            CacheSyncUseCase usedSizeUseCase,
            SharedFileLoader resetSettingsUseCase,
            BoxAccountStore autoBackupEnabledUseCase,
            FetchBoxFileTask deleteAllDataUseCase,
            RegisterReportNotificationUseCase registerReportUseCase,
            UnregisterAllReportNotificationsUseCase unregisterAllUseCase
    ) {
        this.view = view;
        this.mobileLimitDialogView = mobileLimitDialogView;
        this.boxRegistrationChecker = boxRegistrationChecker;
        this.memberInfoUseCase = memberInfoUseCase;
        this.backupItemsUseCase = backupItemsUseCase;
        this.getYidUseCase = getYidUseCase;
        this.autoBackupSettings = autoBackupSettings;
        this.settingsKey = settingsKey;
        this.serviceInfoTask = serviceInfoTask;
        this.serviceInfoPreference = serviceInfoPreference;
        this.usedSizeUseCase = usedSizeUseCase;
        this.resetSettingsUseCase = resetSettingsUseCase;
        this.autoBackupEnabledUseCase = autoBackupEnabledUseCase;
        this.deleteAllDataUseCase = deleteAllDataUseCase;
        this.registerReportUseCase = registerReportUseCase;
        this.unregisterAllUseCase = unregisterAllUseCase;
    }

    /**
     * True registers report notifications and false unregisters all of them. Both requests use
     * empty callbacks, so neither their result nor any error reaches the screen.
     */
    private void updateReportNotification(boolean value) {
        if(value) {
            registerReports();
        } else {
            unregisterReports();
        }
    }

    /**
     * Adds each item's total size: an empty list yields 0, and items of 300 and 200 yield 500.
     */
    private long sumItemSizes(List<BackupItem> items) {
        long sum = 0;
        for (final BackupItem item : items) {
            sum += item.getTotalSize();
        }
        return sum;
    }

    private void unregisterReports() {
        unregisterAllUseCase.execute(new UseCase.Callback<Void>() {
            @Override
            public void onResult(Void result) {}

            @Override
            public void onError(Throwable t) {}

            @Override
            public void onComplete() {}
        }, new UnregisterAllReportNotificationsUseCase.Param(BackupReportReceiver.class));
    }

    private void registerReports() {
        registerReportUseCase.execute(new UseCase.Callback<Void>() {
            @Override
            public void onResult(Void result) {}

            @Override
            public void onError(Throwable t) {}

            @Override
            public void onComplete() {}
        }, new RegisterReportNotificationUseCase.Param(BackupReportReceiver.class));
    }

    private UseCase.Callback<List<BackupItem>> backupItemsCallback() {
        return new UseCase.Callback<List<BackupItem>> () {
            @Override
            public void onError(final Throwable t) {
                // Without a user state there are no totals to show, so the screen goes back to
                // loading. Otherwise the known totals are shown with a backup-items figure of 0.
                if (boxUserState == null) {
                    view.showLoading();
                } else {
                    view.showStorageInfo(0, boxUserState.getUsed(), boxUserState.getLimit(), boxUserState.isUnlimited(), false);
                }
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(List<BackupItem> items) {
                // A result that arrives before any user state is handled as an error, which then
                // shows the loading state.
                if (boxUserState == null) {
                    onError(new Exception("cannot get " + "BoxBasicInfo data:" + items));
                    return;
                }
                // Only a complete storage display clears the reload flag, so later start() calls
                // skip reloading until requestReload().
                isReloadRequired = false;
                final long backupItemSize = sumItemSizes(items);
                // The backup-items figure is capped at the used total: items summing to 700 with
                // 500 used show 500.
                view.showStorageInfo(Math.min(backupItemSize, boxUserState.getUsed()),
                        boxUserState.getUsed(), boxUserState.getLimit(),
                        boxUserState.isUnlimited(), false);
            }
        };
    }

    private UseCase.Callback<BoxMemberInfo> memberInfoCallback() {
        return new UseCase.Callback<BoxMemberInfo>() {
            @Override
            public void onError(final Throwable errorEnvelope) {
                view.hideProgress();
                view.hideLoading();
                view.hideOptions();
                // Failures arrive wrapped, so the cause decides the reaction. A YConnectException
                // that needs re-login, or a BoxException whose key is "TOKEN" or the session error
                // code, shows the re-login prompt. Any other failure only hides progress, loading
                // and options.
                final Throwable cause = errorEnvelope.getCause();
                if (cause instanceof YConnectException) {
                    if (((YConnectException) cause).isReLoginRequired()) {
                        view.showReloginPrompt();
                    }
                } else if (cause instanceof BoxException) {
                    BoxException boxException = (BoxException)cause;
                    if ("TOKEN".equals(boxException.getErrorKey()) || ErrorCode.SESSION_ERROR.code.equals(boxException.getErrorKey())) {
                        view.showReloginPrompt();
                    }
                }
            }

            @Override public void onComplete() {
            }

            @Override
            public void onResult(final BoxMemberInfo memberInfo) {
                // Premium members get the backup-success display, and others only have progress
                // hidden. In both cases the options are then chosen from this member info and the
                // stored user state.
                if (memberInfo.isPremiumUser()) {
                    view.showBackupSuccess();
                } else {
                    view.hideProgress();
                }
                updateBackupOptions(memberInfo, boxUserState);
            }
        };
    }

    private UseCase.Callback<BoxUserState> boxUserStateCallback(boolean isReload) {
        return new UseCase.Callback<BoxUserState>() {
            @Override
            public void onError(final Throwable errorEnvelope) {

                view.showLoading();
                view.hideLoading();
                view.hideOptions();
                // Same cause-based re-login handling as the member-info callback.
                final Throwable cause = errorEnvelope.getCause();
                if (cause instanceof YConnectException) {
                    if (((YConnectException) cause).isReLoginRequired()) {
                        view.showReloginPrompt();
                    }
                } else if (cause instanceof BoxException) {
                    BoxException boxException = (BoxException)cause;
                    if ("TOKEN".equals(boxException.getErrorKey()) || ErrorCode.SESSION_ERROR.code.equals(boxException.getErrorKey())) {
                        view.showReloginPrompt();
                    }
                }
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(BoxUserState state) {
                // Stored before the member-info load starts, because that callback passes this
                // field to updateBackupOptions.
                boxUserState = state;
                // The caller's reload flag is passed on to both follow-up loads.
                memberInfoUseCase.execute(memberInfoCallback(), isReload);

                // Member info is still requested for non-service users so that updateBackupOptions
                // can hide the options, but the storage figures are skipped for them.
                if (state instanceof BoxUserState.NotServiceUser) {
                    return;
                }
                backupItemsUseCase.execute(backupItemsCallback(), isReload);
                // Shows the totals with a backup-items figure of 0 and the last flag true. The
                // backup-items callback shows them again with its own figure and false.
                view.showStorageInfo(0, boxUserState.getUsed(), boxUserState.getLimit(), boxUserState.isUnlimited(), true);
            }
        };
    }

    private UseCase.Callback<YUserAccount> yidCallback() {
        return new UseCase.Callback<YUserAccount>() {

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(YUserAccount result) {
                // An empty nickname falls back to the ID for the subtitle, and the title shows the
                // ID in both cases.
                if (result.getNickname().isEmpty()) {
                    view.showSubtitle(result.getYid());
                } else {
                    view.showSubtitle(result.getNickname());
                }
                view.showTitle(result.getYid());
            }
        };
    }

    /**
     * Chooses the option panel from three member flags and the user state. A null, non-service or
     * suspended state hides options and loading. If the user is unlimited or the iOS-backup flag
     * is set, options appear only when the Android-backup flag is also set. The Android-backup
     * flag alone shows options. With no flag set, options are hidden, backup off is shown and the
     * loading indicator is left as it is. Example: an unlimited user with neither member flag gets
     * options and loading hidden.
     */
    private void updateBackupOptions(final BoxMemberInfo memberInfo, @Nullable final BoxUserState boxUserState) {
        final boolean isPhotoDeluxeActive = memberInfo.isIosBackupUser();
        final boolean isVideoDeluxeActive = memberInfo.isAndroidBackupUser();
        boolean isDeluxeActive = false;
        boolean isBlockoutServiceUser = false;
        boolean isServiceUser = false;
        if (boxUserState instanceof BoxUserState.ServiceUser) {
            BoxUserState.ServiceUser serviceUser = ((BoxUserState.ServiceUser)boxUserState);
            isDeluxeActive = serviceUser.isUnlimited();
            isBlockoutServiceUser = serviceUser.getSuspended();
            isServiceUser = true;
        }

        if (!isServiceUser || isBlockoutServiceUser) {
            view.hideOptions();
            view.hideLoading();
            return;
        }

        if (isDeluxeActive || isPhotoDeluxeActive) {
            if (isVideoDeluxeActive) {
                view.showBackupOptions(isVideoDeluxeActive, isPhotoDeluxeActive, isDeluxeActive);
            } else {
                view.hideOptions();
            }
            view.hideLoading();
        } else if (isVideoDeluxeActive) {
            view.showBackupOptions(isVideoDeluxeActive, isPhotoDeluxeActive, isDeluxeActive);
            view.hideLoading();
        } else {
            view.hideOptions();
            view.showBackupOff();
        }
    }

    /**
     * Starts the chain: the registration check first, then member info and backup items from its
     * result.
     */
    public void loadBoxUserState(boolean isReload) {
        boxRegistrationChecker.execute(boxUserStateCallback(isReload), isReload);
    }

    public void loadUsedSize() {
        // Errors are ignored, and only a successful size updates the screen.
        usedSizeUseCase.execute(new UseCase.Callback<Long>() {
            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(Long size) {
                view.showUsedSize(size);
            }
        }, false);
    }

    public void updateLimitState() {
        // Compares two stored values. A viewed value of 100 against a latest value of 200, or two
        // equal values, shows the OK state. Only a viewed value above the latest one shows the
        // warning.
        if (serviceInfoPreference.getLatestViewedArticleDatetime() <= serviceInfoPreference.getLatestArticleDatetime()) {
            view.showLimitOk();
        } else {
            view.showLimitWarning();
        }
    }

    @Override
    public void deleteAllData() {
        // Success is reported on completion rather than through the empty result, and any error
        // shows the delete error.
        deleteAllDataUseCase.execute(new UseCase.Callback<Void>() {
            @Override
            public void onError(Throwable t) {
                view.showDeleteError();
            }

            @Override
            public void onComplete() {
                view.showDeleteDone();
            }

            @Override
            public void onResult(Void result) {

            }
        }, null);
    }

    @Override
    public boolean isTypeEnabled(String type) {
        return autoBackupSettings.isTypeEnabled(type);
    }

    public void loadYid() {
        getYidUseCase.execute(yidCallback(), true);
    }


    @Override
    public void loadBackupPath() {
        // Read directly from AutoBackupSettings, with no use case or callback involved.
        String localizedPath = autoBackupSettings.getLimitLabel();
        view.showBackupPath(localizedPath);
    }

    @Override
    public boolean isAutoBackupEnabled() {
        return autoBackupSettings.isReportEnabled();
    }

    @Override
    public void resetSettings() {
        // After a successful reset the used size is requested again before the completion is
        // shown, so the screen fetches a fresh size once the reset finishes.
        resetSettingsUseCase.execute(new UseCase.Callback<Void>() {
            @Override
            public void onError(Throwable t) {
                view.showLoadError();
                t.printStackTrace();
            }

            @Override
            public void onComplete() {
                loadUsedSize();
                view.showResetComplete();
            }

            @Override
            public void onResult(Void result) {

            }
        }, null);
    }

    @Override
    public void refreshState() {
        // The result sets both the overall settings display and the auto-backup display. An error
        // leaves the screen as it was.
        autoBackupEnabledUseCase.execute(new UseCase.Callback<Boolean>() {

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(Boolean result) {
                boolean isAutoSettingsOn = result;
                if (!isAutoSettingsOn) {
                    view.showSettingsOff();
                    view.showAutoBackupOff();
                } else {
                    view.showBackupOn();
                    view.showAutoBackupOn();
                }
            }
        }, null);
    }

    @Override
    public void setTypeEnabled(String type, boolean value) {
        // Persisted first, so the check below reads the new value.
        autoBackupSettings.setTypeEnabled(type, value);

        // Changing "vcf" never touches notifications. Any other type recomputes them from image
        // and video: turning video off while image stays on keeps them registered, and turning off
        // the last of the two unregisters them.
        if(!("vcf".equals(type))) {
            updateReportNotification(isTypeEnabled("image") || isTypeEnabled("video"));
        }
    }

    @Override
    public void pause() {
        // Cancels only the user-state chain. The used-size, ID, reset, delete and refresh requests
        // are not cancelled here.
        backupItemsUseCase.cancelAll();
        boxRegistrationChecker.cancelAll();
        memberInfoUseCase.cancelAll();
    }

    @Override
    public void requestReload() {
        isReloadRequired = true;
    }

    @Override
    public void start() {
        // The limit state is refreshed on every start, even when nothing else loads.
        updateLimitState();

        // After a completed load with no requestReload(), both flags are false and start() does
        // nothing more. A first start passes true to the loads because isReloadRequired starts
        // true.
        if (isFirstStart || isReloadRequired) {
            if (isFirstStart) {
                loadYid();
                loadBackupPath();
                isFirstStart = false;
            }
            loadBoxUserState(isReloadRequired);
            if (isReloadRequired) {
                // The loading indicator appears only for a reload, and the use cases receive the
                // same flag.
                view.showLoading();
            }

            loadUsedSize();
        }
    }

    @Override
    public void setAutoBackupEnabled(boolean value) {
        // Persists the switch and then makes report notifications follow it directly, without
        // looking at the per-type settings.
        autoBackupSettings.setEnabled(value);

        updateReportNotification(value);
    }
}
