package jp.co.weltalin.android.ybackup.backup.detail;

import android.view.Menu;

import app.core.BasePresenter;
import box.cache.CacheItem;

/**
 * Option-menu contract for a detail item; the chosen share size is supplied through onSelectSize.
 */
interface BackupItemMenuView extends BasePresenter {

    /**
     * 共有メニュー: 動画は共有、写真はサイズ選択ダイアログを表示する
     */
    void onLoad();

    /**
     * ダウンロードメニュー: ダウンロードを開始する、または確認ダイアログを表示する
     */
    void onBack();

    /**
     * プレビューを読み込む
     */
    void onRefresh();

    /**
     * 再生用に原本をダウンロードする
     */
    void onShare();

    /**
     * 再生する
     */
    void onSave();

    /**
     * 選択したサイズで共有する
     */
    void onSelectSize(CacheItem item);

    /**
     * メニューを準備する
     */
    void onPrepareMenu(Menu menu);
}
