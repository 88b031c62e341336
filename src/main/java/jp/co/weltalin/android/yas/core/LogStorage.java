/*
 * Turns raw event strings into state-0 entries stamped with the current time and passes every
 * storage call to LogDatabaseHolder. Constructing an instance opens the shared database, and close
 * shuts it for every LogStorage.
 */
package jp.co.weltalin.android.yas.core;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class LogStorage {
    static final int STATE_LAZY = 0;

    List<Long> insertLogs(List<String> events) {
        List<LogEntry> logs = new ArrayList<LogEntry>();
        for(String event : events) {
            LogEntry entry = createLogEntry(event);
            logs.add(entry);
        }
        // An empty input skips the database and returns an empty list; if the database is not
        // open, the holder returns null.
        return logs.size() == 0 ? new ArrayList<Long>() : LogDatabaseHolder.insertLogs(logs);
    }

    LogEntry createLogEntry(String event) {
        // Each entry reads the clock separately, so entries of one batch may get different
        // timestamps.
        long createdDate = System.currentTimeMillis();
        return new LogEntry(event, STATE_LAZY, createdDate);
    }

    void updateState(int processState, List<Long> eventIds) {
        LogDatabaseHolder.updateState(processState, eventIds);
    }

    List<LogEntry> getLogsByState(final int processState) {
        return LogDatabaseHolder.queryLogsByState(processState);
    }

    /**
     * The logs are reduced to their ids; an empty list skips the update.
     */
    void updateStateFor(int processState, List<LogEntry> logs) {
        List<Long> ids = new ArrayList<Long>();
        for(LogEntry log : logs) {
            ids.add(log.getId());
        }
        if (ids.size() > 0) {
            updateState(processState, ids);
        }
    }

    void close() throws IOException {
        LogDatabaseHolder.close();
    }

    void trimLogs(long limit) {
        LogDatabaseHolder.trimLogs(limit);
    }

    void deleteLogs(List<Long> ids) {
        LogDatabaseHolder.deleteLogs(ids);
    }

    /**
     * Opening is delegated to the shared holder, so a second instance reuses the database the
     * first one opened.
     */
    LogStorage(Context context) {
        LogDatabaseHolder.open(context);
    }

}
