/*
 * Declares how the presenter fills the detail pager: a file list opened at an index, or an empty
 * state.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import java.util.List;

import app.core.PresenterView;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;

interface BackupItemListView extends PresenterView<BackupItemDetailSource> {
    void showNoContent();


    void showItems(List<BoxMediaFile> arrayList, int index);
}
