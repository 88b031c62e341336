/*
 * Declares the log-buffer queries that the Room implementation fills in, plus a trim operation
 * built from two of them.
 */
package jp.co.weltalin.android.yas.core;

import java.util.List;

abstract class LogDao {

    abstract List<Long> insertLogs(List<LogEntry> events);

    abstract List<LogEntry> getLogsByProcessState(int state);

    abstract void deleteByIds(List<Long> ids);

    abstract void updateProcessState(int processState, List<Long> ids);

    abstract List<Long> getLatestIds(long size);

    // Keeps only the newest "limit" logs and deletes the rest.
    void trimLogs(long limit) {
        // The newest ids must be read first, because the delete keeps exactly that list.
        List<Long> newestIds = getLatestIds(limit);
        deleteAllExcept(newestIds);
    }

    abstract void deleteAllExcept(List<Long> newestIds);
}
