/*
 * Declares the Room database for the log buffer and exposes its one DAO.
 */
package jp.co.weltalin.android.yas.core;

abstract class BufferDatabase extends androidx.room.RoomDatabase {
    abstract LogDao getLogDao();
}
