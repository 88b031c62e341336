/*
 * Queues analytics log sends on a SerialExecutor and uploads them as JSON over HTTP or HTTPS,
 * buffering some logs for batched delivery. sendEvent posts its log straight away, while sendError
 * may hold its log in the persistent LogBufferManager or the in-memory MemoryLogBuffer while the
 * app is in the foreground. Three triggers drain both buffers through flushAll: flush, the
 * self-rescheduling flushTask started by reset, and the 50-call threshold in sendError. flushAll
 * splits the logs into batches and hands each batch to sendBatch, which builds the URL, headers
 * and body, sends them, and deletes or rolls back stored logs according to the status code.
 * initialize must complete first; until then sendEvent and sendError drop their logs.
 */
package jp.co.weltalin.android.yas.core;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CoreLogger implements EventSender
{
    // Yas+内部実装クラスの初期化完了を示すフラグ
    // これが立つまでログの送信は行わない。
    boolean initialized = false;

    /**
     * Application context kept from the first successful initialize. While it is null, payloads
     * carry no cex parameters and only the Content-Type and User-Agent headers are set.
     */
    private Context context = null;
    /**
     * Chooses the URL scheme in buildUrl and also gates the bearer token: with false, no
     * Authorization header is added even when a token exists.
     */
    private boolean useHttps = true;

    private String host = "dsb.api.example";

    private SerialExecutor executor = new SerialExecutor();
    /**
     * True while flushTask is pending. reset checks it so that repeated calls keep a single
     * periodic flush chain, and flushTask clears it when it stops rescheduling itself.
     */
    private boolean scheduled = false;

    private LogBufferManager logStore;
    private MemoryLogBuffer pendingStore;
    private boolean autoFlush = true;
    /**
     * Number of sendError calls since the last flush, updated under logCountLock because sendError
     * and flush can be called from any thread. Reaching 50 triggers a flush, which resets it to 0.
     */
    private int logCount = 0;
    private final Object logCountLock = new Object();

    private HttpBeaconSender uploader = new HttpBeaconSender();

    String buildUrl()
    {
        // Joins the scheme, host and fixed stream path; with the defaults this gives the https
        // scheme on dsb.api.example.
        return (useHttps ? "https" : "http") + "://" + host + "/api/v1/stream/";
    }

    /**
     * Periodic flush started by reset. Each run flushes, then re-arms itself after a delay of 5000
     * while the app is in the foreground; otherwise it clears scheduled so that a later reset can
     * start it again. A throwable also clears scheduled, so the flag is not left set with no task
     * pending.
     */
    private Runnable flushTask = new Runnable()
    {
        @Override
        public void run()
        {
            String message = null;
            try
            {
                flush();
                ActivityMonitor monitor = getActivityMonitor(CoreLogger.this);
                if (monitor.isForeground())
                {
                    getExecutor(CoreLogger.this).schedule(getFlushTask(CoreLogger.this), 5000L);
                    message = "アプリがフォアグラウンド状態なので、次のflushLogを登録します。";
                }
                else
                {
                    setScheduled(CoreLogger.this, false);
                    message = "アプリがバックグラウンド状態なので、次のflushLogの登録を解除します。";
                }
                CoreLog.info(message);
            }
            catch (Throwable e)
            {
                setScheduled(CoreLogger.this, false);
            }
        }
    };

    private ActivityMonitor activityMonitor = new ActivityMonitor();

    @Override
    public String getSessionId()
    {
        return "YASCoreLogger-Android";
    }

    @Override
    public String getUserId()
    {
        return "1.8.7";
    }

    /**
     * Static accessors that the anonymous Runnables below use to reach this instance's state and
     * private methods.
     */
    static SerialExecutor getExecutor(CoreLogger logger)
    {
        return logger.executor;
    }

    static LogBufferManager getLogStore(CoreLogger logger)
    {
        return logger.logStore;
    }

    static MemoryLogBuffer getPendingStore(CoreLogger logger)
    {
        return logger.pendingStore;
    }

    static Runnable getFlushTask(CoreLogger logger)
    {
        return logger.flushTask;
    }

    static ActivityMonitor getActivityMonitor(CoreLogger logger)
    {
        return logger.activityMonitor;
    }

    static void setScheduled(CoreLogger logger, boolean isScheduled)
    {
        logger.scheduled = isScheduled;
    }

    static void sendLogs(CoreLogger logger, List<String> tags, List<Long> ids)
    {
        logger.sendBatch(tags, ids);
    }

    static String stripCexKeys(CoreLogger logger, String params)
    {
        return logger.removeCexKeys(params);
    }

    static void flushNow(CoreLogger logger)
    {
        logger.flushAll();
    }

    /**
     * 送信データを構築する
     */
    private String buildPayload(List<String> tags)
    {
        // Cex parameters are looked up only when a context exists. A null or empty body counts as
        // a failure and returns null, which makes sendBatch return before sending anything.
        Context ctx = context;
        String payload = PayloadBuilder.createRequestBody(tags, ctx != null ? YasRequestInfo.getCexParams(ctx) : null);
        if (TextUtils.isEmpty(payload))
        {
            CoreLog.error("送信データ生成に失敗しました。ログは送信されません。");
            return null;
        }
        return payload;
    }

    private void sendBatch(List<String> tags, List<Long> ids)
    {
        String url = buildUrl();
        Map<String, String> headers = buildHeaders();
        String payload = buildPayload(tags);
        if (payload == null)
        {
            return;
        }

        // ids is null for logs that never reached storage (direct sends and drained memory logs),
        // so only stored batches update the store after the response.
        int statusCode = uploader.send(url, headers, payload);
        if (ids == null || logStore == null)
        {
            return;
        }

        if (isRetryable(statusCode))
        {
            // 送信成功またはリトライ不可のエラーなので削除
            logStore.deleteLogs(ids);
        }
        else
        {
            // リトライ可能
            logStore.rollbackLogs(ids);
        }
    }

    /**
     * Returns true when a stored batch should be dropped: a success, or a client error other than
     * 408 (request timeout). 408 is excluded even though it is a client error, so it rolls back
     * for a later retry, as does every status not accepted here.
     */
    private boolean isRetryable(int statusCode)
    {
        return (HttpBeaconSender.isSuccess(statusCode) || (HttpBeaconSender.isClientError(statusCode) && statusCode != 408));
    }

    /**
     * Example: {"a":1,"cex_id":"x"} becomes {"a":1} and one warning is logged. Keys are collected
     * first and removed afterwards, so the object is not changed while its key iterator is in use.
     * Valid JSON is always re-serialized, even when no key is removed. A JSONException or
     * NullPointerException returns the input unchanged.
     */
    private String removeCexKeys(String params)
    {
        String appendedLog = params;

        try
        {
            JSONObject paramsObj = new JSONObject(appendedLog);
            List<String> removeParams = new ArrayList<String>();

            for (Iterator<?> iter = paramsObj.keys(); iter.hasNext(); )
            {
                String key = (String) iter.next();
                if (key.startsWith("cex_"))
                {
                    removeParams.add(key);
                }
            }
            if (removeParams.size() > 0)
            {
                CoreLog.warn("dataパラメーターにcex_で始まるキーを使用することはできません。");
            }

            for (Iterator<String> iter = removeParams.iterator(); iter.hasNext(); )
            {
                String key = iter.next();
                paramsObj.remove(key);
            }
            appendedLog = paramsObj.toString();
        }
        catch (JSONException | NullPointerException e)
        {
            // 例外が発生しても動作を継続したいので
            // ここでは何もせず元の文字列を返す
        }

        return appendedLog;
    }

    /**
     * Later puts win. Extra headers from YasRequestInfo.getHeaders can replace Content-Type or
     * User-Agent because they are added afterwards, and the bearer token, added last, replaces any
     * Authorization entry from that map.
     */
    private Map<String, String> buildHeaders()
    {
        Map<String, String> headerMap = new HashMap<String, String>();
        // Content-Type は application/json; charset=utf-8 固定。
        headerMap.put("Content-Type", "application/json; charset=utf-8");

        // UA
        String userAgent = YasRequestInfo.getUserAgent(context);
        headerMap.put("User-Agent", userAgent);

        String key;
        String value;
        Context ctx = context;
        if (ctx != null)
        {
            for (Map.Entry<String, String> entry : YasRequestInfo.getHeaders(ctx).entrySet())
            {
                key = entry.getKey();
                value = entry.getValue();
                // キーまたは値が空であれば追加しない
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
                {
                    continue;
                }
                headerMap.put(key, value);
            }
            // Access Token が存在すれば Authorization ヘッダーを追加
            if (!TextUtils.isEmpty(YasRequestInfo.getAccessToken(ctx)) && useHttps)
            {
                headerMap.put("Authorization", "Bearer " + YasRequestInfo.getAccessToken(ctx));
            }
        }

        return headerMap;
    }

    /**
     * Stored logs are sent before the in-memory queue, and each batch is sent in turn on the
     * calling thread.
     */
    private void flushAll()
    {
        // ログ保存ストレージからの送信
        flushStoredLogs();
        // pendingからの送信
        flushPendingLogs();
    }

    private void flushStoredLogs()
    {
        if (logStore == null)
        {
            return;
        }

        // Each entry carries its storage id. The ids travel with their batch so that sendBatch can
        // delete or roll back exactly those entries. Because the map is keyed by id, only one log
        // is kept per id.
        List<LogEntry> entries = logStore.fetchPendingLogs(new ArrayList<>());
        if (entries == null || entries.size() == 0)
        {
            return;
        }

        Map<Long, String> idToLogMap = new HashMap<Long, String>();
        for (LogEntry entry : entries)
        {
            idToLogMap.put(entry.getId(), entry.getLog());
        }

        List<BufferState> batches = PayloadBuilder.splitIntoBatches(idToLogMap);
        if (batches == null)
        {
            return;
        }

        for (BufferState state : batches)
        {
            sendBatch(state.getTags(), state.getIds());
        }
    }

    private void flushPendingLogs()
    {
        if (pendingStore.isEmpty())
        {
            return;
        }

        // drainAll empties the queue before sending. Since these batches reach sendBatch with null
        // ids, a drained log is sent once and is not requeued whatever the response.
        List<LogEntry> entries = pendingStore.drainAll();
        if (entries == null || entries.size() == 0)
        {
            return;
        }

        Map<Long, String> idToLogMap = new HashMap<Long, String>();
        for (LogEntry entry : entries)
        {
            idToLogMap.put(entry.getId(), entry.getLog());
        }
        List<BufferState> batches = PayloadBuilder.splitIntoBatches(idToLogMap);
        if (batches == null)
        {
            return;
        }

        for (BufferState state : batches)
        {
            // メモリ上のログなのでストレージの更新は行わない
            sendBatch(state.getTags(), null);
        }
    }

    /**
     * Never buffers: the log is queued as a single-log batch for immediate upload. sendTime is
     * taken on the caller's thread, so the log keeps the call time even if the executor runs the
     * task later.
     */
    @Override
    public void sendEvent(final String logId, final String category, final String action, final String params)
    {
        if (!initialized)
        {
            CoreLog.error("内部実装の初期化が完了していないため、ログが送信されません。");
            return;
        }

        final long sendTime = System.currentTimeMillis();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String appendedLog = stripCexKeys(CoreLogger.this, params);

                    String json = PayloadBuilder.createLogJson(logId, category, action, appendedLog, null, sendTime);
                    if (json == null)
                    {
                        return;
                    }

                    List<String> tags = new ArrayList<String>();
                    tags.add(json);
                    sendLogs(CoreLogger.this, tags, null);
                }
                catch (Throwable e)
                {
                    CoreLog.error("予期せぬエラーでログ送信に失敗しました。");
                    CoreLog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Builds the log like sendEvent but may buffer it instead of sending it. The counter is bumped
     * before the task is queued, so the 50th call since the last flush queues an extra flush
     * behind its own task.
     */
    @Override
    public void sendError(final String logId, final String category, final String action, final String params)
    {
        if (!initialized)
        {
            CoreLog.error("内部実装の初期化が完了していないため、ログが送信されません。");
            return;
        }

        final long sendTime = System.currentTimeMillis();
        final int currentCount;
        synchronized (logCountLock)
        {
            currentCount = ++logCount;
        }
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String appendedLog = stripCexKeys(CoreLogger.this, params);

                    String json = PayloadBuilder.createLogJson(logId, category, action, appendedLog, null, sendTime);
                    if (json == null)
                    {
                        return;
                    }

                    List<String> tags = new ArrayList<String>();
                    tags.add(json);

                    // フォアグラウンド時はバッファに保存、それ以外は即時送信
                    if (getLogStore(CoreLogger.this) != null && getActivityMonitor(CoreLogger.this).isForeground())
                    {
                        getLogStore(CoreLogger.this).insert(tags);
                    }
                    else if (getPendingStore(CoreLogger.this) != null && getActivityMonitor(CoreLogger.this).isForeground())
                    {
                        getPendingStore(CoreLogger.this).enqueue(tags);
                    }
                    else
                    {
                        sendLogs(CoreLogger.this, tags, null);
                    }
                }
                catch (Throwable e)
                {
                    CoreLog.error("予期せぬエラーでログ送信に失敗しました。");
                    CoreLog.printStackTrace(e);
                }
            }
        });

        if (!autoFlush)
        {
            flush();
        }

        if (currentCount >= 50)
        {
            flush();
        }
    }

    /**
     * Starts the flush chain at most once at a time; later calls do nothing until flushTask clears
     * scheduled.
     */
    @Override
    public void reset()
    {
        if (!scheduled)
        {
            executor.schedule(flushTask, 5000L);
            scheduled = true;
        }
    }

    /**
     * Queues a trim of old stored logs followed by flushAll. The sendError counter is reset right
     * away, not when the queued flush runs.
     */
    @Override
    public void flush()
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (getLogStore(CoreLogger.this) != null)
                    {
                        // flush前にログ保存ストレージを更新
                        getLogStore(CoreLogger.this).trimOldLogs();
                    }
                    flushNow(CoreLogger.this);
                }
                catch (Throwable e)
                {
                    CoreLog.error("予期せぬエラーでログの定期送信に失敗しました。");
                    CoreLog.printStackTrace(e);
                }
            }
        });

        synchronized (logCountLock)
        {
            logCount = 0;
        }
    }

    /**
     * Returns early once initialized, and a null context leaves the logger unusable. Otherwise the
     * first context is kept and storage is started with it; if that fails, storage is released and
     * set to null. The memory queue is then created and the activity monitor is registered so that
     * isForeground follows lifecycle callbacks. The cast requires getApplicationContext to return
     * an Application. initialized is set last, so logs are accepted only after these steps.
     */
    @Override
    public void initialize(Context context)
    {
        if (initialized)
        {
            return;
        }

        if (context == null)
        {
            CoreLog.error("アプリのコンテキストがnullです。内部実装の初期化に失敗したため、ログが送信されません。");
            initialized = false;
            return;
        }
        if (this.context == null)
        {
            this.context = context;
        }

        if (logStore == null)
        {
            logStore = new LogBufferManager();
            if (!logStore.initialize(this.context))
            {
                logStore.release();
                logStore = null;
                CoreLog.error("ログバッファリング機能開始に失敗しました。ログは発生の都度送信されます。");
            }
        }

        if (pendingStore == null)
        {
            pendingStore = new MemoryLogBuffer();
        }
        Application application = (Application) this.context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(activityMonitor);
        ErrorReporter.getInstance().init(context);

        initialized = true;
    }
}
