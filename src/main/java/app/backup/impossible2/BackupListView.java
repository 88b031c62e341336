package app.backup.impossible2;

import app.backup.BackupImpossibleItem;
import app.core.BasePresenter;
import app.model.ThumbData;

/**
 * Viewインターフェース
 * Presenterから使用される
 */
public interface BackupListView extends BasePresenter {

  /**
   * Binds the presenter that receives this view's click, download, delete and repair events.
   */
  void attachPresenter(BackupListPresenter presenter);

  /**
   * ファイルの情報を表示する
   *
   * @param item バックアップ不可ファイルアイテム
   * @param position 対象ファイルの位置
   */
  void showBackupItem(BackupImpossibleItem item, int position);

  /**
   * エラーダイアログを表示する
   *
   * @param thumbData サムネイルデータ
   */
  void showErrorDialog(ThumbData thumbData);
}
