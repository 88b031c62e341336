package jp.co.weltalin.android.yas.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BufferDatabase_Impl extends BufferDatabase {
  private volatile LogDao _logDao;

  @Override
  protected r0.h_2 i(n0.f_2 configuration) {
    final n0.s_2 _openCallback = new n0.s_2(configuration, new n0.s_2.b_2(1) {
      @Override
      public void a(r0.g_2 _db) {
        // Column definitions here must match the expected layout checked in g below, or that check
        // reports a mismatch.
        _db.j("CREATE TABLE IF NOT EXISTS `logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `log` TEXT, `process_state` INTEGER NOT NULL, `created_date` INTEGER NOT NULL)");
        _db.j("CREATE INDEX IF NOT EXISTS `index_logs_process_state` ON `logs` (`process_state`)");
        _db.j("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here is the same string passed first to the callback
        // constructor below; change both together.
        _db.j("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3003e619953ce889cb0bdb74ebb65db9')");
      }

      @Override
      public void b(r0.g_2 _db) {
        // Dropping logs discards every buffered row before the callbacks run.
        _db.j("DROP TABLE IF EXISTS `logs`");
        final List<n0.q_2.b_2> _callbacks = BufferDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      public void c(r0.g_2 _db) {
        final List<n0.q_2.b_2> _callbacks = BufferDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(r0.g_2 _db) {
        // The handle is stored before w runs and before any callback fires, so both already see
        // it.
        BufferDatabase_Impl.this.a = _db;
        BufferDatabase_Impl.this.w(_db);
        final List<n0.q_2.b_2> _callbacks = BufferDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(r0.g_2 _db) {
      }

      @Override
      public void f(r0.g_2 _db) {
        p0.b_2.a(_db);
      }

      @Override
      public n0.s_2.c_2 g(r0.g_2 _db) {
        // Expected layout of logs, compared with what the file actually contains; on mismatch both
        // descriptions go into the message.
        final HashMap<String, p0.e_2.a_2> _columnsLogs = new HashMap<String, p0.e_2.a_2>(4);
        _columnsLogs.put("id", new p0.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsLogs.put("log", new p0.e_2.a_2("log", "TEXT", false, 0, null, 1));
        _columnsLogs.put("process_state", new p0.e_2.a_2("process_state", "INTEGER", true, 0, null, 1));
        _columnsLogs.put("created_date", new p0.e_2.a_2("created_date", "INTEGER", true, 0, null, 1));
        final HashSet<p0.e_2.c_2> _foreignKeysLogs = new HashSet<p0.e_2.c_2>(0);
        final HashSet<p0.e_2.e_3> _indicesLogs = new HashSet<p0.e_2.e_3>(1);
        // This index backs the process_state lookups and updates in LogDaoImpl.
        _indicesLogs.add(new p0.e_2.e_3("index_logs_process_state", false, Arrays.asList("process_state"), Arrays.asList("ASC")));
        final p0.e_2 _infoLogs = new p0.e_2("logs", _columnsLogs, _foreignKeysLogs, _indicesLogs);
        final p0.e_2 _existingLogs = p0.e_2.a(_db, "logs");
        if (! _infoLogs.equals(_existingLogs)) {
          return new n0.s_2.c_2(false, "logs(jp.co.weltalin.android.yas.core.BufferLogs).\n"
                  + " Expected:\n" + _infoLogs + "\n"
                  + " Found:\n" + _existingLogs);
        }
        return new n0.s_2.c_2(true, null);
      }
    }, "3003e619953ce889cb0bdb74ebb65db9", "372ae7a7567db603edca64abe8850816");
    final r0.h_2.b_2 _sqliteConfig = r0.h_2.b_2.a(configuration.a)
        .d(configuration.b)
        .c(_openCallback)
        .b();
    final r0.h_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.c_2 h() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // logs is the only table observed; there are no shadow tables or views.
    return new androidx.room.c_2(this, _shadowTablesMap, _viewTables, "logs");
  }

  @Override
  public List<o0.b_2> k(Map<Class<? extends o0.a_2>, o0.a_2> autoMigrationSpecs) {
    return new ArrayList<o0.b_2>();
  }

  @Override
  public Set<Class<? extends o0.a_2>> p() {
    return new HashSet<Class<? extends o0.a_2>>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // LogDao needs no type converters, but it is still listed.
    _typeConvertersMap.put(LogDao.class, LogDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Lazy creation with a second check under the lock, so two threads never build two LogDaoImpl;
  // the volatile field lets the unlocked read see a fully built one.
  @Override
  LogDao getLogDao() {
    if (_logDao != null) {
      return _logDao;
    } else {
      synchronized(this) {
        if(_logDao == null) {
          _logDao = new LogDaoImpl(this);
        }
        return _logDao;
      }
    }
  }
}
