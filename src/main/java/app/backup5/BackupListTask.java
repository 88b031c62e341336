/*
 * Loads the backup item list from the caching box-info source and hands it to the caller's
 * callback with one entry filtered out. compute chains the source's asynchronous result through a
 * mapper, then routes success to onResult and any failure to onError. The Boolean argument is
 * passed straight to getItemList as the sync-with-auth switch.
 */
package app.backup5;

import app.backup.model.BackupItem;
import app.boxinfo.CachingBoxInfoSource;
import app.executor.UseCase;
import app.executor.UseCaseRunner;

import text.ErrorConsumer;
import text.Mapper;
import text.SuccessConsumer;

import java.util.List;

public class BackupListTask extends UseCase<Boolean, List<BackupItem>> {

    private final CachingBoxInfoSource infoSource;

    public BackupListTask(UseCaseRunner useCaseRunner, CachingBoxInfoSource infoSource) {
        super(useCaseRunner);
        this.infoSource = infoSource;
    }

    @Override
    protected void compute(final Callback<List<BackupItem>> callback, Boolean syncWithAuth) {
        // The mapper runs only on a successful load; errors skip it and reach onFailure.
        this.infoSource
                .getItemList(syncWithAuth)
                .map(new Mapper<List<BackupItem>, List<BackupItem>>() {
                    @Override
                    public List<BackupItem> apply(List<BackupItem> t) {
                        return removeBackupEntry(t);
                    }
                })
                .onSuccess(new SuccessConsumer<List<BackupItem>>() {
                    @Override
                    public void accept(List<BackupItem> backupItems) {
                        callback.onResult(backupItems);
                    }
                }).onFailure(new ErrorConsumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                callback.onError(e);
            }
        });
    }

    // Removes the first item whose device name is the data backup entry.
    private List<BackupItem> removeBackupEntry(List<BackupItem> itemList) {
        // Null and empty lists come back unchanged, so the callback may receive null.
        if (itemList == null || itemList.size() == 0) {
            return itemList;
        }

        BackupItem tmp = null;
        // Stops at the first match, so at most one item is removed even if several share that
        // device name.
        for (BackupItem item: itemList) {
            if ("\u30c7\u30fc\u30bf\u30d0\u30c3\u30af\u30a2\u30c3\u30d7".equals(item.getDeviceName())) {
                tmp = item;
                break;
            }
        }
        if (tmp != null) {
            // Removes from the list it was given rather than a copy, then returns that same list.
            itemList.remove(tmp);
        }
        return itemList;
    }
}
