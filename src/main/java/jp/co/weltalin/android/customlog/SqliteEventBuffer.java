/*
 * Buffers log entries in the SQLite table EventLog of the "CustomLogger" database and keeps it
 * capped at a row limit clamped to 5..256. The constructor opens the database, compiles the insert
 * and count statements and starts the queue thread. add only offers entries to the in-memory
 * queue, while persist writes a row through insertEntry and sets flushPending. prepareToFlush
 * turns up to 40 of the lowest-ID rows into JSON and collects their IDs for delete. When a
 * database call fails, the code calls cleanup and then recover, which closes the database and
 * switches the configuration to its fallback queue.
 */
package jp.co.weltalin.android.customlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite-backed event buffer.
 */
class SqliteEventBuffer extends AbstractEventBuffer {
    /**
     * Removes the old RowCount table and triggers, then creates EventLog with an auto-increment ID
     * and a timestamp index used by trim. onCreate runs all of these statements, while onUpgrade
     * repeats only the drops.
     */
    private static final String[] SCHEMA_STATEMENTS =
            {"DROP TABLE IF EXISTS RowCount;",
             "DROP TRIGGER IF EXISTS test_trigger_update;",
             "DROP TRIGGER IF EXISTS test_trigger_del;",
             "CREATE TABLE IF NOT EXISTS EventLog " +
                 "(ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                 "TIMESTAMP INTEGER, " +
                 "TIMESTAMP_MS INTEGER, " +
                 "ETYPE INTEGER, " +
                 "HIERARCHYID INTEGER, " +
                 "ASID TEXT," +
                 "PAGEPARAMS TEXT, " +
                 "LINKDATA TEXT, " +
                 "CLICKINFO TEXT, " +
                 "LOGLEVEL INTEGER, " +
                 "RESERVED TEXT);",
             "CREATE INDEX IF NOT EXISTS eventlog_ts_idx ON EventLog (timestamp ASC);"
        };

    /**
     * Returns the shared array itself, so writing to it would change what onCreate executes.
     */
    static String[] getSchema() {
        return SCHEMA_STATEMENTS;
    }

    private SQLiteDatabase database = null;
    private DatabaseHelper dbHelper = null;

    private SQLiteStatement insertStatement = null;
    private SQLiteStatement countStatement = null;
    private int maxRows;
    /**
     * Set to true in the constructor and to false in cleanup. isReady checks the database handle,
     * not this flag.
     */
    private boolean ready = false;

    /**
     * The entry is not read, so the RESERVED column always receives an empty JSON object's text.
     */
    private static String buildReservedJson(LogEntry entry) {
        JSONObject json = new JSONObject();
        return json.toString();
    }

    @Override
    public void cleanup() {
        try {
            // After the queue is cleared and a DUMMY entry is offered, the database is closed and
            // the references are set to null. From then on, isReady returns false and every
            // database method returns early.
            running = false;
            if (queue != null) {
                queue.clear();
            }

            LogEntry dummy = new LogEntry();
            dummy.populate(LogEntry.EventType.DUMMY, 0,null,null,null,null);

            add(dummy);

            if (database != null && database.isOpen()) {
                database.close();
            }

            ready = false;

            database = null;
            dbHelper = null;
        } catch (Exception e) {
            CustomLogUtil.logException("CustomLogSQLiteEventBuffer.cleanup", e);
        }
    }

    @Override
    public void delete(ArrayList<Integer> ids) {
        try {
            if(!isReady()) {
                return;
            }
            // For example, the IDs [3,4] become the clause "rowid IN (" + joined IDs + ")". A
            // failure closes the buffer and switches to the fallback queue.
            String idString = CustomLogUtil.joinWithSeparator(ids, ',');
            String whereClause = "rowid IN (" + idString + ")";
            database.delete("EventLog", whereClause, null);
        } catch (Exception e) {
            cleanup();
            recover();
            CustomLogUtil.logException("CustomLogSQLiteEventBuffer.delete", e);
        }
    }

    @Override
    public void add(LogEntry event) {
        // Entries are dropped when the queue has not been created.
        if (this.queue == null || event == null) {
            return;
        }
        this.queue.offer(event);
    }

    /**
     * 送信用イベントバッファの準備
     * @param eventList イベントのリスト（在庫）
     * @param deleteBuffer 削除すべきインデクスのリスト
     * @param flushUnprocessedLogs 未使用
     */
    @Override
    public void prepareToFlush(JSONArray eventList, ArrayList<Integer> deleteBuffer, int flushUnprocessedLogs) {
        Cursor cursor = null;
        try{
            if(! isReady()){
                return;
            }
            // At most 40 rows are read per call; any remaining rows stay in the table for the next
            // call.
            int flushlimit = 40;

            String sql = "SELECT ID, TIMESTAMP, TIMESTAMP_MS, ETYPE, HIERARCHYID, ASID, PAGEPARAMS, LINKDATA, CLICKINFO, LOGLEVEL, RESERVED FROM EventLog ORDER BY ID ASC";

            cursor = database.rawQuery(sql, null);
            if(cursor == null){
                return;
            }
            // On an empty table the cursor is already after the last row, so the loop does not run
            // and processed stays 0.
            cursor.moveToFirst();

            int processed = 0;
            while (!cursor.isAfterLast() && processed < flushlimit) {
                final long   id        = cursor.getLong(0);
                final long   tstamp    = cursor.getLong(1);
                final int    tstamp_ms = cursor.getInt(2);
                final long   ev        = cursor.getLong(3);
                final long   hierarchy = cursor.getLong(4);
                // The LOGLEVEL column is read but its value is not used.
                cursor.getLong(9);
                final String scaid     = cursor.getString(5);
                final String pData     = cursor.getString(6);
                final String lData     = cursor.getString(7);
                final String cData     = cursor.getString(8);
                final String reserved  = cursor.getString(10);

                // The RESERVED text is parsed only so that malformed JSON gets logged; the row is
                // still sent either way.
                if (reserved != null) {
                    try {
                        new JSONObject(reserved);
                    } catch (JSONException e) {
                        CustomLogUtil.logException("CustomLogSQLiteEventBuffer.prepareToFlush(1st)", e);
                    }
                }
                int type = (int) ev;
                // A stored type outside the EventType ordinals, for example 99, is read as EVENT.
                if (type < 0 || type > LogEntry.EventType.values().length - 1) {
                    type = LogEntry.EventType.EVENT.ordinal();
                }

                CustomLogPageData parsedPageParams = CustomLogPageData.fromJSON(pData);
                LinkDataList parsedLinkData = LinkDataList.fromJson(lData);
                CustomLogParams parsedClickData = CustomLogParams.fromJson(cData);


                LogEntry le = new LogEntry();
                le.populate(LogEntry.EventType.values()[type],
                            hierarchy, scaid, parsedPageParams, parsedLinkData, parsedClickData);

                le.timeSeconds = String.valueOf(tstamp);
                le.timeMillis = String.valueOf(tstamp_ms);
                // Milliseconds since the epoch are rebuilt from the two columns, e.g. 12 s and 345
                // ms give 12345.
                le.unixTime = String.valueOf(tstamp * 1000 + tstamp_ms);
                parsedPageParams._put("_ts", le.timeSeconds);
                parsedPageParams._put("_ms", le.timeMillis);

                eventList.put(le.toJson());
                // The row ID goes into deleteBuffer as the same int that the rowid filter in
                // delete expects.
                deleteBuffer.add((int)id);
                cursor.moveToNext();
                processed++;
            }
            
            cursor.close();
            // flushPending is cleared only when no row was read, so a full 40-row batch leaves it
            // set for another pass.
            if(processed == 0){
                flushPending = false;
            }
        }catch (Exception e){
            // The cursor is closed before cleanup so that it is not left open against a database
            // that is about to be closed.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cleanup();
            recover();
            CustomLogUtil.logException("CustomLogSQLiteEventBuffer.prepareToFlush(2nd)", e);
        }
    }

    @Override
    public void persist(LogEntry event) {
        insertEntry(event);
    }

    @Override
    public boolean isReady(){
        // An error is logged on every call made while the database is closed.
        if(database == null || !database.isOpen()){
            CustomLogUtil.logError("SQLite not open but attempt to access made.");
            return false;
        }
        return true;
    }

    @Override
    public boolean isFull() {
        // getRowCount reports 0 when the database is not open, so a closed buffer never reports
        // itself full.
        return getRowCount() >= maxRows;
    }

    @Override
    public void recover() {
        config.initFallbackQueue();
    }

    /* delete rows over limit */
    @Override
    public void trim() {
        try{

            if(!isReady()){
                return;
            }

            // trim removes the oldest rows by timestamp, e.g. 260 rows with maxRows 256 delete 4
            // rows. Rows with the same second have no defined order among them.
            int nrows = getRowCount();

            if(nrows <= maxRows) {
                return;
            }

            int toDelete = nrows - maxRows;
            String whereClause = "rowid IN (SELECT rowid FROM EventLog ORDER BY timestamp ASC LIMIT " + toDelete + ")";
            database.delete("EventLog", whereClause, null);
        } catch (Exception e) {
            cleanup();
            recover();
            CustomLogUtil.logException("CustomLogSQLiteEventBuffer.trim", e);
        }
    }

    /*
     * Inserts the event into the EventLog table.
     */
    synchronized public void insertEntry(LogEntry event) {
        try {
            if(!isReady() || insertStatement == null){
                return;
            }

            // timeSeconds and timeMillis must be numeric strings. A NumberFormatException is not a
            // SQLException, so it is not caught here.
            insertStatement.bindLong(1, Long.valueOf(event.timeSeconds));
            insertStatement.bindLong(2, Long.valueOf(event.timeMillis));
            insertStatement.bindLong(3, event.type.ordinal());
            insertStatement.bindLong(4, Long.valueOf(event.hierarchyId));
            if (event.psid != null) {
                insertStatement.bindString(5, event.psid);
            } else {
                insertStatement.bindNull(5);
            }

            String serializedPageParams = "";
            String serializedLinkData = "";
            String serializedClickData = "";

            if(event.pageData != null){serializedPageParams = event.pageData.toJSON();}
            if(event.linkData != null){serializedLinkData = event.linkData.toJsonArray().toString();}
            if(event.clickData != null){serializedClickData = event.clickData.toJSON();}

            insertStatement.bindString(6, serializedPageParams);
            insertStatement.bindString(7, serializedLinkData);
            insertStatement.bindString(8, serializedClickData);
            // Index 9 (LOGLEVEL) is not bound in this method.
            insertStatement.bindString(10, buildReservedJson(event));
            insertStatement.executeInsert();
            // Each successful insert sets flushPending, marking that prepareToFlush has rows to
            // read.
            flushPending = true;
            CustomLogUtil.logDebug("SQLite への INSERT 完了");
        } catch(SQLException e) {
            cleanup();
            recover();
            CustomLogUtil.logException("CustomLogSQLiteEventBuffer.appendToDB", e);
        }
    }

    /*
     * Counts the number of rows in the logger table
     */
    synchronized int getRowCount() {
        // Returns 0 when the database is closed, when there is no compiled statement or when the
        // query fails, so these cases all look like an empty table to isFull and trim.
        if(! isReady() || countStatement == null){
            return 0;
        }

        long c = 0;
        try {
            c = countStatement.simpleQueryForLong();
        }catch (SQLiteException e){
            CustomLogUtil.logException("CustomLogSQLiteEventBuffer.getRowCount", e);
            return 0;
        }
        return (int)c;
    }

    /* SQLiteOpenHelper for the CustomLogger database. */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context context;


        public DatabaseHelper(Context context){
            super(context, "CustomLogger",
                    null,
                    1);

            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            int i = 0;
            // Runs only when the database file is first created, so the schema is applied on a
            // fresh install.
            for(i = 0; i < getSchema().length; i++) {
                db.execSQL(getSchema()[i]);
            }

            SharedPreferences prefs = context.getSharedPreferences("yssens_preferences", 0);
            String checkFlg = prefs.getString("makedb", "");
            // CustomLogPrivate is marked ready only while the "makedb" preference is not "1". If
            // the database is created again after that flag was stored, setReady is not called.
            if (!checkFlg.equals("1")){

                CustomLogPrivate.getInstance().setReady(true);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("makedb", "1");
                editor.apply();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
            db.execSQL("DROP TABLE IF EXISTS RowCount;");
            db.execSQL("DROP TRIGGER IF EXISTS test_trigger_update;");
            db.execSQL("DROP TRIGGER IF EXISTS test_trigger_del;");
        }
    }

    /**
     * The limit is clamped, e.g. 3 becomes 5 and 1000 becomes 256.
     */
    public SqliteEventBuffer(int limit) {
        try {
            this.maxRows = limit;
            if (this.maxRows < 5) {
                this.maxRows = 5;
            } else if (this.maxRows > 256) {
                this.maxRows = 256;
            }

            // The setup runs under the same lock as insertEntry and getRowCount, so the statements
            // are complete before those methods use them.
            synchronized (this) {
                dbHelper = new DatabaseHelper(CustomLogPrivate.getInstance().context);
                database = dbHelper.getWritableDatabase();
                insertStatement = database.compileStatement("INSERT INTO EventLog (ID, TIMESTAMP, TIMESTAMP_MS, ETYPE, HIERARCHYID,ASID, PAGEPARAMS, LINKDATA, CLICKINFO, LOGLEVEL, RESERVED) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                countStatement = database.compileStatement("SELECT COUNT(id) FROM EventLog");
                ready = true;
            }
            running = true;

            // running must be true before the queue thread starts. If setup fails, the catch
            // leaves database null and running false, so the buffer stays unready.
            startQueueThread();
        } catch (Exception e){
            database = null;
            running = false;
            CustomLogUtil.logException("CustomLogSQLiteEventBuffer.CustomLogSQLiteEventBuffer", e);
        }
    }
}
