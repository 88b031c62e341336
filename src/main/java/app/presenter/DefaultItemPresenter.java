package app.presenter;

import app.backup.BackupImpossibleItem;
import app.backup.impossible2.BackupListPresenter;
import app.backup.impossible2.BackupListView;
import app.model.ThumbData;

/**
 * The item presenter a view holder starts with, before its adapter gives it the real one: it
 * shows nothing.
 */
public class DefaultItemPresenter implements BackupListView {

    @Override
    public void attachPresenter(BackupListPresenter presenter) {
    }

    @Override
    public void showBackupItem(BackupImpossibleItem item, int position) {
    }

    @Override
    public void showErrorDialog(ThumbData thumbData) {
    }
}
