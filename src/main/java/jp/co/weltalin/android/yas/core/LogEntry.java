/*
 * Plain holder for one buffered log row: its id, text, processing state and creation time in
 * milliseconds. The id stays 0 until setId is called, and an id of 0 makes the DAO insert assign a
 * new row id.
 */
package jp.co.weltalin.android.yas.core;

class LogEntry {
    void setId(long id) {
        mId = id;
    }

    long getId() { return mId; }
    long getCreatedDate() { return mCreatedDate; }
    String getLog() { return mLog; }
    int getProcessState() { return mProcessState; }

    /**
     * The id is not a constructor argument; a new entry keeps id 0 until the database or the
     * caller sets it.
     */
    LogEntry(String log, int processState, long createdDate) {
        mLog = log;
        mProcessState = processState;
        mCreatedDate = createdDate;
    }

    @Override
    public String toString() {
        return "id = " + mId + ", " +
                "log = " + mLog + ", " +
                "mProcessState = " + mProcessState + ", " +
                "mCreatedDate = " + mCreatedDate;
    }

    private long mId;
    private String mLog;
    private int mProcessState;
    private long mCreatedDate;
}
