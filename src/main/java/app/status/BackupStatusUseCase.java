/*
 * Works out a backup status code and item counts for a status page from the account state, the
 * backup selection and the device permission state. compute loads account and member info and
 * tolerates a failure there. It then counts items in the enabled categories, reads the previous
 * backup time and the permission state, and picks one status by a fixed precedence. Finally it
 * passes the status, counts and storage figures to a PageWindow through the callback.
 */
package app.status;

import java.util.Date;

import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

import app.backup.BackupStatusPreferences;
import app.backup.settings.AutoBackupSettings;
import app.boxinfo.CachingBoxInfoSource;
import device.DeviceInfo;
import app.executor.UseCase;
import app.executor.UseCaseRunner;
import app.media.MediaCategory;
import app.media.index.DelegatingMediaRepository;
import app.model2.BoxMemberInfo;
import app.model2.BoxUserState;
import app.model2.ConsentStatus;
import app.model2.Quota;
import app.paging.PageWindow;

public class BackupStatusUseCase extends UseCase<Date, PageWindow> {

    // Remaining space (1 GiB) at or below which a space warning is shown
    private static final long SPACE_WARN_LIMIT = 1073741824L;

    // Status codes handed to PageWindow
    private static final int BACKED_UP = 1;
    private static final int NO_ERROR = 2;
    private static final int TARGET_SPACE_WARN = 3;
    private static final int NEED_ENABLE_SETTING = 4;
    private static final int NOTHING_SELECTED = 5;
    private static final int TARGET_STORAGE_EMPTY = 6;
    private static final int TARGET_QUOTA_EXCEEDED = 7;
    private static final int TARGET_QUOTA_EXCEEDED_MANAGED = 8;
    private static final int NEED_ENABLE_MEDIA = 9;

    private BackupStatusPreferences limitSource;

    private DelegatingMediaRepository storageInfo;

    private CachingBoxInfoSource boxInfoSource;

    private AutoBackupSettings selection;

    private DeviceInfo mimeTypeSource;

    public BackupStatusUseCase(UseCaseRunner runner, DelegatingMediaRepository storage, CachingBoxInfoSource boxInfo, BackupStatusPreferences limit, AutoBackupSettings selectionSettings, DeviceInfo mimeTypes) {
        super(runner);
        storageInfo = storage;
        boxInfoSource = boxInfo;
        limitSource = limit;
        selection = selectionSettings;
        mimeTypeSource = mimeTypes;
    }

    /**
     * Returns null only when isTypeAllowed holds for vcf, image and video alike. Otherwise it
     * picks a permission set from the device info according to which checks fail, returning all
     * required permissions when both the vcf check and the media check fail.
     */
    private String[] getMimeTypes() {
        final boolean isVcfAllowed = !selection.isTypeAllowed("vcf");
        final boolean isAnyMediaAllowed = !(selection.isTypeAllowed("image") && selection.isTypeAllowed("video"));
        if (isVcfAllowed && isAnyMediaAllowed) {
            return mimeTypeSource.getAllRequiredPermissions();
        } else if (isVcfAllowed) {
            return mimeTypeSource.getContactsPermissions();
        }
        if (isAnyMediaAllowed) {
            return mimeTypeSource.getStoragePermissions();
        }
        return null;
    }

    /**
     * Counts visible items in each enabled category. getTotalSize does the same with the all-item
     * counts, so one enabled category with a visible count of 10 and an all count of 12 gives 10
     * here and 12 there.
     */
    private int getItemCount() {
        int addressBookCount = selection.isEnabledFor(MediaCategory.ADDRESS_BOOK) ? storageInfo.countVisibleVcf() : 0;
        int imageCount = selection.isEnabledFor(MediaCategory.IMAGE) ? storageInfo.countVisibleImages() : 0;
        int videoCount = selection.isEnabledFor(MediaCategory.VIDEO) ? storageInfo.countVisibleVideos() : 0;
        return addressBookCount + imageCount + videoCount;
    }

    private int getTotalSize() {
        int addressBookCount = selection.isEnabledFor(MediaCategory.ADDRESS_BOOK) ? (storageInfo.countAllVcf()) : 0;
        int imageCount = selection.isEnabledFor(MediaCategory.IMAGE) ? (storageInfo.countAllImages()) : 0;
        int videoCount = selection.isEnabledFor(MediaCategory.VIDEO) ? (storageInfo.countAllVideos()) : 0;
        return addressBookCount + imageCount + videoCount;
    }

    /**
     * True only for an unlimited service user whose cap has nothing remaining. The casts rely on
     * isServiceUser and isUnlimited meaning those concrete types; a failed cast would surface as
     * the task's error.
     */
    private boolean isStorageEmpty(BoxUserState boxUserState) {
        return boxUserState != null
                && boxUserState.isServiceUser()
                && boxUserState.isUnlimited()
                && ((Quota.Unlimited) ((BoxUserState.ServiceUser) boxUserState).getQuota()).getCap().getRemaining() == 0;
    }

    private boolean hasMediaSelected() {
        return selection.isEnabledFor(MediaCategory.IMAGE) || selection.isEnabledFor(MediaCategory.VIDEO);
    }

    /**
     * True when none of the three categories is enabled, whereas hasMediaSelected ignores the
     * address book.
     */
    private boolean hasNoMediaSelected() {
        return !(selection.isEnabledFor(MediaCategory.ADDRESS_BOOK) || selection.isEnabledFor(MediaCategory.IMAGE) || selection.isEnabledFor(MediaCategory.VIDEO));
    }

    /**
     * A null member info counts as unrestricted.
     */
    private boolean isRestricted(BoxMemberInfo memberInfo) {
        if (memberInfo == null) {
            return false;
        }
        return memberInfo.isAndroidBackupUser() || memberInfo.isIosBackupUser();
    }

    private boolean canUpgrade(BoxUserState boxUserState) {
        return boxUserState != null
                && boxUserState.isServiceUser()
                && !boxUserState.isUnlimited()
                && boxUserState.isOverQuota();
    }

    /**
     * True when a limited service user has at most the warning margin left. For example, a limit
     * of 5,000,000,000 with 4,000,000,000 used leaves 1,000,000,000, which is at or below
     * 1,073,741,824.
     */
    private boolean hasFreeSpace(BoxUserState boxUserState) {
        return boxUserState != null
                && boxUserState.isServiceUser()
                && !boxUserState.isUnlimited()
                && (boxUserState.getLimit() - boxUserState.getUsed() <= SPACE_WARN_LIMIT);
    }

    @Override
    protected void compute(Callback<PageWindow> callback, Date lastModified) {
        BoxUserState boxUserState = null;
        BoxMemberInfo memberInfo = null;
        // If the account lookup fails, both values stay null, and the member info is not fetched
        // at all. Every later check treats null as having no account data.
        try {
            boxUserState = boxInfoSource.getAccountInfo();
            memberInfo = boxInfoSource.getMemberInfo();
        } catch (BoxInfoException ignore) {
            // pass, null handled below
        }
        int totalSize = getTotalSize();
        int itemCount = getItemCount();
        long lastSynced = limitSource.getPreviousTime();
        ConsentStatus consentStatus = mimeTypeSource.getPermissionStatus();
        String[] mimeTypes = getMimeTypes();
        // Kept when none of the branches below matches.
        int status = NO_ERROR;

        // The first matching branch wins, so an empty unlimited store is reported even when
        // everything is backed up. For example, a last sync of 2000 and a last change of 1500 give
        // BACKED_UP, ahead of any selection, quota or permission issue.
        if (isStorageEmpty(boxUserState)) {
            status = TARGET_STORAGE_EMPTY;
        } else if (lastSynced >= lastModified.getTime()) {
            status = BACKED_UP;
        } else if (hasNoMediaSelected()) {
            status = NOTHING_SELECTED;
        } else if (canUpgrade(boxUserState)) {
            // Over quota on a limited plan; members restricted as backup users get the managed
            // variant.
            status = isRestricted(memberInfo) ? TARGET_QUOTA_EXCEEDED_MANAGED : TARGET_QUOTA_EXCEEDED;
        } else if (hasFreeSpace(boxUserState) && !isRestricted(memberInfo)) {
            status = TARGET_SPACE_WARN;
        } else if (mimeTypes != null) {
            status = NEED_ENABLE_SETTING;
        } else if (consentStatus == ConsentStatus.PARTIALLY_GRANTED && hasMediaSelected()) {
            status = NEED_ENABLE_MEDIA;
        }

        // Stays -1 when there is no service-user account data.
        long limit = -1;
        long used = -1;
        if (boxUserState != null && boxUserState.isServiceUser()) {
            limit = boxUserState.getLimit();
            used = boxUserState.getUsed();
        }

        callback.onResult(new PageWindow(status, totalSize, itemCount, limit, used));
    }

}
