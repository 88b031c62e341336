/*
 * Runs LoginHelper's cookie issuance on a private single-thread executor and reports progress
 * through result: loading first, then either success with Unit or the caught exception. Because
 * the executor is single-threaded, repeated calls queue up and run one after another.
 */
package app.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.session.Resource
import app.session.postError
import app.session.postLoading
import app.session.postSuccess
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class IssueCookieViewModel(application: Application) : AndroidViewModel(application) {
    private val _result = MutableLiveData<Resource<Unit>>()
    val result: LiveData<Resource<Unit>>
        get() = _result
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun issueCookieAsync() {
        executor.execute {
            _result.postLoading()
            try {
                LoginHelper.issueCookieIfNeeded(getApplication())
                _result.postSuccess(Unit)
                return@execute
            } catch (e: Exception) {
                _result.postError(e)
                return@execute
            }
        }
    }

    /**
     * After shutdown, issuance already queued still runs, but new calls are rejected.
     */
    override fun onCleared() {
        executor.shutdown()
        super.onCleared()
    }

    companion object
}
