/*
 * Process-wide singleton that configures and drives log delivery. start() must run first: it takes
 * the application context, gets the LogSender and SessionManager, and applies Properties. It then
 * hands cookie setup, queue creation, install time, the auto event, the first-launch record and
 * the DUID fetch to a background thread. sendLogEntry adds device info to each entry and then
 * sends it at once, queues it, or sends it on its own when no queue is ready. send() drains the
 * queue in batches behind LogSender's shared sending flag. Published logs reach observers through
 * the LogObservable that start() creates.
 */
package jp.co.weltalin.android.customlog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

class CustomLogPrivate {
    // ==================================================
    // 変数
    // ==================================================
    // ライブラリの状態
    private volatile boolean started = false;

    protected Context context;
    /**
     * Stays null until the background task in start() runs initQueue. It also stays null if both
     * buffers fail, and becomes null again after clearLogQueue. sendLogEntry and send both check
     * for this.
     */
    private AbstractEventBuffer logQueue;

    // ライブラリの状態管理
    private boolean ready;
    /**
     * Set to true only when recordFirstLaunch writes a new record. In a process where the record
     * already existed it stays false, and isReady then returns false.
     */
    private boolean firstLaunch;

    // 基本データ
    private long startTime; // unixtime

    // SDKの設定
    private String hierarchyId;
    private String customUserAgent;
    /**
     * Replaced only by configured values inside [minFlushInterval, maxFlushInterval], which is 0
     * to 40 by default. defaultFlushInterval is exposed only through its getter.
     */
    private long flushIntervalSeconds;
    private long minFlushInterval;
    private long maxFlushInterval;
    private long defaultFlushInterval;
    private Integer maxDatabaseRows;
    private Integer maxBatchSize;
    private Integer compression;
    private boolean secureTransport;
    private String logDestination;
    private boolean consoleLog; // SDKのログを ON/OFF
    private boolean logReport; // ON/OFF

    // 時刻の記録
    private volatile long lastSentTime; // unixtime

    private LogSender sender;
    private LogObservable observable;

    protected SessionManager storage;

    // シングルトン
    protected static CustomLogPrivate instance;
    protected CustomLogPrivate() {
        loggingPaused = false;
        context = null;
        sender = null;
        logQueue = null;
        observable = null;
        storage = null;

        ready = false;
        firstLaunch = false;
        consoleLog = false;
        logReport = false;
        startTime = 0;
        hierarchyId = "";
        customUserAgent = "";
        flushIntervalSeconds = 20;
        minFlushInterval = 0;
        maxFlushInterval = 40;
        defaultFlushInterval = 60;
        maxDatabaseRows = 256;
        maxBatchSize = 10240;
        compression = -1; // 1 または 9、それ以外は -1
        secureTransport = true;
        logDestination = "production";
        lastSentTime = 0;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    static synchronized CustomLogPrivate getInstance() {
        if (instance == null) {
            instance = new CustomLogPrivate();
        }
        return instance;
    }

    // ==================================================
    // SDK設定関連
    // ==================================================
    private void applyProperties(Properties properties) {
        if (properties == null) {
            return;
        }
        try {
            setMaxDatabaseRows(properties.get("CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS"));
            setFlushIntervalSeconds(properties.get("CONFIG_KEY_FLUSH_INTERVAL_SECONDS"));
            setConsoleLog(properties.get("CONFIG_KEY_CONSOLE_LOG"));
            setHierarchyId(properties.get("CONFIG_KEY_APP_HIERARCHYID"));
            setCustomUserAgent(properties.get("CONFIG_KEY_CUSTOMUSERAGENT"));
            setCompression(properties.get("CONFIG_KEY_COMPRESSION"));
            setLogDestination(properties.get("CONFIG_KEY_LOG_DESTINATION_PRODUCTION"));
            setSecureTransport(properties.get("CONFIG_KEY_SECURE_TRANSPORT"));
            setLogReport(properties.get("CONFIG_KEY_LOG_REPORT"));
        } catch (Exception e) {
            CustomLogUtil.logException("CustomLogPrivate.setSDKConfigs", e);
        }
    }

    /**
     * Only "1" turns it on, and a missing key also gives true. Any other text gives false: "true"
     * or "yes" both turn secure transport off.
     */
    protected boolean setSecureTransport(Object config) {
        if (config != null) {
            String val = config.toString();
            if (val.equals("1")) {
                secureTransport = true;
            } else {
                secureTransport = false;
            }
        } else {
            secureTransport = true;
        }
        return secureTransport;
    }

    private String setCustomUserAgent(Object config) {
        if (config != null) {
            customUserAgent = config.toString();
        }
        return customUserAgent;
    }

    boolean isConsoleLog() {
        return consoleLog;
    }

    /**
     * Can only turn logging on. "0" or a missing key leaves the previous value in place.
     */
    protected boolean setConsoleLog(Object config) {
        if (config != null) {
            String val = config.toString();
            if (val.equals("1")) {
                consoleLog = true;
            }
        }
        return consoleLog;
    }

    private boolean setLogReport(Object config) {
        if (config != null) {
            String val = config.toString();
            if (val.equals("1")) {
                logReport = true;
            }
        }
        return logReport;
    }

    private long setMaxDatabaseRows(Object config) {
        if (config != null) {
            // The value is not range-checked. A non-number throws and stops applyProperties.
            Integer val = Integer.valueOf(config.toString());
            maxDatabaseRows = val;
        }
        return maxDatabaseRows;
    }

    private long setFlushIntervalSeconds(Object config) {
        if (config != null) {
            Long val = Long.valueOf(config.toString());
            // Out-of-range values are ignored silently. With the defaults, "30" is accepted, while
            // "60" keeps the current 20.
            if (minFlushInterval <= val && val <= maxFlushInterval) {
                flushIntervalSeconds = val;
            }
        }
        return flushIntervalSeconds;
    }

    private String setHierarchyId(Object config) {
        if (config != null) {
            hierarchyId = config.toString();
        }
        return hierarchyId;
    }

    private Integer setCompression(Object config) {
        // Always resets the setting: a missing key or any number other than 1 or 9 gives -1. For
        // example, "5" gives -1.
        Integer tmpCompression = -1;

        if (config != null) {
            Integer val = Integer.valueOf(config.toString());
            if (val == 9) {
                tmpCompression = 9;
            } else if (val == 1) {
                tmpCompression = 1;
            }
        }

        compression = tmpCompression;
        return compression;
    }

    private String setLogDestination(Object config) {
        if (config != null) {
            logDestination = config.toString();
        }
        // Needs sender to be non-null. The host is pushed even when the key is missing, using the
        // value already held.
        sender.setHost(logDestination);
        return logDestination;
    }

    /**
     * Writes the timestamp in milliseconds, the OS release and the app version under
     * "firstLaunch", but only when no record exists yet.
     */
    private void recordFirstLaunch() {
        PreferenceStore PreferenceStore = new PreferenceStore(context);
        Map<String, String> firstLaunch = PreferenceStore.get("firstLaunch");
        if (firstLaunch.size() <= 0) {
            String ts = Long.toString(System.currentTimeMillis());
            String osver = android.os.Build.VERSION.RELEASE;
            String appver = CustomLogUtil.getAppVersion();

            Map<String, String> data = new HashMap<String, String>();
            data.put("ts", ts);
            data.put("osver", osver);
            data.put("appver", appver);
            PreferenceStore.put("firstLaunch", data);
            this.firstLaunch = true;
        }
    }

    // ==================================================
    // Private内メソッド
    // ==================================================

    private void sendQueuedLogs() {
        JSONArray entries = new JSONArray();
        ArrayList<Integer> sentDbRowIds = new ArrayList<Integer>();
        // Fills entries and the matching buffer row ids, up to maxBatchSize. The row ids go along
        // with the batch to sendAsync.
        logQueue.prepareToFlush(entries, sentDbRowIds, maxBatchSize);
        if (hasEntries(entries)) {
            sender.sendAsync(entries, sentDbRowIds);
            lastSentTime = System.currentTimeMillis() / 1000;
        } else {
            // Releases the flag that send() set, because nothing was sent. On the send path the
            // flag is left set after sendAsync.
            LogSender.setSending(false);
        }
    }

    // ==================================================
    // Package内メソッド
    // ==================================================

    String getHierarchyId() {
        return hierarchyId;
    }

    Integer getCompression() {
        return compression;
    }

    boolean isSecureTransport() {
        return secureTransport;
    }

    String getLogDestination() {
        return logDestination;
    }

    String getCustomUserAgent() {
        return customUserAgent;
    }

    AbstractEventBuffer getLogQueue() {
        return logQueue;
    }

    long getStartTime() {
        return startTime;
    }

    long getFlushInterval() {
        return flushIntervalSeconds;
    }

    long getDefaultFlushInterval() {
        return defaultFlushInterval;
    }

    long getLastSentTime() {
        return lastSentTime;
    }

    boolean isLogReport() {
        return logReport;
    }

    // 縦向き: "0"、横向き: "1"、それ以外: "9"
    protected String getDeviceOrientation() {
        // Stays "9" for any orientation other than portrait or landscape. It also stays "9" when
        // context is still null before start() and the resulting exception is caught.
        String orientation = "9";
        try {
            int rotation = Integer.valueOf(context.getResources().getConfiguration().orientation);
            switch (rotation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = "1";
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = "0";
                    break;
            }
        } catch (Exception e) {
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
        }
        return orientation;
    }

    /**
     * Gives false when the ACCESS_NETWORK_STATE permission is missing, when there is no package or
     * connectivity manager, when there is no connected active network, or on any exception, such
     * as a null context before start().
     */
    protected boolean hasNetworkConnection() {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return false;
            }
            String perm = "android.permission.ACCESS_NETWORK_STATE";
            int check = pm.checkPermission(perm, context.getPackageName());
            if (PackageManager.PERMISSION_DENIED == Integer.valueOf(check)) {
                CustomLogUtil.logError("ACCESS_NETWORK_STATE が許可されていません");
                return false;
            }

            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();

            if (info != null && info.isConnected()) {
                result = true;
            }
        } catch (Exception e) {
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
        }
        return result;
    }

    boolean hasHierarchyId() {
        return CustomLogUtil.isNotEmpty(getHierarchyId());
    }

    boolean isReady() {
        return ready && firstLaunch;
    }

    boolean isStarted() {
        return this.started;
    }

    void removeLog(String tableName) {
        sender.setAuthToken(tableName);
    }

    /**
     * Afterwards sendLogEntry sends each entry on its own and send() returns false, until
     * initQueue runs again.
     */
    void clearLogQueue() {
        logQueue = null;
    }

    void addLogObserver(Observer o) {
        if (observable != null) {
            observable.addObserver(o);
        }
    }


    /**
     * Changes the passed object in place. Because it uses _put, the keys skip key validation and
     * empty values are dropped silently. The network type is added only when online and non-empty.
     */
    void addDeviceInfo(CustomLogPageData data) {
        // On/Offline
        boolean hasNetwork = hasNetworkConnection();
        data._put("_ol", hasNetwork ? "on" : "off");

        // 空でなければ入れておく
        if (hasNetwork) {
            String ct = CustomLogUtil.getNetworkType();
            if (ct != null && !ct.equals("")) {
                data._put("_ct", ct);
            }
        }

        // Orientation
        data._put("_do", getDeviceOrientation());

        // アプリ情報
        data._put("_an", CustomLogUtil.getAppName(context)); // App Name
        data._put("_av",
                CustomLogUtil.getAppVersionCode(context));  // App Version(versionCode)
        data._put("appv", CustomLogUtil.getAppVersion()); // App Version(versionName)
        data._put("_osv", android.os.Build.VERSION.RELEASE);
    }

    protected void publishLog(JSONObject log) {
        if (observable != null) {
            observable.publish(log);
        }
    }

    void setReady(boolean enable) {
        ready = enable;
    }

    /**
     * Returns true only when no cookie existed and a new one was generated.
     */
    boolean ensureEICookie(Context context) {
        CustomLogEICookieManager mgr = new CustomLogEICookieManager(context);
        if (mgr.getEICookie() == null) {
            mgr.generateEICookie();
            return true;
        }
        return false;
    }

    /**
     * A null basicData is replaced by a new instance. Otherwise the caller's object gains the
     * device fields.
     */
    boolean sendLogEntry(LogEntry.EventType evType, long timeMs, String jsonStr, CustomLogPageData basicData,
            LinkDataList elementLinks, CustomLogParams params, boolean immediate) {
        boolean result = false;
        try {
            CustomLogPageData basicData2 = (basicData != null) ? basicData : new CustomLogPageData();
            addDeviceInfo(basicData2);
            final LogEntry logEntry = new LogEntry();
            logEntry.populate(evType, timeMs, jsonStr, basicData2, elementLinks, params);

            // The immediate path sends synchronously and returns the sender's result. It does not
            // touch the queue or lastSentTime.
            if (immediate) {
                JSONArray json = new JSONArray();
                json.put(logEntry.toJson());
                result = sender.send(json, null, true);
                CustomLogUtil.logDebug("新規ログ即時送信 : " + logEntry.toJson().toString());
            } else {
                // Covers calls made before the background task in start() has created the queue,
                // and the case where both buffers failed.
                if (logQueue == null || !logQueue.isReady()) {
                    JSONArray json = new JSONArray();
                    json.put(logEntry.toJson());
                    // バッファが使えない時は、1件だけ送る
                    sender.sendAsync(json, null);
                    lastSentTime = System.currentTimeMillis() / 1000;
                    CustomLogUtil.logDebug("新規ログ即時送信（バッファリングエラー） : "+ logEntry.toJson().toString());
                    return true;
                }
                // Queued entries are not sent until send() runs. Any exception leaves result
                // false.
                logQueue.add(logEntry);
                result = true;
                CustomLogUtil.logDebug("新規ログ登録 : " + logEntry.toJson().toString());
            }
        } catch (Exception e) {
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
        }
        return result;
    }


    /**
     * ログを送信可能な環境にする
     */
    synchronized boolean start(Context ctx, final Properties properties) {
        // Always returns true. The background work may still be running when this returns, so
        // logQueue can still be null right after.
        context = ctx.getApplicationContext();
        // sender must be set before applyProperties, because setLogDestination calls
        // sender.setHost.
        sender = LogSender.getInstance();
        storage = SessionManager.getInstance();

        applyProperties(properties);

        final ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    CustomLogUtil.ensureSharedBCookie(context);
                    initQueue();
                    startTime = CustomLogUtil.getStoredInstallTime(context);
                    new CustomLogAutoEvent().logAutoEventIfEnabled();
                    recordFirstLaunch();
                    new DuidServiceManager(context).fetchDuid();
                } catch (Throwable e) {
                    CustomLogUtil.logException("CustomLogPrivate.start.thread.run", e);
                }
            }
        });
        // shutdown lets the one submitted task finish and then lets the thread end.
        service.shutdown();
        // Starts the interval clock, in seconds, from the moment start() runs.
        lastSentTime = (System.currentTimeMillis() / 1000);
        // Created after the background task was submitted, which is why publishLog and
        // addLogObserver check it for null.
        observable = new LogObservable();

        started = true;
        return true;
    }

    boolean storeRecord(String timestamp, String append) {
        return sender.addBatchParam(timestamp, append);
    }

    boolean hasEntries(JSONArray logData) {
        if (logData == null || logData.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Tries the SQLite buffer first, capped at maxDatabaseRows, then the in-memory buffer.
     * logQueue ends up null if both fail.
     */
    boolean initQueue() {
        logQueue = new SqliteEventBuffer(maxDatabaseRows);
        if (logQueue.isReady()) {
            return true;
        }
        return initFallbackQueue();
    }

    boolean deleteLogs(String sentDbRowIds) {
        return sender.removeBatchParam(sentDbRowIds);
    }

    boolean initFallbackQueue() {
        logQueue = new InMemoryEventBuffer(maxDatabaseRows);
        if (logQueue.isReady()) {
            return true;
        }
        logQueue = null;
        return false;
    }

    void flushPending() {
        sender.clearAuthToken();
    }

    /**
     * キューに溜まったログを送信する。
     * メインスレッドから呼ばれた場合は別スレッドで送信する。
     */
    synchronized boolean send() {
        try {
            if (!hasNetworkConnection() || this.logQueue == null) {
                return false;
            }
            //２重に走らないように送信中フラグをチェック
            if (LogSender.isSending()) {
                CustomLogUtil.logWarning("送信中です");
                return true;
            }

            LogSender.setSending(true); // ロック

            // On the main thread the queue read and send move to a new single-thread executor, so
            // they do not run on the UI thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ExecutorService pool = Executors.newSingleThreadExecutor();
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendQueuedLogs();
                        } catch (Throwable e) {
                            LogSender.setSending(false); // 失敗時はロックを解除
                            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
                        }
                    }
                });
                pool.shutdown();
            } else {
                sendQueuedLogs();
            }
            return true;

        } catch (Throwable e) {
            LogSender.setSending(false); // 失敗時はロックを解除
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
            return false;
        }
    }

    // ==================================================
    // Private変数
    // ==================================================
    private boolean loggingPaused;

}
