/*
 * Runs the two FIDO checks for IssueRefreshTokenActivity in coroutines. Each answer is exposed
 * through its own read-only LiveData backed by a private MutableLiveData. The activity requests a
 * check, then reacts to the posted value in its observers.
 */
package jp.co.weltalin.yconnect.sso

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import jp.co.weltalin.yconnect.sso.fido.FidoUtil
import kotlinx.coroutines.launch
import app.session.LiveDataUtil
import app.session.Resource

class IssueRefreshTokenViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Only this class writes it; the activity sees it as promotionResult.
     */
    private val mutablePromotion: MutableLiveData<Resource<Boolean>> = MutableLiveData()

    val promotionResult: LiveData<Resource<Boolean>> = mutablePromotion

    private val mutableFidoAvailable: MutableLiveData<Resource<Boolean>> = MutableLiveData()

    val fidoAvailableResult: LiveData<Resource<Boolean>> = mutableFidoAvailable

    /**
     * FIDO が利用可能か検証
     */
    fun mayVerifyForFidoAvailable(context: Context) {
        // viewModelScope cancels the check when the view model is cleared, so nothing is posted
        // after that.
        viewModelScope.launch {
            val fidoAvailable = FidoUtil.mayVerifyAvailable(context)
            LiveDataUtil.postSuccess(mutableFidoAvailable, fidoAvailable)
        }
    }

    /**
     * プロモーションを表示するか判定
     */
    fun shouldDisPlayFidoPromotion(context: Context) {
        viewModelScope.launch {
            val shouldDisplay = FidoUtil.shouldDisplayPromotion(context)
            LiveDataUtil.postSuccess(mutablePromotion, shouldDisplay)
        }
    }
}
