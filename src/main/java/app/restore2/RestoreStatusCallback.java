/*
 * View-side contract of RestorePresenter that receives every raw progress record, the abort signal
 * and token update requests.
 */
package app.restore2;

import app.core.PresenterView;

import jp.co.weltalin.android.ybackup.restore.status.domain.model.Progress;

public interface RestoreStatusCallback extends PresenterView<RestorePresenter> {

    void onProgress(Progress progress);

    void onRestoreAborted();

    void notifyForUpdateTokens();
}
