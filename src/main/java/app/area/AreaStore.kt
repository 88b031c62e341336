package app.area

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * 現在のエリア情報を保持するクラス
 */
class AreaStore constructor() {

    /**
     * Until setArea is first called there is no value, and observers are not invoked.
     */
    private val mutableArea: MutableLiveData<AreaType> = MutableLiveData<AreaType>()
    private val liveArea: LiveData<AreaType> = mutableArea

    /**
     * 現在のエリアタイプを設定する
     */
    fun setArea(areaType: AreaType) {
        // AreaInterceptor calls this on the thread of each HTTP call, so the value is posted to the
        // main thread. Observers are notified even when the new type equals the previous one.
        mutableArea.postValue(areaType)
    }

    /**
     * 現在のエリアタイプを取得する
     */
    val area: LiveData<AreaType>
        get() = liveArea

}
