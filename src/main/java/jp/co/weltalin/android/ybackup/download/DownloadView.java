/*
 * Callbacks the download presenter uses to report progress and results, which DownloadService
 * implements with notifications and broadcasts. The list methods serve multi-selection downloads,
 * while the Single methods serve one id.
 */
package jp.co.weltalin.android.ybackup.download;

import android.net.Uri;

import androidx.annotation.NonNull;

import app.core.PresenterView;

import java.util.List;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;

interface DownloadView extends PresenterView<DownloadController> {
    /**
     * skipExclusion is true when some, but not all, of the requested files already existed.
     */
    void onDownloadComplete(@NonNull final List<String> uniqIds, final boolean skipExclusion);

    void onDownloadFailed(@NonNull final List<String> uniqIds);

    void onDownloadSkipped(@NonNull final List<String> uniqIds);

    void onSingleDownloadComplete(@NonNull final BoxMediaFile mediaFile,
                                  @NonNull final List<String> localPaths,
                                  @NonNull final List<Uri> uris);

    void onSingleDownloadFailed(@NonNull final String uniqId);

    void onSkipFailed(@NonNull final List<String> uniqIds);

    void showProgress();

    void showStartProgress();
}
