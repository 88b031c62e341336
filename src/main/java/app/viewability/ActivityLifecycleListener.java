package app.viewability;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * アクティビティのライフサイクルフックを呼び出す
 */
class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * 何もしない
     *
     * @param activity 作成したActivity
     * @param savedInstanceState アクティビティを再作成する場合はその値を保持する
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * データ収集処理を開始します。
     *
     * @param activity 開始したActivity
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // Only start, resume, pause and stop are forwarded. The facade drops null activities and
        // catches failures.
        LoggerFacade.activityStarted(activity);
    }

    /**
     * アクティビティの追跡処理を開始します。
     *
     * @param activity 再開したActivity
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Registered in LoggerImpl.initialize, so activities started before that point are never
        // counted.
        LoggerFacade.activityResumed(activity);
    }

    /**
     * アクティビティの追跡処理を停止します。
     *
     * @param activity 一時停止中のActivity
     */
    @Override
    public void onActivityPaused(Activity activity) {
        LoggerFacade.activityPaused(activity);
    }

    /**
     * データ収集処理を停止します。
     *
     * @param activity 停止したActivity
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // Pairs with onActivityStarted. Stops seen without a counted start are ignored once the
        // count is zero.
        LoggerFacade.activityStopped(activity);
    }

    /**
     * 何もしない
     *
     * @param activity 状態を復元するActivity
     * @param outState 復元時に受け取る状態が保存されるインスタンス
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * 何もしない
     *
     * @param activity 終了したActivity
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
