/*
 * Implements the delegate. initialize builds an EventQueue and EventParams, registers the
 * lifecycle listener on the Application and reads the debug settings. The first started activity
 * creates a single-thread scheduler whose task runs every 100 ms: it asks the ViewabilityTracker
 * to check views while an activity is resumed, and lets the queue flush when due. The last stopped
 * activity shuts the scheduler down and flushes the queue. Resume, pause and hierarchy tracking
 * post tasks to that scheduler, so the tracker is created and used on its thread, except for
 * detach in activityPaused. Page views go through a separate single-thread executor to
 * EventParams.send.
 */
package app.viewability;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * データ収集、送信処理を行う
 */
class LoggerImpl implements LoggerDelegate {

    /**
     * Static, so shared by all instances: 0 by default, 10 for logcheck and 20 for debug, read by
     * LogUtils and EventQueue.
     */
    private static int consoleLogLevel = 0;
    /**
     * When true and overlay drawing is allowed, each tracker created on resume is attached to the
     * context.
     */
    private static boolean debugUi = false;

    /**
     * Context given to initialize; it must be an Application, because initialize casts it.
     */
    private Context context;
    /**
     * ビュー・セッション
     */
    private String viewSession = "";
    /**
     * アプリ・セッション（アプリ起動ごとに固有値）
     */
    private String applicationSession = "";
    /**
     * 開始済みのアクティビティの数
     */
    private int activeCount = 0;
    /**
     * 初期化完了フラグ
     */
    private boolean ready = false;
    /**
     * ページ動作中のフラグ
     */
    private boolean resumed = false;
    /**
     * イベントログのキュー
     */
    private EventQueue eventQueue;
    /**
     * サービス
     */
    private String service = null;
    /**
     * オプトタイプ
     */
    private String optType = null;
    /**
     * Never assigned in this class, so null goes to EventParams and to every tracker.
     */
    private String pslid = null;
    /**
     * アプリ種別
     */
    private String appType = "app";
    /**
     * App ID
     */
    private String aid = "";
    /**
     * App バージョン
     */
    private String appVersion = "";
    /**
     * イベントパラメーター
     */
    private EventParams params;
    /**
     * スケジューラーサービス
     */
    private ScheduledExecutorService scheduler;
    /**
     * ビュー追跡処理
     */
    private ViewabilityTracker tracker;
    /**
     * スレッド実行オブジェクト
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Scheduler that owns the loop running on the current thread
     */
    private final ThreadLocal<ScheduledExecutorService> loopScheduler = new ThreadLocal<>();

    /**
     * Package name used as aid; null without a context.
     */
    private String getAppPackage(Context context) {
        return context == null ? null : context.getPackageName();
    }

    /**
     * Returns the package's versionName, or null when the context, package manager or package info
     * is missing or the package is not found.
     */
    private String getVersionName(Context context) {
        if (context == null) {
            return null;
        }
        String version;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            }

            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null) {
                return null;
            }
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            LogUtils.logException(nnfe);
            return null;
        }

        return version == null ? null : version;
    }

    /**
     * スケジューラーのタスク
     */
    private final Runnable schedulerTask = new Runnable() {
        // Each run schedules the next one 100 ms later through the scheduler saved for this
        // thread, and stops once that scheduler is shut down.
        @Override
        public void run() {
            try {
                if (tracker != null && ready && resumed) {
                    tracker.trackViews();
                }
                // Reading the owner from the ThreadLocal instead of the scheduler field keeps each
                // loop on its own executor, even after the field is set to null or to a new
                // scheduler.
                ScheduledExecutorService owner = loopScheduler.get();
                if (owner != null && !owner.isShutdown()) {
                    owner.schedule(this, 100L, TimeUnit.MILLISECONDS);
                }
                if (eventQueue != null) {
                    eventQueue.flushIfDue();
                }
            } catch (Throwable th) {
                LogUtils.logException(th);
            }
        }
    };

    /**
     * 最初のアクティビティ開始時にビュー・セッションを生成し、スケジューラーを起動する
     *
     * @param activity 開始したActivity
     */
    @Override
    public void activityStarted(Activity activity) {
        // Only the change from 0 to 1 starts a new view session and scheduler; starting B while A
        // is still started just raises the count to 2.
        if (activeCount == 0) {
            viewSession = LogUtils.newRandomId();
            final ScheduledExecutorService owner = Executors.newSingleThreadScheduledExecutor();
            scheduler = owner;
            // This task is submitted first to a single-thread executor, so it records the owner
            // before the delayed schedulerTask reads it.
            owner.execute(new Runnable() {
                @Override
                public void run() {
                    loopScheduler.set(owner);
                }
            });
            scheduler.schedule(schedulerTask, 100L, TimeUnit.MILLISECONDS);
        }
        activeCount++;
    }

    /**
     * Stored for trackers created on later resumes and pushed into the existing EventParams; a
     * tracker that already exists is not updated here.
     */
    @Override
    public void setService(String service) {
        this.service = service;
        if (params != null) {
            params.setService(service);
        }
    }

    /**
     * Casting context to Application throws ClassCastException for any other Context type, and
     * LoggerFacade catches and logs it.
     */
    @Override
    public void initialize(Context context, String yasToken, Properties configs) {
        this.context = context;
        this.aid = getAppPackage(context);
        this.appVersion = getVersionName(this.context);
        this.applicationSession = LogUtils.newRandomId();

        eventQueue = new EventQueue(this.context, yasToken);
        // service, optType and pslid are still at their defaults here; the setters update params
        // afterwards.
        params = new EventParams(eventQueue, applicationSession, service, optType, pslid, appType, aid, appVersion);

        Application application = (Application) context;
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());

        ready = true;

        if (configs != null) {
            // Only the exact string "true" enables the debug overlay.
            String debugUiConfig = configs.getProperty("CONFIG_DEBUG_UI", "false");
            if (debugUiConfig.equals("true")) {
                setDebugUi(true);
            }

            String debugConsoleConfig = configs.getProperty("CONFIG_DEBUG_CONSOLE", "false");
            // logcheck maps to level 10 and debug to 20; any other value leaves the current level.
            if (debugConsoleConfig.equals("logcheck")) {
                setConsoleLogLevel(10);
            } else if (debugConsoleConfig.equals("debug")) {
                setConsoleLogLevel(20);
            }
        }
    }

    @Override
    public void setOptType(String optType) {
        this.optType = optType;
        if (params != null) {
            params.setOptType(optType);
        }
    }

    /**
     * アクティビティーに終了をリッスン
     *
     * @param activity 停止したActivity
     */
    @Override
    public void activityStopped(Activity activity) {
        // A stop while the count is 0 is ignored, so the count never goes negative.
        if (!(activeCount == 0)) {
            activeCount--;

            if (activeCount == 0) {
                // Dropped on the scheduler thread, after any queued pause flush has run.
                scheduler.submit(new Runnable() {
                    @Override
                    public void run() {
                        tracker = null;
                    }
                });
                // After shutdown, already queued tasks such as the reset above still run, and
                // schedulerTask sees isShutdown and stops rescheduling.
                scheduler.shutdown();
                scheduler = null;
                // This final flush runs on the calling thread, not on the scheduler.
                eventQueue.flushEvents();
            }
        }
    }

    static void setDebugUi(boolean flag) {
        debugUi = flag;
    }

    static void setConsoleLogLevel(int level) {
        consoleLogLevel = level;
    }

    static int getConsoleLogLevel() {
        return consoleLogLevel;
    }

    static boolean isDebugUi() {
        return debugUi;
    }

    /**
     * ビュー追跡処理にトラッキングを依頼する
     */
    @Override
    public void trackWithHierarchy(final Map<String, Object> paramMap, final String hierarchyId, final boolean delay) {
        if (paramMap == null) {
            return;
        }

        // The copy shields the queued task from later changes to the caller's map.
        final HashMap<String, Object> copy = new HashMap<>();
        copy.putAll(paramMap);

        // Nothing is tracked while no activity is started, because scheduler is null then.
        if (scheduler == null) {
            return;
        }

        scheduler.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.reportHierarchy(copy, hierarchyId, delay);
                } catch (Throwable th) {
                    LogUtils.logException(th);
                }
            }
        });
    }

    /**
     * ページビューイベントのログを送信
     */
    @Override
    public void trackPageWithHierarchy(final Map<String, Object> paramMap, final String hierarchyId, final boolean delay) {
        // Empty maps are dropped here, unlike in trackWithHierarchy; page views use executor and
        // so are sent even when no activity is started.
        if (paramMap == null || paramMap.size() == 0) {
            return;
        }

        final HashMap<String, Object> copy = new HashMap<>();
        copy.putAll(paramMap);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    params.send(copy, hierarchyId, delay);
                } catch (Throwable th) {
                    LogUtils.logException(th);
                }
            }
        });
    }

    /**
     * アクティビティの再開をリッスン
     */
    @Override
    public void activityResumed(final Activity activity) {
        // The content view and screen size are read on the calling thread; only the tracker is
        // built on the scheduler.
        final View content = activity.findViewById(android.R.id.content);
        final Rect rootRect = new Rect();
        final Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        defaultDisplay.getRectSize(rootRect);

        if (Build.VERSION.SDK_INT >= 29) {
            // API29 以上では DisplayCutout を使う
            DisplayCutout cutout = defaultDisplay.getCutout();
            if (cutout != null) {
                // Both safe insets are added to the bottom: a rect 2000 px tall with insets of 80
                // top and 0 bottom ends at 2080.
                rootRect.bottom = rootRect.bottom + cutout.getSafeInsetTop() + cutout.getSafeInsetBottom();
            }
        }

        // Needs the scheduler created by activityStarted, since Android starts an activity before
        // resuming it.
        scheduler.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each resume replaces the tracker with a new one for this activity's content
                    // view, built from the current service and opt type.
                    tracker = new ViewabilityTracker(eventQueue, content, viewSession, service, optType, pslid, appType, aid, appVersion);
                    tracker.setRootRect(rootRect);
                    if (isDebugUi() && Settings.canDrawOverlays(context)) {
                        tracker.attach(context);
                    }
                    // Set last, once the tracker is built, so schedulerTask begins calling
                    // trackViews only from here on.
                    resumed = true;
                } catch (Throwable th) {
                    LogUtils.logException(th);
                }
            }
        });
    }

    /**
     * アクティビティーの一時停止をリッスン
     */
    @Override
    public void activityPaused(Activity activity) {
        // Cleared at once on the caller's thread, so the loop stops tracking even before the
        // queued task below runs.
        resumed = false;

        scheduler.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared again here, after any queued resume task has run.
                    resumed = false;
                    // The tracker is flushed first, then the queue.
                    tracker.flushActive();
                    eventQueue.flushEvents();
                } catch (Throwable th) {
                    LogUtils.logException(th);
                }
            }
        });

        // detach runs on the calling thread, not on the scheduler, and is skipped when no tracker
        // exists yet.
        if (tracker != null) {
            tracker.detach();
        }
    }
}
