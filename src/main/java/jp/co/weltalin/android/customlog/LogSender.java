/*
 * Sends batches of JSON log rows, together with a shared set of common parameters, as a POST to a
 * collector endpoint over HTTP or HTTPS, gzip-compressed when compression succeeds. sendAsync
 * queues a task on a thread pool. That task calls send, which calls doSend and, when doSend
 * reports success, deletes the sent rows from the SDK's log queue. doSend refreshes the
 * advertising ID and DUID in the static common parameters, builds the body and URL, adds cookie,
 * equipment-id and Authorization headers, reads the response and publishes its status and body to
 * the SDK context. The common parameters are created lazily and changed under paramsLock, while
 * the auth token is guarded by the instance monitor.
 */
package jp.co.weltalin.android.customlog;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import jp.co.weltalin.android.ads.acookie.YJACookieLibrary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログをCLBへ送信するクラス.
 */
class LogSender {

    /**
     * Shared instance, created on the first call to getInstance and reused after that.
     */
    protected static LogSender instance = null;

    /**
     * Static, so setHost affects every instance; buildUrl reads it again on each send.
     */
    private static String host = "collector.example";
    /**
     * Stays null until ensureBatchParams or initBatchParams creates it; changes to its content are
     * made while holding paramsLock.
     */
    private static JSONObject commonParams = null;
    private static final Object paramsLock = new Object();
    /**
     * Cleared by send and sendAsync only for calls that pass row ids; reads and writes go through
     * sendingLock.
     */
    private static volatile boolean sending = false;
    private static final Object sendingLock = new Object();

    /**
     * Read once when the class loads and used both in the URL and as the _cl_version parameter.
     */
    private static final String sdkVersion = CustomLogger.getSdkVersion();
    private static final String sdkVersionText = sdkVersion;

    private CustomLogPrivate sdkContext = null;
    /**
     * Unbounded, so when both core threads are busy, tasks wait here instead of starting threads
     * up to the maximum of four.
     */
    private LinkedBlockingQueue<Runnable> requestQueue = null;
    private ThreadPoolExecutor executor = null;

    //Authorization Header
    private String authToken;

    /**
     * Content Type取得.
     * 
     * @param isCompress 圧縮フラグ
     * @return Content-Type
     */
    private String contentType(boolean isCompress) {
        // Must match the clCmp flag that buildUrl gets from the same isCompress value, so the
        // server decodes the body the same way it was encoded.
        if (isCompress) {
            return "application/gzip";
        } else {
            return "application/json";
        }
    }

    /**
     * 共通パラメータを更新する（Google Play Service Advertising ID）.
     */
    private void addAdvertisingParams() {
        // ensureBatchParams runs before the lock so commonParams is non-null when used. Both keys
        // are written only when the ID is non-empty and the limit flag is non-null; otherwise the
        // values from an earlier send stay in place.
        ensureBatchParams();
        synchronized (paramsLock) {
            try {
                //Set AdvertisingIdClient.Info to commonparams
                if (advertisingIdProvider != null) {
                    String advertidingId = advertisingIdProvider.getAdvertisingId();
                    Boolean isLimitAdTracking = advertisingIdProvider.getLimitAdTracking();
                    if (CustomLogUtil.isNotEmpty(advertidingId)
                            && (isLimitAdTracking != null)) {
                        commonParams.put("_diaidu", advertidingId);
                        // The limit-tracking flag is stored as the on/off text from toOnOff, not
                        // as a JSON boolean.
                        commonParams.put("_diaidoo", CustomLogUtil.toOnOff(isLimitAdTracking.booleanValue()));
                    }
                }
            } catch (Exception e) {
                CustomLogUtil.logError("batch params 作成失敗(GooglePlayService AdvertisingID)（ログの送信処理は継続されます）");
                CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
            }
        }
    }

    /**
     * 共通パラメータを更新する（DUID）.
     */
    private void addDuidParams() {
        // A new DuidStore is built on every send, and its value overwrites _duid. A failure is
        // only logged, so the send goes on without an updated DUID.
        ensureBatchParams();
        synchronized (paramsLock) {
            try {
                DuidStore duid = new DuidStore(sdkContext.context);
                commonParams.put("_duid", duid.getDuid());
            } catch (Exception e) {
                CustomLogUtil.logError("updateBatchParams 失敗（ログの送信処理は継続されます）");
                CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
            }
        }
    }


    /**
     * A Cookieを取得します.
     *
     * @return A Cookie
     */
    private String fetchAcookie() {
        // This default message is logged only when the class is missing; any other Throwable
        // replaces it with the stack trace. Both null and an empty value come back as null.
        String errorLog = "YJACookieLibraryクラスが見つかりません。ACookieは取得されません。";
        try {
            Class<?> acookieLibraryClass;
            acookieLibraryClass = Class.forName("jp.co.weltalin.android.ads.acookie.YJACookieLibrary");
            YJACookieLibrary acookieLibraryInstance = YJACookieLibrary.INSTANCE;
            // getValue is called through reflection with a null receiver, so it is invoked as a
            // static method.
            String acookie = (String) acookieLibraryClass.getMethod("getValue").invoke(null);
            if (acookie != null) {
                if (acookie.isEmpty()) {
                    return null;
                }
                return acookie;
            }
            return null;
        } catch (ClassNotFoundException e) {
            // YJACookieLibraryクラスが含まれない場合はACookieを取得しない
        } catch (Throwable e) {
            CustomLogUtil.logDebug("ACookie取得時に予期せぬエラーが発生しましたため、ACookieは取得されません。");
            errorLog = CustomLogUtil.getStackTraceString(e);
        }

        CustomLogUtil.logDebug(errorLog);
        return null;
    }

    /**
     * フラッシュ中かどうかを設定.
     * 
     * @param bValue true:フラッシュ中
     */
    protected static void setSending(boolean bValue) {
        // Writes happen under sendingLock, the same monitor isSending reads under.
        synchronized (sendingLock) {
            sending = bValue;
        }
    }

    /**
     * インスタンス取得.
     * @return LogSender
     */
    static LogSender getInstance() {
        // Creates the instance on first use; later calls return the same object.
        if (null == instance) {
            instance = new LogSender();
        }
        return instance;
    }

    /**
     * コンストラクタ.
     */
    public LogSender() {
        // Any failure here is only logged, which can leave sdkContext, the queue or the executor
        // null.
        try {
            sdkContext = CustomLogPrivate.getInstance();
            requestQueue = new LinkedBlockingQueue<Runnable>();
            // Two core threads, up to four in total, and idle extra threads end after 90 seconds.
            executor = new ThreadPoolExecutor(2, 4, 90, TimeUnit.SECONDS, requestQueue);
        } catch (Exception e) {
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
        }
    }

    /**
     * フラッシュ中かどうかを返す.
     * @return true:フラッシュ中
     */
    protected static boolean isSending() {
        synchronized (sendingLock) {
            return sending;
        }
    }

    /**
     * httpコードを返す.
     * 
     * @param conn コネクション
     * @return httpコード
     * @throws java.io.IOException 送信エラー
     */
    int getResponseCode(HttpURLConnection conn) throws IOException {
        // doSend reads the status only through this method, which is package-private and not
        // final, so a subclass can supply the code.
        return conn.getResponseCode();
    }
    
    /**
     * Replaced with a new holder at the start of each doSend before addAdvertisingParams reads it.
     */
    AdvertisingIdHolder advertisingIdProvider;
    
    /**
     * 送信先URL構築.
     * 
     * @param compressed 圧縮しているかどうかのフラグ
     * @param timestamp タイムスタンプ
     * @return 送信する際のURL文字列
     */
    String buildUrl(boolean compressed, String timestamp) {
        StringBuilder url = new StringBuilder(256);

        //プロトコル
        url.append(sdkContext.isSecureTransport() ? "https://" : "http://")
                .append(host)
                .append("/api/v1/clb")
                .append("?clSdk=").append("cl-android")
                .append("&clSdkv=").append(sdkVersionText);
        if (null != sdkContext.context) {
            url.append("&clAid=").append(sdkContext.context.getPackageName());
        }
        url.append("&clTs=").append((timestamp))
                .append("&clCmp=").append(compressed ? "1" : "0")
                .append("&clEnc=1");
        return url.toString();
    }
    
    /**
     * Set CLB authentication token.
     * Note: do NOT set "Bearer ".
     * @param token CLB authentication token
     */
    void setAuthToken(String token) {
        // Uses the same monitor as doSend's header block, so a send sees either the old token or
        // the new one.
        synchronized (this) {
            authToken = token;
        }
    }

    /**
     * 共通パラメータを追加する.
     * 
     * @param key パラメータのキー
     * @param value 値
     * @return true:成功 false:失敗
     */
    boolean addBatchParam(String key, String value) {
        // An empty key or value returns false, as does a key that fails either validator. An
        // existing key is overwritten, and true is returned once the put succeeds.
        if (CustomLogUtil.isNotEmpty(key) && CustomLogUtil.isNotEmpty(value)) {
            if (!CustomLogUtil.isValidParamKey(key)) {
                return false;
            }
            if (!CustomLogUtil.isValidPageParamKey(key)) {
                return false;
            }
            ensureBatchParams();
            try {
                synchronized (paramsLock) {
                    commonParams.put(key, value);
                }
                return true;
            } catch (Exception e) {
                CustomLogUtil.logError("batch params 作成失敗（ログの送信処理は継続されます）");
                CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
            }
        }
        return false;
    }

    /**
     * 共通パラメータを削除する.
     *
     * @param key パラメータのキー
     * @return true:成功 false:失敗
     */
    boolean removeBatchParam(String key) {
        // Returns false when the parameters were never created, when the key is empty or invalid,
        // or when the key is absent. Only isValidParamKey is checked here, not the page-key check.
        if (null == commonParams) {
            return false;
        } else if (!CustomLogUtil.isNotEmpty(key)) {
            return false;
        } else if (!CustomLogUtil.isValidParamKey(key)) {
            return false;
        }
        synchronized (paramsLock) {
            return commonParams.remove(key) != null;
        }
    }

    /**
     * 非同期送信.
     * 
     * @param requests JSONリクエスト
     * @param rowids ログのIDs
     * @return true:成功 false:失敗
     */
    boolean sendAsync(final JSONArray requests, final ArrayList<Integer> rowids) {
        // Always returns true; a failure to queue is only logged, and the result of the queued
        // send is not reported back.
        try {
            CustomLogUtil.logDebug("ログ送信処理をキューに追加します");
            // The queued task always sends with isSessionLogin false, so the logout check in
            // doSend never blocks it.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        send(requests, rowids, false);
                    } catch (Throwable e) {
                        CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
                    }
                }
            });
        } catch (Throwable e) {
            CustomLogUtil.logError("ログ送信出来ませんでした");
            // send() clears the flag itself, so it is cleared here only when the task of a queued
            // flush could not be queued.
            if (rowids != null) {
                setSending(false);
            }
        }

        return true;
    }

    /**
     * 送信.
     * 
     * @param jsonrequests JSONリクエスト
     * @param rowids ログのIDs
     * @param isSessionLogin ログインが必要か
     * @return true:成功 false:失敗
     */
    boolean send(JSONArray jsonrequests, ArrayList<Integer> rowids, boolean isSessionLogin) {

        // ret is true whenever doSend returns, whatever it returns; it is false only if an
        // exception escapes. Rows are deleted only when doSend returns true and both the log queue
        // and rowids exist.
        boolean ret;
        try {
            if (doSend(jsonrequests, isSessionLogin)) {
                CustomLogUtil.logDebug("ログ送信に成功したのでデータを削除します");
                if (null != sdkContext.getLogQueue() && null != rowids) {
                    sdkContext.getLogQueue().delete(rowids);
                }
            } else {
                CustomLogUtil.logDebug("ログ送信に失敗したのでデータは削除しません");
            }
            ret = true;
        } catch (Exception ex) {
            CustomLogUtil.logError("ログ送信出来ませんでした");
            ret = false;
        }
        // This is reached on every path, including exceptions, so the flushing flag never stays
        // set after a queued flush (the one that passes row ids and set the flag).
        if (rowids != null) {
            setSending(false);
        }
        return ret;
    }

    /**
     * ログ送信して結果を処理する.
     * 
     * @param jsonrequests JSONリクエスト
     * @param isSessionLogin ログインが必要か
     * @return true:成功 false:失敗
     */
    protected boolean doSend(JSONArray jsonrequests, boolean isSessionLogin) {
        // ret starts true. It becomes false for a 5xx status, for any status below 400 other than
        // 202, when a login is required but there is no access token, and for exceptions before
        // the status is read. For example, 404 keeps true so the rows are deleted, while 200 gives
        // false so they are kept.
        String timestamp = "";
        HttpURLConnection conn = null;
        boolean ret = true;
        // レスポンスの読み込み開始後に例外が起きた場合はステータスによる結果を維持する
        boolean responseReceived = false;
        JSONObject result = null;
        try {
            timestamp = Long.toString(System.currentTimeMillis());
            CustomLogUtil.logDebug("ログ送信処理実行開始 " + timestamp);
            CustomLogUtil.logDebug("送信ログ数: " + Integer.toString(jsonrequests.length()));

            // A new holder is fetched on every send, so the ID reflects the current device
            // setting.
            advertisingIdProvider = new AdvertisingIdHolder();
            advertisingIdProvider.fetchAdvertisingId();
            // 共通パラメータにGoogle Advertising IDを追加
            addAdvertisingParams();
            // 共通パラメータにDUIDを追加
            addDuidParams();

            //JSONの組み立てと文字列化
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("rows", jsonrequests);
                synchronized (paramsLock) {
                    // The common parameters are copied by serializing and reparsing under the
                    // lock, so later changes from other threads cannot alter this body.
                    jobj.put("commondata", new JSONObject(commonParams.toString()));
                }
            } catch (Exception e) {
                CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
            }
            CustomLogUtil.logDebug("送信ログ内容: " + jobj.toString());
            // The body is encoded as UTF-8 before compression.
            byte[] requestBody = jobj.toString().getBytes("UTF-8");
            // Set to false when compression throws, so the raw UTF-8 bytes are sent and both
            // Content-Type and clCmp describe an uncompressed body.
            boolean isCompress = true;
            
            //圧縮
            try {
                // The compression level comes from the SDK context; an invalid level throws here
                // and falls back to the uncompressed path.
                requestBody = compress(requestBody, sdkContext.getCompression());
            } catch (Exception e) {
                isCompress = false;
                CustomLogUtil.logError("ログの圧縮に失敗しました");
                CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
            }

            //送信先決定
            URL url = new URL(app.prefs.ServerUrl.rewrite(buildUrl(isCompress, timestamp)));
            CustomLogUtil.logDebug("送信先URL: " + url.toString());

            //送信
            conn = (HttpURLConnection) url.openConnection();
            // Read timeout of 5000 ms for the response.
            conn.setReadTimeout(5000);

            // Output must be enabled before getOutputStream can write the body.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            //HTTPヘッダの設定
            String contentType = contentType(isCompress);
            conn.setRequestProperty("Content-Type", contentType);

            // User-Agent is set only when the utility returns a non-null value.
            String sysUa = CustomLogUtil.getUserAgent();
            if (null != sysUa) {
                conn.setRequestProperty("User-Agent", sysUa);
            }
            StringBuilder logStrEx = new StringBuilder();
            ArrayList<String> cookies = new ArrayList<String>();
            ArrayList<String> equipmentIds = new ArrayList<String>();
            ArrayList<String> acookies = new ArrayList<String>();

            // Cookie/x-z-equipmentidヘッダ追加
            Map<String, String> bCookie = CustomLogUtil.buildSharedBCookieParams();
            // An entry keyed "B" contributes only its value to x-z-equipmentid; every other entry
            // becomes key=value in Cookie. Example: {B: v1, X: v2} gives x-z-equipmentid v1 and
            // Cookie X=v2, each list joined with ';'.
            for (Map.Entry<String, String> e : bCookie.entrySet()) {
                if (e.getKey().equals("B")) {
                    equipmentIds.add(e.getValue());
                } else {
                    cookies.add(e.getKey() + "=" + e.getValue());
                }
            }

            // A Cookieをヘッダに付与
            String aCookie = fetchAcookie();

            // Headers
            if (!equipmentIds.isEmpty()) {
                String x = CustomLogUtil.joinWithSeparator(equipmentIds, ';');
                conn.setRequestProperty("x-z-equipmentid",x);
                logStrEx.append("[x-z-equipmentid] ")
                        .append(equipmentIds).append('\n');
            }
            if (!cookies.isEmpty()) {
                String x = CustomLogUtil.joinWithSeparator(cookies, ';');
                conn.setRequestProperty("Cookie", x);
                logStrEx.append("[Cookie] ").append(cookies).append('\n');
            }
            // The single A cookie still goes through a list so it is joined and logged the same
            // way as the other headers.
            if (aCookie != null) {
                acookies.add(aCookie);
                String x = CustomLogUtil.joinWithSeparator(acookies, ';');
                conn.setRequestProperty("x-z-yahooj-a-cookie", x);
                logStrEx.append("[x-z-yahooj-a-cookie] ").append(acookies).append('\n');
            }

            //ログインチェック
            String accessToken = CustomLogUtil.getAccessToken2();
            
            // Authorization is sent only over secure transport. A token set through setAuthToken
            // takes priority over the access token, and the debug log masks both tokens.
            if (sdkContext.isSecureTransport()) {
                synchronized (this) {
                    if (CustomLogUtil.isNotEmpty(authToken)) {
                        conn.setRequestProperty("Authorization", "Bearer " + authToken);
                        logStrEx.append("[Authorization] Bearer ***").append('\n');
                    } else if (CustomLogUtil.isNotEmpty(accessToken)) {
                        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                        logStrEx.append("[Authorization] Bearer ***").append('\n');
                    }
                }
            }
            CustomLogUtil.logDebug("送信ヘッダ: " + logStrEx.toString());
            // Checked before any body is written, so a required login without an access token
            // sends nothing and returns false. This happens even when an auth token is set.
            if (isSessionLogin && !CustomLogUtil.isNotEmpty(accessToken)) {
                conn.disconnect();
                CustomLogUtil.logDebug("ログアウト状態なのでログは送信されませんでした。");
                return false;
            }

            result = new JSONObject();
            // The body is written and the stream closed before the status is requested, so the
            // whole request is sent first.
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(requestBody);
            os.close();

            //HTTPのステータスコードを取得
            int status_code = getResponseCode(conn);
            BufferedInputStream responseBody;
            String msg = "";
            CustomLogUtil.logDebug("HTTPレスポンスステータス : " + Integer.toString(status_code));
            // 400 and above is read from the error stream. 5xx marks failure; 4xx logs an error
            // but keeps ret true.
            if (status_code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // リクエストのエラー処理
                if (status_code >= 500) {
                    CustomLogUtil.logError("サーバーでエラーが発生しました");
                    ret = false;
                } else if (status_code >= 400) {
                    CustomLogUtil.logError("リクエストが不正です");
                }
                // Set once a status is known, so a later read or JSON failure keeps the result
                // decided by the status.
                responseReceived = true;
                responseBody = new BufferedInputStream(conn.getErrorStream());
            } else {
                if (status_code != HttpURLConnection.HTTP_ACCEPTED) {
                    CustomLogUtil.logError("リクエストに失敗しました");
                    ret = false;
                }
                responseReceived = true;
                responseBody = new BufferedInputStream(conn.getInputStream());
            }
            //HTTPボディーの読み込み
            byte[] buf = new byte[1024];
            int len;
            // The whole body is decoded once with the platform default charset.
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks until end of stream.
            while ((len = responseBody.read(buf)) != -1) {
                bodyBytes.write(buf, 0, len);
            }
            responseBody.close();
            // Decoded with the platform default charset, not the UTF-8 used for the request.
            msg = new String(bodyBytes.toByteArray());
            CustomLogUtil.logDebug("HTTPレスポンス内容 : " + msg);

            // The status is stored as a string next to the raw body, then passed to publishLog.
            result.put("status", Integer.toString(status_code));
            result.put("response", msg);

            //コールバック
            CustomLogUtil.logDebug("ログを送信したのでコールバックを行います");
            sdkContext.publishLog(result);

            CustomLogUtil.logDebug("ログ送信処理実行終了 " + timestamp);
        } catch (UnknownHostException uhe) {
            if (!responseReceived) {
                ret = false;
            }
            CustomLogUtil.logError("CLBへのデータ送信に失敗しました。存在しないサーバーを指定しています。");
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(uhe));
        } catch (UnsupportedEncodingException uee) {
            if (!responseReceived) {
                ret = false;
            }
            CustomLogUtil.logError("CLBへのデータ送信に失敗しました。サポートしていないエンコーディングが指定されました。");
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(uee));
        } catch (SSLException sslex) {
            if (!responseReceived) {
                ret = false;
            }
            CustomLogUtil.logError("CLBへのデータ送信に失敗しました。SSL証明書が不正です。");
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(sslex));
        } catch (IOException ioe) {
            if (!responseReceived) {
                ret = false;
            }
            CustomLogUtil.logError("CLBへのデータ送信に失敗しました");
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(ioe));
        } catch (JSONException je) {
            if (!responseReceived) {
                ret = false;
            }
            CustomLogUtil.logError("CLBへのデータ送信に失敗しました");
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(je));
        } catch (Exception ex) {
            if (!responseReceived) {
                ret = false;
            }
            CustomLogUtil.logError("CLBへのデータ送信に失敗しました");
            CustomLogUtil.logError(CustomLogUtil.getStackTraceString(ex));
        } finally {
            // Runs on every path, including the early return for a missing login.
            if (null != conn) {
                conn.disconnect();
            }
        }
        return ret;
    }
    
    /**
     * gzip圧縮を行う.
     * 
     * @param data 圧縮対象
     * @param level 圧縮レベル
     * @return 圧縮されたデータ
     * @throws IOException 例外
     */
    byte[] compress(byte[] data, final int level) throws IOException {
        // The anonymous subclass sets the protected deflater's level in its initializer because
        // GZIPOutputStream has no constructor that takes a level. A level outside the range
        // Deflater accepts throws IllegalArgumentException.
        CustomLogUtil.logDebug("ログ圧縮レベル: " + Integer.toString(level));
        ByteArrayOutputStream bst = new ByteArrayOutputStream(data.length);
        GZIPOutputStream gzos = new GZIPOutputStream(bst) {
            {
                this.def.setLevel(level);
            }
        };
        gzos.write(data);
        // close finishes the deflate stream and writes the gzip trailer; it must happen before
        // toByteArray or the data would be cut short.
        gzos.close();
        bst.close();
        
        return bst.toByteArray();
    }

    /**
     * 送信先CLBホスト名の設定
     * @param h ホスト名
     */
    void setHost(String h) {
        // A null or empty name, or the word "production", selects the default host.
        host = (CustomLogUtil.isNotEmpty(h) && !h.equals("production")) ? h : "collector.example";
    }

    /**
     * 共通パラメータが未作成の場合のみ初期化する.
     */
    private void ensureBatchParams() {
        // The lock order is this first and then paramsLock, the same order initBatchParams uses,
        // and the null check under both locks means only the first caller initializes.
        synchronized (this) {
            synchronized (paramsLock) {
                if (null == commonParams) {
                    initBatchParams();
                }
            }
        }
    }

    /**
     * 共通パラメータの初期化.
     */
    synchronized void initBatchParams() {
        // Replaces commonParams with a new object, dropping keys added through addBatchParam,
        // advertising ID or DUID. An exception stops filling at that key but keeps the keys
        // already put.
        synchronized (paramsLock) {
            commonParams = new JSONObject();
            try {
                //timezone offset
                commonParams.put("_cl_tzos", CustomLogUtil.getTimeZoneOffsetHours());
                //sdkのバージョン
                commonParams.put("_cl_version", sdkVersion);
                commonParams.put("_vc", Integer.toString(CustomLogger.getSdkVersionCode()));
                //コンテンツの種類
                commonParams.put("apptype", "app");
                //デバイスOSの種類
                commonParams.put("_os", "android");
                //デバイスのOSバージョン
                commonParams.put("_osv", Build.VERSION.RELEASE);
                //アプリの名前・バージョン
                if (null != sdkContext.context) {
                    commonParams.put("_an", CustomLogUtil.getAppName(sdkContext.context));
                    commonParams.put("_av", CustomLogUtil.getAppVersionCode(sdkContext.context));
                    // App name and version code are joined with no separator, e.g. name App and
                    // code 12 give App12.
                    commonParams.put("_cl_pn", CustomLogUtil.getAppName(sdkContext.context) + CustomLogUtil.getAppVersionCode(sdkContext.context));
                    commonParams.put("aid", sdkContext.context.getPackageName());
                }
                commonParams.put("appv", CustomLogUtil.getAppVersion());
                //デバイスの製造元
                commonParams.put("_dm", Build.MANUFACTURER);
                //デバイス名
                commonParams.put("_dl", Build.MODEL);
                commonParams.put("_dv", Build.DEVICE);
                //デバイスの画面サイズ
                commonParams.put("_sr", CustomLogUtil.getScreenSize());
                //SIMのモバイルネットワークコード
                commonParams.put("_mnc", CustomLogUtil.getMnc());
                //SIMのモバイルカントリーコード
                commonParams.put("_mcc", CustomLogUtil.getMcc());
                //通信手段
                commonParams.put("_nt", CustomLogUtil.getPhoneTypeName());
                //言語
                commonParams.put("_lo", Locale.getDefault().getLanguage());
                //国
                commonParams.put("_dc", Locale.getDefault().getCountry());
                //Google Play Service のバージョン
                commonParams.put("_gpv", CustomLogUtil.getGooglePlayVersion());
                //デバイスの画角にたいするdpi比率係数(dpr: device pixel ratio)
                String dpr = CustomLogUtil.getDensity();
                commonParams.put("dpr", dpr);
            } catch (Exception e) {
                CustomLogUtil.logError("batch params 作成失敗（ログの送信処理は継続されます）");
                CustomLogUtil.logError(CustomLogUtil.getStackTraceString(e));
            }
        }
    }
    
    /**
     * The CLB authentication token set through setAuthToken, or null.
     */
    String getAuthToken() {
        // Read under the same monitor setAuthToken writes under.
        synchronized (this) {
            return authToken;
        }
    }

    /**
     * Clear CLB authentication token.
     */
    void clearAuthToken() {
        // Once cleared, doSend falls back to the access token for the Authorization header.
        synchronized (this) {
            authToken = null;
        }
    }
}
