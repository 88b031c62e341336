/*
 * Starts, for each FragmentActivity the app creates, an observation of AreaStore's area LiveData
 * and passes each delivered AreaType to every handler in array order. The activity is the
 * observer's lifecycle owner, so LiveData delivers only while it is started and drops the observer
 * when it is destroyed. That is why the other callbacks do nothing.
 */
package app.area

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * エリア変化を監視するライフサイクルコールバック
 *
 * アクティビティ生成時にエリア変化の監視を開始する
 */
class AreaActivityCallbacks(
    private val currentAreaEvent: AreaStore,
    private val areaChangeHandlers: Array<AreaChangeHandler>
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // FragmentActivityの場合のみエリア変化を監視
        if (activity is FragmentActivity) {
            // CurrentAreaを購読し、エリアが決まったらハンドラーを実行
            currentAreaEvent.area.observe(activity) { areaType ->
                dispatchAreaChange(areaChangeHandlers, activity, areaType)
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // No operation
    }

    override fun onActivityPaused(activity: Activity) {
        // No operation
    }

    override fun onActivityResumed(activity: Activity) {
        // No operation
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // No operation
    }

    override fun onActivityStarted(activity: Activity) {
        // No operation
    }

    override fun onActivityStopped(activity: Activity) {
        // No operation
    }

    companion object {
        /**
         * エリア変化を各ハンドラーに通知
         */
        private fun dispatchAreaChange(
            areaChangeHandlers: Array<AreaChangeHandler>,
            activity: Activity,
            areaType: AreaType
        ) {
            // An empty handler array makes a delivered area a no-op. LiveData runs this on the
            // main thread, one handler after another.
            for (handler in areaChangeHandlers) {
                // The cast holds because only the FragmentActivity branch of onActivityCreated
                // reaches this method.
                handler.onAreaChanged(activity as FragmentActivity, areaType)
            }
        }
    }
}
