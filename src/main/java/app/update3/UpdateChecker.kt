package app.update3

import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice

/**
 * Decides whether a matching update notice is due to be shown again.
 */
interface UpdateChecker {
    /**
     * True when the notice has not been shown yet, or when its interval has passed since it was
     * last shown.
     */
    fun hasPassedNoticeInterval(notice: UpdateNotice): Boolean
}
