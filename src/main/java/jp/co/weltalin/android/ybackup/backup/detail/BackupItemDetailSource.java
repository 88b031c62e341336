/*
 * Declares the presenter calls for the detail screen: load thumbnails for a uniq id, delete an
 * item, and undo a deletion.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import deletion.DeletedItem;
import app.core.BasePresenter;

interface BackupItemDetailSource extends BasePresenter {

    /**
     * サムネイルを読み込む
     */
    void loadThumbnails(String uniqId);

    /**
     * 削除したデータを元に戻す
     */
    void undeleteItem(DeletedItem item);

    /**
     * データを削除する
     */
    void deleteItem(DeletedItem item);
}
