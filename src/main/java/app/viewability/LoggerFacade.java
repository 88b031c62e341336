/*
 * Static entry point that forwards every call to one LoggerDelegate, created by the first accepted
 * initialize. Before that, or if initialize is rejected, each call is ignored because the delegate
 * is null. Every method catches any Throwable and only logs it, so a failure inside the logger
 * does not reach the caller. The package-private activity methods are driven by the lifecycle
 * listener that LoggerImpl registers during initialize.
 */
package app.viewability;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.Properties;

/**
 * ログ収集メソッドはこのクラスのメソッドのみが外部から呼ばれる想定。
 * 他のクラスは直接呼ばれず、実際の処理はこのクラスからデリゲートする。
 */
public class LoggerFacade {

    /**
     * Set by initialize and never cleared in this class.
     */
    private static LoggerDelegate delegate;

    public static final Boolean TRUE_VALUE = Boolean.TRUE;

    public static final Boolean FALSE_VALUE = Boolean.FALSE;

    /**
     * アクティビティのコールバックを受け取る
     *
     * @param activity 一時停止中のActivity
     */
    static void activityPaused(Activity activity) {
        try {
            // A null activity never reaches the delegate; LoggerImpl.activityResumed, for one,
            // dereferences it.
            if (activity == null) {
                return;
            }
            if (delegate != null) {
                delegate.activityPaused(activity);
            }
        } catch (Throwable th) {
            LogUtils.logException(th);
        }
    }

    /**
     * アクティビティのコールバックを受け取る
     * @param activity 再開したActivity
     */
    static void activityResumed(Activity activity) {
        try {
            if (activity == null) {
                return;
            }
            if (delegate != null) {
                delegate.activityResumed(activity);
            }
        } catch (Throwable th) {
            LogUtils.logException(th);
        }
    }

    /**
     * アクティビティのコールバックを受け取る
     * @param activity 開始したActivity
     */
    static void activityStarted(Activity activity) {
        try {
            if (activity == null) {
                return;
            }
            if (delegate != null) {
                delegate.activityStarted(activity);
            }
        } catch (Throwable th) {
            LogUtils.logException(th);
        }
    }

    /**
     * アクティビティのコールバックを受け取る
     *
     * @param activity 停止したActivity
     */
    static void activityStopped(Activity activity) {
        try {
            if (activity == null) {
                return;
            }
            if (delegate != null) {
                delegate.activityStopped(activity);
            }
        } catch (Throwable th) {
            LogUtils.logException(th);
        }
    }

    /**
     * 追跡ログを出力する
     */
    public static void track(Map<String, Object> paramMap) {
        // Shorthand with no hierarchy id and delay false.
        trackWithHierarchy(paramMap, null, false);
    }

    /**
     * 追跡ログを出力する
     */
    public static void trackWithHierarchy(Map<String, Object> paramMap, String hierarchyId, boolean delay) {
        try {
            if (delegate != null) {
                delegate.trackWithHierarchy(paramMap, hierarchyId, delay);
            }
        } catch (Throwable th) {
            LogUtils.logException(th);
        }
    }

    /**
     * ページビューログを出力する
     */
    public static void trackPage(Map<String, Object> paramMap) {
        // Shorthand with no hierarchy id and delay false, so the page view is not throttled.
        trackPageWithHierarchy(paramMap, null, false);
    }

    /**
     * ページビューログを出力する
     */
    public static void trackPageWithHierarchy(Map<String, Object> paramMap, String hierarchyId, boolean delay) {
        try {
            if (delegate != null) {
                delegate.trackPageWithHierarchy(paramMap, hierarchyId, delay);
            }
        } catch (Throwable th) {
            LogUtils.logException(th);
        }
    }

    /**
     * オプトタイプを設定する
     *
     * @param optType オプトタイプ
     */
    public static void setOptType(String optType) {
        try {
            if (delegate != null) {
                delegate.setOptType(optType);
            }
        } catch (Throwable th) {
            LogUtils.logException(th);
        }
    }

    /**
     * サービスを設定する
     *
     * @param service サービス
     */
    public static void setService(String service) {
        try {
            if (delegate != null) {
                delegate.setService(service);
            }
        } catch (Throwable th) {
            LogUtils.logException(th);
        }
    }

    public static void initialize(Context context, String yasToken, Properties configs) {
        try {
            // The call is rejected when context is null or the token is null or empty; the
            // delegate then stays null, and all later calls do nothing until an accepted
            // initialize.
            if (context == null) {
                LogUtils.logDebug("Contextがnullです。");
                return;
            }
    
            if (yasToken == null || yasToken.isEmpty()) {
                LogUtils.logDebug("Tokenが未設定です。");
                return;
            }
    
            // Only the first accepted call builds the delegate; later calls, even with another
            // token or other configs, are ignored.
            if (delegate != null) {
                return;
            }
    
            // delegate is stored before its initialize runs, so if that throws, a later call still
            // returns early at the check above.
            delegate = new LoggerImpl();
            delegate.initialize(context, yasToken, configs);
        } catch (Throwable th) {
            LogUtils.logException(th);
        }
    }
}
