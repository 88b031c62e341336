/*
 * Declares what a detail page's view must do for its BackupItemMenuView presenter. It loads the
 * preview from a signed URL, a thumbnail, or both, and shows the loading, download, share and play
 * dialogs. It receives the URIs and MIME types of files prepared for sharing or playing, and
 * reports each kind of error. Every load call takes an ErrorCallback, so a failed load reports
 * back with its cause.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.net.Uri;

import java.util.List;

import app.core.PresenterView;

interface BackupItemActionView extends PresenterView<BackupItemMenuView> {

    /**
     * 画像をロードする
     */
    void loadImageOnly(ErrorCallback callback, String url);

    /**
     * サムネイル, 画像をロードする
     */
    void loadImageWithThumbnailUrl(ErrorCallback callback, String signedUrl, String thumbnailUrl);

    /**
     * サムネイルをロードする
     */
    void loadThumbnailWithSize(ErrorCallback callback, String signedUrl, long size);

    /**
     * サイズ選択して共有・保存するかのダイアログ表示
     */
    void showChooseSizeDialog(long normalSize, long highQualitySize);

    /**
     * 画像をロードする
     */
    void loadSignedImage(ErrorCallback errorCallback, String signedUrl, long bytes, long updatedAt, String digest);

    /**
     * 画像を表示する
     */
    void showImage();

    /**
     * データのダウンロード開始する
     */
    void startDownload();

    /**
     * ローディングする
     */
    void showLoading();

    /**
     * ローディングダイアログを表示する
     */
    void showDownloadingDialog();

    /**
     * ローディングダイアログを消す
     */
    void dismissDownloadingDialog();

    /**
     * ファイルダウンロードダイアログを表示する
     */
    void showDownloadDialog();

    /**
     * 共有用のデータをダウンロードしているダイアログを表示する
     */
    void showDownloadToShareDialog();

    /**
     * 再生用のデータをダウンロードしているダイアログを表示する
     */
    void showDownloadToPlayDialog();

    /**
     * 動画ファイルダウンロードエラーを表示する
     */
    void showMovieDownloadError();

    /**
     * 読み込みエラーを表示する
     */
    void showLoadFailed();

    /**
     * ファイルのダウンロードに失敗したことを伝える
     */
    void showDownloadError(String message);

    /**
     * 動画ファイル再生の準備が完了した際に呼ばれる
     */
    void onPlayFileResult(Uri uri, String mime);

    /**
     * 重複した処理が実行されたことを伝える
     */
    void showDuplicateMessage();

    /**
     * ファイル共有リクエストの結果を受けとる。
     */
    void onShareFilesResult(List<Uri> uris, List<String> mimes);

    void showShareStandardSizeError();

    void showShareError(String message);

    /**
     * Called with the failure and a path string when an image load fails; each load method is
     * given one.
     */
    interface ErrorCallback {
        void onError(Throwable error, String path);
    }

    /**
     * Network failures have separate calls for the general case and for sharing.
     */
    void showNetworkError();

    void showShareNetworkError();

    void showNoThumbnail();
}
