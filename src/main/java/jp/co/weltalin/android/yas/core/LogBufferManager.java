/*
 * Wraps LogStorage with error handling and the processing-state protocol for buffered logs. New
 * logs are stored in state 0. fetchLogs returns the state-0 logs and, unless readOnly, marks them
 * state 1 so a second fetch skips them. After sending, the caller either deletes the ids or rolls
 * them back to state 0. initialize must succeed before any other call, because every other method
 * uses storage.
 */
package jp.co.weltalin.android.yas.core;

import android.content.Context;

import java.util.Date;
import java.util.List;

class LogBufferManager {
    private static final int DEFAULT_MAX_LOGS = 300;

    private LogStorage storage;

    /**
     * Not wrapped in a try block, so storage errors reach the caller, and a null storage throws.
     */
    List<Long> insert(List<String> events) {
        return storage.insertLogs(events);
    }

    /**
     * Only the state filter drives the result; previousIds and the two dates do not affect the
     * query.
     */
    List<LogEntry> fetchLogs(List<Long> previousIds, Date previousCreatedDate, Date currentCreatedDate, boolean readOnly) {
        final int STATE_PROCESSING = 1;
        final int STATE_LAZY = 0;
        List<LogEntry> logs = storage.getLogsByState(STATE_LAZY);
        // The state is updated only for a non-empty result, which avoids an UPDATE with an empty
        // id list.
        if(!readOnly && logs != null && logs.size() != 0) {
            storage.updateStateFor(STATE_PROCESSING, logs);
        }
        return logs;
    }

    void release() {
        try {
            storage.close();
        } catch (Throwable e) {
            CoreLog.error("バッファのクローズに失敗しました。");
            CoreLog.printStackTrace(e);
        }
    }

    /**
     * Opening the shared database can fail, for example on a bad context; the failure is turned
     * into false, and storage then stays null.
     */
    boolean initialize(Context context) {
        try {
            storage = new LogStorage(context);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Keeps the 300 newest rows by created_date, whatever their state; failures are only logged.
     */
    void trimOldLogs() {
        try {
            storage.trimLogs(maxSize);
        } catch (Throwable e) {
            CoreLog.error("バッファ削除に失敗しました。");
            CoreLog.printStackTrace(e);
        }
    }

    boolean deleteLogs(List<Long> SucceededEvents) {
        try {
            storage.deleteLogs(SucceededEvents);
        } catch (Throwable e) {
            CoreLog.error("バッファからログの削除に失敗しました。");
            CoreLog.printStackTrace(e);
            return false;
        }
        return true;
    }

    List<LogEntry> fetchPendingLogs(List<Long> previousIds) {
        return fetchLogs(previousIds, null, null, false);
    }

    /**
     * Puts the given ids back into state 0 so the next fetch picks them up again; on failure those
     * logs may stay stuck in state 1.
     */
    boolean rollbackLogs(List<Long> previousIds) {
        try {
            final int STATE_LAZY = 0;
            storage.updateState(STATE_LAZY, previousIds);
        } catch (Throwable e) {
            CoreLog.error("ロールバック処理に失敗しました。ログを数件ロストした可能性があります。");
            CoreLog.printStackTrace(e);
            return false;
        }
        return true;
    }

    private int maxSize = DEFAULT_MAX_LOGS;
}
