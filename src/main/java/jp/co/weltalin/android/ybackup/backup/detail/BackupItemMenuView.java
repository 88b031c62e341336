package jp.co.weltalin.android.ybackup.backup.detail;

import android.view.Menu;

import app.core.BasePresenter;
import box.cache.CacheItem;

/**
 * Option-menu contract for a detail item, whose data is supplied through bindCacheItem.
 */
interface BackupItemMenuView extends BasePresenter {

    /**
     * メニューを表示する
     */
    void showMenu();

    /**
     * メニューを非表示にする
     */
    void hideMenu();

    /**
     * メニューを有効にする
     */
    void enableMenu();

    /**
     * メニューを無効にする
     */
    void disableMenu();

    /**
     * メニューの動的項目を更新する
     */
    void refreshMenu();

    /**
     * キャッシュアイテムを入力する
     */
    void bindCacheItem(CacheItem item);

    /**
     * メニューを作成する
     */
    void onCreateMenu(Menu menu);
}
