/*
 * Holds one process-wide Room database and its DAO in static fields, guarded by the class lock.
 * open builds the database only when none is open, and close shuts it and clears both fields so a
 * later open can rebuild it. Until open succeeds, or after close, every query returns null and
 * every write does nothing.
 */
package jp.co.weltalin.android.yas.core;

import android.content.Context;

import java.io.IOException;
import java.util.List;

class LogDatabaseHolder {
    private static BufferDatabase database = null;
    private static LogDao logDao = null;

    static synchronized List<LogEntry> queryLogsByState(int processState) {
        if (logDao != null) {
            return logDao.getLogsByProcessState(processState);
        }
        return null;
    }

    static synchronized void reset() {
        database = null;
        logDao = null;
    }

    static synchronized void updateState(int processState, List<Long> ids) {
        if (logDao != null) {
            logDao.updateProcessState(processState, ids);
        }
    }

    /**
     * A negative limit is ignored; 0 passes and asks to keep no rows.
     */
    static synchronized void trimLogs(long limit) {
        if (logDao != null && limit >= 0) {
            logDao.trimLogs(limit);
        }
    }

    static synchronized void open(Context context) {
        // A second open while the database exists is ignored, so the first context's database
        // stays in use.
        if (context != null && database == null) {
            database = androidx.room.Room.databaseBuilder(context, BufferDatabase.class, BUFFER_DB_NAME).build();
            logDao = database.getLogDao();
        }
    }

    static synchronized void deleteLogs(List<Long> ids) {
        if (logDao != null) {
            logDao.deleteByIds(ids);
        }
    }

    static synchronized List<Long> insertLogs(List<LogEntry> events) {
        if (logDao != null) {
            return logDao.insertLogs(events);
        }
        return null;
    }

    /**
     * reset runs only after a successful close; if close throws, the fields still point at the old
     * database.
     */
    static synchronized void close() throws IOException {
        if (database != null) {
            database.close();
            reset();
        }
    }

    private static final String BUFFER_DB_NAME = "yasbuffer";

}
