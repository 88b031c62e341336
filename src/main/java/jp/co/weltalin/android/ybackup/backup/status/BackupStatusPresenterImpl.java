/*
 * Drives the backup status screen: each public call starts a use case or reads stored values, then
 * answers by calling BackupStatusView. checkRestartRequired chains two requests: a user state
 * check, then a member info check only when the user is not unlimited. Each branch ends in the
 * error or mobile-limit status. loadLastBackupDate stores the first file's date and then calls
 * updateRestartStatus, which compares two stored timestamps. All collaborators are injected
 * through the constructor and kept final.
 */
package jp.co.weltalin.android.ybackup.backup.status;

import app.backup2.ServiceInfoPreference;

import app.executor.UseCase;

import app.backup.model.FileInfo;

import app.model2.BoxMemberInfo;
import app.model2.BoxUserState;
import app.model2.YUserAccount;

import app.service.ServiceInfoLoader;

import app.backup.settings.AutoBackupSettings;

import app.backup.DailyLimiter;

import app.backup7.ServiceInfoTask;

import app.usecase.GetYidUseCase;

import app.box.BoxFileRequest;
import app.box.BoxRegistrationChecker;

import java.util.Date;
import java.util.List;

public class BackupStatusPresenterImpl implements BackupStatusPresenter {

    private final BackupStatusView view;
    private final BackupStatusBase pageLogger;
    /**
     * Delivers the YUserAccount whose nickname and ID drive the backup message and hint.
     */
    private final GetYidUseCase backupListUseCase;
    /**
     * Answers isFileAvailable for a given type.
     */
    private final AutoBackupSettings fileChecker;
    /**
     * Decides whether the restart-limit message may be shown for a date and records when it was
     * shown.
     */
    private final DailyLimiter restartLimitRepository;
    /**
     * First step of checkRestartRequired; supplies BoxUserState.
     */
    private final BoxRegistrationChecker settingUseCase;
    /**
     * Supplies the FileInfo list read by loadLastBackupDate.
     */
    private final ServiceInfoTask backupStatusUseCase;
    /**
     * Holds the two timestamps compared by updateRestartStatus.
     */
    private final ServiceInfoPreference preferenceStore;
    /**
     * Second step of checkRestartRequired; supplies BoxMemberInfo.
     */
    private final BoxFileRequest mobileLimitUseCase;

    /**
     * The parameter order differs from the field order (settingUseCase comes before fileChecker),
     * so callers must follow this signature.
     */
    public BackupStatusPresenterImpl(
            BackupStatusView view, BackupStatusBase pageLogger,
            GetYidUseCase backupListUseCase, BoxRegistrationChecker settingUseCase,
            AutoBackupSettings fileChecker, DailyLimiter restartLimitRepository,
            ServiceInfoTask backupStatusUseCase, ServiceInfoPreference preferenceStore,
            BoxFileRequest mobileLimitUseCase) {
        this.view = view;
        this.pageLogger = pageLogger;
        this.backupListUseCase = backupListUseCase;
        this.settingUseCase = settingUseCase;
        this.fileChecker = fileChecker;
        this.restartLimitRepository = restartLimitRepository;
        this.backupStatusUseCase = backupStatusUseCase;
        this.preferenceStore = preferenceStore;
        this.mobileLimitUseCase = mobileLimitUseCase;
    }

    @Override
    public void start() {
        // Sends the page log only; no data is loaded here.
        pageLogger.sendPageLog();
    }

    @Override
    public void checkRestartRequired() {
        UseCase.Callback<BoxUserState> userStateCallback = new UseCase.Callback<BoxUserState>() {
            @Override
            public void onError(Throwable t) {
                // Errors in either step of the chain show the error status; onComplete does
                // nothing in both.
                view.showErrorStatus();
            }

            @Override
            public void onComplete() {
                // Nothing.
            }

            @Override
            public void onResult(BoxUserState boxUserState) {
                // An unlimited user ends the chain with the error status. Only a user who is not
                // unlimited goes on to the member info request.
                if (boxUserState.isUnlimited()) {
                    view.showErrorStatus();
                } else {
                    checkNetworkLimit();
                }
            }
        };

        settingUseCase.execute(userStateCallback, false);
    }

    @Override
    public void loadLastBackupDate() {
        UseCase.Callback<List<FileInfo>> callback = new UseCase.Callback<List<FileInfo>>() {
            @Override
            public void onError(Throwable t) {
                /* ignore */
            }

            @Override
            public void onComplete() {
                /* ignore */
            }

            @Override
            public void onResult(List<FileInfo> fileInfoList) {
                Date latestDate;
                // An empty list leaves the stored date and the view unchanged. Only the first
                // entry's date is used.
                if (!fileInfoList.isEmpty()) {
                    latestDate = ServiceInfoLoader.parseDate(fileInfoList.get(0).getDateText());
                    // If the date does not parse, the stored value is kept, but the status is
                    // still refreshed from it.
                    if (latestDate != null) {
                        long backupDate = latestDate.getTime();
                        preferenceStore.setLatestViewedArticleDatetime(backupDate);
                    }
                    updateRestartStatus();
                }
            }
        };
        // Errors and completion are ignored, so a failed load leaves the screen's status as it
        // was.
        backupStatusUseCase.execute(callback, null);
    }

    @Override
    public void updateRestartStatus() {
        // Equal values count as restart. Example: viewed 1000 and latest 1000 shows restart, while
        // viewed 1001 shows idle.
        if (preferenceStore.getLatestViewedArticleDatetime() <= preferenceStore.getLatestArticleDatetime()) {
            view.showRestartStatus();
        } else {
            view.showIdleStatus();
        }
    }

    private void checkNetworkLimit() {
        UseCase.Callback<BoxMemberInfo> memberInfoCallback = new UseCase.Callback<BoxMemberInfo>() {
            @Override
            public void onError(Throwable t) {
                view.showErrorStatus();
            }

            @Override
            public void onComplete() {
                // Nothing.
            }

            @Override
            public void onResult(BoxMemberInfo boxMemberInfo) {
                // Either platform flag gives the error status. Only a member with neither flag
                // sees the mobile-limit status.
                if (boxMemberInfo.isIosBackupUser() || boxMemberInfo.isAndroidBackupUser()) {
                    view.showErrorStatus();
                } else {
                    view.showMobileLimitStatus();
                }
            }
        };

        mobileLimitUseCase.execute(memberInfoCallback, false);
    }

    @Override
    public boolean isFileAvailable(String type) {
        // Answered synchronously, unlike the other calls, which report back through callbacks.
        return fileChecker.isTypeEnabled(type);
    }

    @Override
    public void loadBackupStatusList() {
        // A new callback is built for each load, and true is passed where the other requests pass
        // false.
        backupListUseCase.execute(createBackupListCallback(), true);
    }

    @Override
    public void checkRestartLimit(final long date) {
        // The date is recorded only when isNewDay accepts it and the message has been shown, so a
        // later call that isNewDay rejects shows nothing.
        if (restartLimitRepository.isNewDay(date)) {
            view.showRestartLimitMessage();
            restartLimitRepository.setLastShown(date);
        }
    }

    // region Private methods.

    private UseCase.Callback<YUserAccount> createBackupListCallback() {
        return new UseCase.Callback<YUserAccount>() {
            @Override
            public void onError(Throwable t) {
                /* ignore */
            }

            @Override
            public void onComplete() {
                /* ignore */
            }

            @Override
            public void onResult(YUserAccount yUserAccount) {
                // An empty string hides the matching element. The nickname and the ID are decided
                // separately, so one can show while the other is hidden.
                if (yUserAccount.getNickname().isEmpty()) {
                    view.hideBackupMessage();
                } else {
                    view.showBackupMessage(yUserAccount.getNickname());
                }

                if (yUserAccount.getYid().isEmpty()) {
                    view.hideBackupHint();
                } else {
                    view.showBackupHint(yUserAccount.getYid());
                }
            }
        };
    }

    // endregion
}
