/*
 * Maps the app's navigation tabs to their radio-button ids, container view ids, numeric values and
 * positions, and builds the fragment shown for each tab. Lookups by value, radio id or container
 * id fall back to EMPTY when nothing matches. checkNotEmpty lets callers reject that sentinel
 * before they use its -1 ids.
 */
package navigation;

import androidx.fragment.app.Fragment;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.backup.status.BackupStatusFragment;

import restore.top.RestoreTopFragment;

import app.backup.impossible2.BackupItemListFragment;

public enum NaviSection {
    BACKUP(0x00, R.id.radio_tab_backup, R.id.tab_backup_parent, 0),
    BACKUP_ITEM(0x01, R.id.radio_tab_backup_item_list, R.id.tab_backup_item_list_parent, 1),
    RESTORE(0x02, R.id.radio_tab_restore, R.id.tab_restore_parent, 2),
    /**
     * EMPTY carries -1 for its value and both view ids, so it matches no real view, but its
     * position is 0, the same as BACKUP.
     */
    EMPTY(-1, -1, -1, 0);

    public final int value;
    public final int radioId;
    public final int containerId;
    public final int position;

    private NaviSection(final int value, final int radioId, final int containerId, final int position) {
        this.value = value;
        this.radioId = radioId;
        this.containerId = containerId;
        this.position = position;
    }

    /**
     * BACKUP and EMPTY both reach the default branch, so both produce the backup status fragment;
     * backButtonVisibility is used only on that path.
     */
    public Fragment createFragment(final boolean backButtonVisibility) {
        switch (this) {
            case BACKUP_ITEM:
                return BackupItemListFragment.newInstance();
            case RESTORE:
                return  new RestoreTopFragment();
            default:
                return BackupStatusFragment.newInstance(backButtonVisibility);
        }
    }

    public static void checkNotEmpty(NaviSection section) {
        if (section.equals(EMPTY)) {
            throw new IllegalArgumentException("cannot use NaviSection.Empty");
        }
    }

    public static NaviSection fromRadioId(final int radioId) {
        switch (radioId) {
            case R.id.radio_tab_backup:
                return BACKUP;
            case R.id.radio_tab_backup_item_list:
                return BACKUP_ITEM;
            case R.id.radio_tab_restore:
                return RESTORE;
            default:
                return EMPTY;
        }
    }

    public static NaviSection fromContainerId(final int containerId) {
        switch (containerId) {
            case R.id.tab_backup_item_list_parent:
                return BACKUP_ITEM;
            case R.id.tab_backup_parent:
                return BACKUP;
            case R.id.tab_restore_parent:
                return RESTORE;
            default:
                return EMPTY;
        }
    }

    /**
     * Reverses the value field: fromValue(2) gives RESTORE, while fromValue(5) or fromValue(-1)
     * falls through to EMPTY.
     */
    public static NaviSection fromValue(final int value) {
        switch (value) {
            case 0:
                return BACKUP;
            case 1:
                return BACKUP_ITEM;
            case 2:
                return RESTORE;
        }

        return EMPTY;
    }
}
