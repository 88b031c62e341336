package app.constraint

import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.utils.futures.SettableFuture

val TAG = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * [ListenableWorker.Result.failure] の結果をこの Future に設定します。
 *
 * @return 結果を設定できた場合は true
 */
fun SettableFuture<ListenableWorker.Result>.hasMetConstraints(): Boolean {
    val state = this
    // Despite the name, this completes the future with Result.failure(). Only the first completion
    // takes effect, so false means the future was already completed or cancelled.
    return state.isMetConstraintState()
}

/**
 * [ListenableWorker.Result.retry] の結果をこの Future に設定します。
 *
 * @return 結果を設定できた場合は true
 */
fun SettableFuture<ListenableWorker.Result>.hasUnmetConstraints(): Boolean {
    val state = this
    // Completes the future with Result.retry(). It returns false under the same rule.
    return state.isUnmetConstraintState()
}

//===========================
// Private
//===========================

/**
 * [ListenableWorker.Result.failure] を設定します。
 */
private fun SettableFuture<ListenableWorker.Result>.isMetConstraintState(): Boolean {
    val state = this
    return state.set(ListenableWorker.Result.failure())
}

/**
 * [ListenableWorker.Result.retry] を設定します。
 */
private fun SettableFuture<ListenableWorker.Result>.isUnmetConstraintState(): Boolean {
    val state = this
    return state.set(ListenableWorker.Result.retry())
}
