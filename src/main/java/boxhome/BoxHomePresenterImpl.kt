/*
 * Drives the Box home screen through a chain of asynchronous use cases. `start` shows loading and
 * requests the user state. When the state arrives, it is stored in `boxBasicInfo` and member info
 * is requested. For service users, the backup list is also requested, and a first summary is shown
 * right away. The member callback and summary callback both read the stored state, so they depend
 * on the user-state result arriving first. `pause` cancels only the user-state and member-info
 * requests.
 */
package boxhome

import app.backup.model.BackupItem
import app.backup5.BackupListTask
import app.box.BoxFileRequest
import app.box.BoxRegistrationChecker
import app.executor.UseCase
import app.model2.BoxMemberInfo
import app.model2.BoxUserState

class BoxHomePresenterImpl (
    private val view: BoxHomeView,
    private val getUserInfo: BoxRegistrationChecker,
    private val getMemberInfo: BoxFileRequest,
    private val getBackupData: BackupListTask
) : BoxHomePresenter {

    /**
     * Null until the user-state request succeeds. Read by the member and summary callbacks.
     */
    private var boxBasicInfo: BoxUserState? = null
    private val basicInfoCallback = object : UseCase.Callback<BoxUserState> {
        override fun onError(e: Throwable) {
            view.hideLoading()
            view.showLoading()
        }

        override fun onComplete() {

        }

        override fun onResult(boxBasicInfo: BoxUserState) {
            this@BoxHomePresenterImpl.boxBasicInfo = boxBasicInfo
            // Member info is requested before the non-service-user check, so its callback runs for
            // every user type.
            getMemberInfo.execute(memberInfoCallback, true)
            if (boxBasicInfo is BoxUserState.NotServiceUser) return
            getBackupData.execute(summaryCallback, true)

            // The first summary shows 0 for the backed-up size and animates. The real total
            // replaces it when the backup list arrives.
            view.showBoxSummary(0, boxBasicInfo.getUsed(), boxBasicInfo.getLimit(), boxBasicInfo.isUnlimited, true)

        }
    }

    private val memberInfoCallback = object : UseCase.Callback<BoxMemberInfo> {
        override fun onError(e: Throwable) {
            view.hideLoading()
        }

        override fun onComplete() {

        }

        override fun onResult(boxMemberInfo: BoxMemberInfo) {
            val shouldHideMemberInfo: Boolean = shouldHideMemberInfo(boxMemberInfo, boxBasicInfo)
            if (shouldHideMemberInfo) {
                this@BoxHomePresenterImpl.view.hideLoading()
                return
            }
            this@BoxHomePresenterImpl.view.showMemberInfo()
        }
    }

    /**
     * Returns false only for a service user who is neither suspended nor unlimited and is neither
     * an iOS nor an Android backup user. Example: a suspended service user gives true.
     */
    private fun shouldHideMemberInfo(boxMemberInfo: BoxMemberInfo, boxBasicInfoOrNull: BoxUserState?): Boolean {
        val isSuspended: Boolean
        val isUnlimited: Boolean
        var isServiceUser = false

        if (boxBasicInfoOrNull == null || boxBasicInfoOrNull !is BoxUserState.ServiceUser) {
            isSuspended = false
            isUnlimited = false
        } else {
            isSuspended = boxBasicInfoOrNull.suspended
            isUnlimited = boxBasicInfoOrNull.isUnlimited

            isServiceUser = true
        }

        if (!isServiceUser || isSuspended || isUnlimited ||
                boxMemberInfo.isIosBackupUser || boxMemberInfo.isAndroidBackupUser) {
            return true
        }

        return false
    }

    private fun sumTotalSize(data: List<BackupItem>): Long {
        return data.map {
            it.totalSize
        }.sum()
    }

    private val summaryCallback = object : UseCase.Callback<List<BackupItem>> {

        override fun onError(e: Throwable) {
            boxBasicInfo?.let {
                view.showBoxSummary(0, it.getUsed(), it.getLimit(), it.isUnlimited,false)
            } ?: run {
                view.showLoading()
            }
        }

        override fun onComplete() {

        }

        override fun onResult(info: List<BackupItem>) {
            boxBasicInfo?.let {
                val total: Long = sumTotalSize(info)
                // The backup total is capped at the used size. Example: a total of 500 with 300
                // used shows 300.
                view.showBoxSummary(if (total > it.getUsed()) it.getUsed() else total, it.getUsed(), it.getLimit(), it.isUnlimited, false)
            } ?: run {
                // Without a stored user state, this falls through to `onError`, which then shows
                // loading.
                onError(Exception("cannot get BoxBasicInfo data:${info}"))
            }
        }
    }

    override fun pause() {
        getUserInfo.cancelAll()
        getMemberInfo.cancelAll()
    }

    override fun start() {
        view.showLoading()
        getUserInfo.execute(basicInfoCallback, true)
    }
}
