/*
 * Implements the fingerprint DAO on a Room database, keeping rows in table d_fingerprints. Two
 * insertion adapters bind a record the same way but differ in conflict rule: insert replaces a
 * clashing row, while insertAll skips it. Each write runs in its own transaction, and
 * endTransaction commits it only if setTransactionSuccessful was reached, so a throw rolls it
 * back. The two lookups bind their arguments into a pooled RoomSQLiteQuery, copy at most one row
 * into a new Fingerprint, and close the cursor and release the query in a finally block. Every
 * method asserts that no suspending Room transaction is open.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.entity.Fingerprint;

public final class FingerprintDaoImpl implements FingerprintDao {
  public final RoomDatabase db;

  public final EntityInsertionAdapter<Fingerprint> insertReplaceAdapter;

  public final EntityInsertionAdapter<Fingerprint> insertIgnoreAdapter;

  public FingerprintDaoImpl(RoomDatabase db) {
    this.db = db;
    this.insertReplaceAdapter = new EntityInsertionAdapter<Fingerprint>(db) {
      @Override
      public String createQuery() {
        // nullif turns a rowId of 0 into NULL so SQLite assigns a fresh _id; for example a new
        // Fingerprint with rowId 0 gets the next id, while rowId 7 overwrites row 7.
        return "INSERT OR REPLACE INTO `d_fingerprints` (`_id`,`name`,`package`,`fingerprint`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          Fingerprint value) {
        // A null string field is bound as SQL NULL rather than passed to bindString.
        stmt.bindLong(1, value.rowId);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.packageName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.packageName);
        }
        if (value.fingerprint == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.fingerprint);
        }
      }
    };
    this.insertIgnoreAdapter = new EntityInsertionAdapter<Fingerprint>(db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, a record that clashes with an existing row, such as one with the same
        // nonzero _id, is dropped without error and the old row is kept.
        return "INSERT OR IGNORE INTO `d_fingerprints` (`_id`,`name`,`package`,`fingerprint`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          Fingerprint value) {
        stmt.bindLong(1, value.rowId);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.packageName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.packageName);
        }
        if (value.fingerprint == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.fingerprint);
        }
      }
    };
  }

  @Override
  public void insertAll(Fingerprint... fingerprints) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // All records share one transaction, so one failure undoes the whole batch; an empty array
      // inserts nothing and still commits.
      insertIgnoreAdapter.insert(fingerprints);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insert(Fingerprint fingerprint) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Uses the replace adapter, so saving a record whose rowId already exists overwrites that
      // row in place.
      insertReplaceAdapter.insert(fingerprint);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public Fingerprint findByPackage(String packageName) {
    final String _sql = "SELECT * FROM d_fingerprints WHERE `package` = ? LIMIT 1";
    // The query comes from a shared pool with one argument slot, which is why it must be released
    // in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // In SQL, `package = NULL` never matches, so a null packageName always yields a null result.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Columns are found by name, so the lookup throws if the table lacks one of them instead of
      // reading the wrong column.
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package");
      final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
      final Fingerprint _result;
      // LIMIT 1 with moveToFirst returns the first match, or null when no row matches.
      if(_cursor.moveToFirst()) {
        _result = new Fingerprint();
        _result.rowId = _cursor.getInt(_cursorIndexOfRowId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.fingerprint = _cursor.getString(_cursorIndexOfFingerprint);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes the row with the same id.
  @Override
  public void delete(Fingerprint fingerprint) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Only rowId is used to pick the row; the other fields are ignored, and an id that matches
      // no row deletes nothing.
      SupportSQLiteStatement stmt = db.compileStatement("DELETE FROM `d_fingerprints` WHERE `_id` = ?");
      stmt.bindLong(1, fingerprint.rowId);
      stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public Fingerprint findByPackageAndFingerprint(String packageName, String fingerprint) {
    // Both values must match the same row; a null in either argument always gives null.
    final String _sql = "SELECT * FROM d_fingerprints WHERE `package` = ? AND `fingerprint` = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    if (fingerprint == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fingerprint);
    }
    db.assertNotSuspendingTransaction();
    Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package");
      final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
      final Fingerprint _result;
      if(_cursor.moveToFirst()) {
        _result = new Fingerprint();
        _result.rowId = _cursor.getInt(_cursorIndexOfRowId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.fingerprint = _cursor.getString(_cursorIndexOfFingerprint);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
