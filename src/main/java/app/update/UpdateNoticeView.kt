package app.update

import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice

/**
 * Interface through which the presenter shows update notice.
 */
interface UpdateNoticeView {
    /**
     * Called only when the check says a dialog should appear.
     */
    fun showUpdateNotice(notice: UpdateNotice)
}
