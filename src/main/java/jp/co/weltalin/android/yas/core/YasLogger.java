/*
 * Process-wide entry point for logging, backed by one static EventSender created together with the
 * singleton. getInstance must run first, because the private constructor is the only way to get an
 * instance and it sets up the backend. Each send and flush catches any Throwable and logs it, so
 * logging errors never reach the caller.
 */
package jp.co.weltalin.android.yas.core;

import android.content.Context;

public class YasLogger {

    private static volatile EventSender backend;
    private static YasLogger instance = null;

    private YasLogger() {
    }

    /**
     * Synchronized so two threads cannot create two instances; the backend is created once and
     * shared by every caller.
     */
    public static synchronized YasLogger getInstance() {
        if (instance == null) {
            instance = new YasLogger();
        }
        if (backend == null) {
            backend = new CoreLogger();
        }
        return instance;
    }

    void sendBuffered() {
        try {
            backend.flush();
        } catch (Throwable e) {
            CoreLog.error("バッファリングされたログの送信処理に失敗しました。");
            CoreLog.printStackTrace(e);
        }
    }

    void init(Context context) {
        backend.initialize(context);
    }

    /**
     * Errors while resetting the backend are ignored.
     */
    void close() {
        try {
            backend.reset();
        } catch (Throwable e) {
            // pass
        }
    }

    public String getBcookie() {
        return backend.getSessionId();
    }

    public String getEICookie() {
        return backend.getUserId();
    }

    /**
     * Routes to the backend's sendError, while sendLogImmediately routes to sendEvent.
     */
    public void sendLog(String category, String action, String label, String value) {
        try {
            backend.sendError(category, action, label, value);
        } catch (Throwable e) {
            CoreLog.error("ログの送信に失敗しました。");
            CoreLog.printStackTrace(e);
        }
    }

    public void sendLogImmediately(String category, String action, String label, String value) {
        try {
            backend.sendEvent(category, action, label, value);
        } catch (Throwable e) {
            CoreLog.error("ログの即時送信に失敗しました。");
            CoreLog.printStackTrace(e);
        }
    }

}
