package app.backup.impossible2;

import app.core.PresenterView;

/**
 * Presenterインターフェース
 * Viewから使用される
 */
public interface BackupListPresenter extends PresenterView<BackupListView> {

  /**
   * リスト内のファイルがクリックされたときに呼ばれます。
   *
   * @param kind ファイル種類
   * @param position リストのカーソルポジション
   */
  void onFileClicked(FileKind kind, int position);

  /**
   * リスト内のファイルが長押しされたときに呼ばれます。
   *
   * @param kind ファイル種類
   * @param position リストのカーソルポジション
   */
  void onFileLongClicked(FileKind kind, int position);

  /**
   * ダウンロード開始時に呼ばれます。
   *
   * @param callback ダウンロード失敗時のコールバック
   * @param thumbnailUrl サムネイルURL
   * @param size ファイルサイズ
   * @param dateMillis ミリ秒単位の更新日時
   * @param fspSubId ファイルID
   * @param position リストのカーソルポジション
   */
  void onDownloadStarted(ErrorCallback callback, String thumbnailUrl, long size, long dateMillis, String fspSubId, int position);

  /**
   * Shows the thumbnail from the local file.
   *
   * @param callback 表示失敗時のコールバック
   * @param thumbnailUrl サムネイルURL
   * @param size ファイルサイズ
   * @param dateMillis ミリ秒単位の更新日時
   * @param fspSubId ファイルID
   * @param position リストのカーソルポジション
   */
  void showLocalThumb(ErrorCallback callback, String thumbnailUrl, long size, long dateMillis, String fspSubId, int position);

  /**
   * 修復開始時に呼ばれます。
   *
   * @param callback 修復失敗時のコールバック
   * @param thumbnailUrl サムネイルURL
   * @param size ファイルサイズ
   * @param dateMillis ミリ秒単位の更新日時
   * @param fspSubId ファイルID
   * @param position リストのカーソルポジション
   */
  void onBackupStarted(ErrorCallback callback, String thumbnailUrl, long size, long dateMillis, String fspSubId, int position);

  /**
   * Shows the thumbnail from the cached file.
   *
   * @param callback エラーコールバック
   * @param id キャッシュファイルのパス
   * @param position リストのカーソルポジション
   */
  void showCacheThumb(ErrorCallback callback, String id, int position);

  /**
   * エラー発生時のコールバックです。
   */
  interface ErrorCallback {
    /**
     * エラー発生時に呼ばれます。
     */
    void onError(Throwable e, String fspSubid, int fileCount);
  }
}
