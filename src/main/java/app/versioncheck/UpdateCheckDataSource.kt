/*
 * A single source of update notices, which returns a list or a failure in a `BoxResult`.
 */
package app.versioncheck

import app.result.BoxResult
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice

interface UpdateCheckDataSource {
    fun getUpdateNotices(forceRefresh: Boolean): BoxResult<List<UpdateNotice>>
}
