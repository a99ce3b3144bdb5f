/*
 * Supplies the Room database behind PassportDatabase. createOpenHelper wraps a RoomOpenHelper
 * whose delegate creates and drops the six tables, forwards lifecycle events to the registered
 * callbacks, and after a migration checks each table against TABLE_COLUMNS. The invalidation
 * tracker and clearAllTables both work from the same TABLES list. Each DAO getter builds its
 * implementation on first use, bound to this database, and caches it in a volatile field, so every
 * caller shares one instance per DAO.
 */
package cn.jalnevan.passport.db.room;

import android.database.Cursor;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.data.dao.FavoriteDaoImpl;
import app.data.dao.FavoriteDao;
import app.data.dao.FingerprintDaoImpl;
import app.data.dao.MetaDao;
import app.data.dao.MetaDaoImpl;
import app.data.dao.PasswordDao;
import app.data.dao.PasswordDaoImpl;
import app.data.dao.FingerprintDao;
import app.data.dao.TagDao;
import app.data.dao.TagDaoImpl;
import app.data.dao.UrlDao;
import app.data.dao.UrlDaoImpl;

/**
 * Written by hand in the form room-compiler 2.6.1 generates (Room finds it by name from
 * Room.databaseBuilder(..., PassportDatabase.class, ...)). The tree has no Room annotations, so the
 * schema is the one the DAO implementations and DatabaseMigrations imply, at version 18:
 * password, urls, tags, meta, favorites, d_fingerprints.
 *
 * The identity hash is this file's own (the original build's is unknown), so a file written by
 * the original build is refused by Room's identity check. Schema validation after a migration
 * checks that each table holds the columns the DAOs read and write; column types and defaults are
 * not compared, because files that grew through the migrations carry the older tables' declarations.
 */
public final class PassportDatabase_Impl extends PassportDatabase {
  /**
   * Given to the delegate; Room compares it with the file's stored version and runs the builder's
   * migrations when the file is older.
   */
  static final int VERSION = 18;

  /**
   * Stored in room_master_table when the tables are created, and passed below as both the expected
   * and the legacy hash, so a file holding any other hash is refused when opened.
   */
  static final String IDENTITY_HASH = "36d2497e2edb05087c0b419d3d9c3efe";

  /**
   * Shared by the invalidation tracker and clearAllTables; adding a table means adding it here, in
   * createAllTables, in dropAllTables and in TABLE_COLUMNS so all four stay in step.
   */
  static final String[] TABLES = {"password", "urls", "tags", "meta", "favorites", "d_fingerprints"};

  /** Columns each table must hold (what the DAO implementations bind and read). */
  static final Map<String, String[]> TABLE_COLUMNS = new LinkedHashMap<>();

  static {
    // LinkedHashMap keeps this insertion order, so validation reports missing columns table by
    // table in this order; only names are compared, so the column order here need not match the
    // CREATE statement.
    TABLE_COLUMNS.put("password", new String[]{"_id", "name", "remark", "user", "pw", "time", "mod_time", "tags", "alias", "url", "hotp", "saved_from", "af_package", "alphabet", "count", "icon"});
    TABLE_COLUMNS.put("urls", new String[]{"_id", "url", "pass_id"});
    TABLE_COLUMNS.put("tags", new String[]{"_id", "name", "color", "description"});
    TABLE_COLUMNS.put("meta", new String[]{"_id", "name", "value"});
    TABLE_COLUMNS.put("favorites", new String[]{"_id", "type", "link_id"});
    TABLE_COLUMNS.put("d_fingerprints", new String[]{"_id", "name", "package", "fingerprint"});
  }

  /**
   * Volatile so that a thread reading a non-null reference outside the lock sees a fully
   * constructed DAO.
   */
  private volatile UrlDao _urlDao;

  private volatile TagDao _tagDao;

  private volatile FingerprintDao _fingerprintDao;

  private volatile MetaDao _metaDao;

  private volatile PasswordDao _passwordDao;

  private volatile FavoriteDao _favoriteDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // RoomOpenHelper calls createAllTables then onCreate for a new file, runs migrations then
    // onValidateSchema for an older one, and calls onOpen on every open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(VERSION) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `password` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `remark` TEXT, `user` TEXT, `pw` BLOB, `time` TEXT, `tags` TEXT DEFAULT '-1', `alias` INTEGER DEFAULT -1, `url` TEXT DEFAULT NULL, `hotp` TEXT DEFAULT NULL, `saved_from` TEXT DEFAULT 'android/3.2', `af_package` TEXT DEFAULT NULL, `alphabet` TEXT NOT NULL DEFAULT '#', `mod_time` INTEGER, `count` INTEGER DEFAULT 0, `icon` BLOB)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `urls` (`_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, `url` TEXT NOT NULL, `pass_id` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `tags` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `color` INTEGER, `description` TEXT DEFAULT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `meta` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `value` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `type` TEXT, `link_id` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `d_fingerprints` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `package` TEXT, `fingerprint` TEXT)");
        // Creates the table Room reads the identity hash from.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        // INSERT OR REPLACE keeps a single row at id 42, even if the tables are created again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Runs when Room falls back to destructive migration; the tables are then recreated
        // through createAllTables.
        db.execSQL("DROP TABLE IF EXISTS `password`");
        db.execSQL("DROP TABLE IF EXISTS `urls`");
        db.execSQL("DROP TABLE IF EXISTS `tags`");
        db.execSQL("DROP TABLE IF EXISTS `meta`");
        db.execSQL("DROP TABLE IF EXISTS `favorites`");
        db.execSQL("DROP TABLE IF EXISTS `d_fingerprints`");
        // mCallbacks is null when no callback was added to the builder, hence the check in each
        // lifecycle method.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The database is stored and the tracker set up before callbacks run, so a callback's
        // onOpen can already use this database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each missing column adds " table.column"; a table that does not exist yields no rows
        // from table_info, so all of its columns are reported.
        final StringBuilder _missing = new StringBuilder();
        for (Map.Entry<String, String[]> _table : TABLE_COLUMNS.entrySet()) {
          final Set<String> _found = new HashSet<>();
          final Cursor _cursor = db.query("PRAGMA table_info(`" + _table.getKey() + "`)");
          try {
            final int _nameIndex = _cursor.getColumnIndexOrThrow("name");
            while (_cursor.moveToNext()) {
              _found.add(_cursor.getString(_nameIndex));
            }
          } finally {
            _cursor.close();
          }
          for (String _column : _table.getValue()) {
            if (!_found.contains(_column)) {
              _missing.append(' ').append(_table.getKey()).append('.').append(_column);
            }
          }
        }
        // Example: a password table lacking count and icon gives a message ending in "
        // password.count password.icon", following the array order.
        if (_missing.length() > 0) {
          return new RoomOpenHelper.ValidationResult(false, "Migration didn't properly handle the schema. Missing columns:" + _missing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text shadow tables and no views, so both maps stay empty and only TABLES is tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLES);
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The six deletes share one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction: the checkpoint writes the log back into the main file, and
      // VACUUM is skipped while an outer transaction is still open, because SQLite does not allow
      // VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO maps to an empty list, so none needs a type converter.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(UrlDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(TagDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(FingerprintDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(MetaDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(PasswordDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(FavoriteDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations exist; every version step must come from migrations given to the builder.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Collections.emptyList();
  }

  /**
   * Checks without locking first; the second check inside the lock makes two racing threads create
   * only one UrlDaoImpl. The other five getters follow the same pattern.
   */
  @Override
  public UrlDao getUrlDao() {
    if (_urlDao != null) {
      return _urlDao;
    } else {
      synchronized (this) {
        if (_urlDao == null) {
          _urlDao = new UrlDaoImpl(this);
        }
        return _urlDao;
      }
    }
  }

  @Override
  public TagDao getTagDao() {
    if (_tagDao != null) {
      return _tagDao;
    } else {
      synchronized (this) {
        if (_tagDao == null) {
          _tagDao = new TagDaoImpl(this);
        }
        return _tagDao;
      }
    }
  }

  @Override
  public FingerprintDao getFingerprintDao() {
    if (_fingerprintDao != null) {
      return _fingerprintDao;
    } else {
      synchronized (this) {
        if (_fingerprintDao == null) {
          _fingerprintDao = new FingerprintDaoImpl(this);
        }
        return _fingerprintDao;
      }
    }
  }

  @Override
  public MetaDao getMetaDao() {
    if (_metaDao != null) {
      return _metaDao;
    } else {
      synchronized (this) {
        if (_metaDao == null) {
          _metaDao = new MetaDaoImpl(this);
        }
        return _metaDao;
      }
    }
  }

  @Override
  public PasswordDao getPasswordDao() {
    if (_passwordDao != null) {
      return _passwordDao;
    } else {
      synchronized (this) {
        if (_passwordDao == null) {
          _passwordDao = new PasswordDaoImpl(this);
        }
        return _passwordDao;
      }
    }
  }

  @Override
  public FavoriteDao getFavoriteDao() {
    if (_favoriteDao != null) {
      return _favoriteDao;
    } else {
      synchronized (this) {
        if (_favoriteDao == null) {
          _favoriteDao = new FavoriteDaoImpl(this);
        }
        return _favoriteDao;
      }
    }
  }
}
