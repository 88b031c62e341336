package jp.co.weltalin.android.ybackup.backup.detail;

import app.callback.ActionCallback;
import app.core.BasePresenter;

/**
 * loadThumbnails receives the id from the launching intent, which may be null.
 */
interface BackupItemDetailSource extends BasePresenter {

    /**
     * サムネイルを読み込む
     */
    void loadThumbnails(String uniqId);

    /**
     * データを保存する
     */
    void save(ActionCallback callback);

    /**
     * データを共有する
     */
    void share(ActionCallback callback);
}
