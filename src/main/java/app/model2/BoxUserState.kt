/*
 * Models a user's Box state as either a non-service user with an agreement flag or a service user
 * with storage, quota and a suspension flag. The derived properties can be read on either case.
 * getLimit, getUsed and boxKeyFor throw IllegalStateException unless the instance is a
 * ServiceUser, so callers check isServiceUser first.
 */
package app.model2

// ユーザ状態の sealed class

sealed class BoxUserState {

    /**
     * 非サービスユーザ
     */
    data class NotServiceUser(val agreed: Boolean) : BoxUserState()

    /**
     * サービスユーザ
     */
    data class ServiceUser(
        val storage: Storage,
        val quota: Quota,
        val suspended: Boolean
    ) : BoxUserState()

    /**
     * サービスユーザかどうか
     */
    val isServiceUser: Boolean
        get() = this is ServiceUser

    /**
     * 合意された非サービスユーザかどうか
     */
    val isAgreedNonServiceUser: Boolean
        get() = this is NotServiceUser && agreed

    /**
     * 無制限ユーザかどうか
     */
    val isUnlimited: Boolean
        get() = this is ServiceUser && this.quota is Quota.Unlimited

    /**
     * 上限を超えているかどうか
     */
    val isOverQuota: Boolean
        get() = this is ServiceUser && this.quota is Quota.Limited && this.quota.over

    /**
     * 制限量を取得する。無制限の場合 Long.MAX_VALUE を返す。
     * @exception IllegalStateException サービスユーザでない場合
     */
    fun getLimit(): Long {
        // After this check, this is smart-cast to ServiceUser, so quota and storage become
        // reachable.
        if (this !is ServiceUser) throw IllegalStateException("This method must be called by a service user.")
        // Unlimited reports Long.MAX_VALUE, so a used amount never exceeds the returned limit.
        return when (val quota = this.quota) {
            is Quota.Unlimited -> Long.MAX_VALUE
            is Quota.Limited -> quota.max
        }
    }

    /**
     * 使用量を取得する。
     * @exception IllegalStateException サービスユーザでない場合
     */
    fun getUsed(): Long {
        if (this !is ServiceUser) throw IllegalStateException("This method must be called by a service user.")
        return when (val quota = this.quota) {
            is Quota.Unlimited -> quota.used
            is Quota.Limited -> quota.used
        }
    }

    /**
     * ボックスキーを取得する。
     * @exception IllegalStateException サービスユーザでない場合
     */
    fun boxKeyFor(guid: String): String {
        if (this !is ServiceUser) throw IllegalStateException("This method must be called by a service user.")
        // The guid is lowercased and joined with the storage setup count. For example, guid "ABC"
        // with setupCount 2 gives "box-l-abc-2".
        return "box-l-%s-%d".format(guid.lowercase(), storage.setupCount)
    }

    companion object
}
