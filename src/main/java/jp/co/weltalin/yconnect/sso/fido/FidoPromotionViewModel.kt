/*
 * Fetches a service URL by continuing authorization from a FIDO session and publishes the outcome
 * as a one-shot event. fetchServiceUrl posts Loading, then posts either Success with the URL or
 * Error with a FidoPromotionException.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.helpers.Logger
import app.session.Event
import app.session.LiveDataUtil
import app.session.Resource
import kotlinx.coroutines.launch

class FidoPromotionViewModel(app: Application) : AndroidViewModel(app) {

    private val mutableResult = MutableLiveData<Event<Resource<String?>>>()
    val result: LiveData<Event<Resource<String?>>> = mutableResult

    fun fetchServiceUrl(session: String, state: String, scheme: String, yahooCookie: String?) {
        // viewModelScope cancels the request when the view model is cleared.
        viewModelScope.launch {
            LiveDataUtil.setLoading(mutableResult)
            // Every repository failure is logged and replaced by the single
            // FETCH_SERVICE_URL_ERROR, so observers cannot tell the causes apart; the activity's
            // observer also has no Loading branch.
            runCatching {
                FidoRepository.continueAuthorizationFromSession(
                    session,
                    state,
                    scheme,
                    yahooCookie
                )
            }.fold(
                onSuccess = { response ->
                    LiveDataUtil.setSuccess(mutableResult, response.serviceUrl)
                },
                onFailure = { e ->
                    Logger.error(TAG, e.message)
                    val error = FidoPromotionException(FidoPromotionError.FETCH_SERVICE_URL_ERROR)
                    LiveDataUtil.setError(mutableResult, error)
                }
            )
        }
    }

    companion object {
        private val TAG: String = FidoPromotionViewModel::class.java.simpleName
    }
}
