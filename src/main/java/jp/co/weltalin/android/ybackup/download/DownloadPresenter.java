/*
 * Turns download requests into MediaDownloadUseCase runs and maps the progress stages it reports
 * onto DownloadView calls. Each start method wraps the ids and path in a DownloadRequest and
 * passes an anonymous callback to execute. The callback chooses the view method from the stage and
 * from the error and existing counts, and its onComplete does nothing. The single path reports on
 * POST_DOWNLOAD_FILE, while the multi path reports once, on FINISH_DOWNLOAD, for the whole batch.
 */
package jp.co.weltalin.android.ybackup.download;

import androidx.annotation.NonNull;

import app.download.MediaDownloadUseCase;
import app.executor.UseCase;

import java.util.List;

public class DownloadPresenter implements DownloadController {
    DownloadView view;
    MediaDownloadUseCase downloader;

    public DownloadPresenter(@NonNull final DownloadView view, @NonNull final MediaDownloadUseCase downloader) {
        this.view = view;
        this.downloader = downloader;
    }

    @Override
    public void startDownload(@NonNull final String uniqId, @NonNull final String downloadPath) {
        // A single download is sent as a one-element id array, so both paths share the same
        // request type.
        MediaDownloadUseCase.DownloadRequest request = new MediaDownloadUseCase
                .DownloadRequest(
                downloadPath,
                new String[]{uniqId}
        );
        downloader.execute(new UseCase.Callback<MediaDownloadUseCase.DownloadProgress>() {
            @Override
            public void onError(Throwable throwable) {
                view.onSingleDownloadFailed(uniqId);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(@NonNull MediaDownloadUseCase.DownloadProgress result) {
                MediaDownloadUseCase.DownloadProgress.Stage stage = result.stage;
                // Only START_DOWNLOAD and POST_DOWNLOAD_FILE reach the view here; any other stage
                // is ignored, so this path does not wait for FINISH_DOWNLOAD.
                if (stage == MediaDownloadUseCase.DownloadProgress.Stage.START_DOWNLOAD) {
                    view.showProgress();
                } else if (stage == MediaDownloadUseCase.DownloadProgress.Stage.POST_DOWNLOAD_FILE) {
                    // Any error count above zero reports a failure for the one id, even if the
                    // result also carries paths or URIs.
                    if (result.errorCount > 0) {
                        view.onSingleDownloadFailed(uniqId);
                    } else {
                        view.onSingleDownloadComplete(result.mediaFile, result.localPaths, result.uris);
                    }
                }
            }
        }, request);
    }

    @Override
    public void startMultiDownload(@NonNull final List<String> uniqIds, @NonNull final String downloadPath) {
        // Sizing the array to the list lets toArray fill it in place rather than allocate another.
        String[] uniqIdArray = uniqIds.toArray(new String[uniqIds.size()]);
        MediaDownloadUseCase.DownloadRequest request = new MediaDownloadUseCase
                .DownloadRequest(
                downloadPath,
                uniqIdArray
        );
        downloader.execute(new UseCase.Callback<MediaDownloadUseCase.DownloadProgress>() {
            @Override
            public void onError(Throwable throwable) {
                view.onDownloadFailed(uniqIds);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(@NonNull MediaDownloadUseCase.DownloadProgress result) {
                MediaDownloadUseCase.DownloadProgress.Stage stage = result.stage;
                if (stage == MediaDownloadUseCase.DownloadProgress.Stage.START_DOWNLOAD) {
                    view.showStartProgress();
                } else if (stage == MediaDownloadUseCase.DownloadProgress.Stage.FINISH_DOWNLOAD) {
                    // Errors are checked before existing files. With three ids, errorCount 3 calls
                    // onDownloadFailed and errorCount 1 calls onSkipFailed. With no errors,
                    // existingCount 3 calls onDownloadSkipped, existingCount 1 calls
                    // onDownloadComplete with true, and 0 calls it with false.
                    if (result.errorCount > 0) {
                        if (result.errorCount == uniqIds.size()) {
                            view.onDownloadFailed(uniqIds);
                        } else {
                            view.onSkipFailed(uniqIds);
                        }
                    } else if (result.existingCount > 0) {
                        if (result.existingCount == uniqIds.size()) {
                            view.onDownloadSkipped(uniqIds);
                        } else {
                            view.onDownloadComplete(uniqIds, true);
                        }
                    } else {
                        view.onDownloadComplete(uniqIds, false);
                    }
                }
            }
        }, request);
    }
}
