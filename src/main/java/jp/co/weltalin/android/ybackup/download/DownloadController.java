/*
 * Commands a download view gives its presenter: download one media item by id, or several by id
 * list, into a target path.
 */
package jp.co.weltalin.android.ybackup.download;

import androidx.annotation.NonNull;

import app.core.BasePresenter;

import java.util.List;

interface DownloadController extends BasePresenter {
    void startDownload(@NonNull final String uniqId, @NonNull final String downloadPath);

    void startMultiDownload(@NonNull final List<String> uniqIds, @NonNull final String downloadPath);
}
