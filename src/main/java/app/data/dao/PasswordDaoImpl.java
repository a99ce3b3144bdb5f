/*
 * Maps `Passwords` objects to rows of the `password` table and back, using Room's RoomDatabase.
 * The constructor builds one insert adapter, one delete adapter and one update adapter. Each
 * adapter holds a fixed SQL string and a bind method that copies object fields into numbered
 * placeholders, and the write methods run these adapters inside a database transaction. Read
 * methods either copy every column of each row into a fresh Passwords and return a list or single
 * object, or hand back an open Cursor for the caller to consume. Password text, dates and icons
 * pass through DbValueConverters on the way in and the matching converter on the way out, so the
 * stored form of those columns is whatever those converters produce.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.db.migration.DbValueConverters;
import cn.jalnevan.passport.db.room.structures.Passwords;

import java.util.ArrayList;
import java.util.List;

public final class PasswordDaoImpl implements PasswordDao {
  /**
   * The database that every statement and transaction in this class runs against; the adapters
   * below are created from it as well.
   */
  public final RoomDatabase db;

  /**
   * Reusable INSERT statement holder; both insert and insertAndGetId go through it.
   */
  public final EntityInsertionAdapter<Passwords> __insertionAdapterOfPasswords;

  /**
   * Deletes by primary key only; used by delete.
   */
  public final EntityDeletionOrUpdateAdapter<Passwords> __deletionAdapterOfPasswords;

  /**
   * Rewrites every column of the row whose _id matches; used by updateAll.
   */
  public final EntityDeletionOrUpdateAdapter<Passwords> __updateAdapterOfPasswords;

  /**
   * The adapters are built once here so their statements can be reused across calls; no DAO method
   * can work before they are assigned.
   */
  public PasswordDaoImpl(RoomDatabase __db) {
    this.db = __db;
    // The insert and update bind methods share the same 16-column layout, so a change to one
    // column's conversion has to be made in both bind methods and in every read loop below.
    this.__insertionAdapterOfPasswords = new EntityInsertionAdapter<Passwords>(__db) {
      @Override
      public String createQuery() {
        // The column list and placeholder order must match the bind indexes below one for one: 16
        // columns, 16 placeholders. nullif(?, 0) turns a bound _id of 0 into NULL, so an object
        // whose _id was left at 0 is stored without an explicit key, while any other _id is
        // written as given. OR ABORT makes a clash fail the statement and throw, instead of
        // replacing the existing row.
        return "INSERT OR ABORT INTO `password` (`_id`,`name`,`remark`,`user`,`pw`,`time`,`mod_time`,`tags`,`alias`,`url`,`hotp`,`saved_from`,`af_package`,`alphabet`,`count`,`icon`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          Passwords value) {
        // _id is bound unconditionally; the nullif in the SQL decides whether 0 becomes NULL.
        stmt.bindLong(1, value._id);
        // Each nullable text field gets an explicit bindNull, because bindString does not accept
        // null; a null field is stored as SQL NULL.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.remark == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.remark);
        }
        if (value.user == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.user);
        }
        // The password string is stored as a blob produced by stringToBytes, and a null return
        // from that converter is stored as NULL. The read paths use bytesToString, so the two
        // converters have to stay inverse to each other.
        final byte[] _tmp = DbValueConverters.stringToBytes(value.pw);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, _tmp);
        }
        // Dates are stored as text through dateToString and read back with parseDate; `time` feeds
        // column 6 and lastModifiedTime feeds the `mod_time` column.
        final String _tmp_1 = DbValueConverters.dateToString(value.time);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        final String _tmp_2 = DbValueConverters.dateToString(value.lastModifiedTime);
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        if (value.tags == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.tags);
        }
        // alias and count are bound as numbers without a null check; getAllCursor and findByAlias
        // filter on the alias value stored here.
        stmt.bindLong(9, value.alias);
        if (value.url == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.url);
        }
        if (value.hotp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.hotp);
        }
        if (value.saved_from == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.saved_from);
        }
        if (value.af_package == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.af_package);
        }
        if (value.alphabet == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.alphabet);
        }
        stmt.bindLong(15, value.count);
        // The icon is stored as a blob from bitmapToBytes and restored with bytesToBitmap on every
        // list and single-row read path.
        final byte[] _tmp_3 = DbValueConverters.bitmapToBytes(value.icon);
        if (_tmp_3 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindBlob(16, _tmp_3);
        }
      }
    };
    // Only the primary key is bound, so every other field of the passed object is ignored when
    // deleting. An object whose _id matches no row leaves the table unchanged.
    this.__deletionAdapterOfPasswords = new EntityDeletionOrUpdateAdapter<Passwords>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `password` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          Passwords value) {
        // Placeholder 1 is the WHERE `_id` value.
        stmt.bindLong(1, value._id);
      }
    };
    // Column binds mirror the insertion adapter exactly, index for index, with one extra key
    // placeholder at the end.
    this.__updateAdapterOfPasswords = new EntityDeletionOrUpdateAdapter<Passwords>(__db) {
      @Override
      public String createQuery() {
        // 17 placeholders: the first 16 set the columns in the same order as the insert, and the
        // 17th is the WHERE key. OR ABORT makes a constraint failure throw rather than skip the
        // row.
        return "UPDATE OR ABORT `password` SET `_id` = ?,`name` = ?,`remark` = ?,`user` = ?,`pw` = ?,`time` = ?,`mod_time` = ?,`tags` = ?,`alias` = ?,`url` = ?,`hotp` = ?,`saved_from` = ?,`af_package` = ?,`alphabet` = ?,`count` = ?,`icon` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          Passwords value) {
        // `_id` is set to the same value used in the WHERE clause, so the key is listed in SET but
        // stays unchanged.
        stmt.bindLong(1, value._id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.remark == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.remark);
        }
        if (value.user == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.user);
        }
        final byte[] _tmp = DbValueConverters.stringToBytes(value.pw);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, _tmp);
        }
        final String _tmp_1 = DbValueConverters.dateToString(value.time);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        final String _tmp_2 = DbValueConverters.dateToString(value.lastModifiedTime);
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        if (value.tags == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.tags);
        }
        stmt.bindLong(9, value.alias);
        if (value.url == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.url);
        }
        if (value.hotp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.hotp);
        }
        if (value.saved_from == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.saved_from);
        }
        if (value.af_package == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.af_package);
        }
        if (value.alphabet == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.alphabet);
        }
        stmt.bindLong(15, value.count);
        final byte[] _tmp_3 = DbValueConverters.bitmapToBytes(value.icon);
        if (_tmp_3 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindBlob(16, _tmp_3);
        }
        // Binding _id a second time at index 17 selects the row to update. An object whose _id
        // matches no row changes nothing and raises no error.
        stmt.bindLong(17, value._id);
      }
    };
  }

  // Inserts a new row through the insertion adapter (OR ABORT on a clashing _id).
  @Override
  public void insert(Passwords password) {
    // Room throws here if the calling thread is inside a coroutine-based transaction, which cannot
    // be mixed with this blocking transaction.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the change
      // back.
      __insertionAdapterOfPasswords.insert(password);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Writes through the update adapter, so only existing rows are changed.
  @Override
  public void updateAll(Passwords... passwordList) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // handleMultiple runs the update statement once per element, and all elements share one
      // transaction, so a failure on any element rolls back the earlier ones as well. An empty
      // array commits a transaction that changed nothing.
      __updateAdapterOfPasswords.handleMultiple(passwordList);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns rows whose name or remark matches the pattern, sorted case-insensitively by
   * `alphabet`. The argument is used as the LIKE pattern unchanged, so the caller must supply any
   * % or _ wildcards. For example, "%bank%" matches a remark "My Bank", since SQLite's LIKE
   * ignores ASCII case, while "bank" alone matches only a name or remark equal to it apart from
   * case. A null name binds NULL, and LIKE NULL is never true, so the result is then an empty
   * list.
   */
  @Override
  public List<Passwords> findByName(String name) {
    final String _sql = "SELECT * FROM `password` WHERE `name` LIKE ? OR `remark` LIKE ? ORDER BY UPPER(`alphabet`) ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // The same value is bound to both placeholders, once for the name test and once for the remark
    // test.
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    if (name == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, name);
    }
    db.assertNotSuspendingTransaction();
    // The last two arguments request a plain cursor without cancellation support; DBUtil.query
    // then runs the statement on db.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop, because SELECT * gives no guarantee
      // about column positions. getColumnIndexOrThrow throws if a column is missing, which
      // surfaces a schema mismatch instead of reading the wrong column.
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfPw = CursorUtil.getColumnIndexOrThrow(_cursor, "pw");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mod_time");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfHotp = CursorUtil.getColumnIndexOrThrow(_cursor, "hotp");
      final int _cursorIndexOfSavedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "saved_from");
      final int _cursorIndexOfAfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "af_package");
      final int _cursorIndexOfAlphabet = CursorUtil.getColumnIndexOrThrow(_cursor, "alphabet");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      // Presizing with getCount avoids regrowth while copying; an empty result yields an empty
      // list, never null.
      final List<Passwords> _result = new ArrayList<Passwords>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Passwords _item;
        _item = new Passwords();
        // getString returns null for NULL text columns, and on Android's SQLite cursor a NULL
        // alias or count reads as 0.
        _item._id = _cursor.getInt(_cursorIndexOfIndex);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.remark = _cursor.getString(_cursorIndexOfRemark);
        _item.user = _cursor.getString(_cursorIndexOfUser);
        // pw comes back as a blob and is turned back into text; the date and icon columns use the
        // read-side partners of the converters used when binding.
        _item.pw = DbValueConverters.bytesToString(_cursor.getBlob(_cursorIndexOfPw));
        _item.time = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfTime));
        _item.lastModifiedTime = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfLastModifiedTime));
        _item.tags = _cursor.getString(_cursorIndexOfTags);
        _item.alias = _cursor.getInt(_cursorIndexOfAlias);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.hotp = _cursor.getString(_cursorIndexOfHotp);
        _item.saved_from = _cursor.getString(_cursorIndexOfSavedFrom);
        _item.af_package = _cursor.getString(_cursorIndexOfAfPackage);
        _item.alphabet = _cursor.getString(_cursorIndexOfAlphabet);
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.icon = DbValueConverters.bytesToBitmap(_cursor.getBlob(_cursorIndexOfIcon));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when a converter throws. Release
      // returns the pooled RoomSQLiteQuery, so the statement must not be touched afterwards.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Deletes each passed object's row by _id in one transaction; if any delete throws, none of the
   * deletions are kept.
   */
  @Override
  public void delete(Passwords... passwordList) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __deletionAdapterOfPasswords.handleMultiple(passwordList);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns every row sorted by UPPER(`alphabet`) ascending, which puts rows with a NULL alphabet
   * first because SQLite sorts NULL lowest.
   */
  @Override
  public List<Passwords> getAll() {
    final String _sql = "SELECT * FROM `password` ORDER BY UPPER(`alphabet`) ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfPw = CursorUtil.getColumnIndexOrThrow(_cursor, "pw");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mod_time");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfHotp = CursorUtil.getColumnIndexOrThrow(_cursor, "hotp");
      final int _cursorIndexOfSavedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "saved_from");
      final int _cursorIndexOfAfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "af_package");
      final int _cursorIndexOfAlphabet = CursorUtil.getColumnIndexOrThrow(_cursor, "alphabet");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final List<Passwords> _result = new ArrayList<Passwords>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Passwords _item;
        _item = new Passwords();
        _item._id = _cursor.getInt(_cursorIndexOfIndex);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.remark = _cursor.getString(_cursorIndexOfRemark);
        _item.user = _cursor.getString(_cursorIndexOfUser);
        _item.pw = DbValueConverters.bytesToString(_cursor.getBlob(_cursorIndexOfPw));
        _item.time = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfTime));
        _item.lastModifiedTime = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfLastModifiedTime));
        _item.tags = _cursor.getString(_cursorIndexOfTags);
        _item.alias = _cursor.getInt(_cursorIndexOfAlias);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.hotp = _cursor.getString(_cursorIndexOfHotp);
        _item.saved_from = _cursor.getString(_cursorIndexOfSavedFrom);
        _item.af_package = _cursor.getString(_cursorIndexOfAfPackage);
        _item.alphabet = _cursor.getString(_cursorIndexOfAlphabet);
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.icon = DbValueConverters.bytesToBitmap(_cursor.getBlob(_cursorIndexOfIcon));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the rows that have a non-NULL hotp value. There is no ORDER BY, so the order is
   * whatever SQLite produces.
   */
  @Override
  public List<Passwords> getAllWithHotp() {
    final String _sql = "SELECT * FROM `password` WHERE `hotp` IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfPw = CursorUtil.getColumnIndexOrThrow(_cursor, "pw");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mod_time");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfHotp = CursorUtil.getColumnIndexOrThrow(_cursor, "hotp");
      final int _cursorIndexOfSavedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "saved_from");
      final int _cursorIndexOfAfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "af_package");
      final int _cursorIndexOfAlphabet = CursorUtil.getColumnIndexOrThrow(_cursor, "alphabet");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final List<Passwords> _result = new ArrayList<Passwords>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Passwords _item;
        _item = new Passwords();
        _item._id = _cursor.getInt(_cursorIndexOfIndex);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.remark = _cursor.getString(_cursorIndexOfRemark);
        _item.user = _cursor.getString(_cursorIndexOfUser);
        _item.pw = DbValueConverters.bytesToString(_cursor.getBlob(_cursorIndexOfPw));
        _item.time = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfTime));
        _item.lastModifiedTime = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfLastModifiedTime));
        _item.tags = _cursor.getString(_cursorIndexOfTags);
        _item.alias = _cursor.getInt(_cursorIndexOfAlias);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.hotp = _cursor.getString(_cursorIndexOfHotp);
        _item.saved_from = _cursor.getString(_cursorIndexOfSavedFrom);
        _item.af_package = _cursor.getString(_cursorIndexOfAfPackage);
        _item.alphabet = _cursor.getString(_cursorIndexOfAlphabet);
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.icon = DbValueConverters.bytesToBitmap(_cursor.getBlob(_cursorIndexOfIcon));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an open Cursor over rows with a negative alias, sorted case-insensitively by alphabet;
   * the caller owns the cursor and must close it. Unlike the list methods, this method makes no
   * transaction assertion.
   */
  @Override
  public Cursor getAllCursor() {
    final String _sql = "SELECT * FROM `password` WHERE `alias` < 0 ORDER BY UPPER(`alphabet`)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return db.query(_statement);
  }

  /**
   * Returns every row whose alias equals idx exactly, in no guaranteed order; no match gives an
   * empty list.
   */
  @Override
  public List<Passwords> findByAlias(int idx) {
    final String _sql = "SELECT * FROM `password` WHERE `alias` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // idx is widened to a long for binding, so the comparison against `alias` is numeric.
    _statement.bindLong(1, idx);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfPw = CursorUtil.getColumnIndexOrThrow(_cursor, "pw");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mod_time");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfHotp = CursorUtil.getColumnIndexOrThrow(_cursor, "hotp");
      final int _cursorIndexOfSavedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "saved_from");
      final int _cursorIndexOfAfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "af_package");
      final int _cursorIndexOfAlphabet = CursorUtil.getColumnIndexOrThrow(_cursor, "alphabet");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final List<Passwords> _result = new ArrayList<Passwords>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Passwords _item;
        _item = new Passwords();
        _item._id = _cursor.getInt(_cursorIndexOfIndex);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.remark = _cursor.getString(_cursorIndexOfRemark);
        _item.user = _cursor.getString(_cursorIndexOfUser);
        _item.pw = DbValueConverters.bytesToString(_cursor.getBlob(_cursorIndexOfPw));
        _item.time = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfTime));
        _item.lastModifiedTime = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfLastModifiedTime));
        _item.tags = _cursor.getString(_cursorIndexOfTags);
        _item.alias = _cursor.getInt(_cursorIndexOfAlias);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.hotp = _cursor.getString(_cursorIndexOfHotp);
        _item.saved_from = _cursor.getString(_cursorIndexOfSavedFrom);
        _item.af_package = _cursor.getString(_cursorIndexOfAfPackage);
        _item.alphabet = _cursor.getString(_cursorIndexOfAlphabet);
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.icon = DbValueConverters.bytesToBitmap(_cursor.getBlob(_cursorIndexOfIcon));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Cursor form of findByName, with the same pattern and null rules; the caller must close the
   * returned cursor.
   */
  @Override
  public Cursor findByNameCursor(String name) {
    final String _sql = "SELECT * FROM `password` WHERE `name` LIKE ? OR `remark` LIKE ? ORDER BY UPPER(`alphabet`) ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    if (name == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, name);
    }
    return db.query(_statement);
  }

  /**
   * Same insert as insert, but it also returns the rowid that SQLite reports for the new row, read
   * inside the transaction before it commits. If the insert aborts, it throws, the transaction
   * rolls back and nothing is returned.
   */
  @Override
  public long insertAndGetId(Passwords password) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      long _result = __insertionAdapterOfPasswords.insertAndReturnId(password);
      db.setTransactionSuccessful();
      // The result is returned from inside try, so endTransaction in finally still runs and
      // commits, because setTransactionSuccessful has already been called.
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Looks up one row by _id and returns null when none exists, so callers must handle a null
   * result.
   */
  @Override
  public Passwords findById(int pwId) {
    final String _sql = "SELECT * FROM `password` WHERE `_id` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, pwId);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfPw = CursorUtil.getColumnIndexOrThrow(_cursor, "pw");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mod_time");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfHotp = CursorUtil.getColumnIndexOrThrow(_cursor, "hotp");
      final int _cursorIndexOfSavedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "saved_from");
      final int _cursorIndexOfAfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "af_package");
      final int _cursorIndexOfAlphabet = CursorUtil.getColumnIndexOrThrow(_cursor, "alphabet");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final Passwords _result;
      // moveToFirst returns false on an empty result, which takes the null branch; any rows after
      // the first are ignored.
      if(_cursor.moveToFirst()) {
        _result = new Passwords();
        _result._id = _cursor.getInt(_cursorIndexOfIndex);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.remark = _cursor.getString(_cursorIndexOfRemark);
        _result.user = _cursor.getString(_cursorIndexOfUser);
        _result.pw = DbValueConverters.bytesToString(_cursor.getBlob(_cursorIndexOfPw));
        _result.time = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfTime));
        _result.lastModifiedTime = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfLastModifiedTime));
        _result.tags = _cursor.getString(_cursorIndexOfTags);
        _result.alias = _cursor.getInt(_cursorIndexOfAlias);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.hotp = _cursor.getString(_cursorIndexOfHotp);
        _result.saved_from = _cursor.getString(_cursorIndexOfSavedFrom);
        _result.af_package = _cursor.getString(_cursorIndexOfAfPackage);
        _result.alphabet = _cursor.getString(_cursorIndexOfAlphabet);
        _result.count = _cursor.getInt(_cursorIndexOfCount);
        _result.icon = DbValueConverters.bytesToBitmap(_cursor.getBlob(_cursorIndexOfIcon));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Cursor over every row, in the same order as getAll; the caller must close it.
   */
  @Override
  public Cursor getAllRows() {
    final String _sql = "SELECT * FROM `password` ORDER BY UPPER(`alphabet`) ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return db.query(_statement);
  }

  /**
   * Returns the first row whose name and user both equal the arguments, or null when none match.
   * LIMIT 1 hides duplicates, and with no ORDER BY, which duplicate comes back is not fixed.
   * Passing null for either argument binds NULL, and = NULL is never true, so the result is then
   * null.
   */
  @Override
  public Passwords findByNameAndUser(String name, String user) {
    final String _sql = "SELECT * FROM `password` WHERE `name` = ? AND `user` = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    if (user == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, user);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfPw = CursorUtil.getColumnIndexOrThrow(_cursor, "pw");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mod_time");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfHotp = CursorUtil.getColumnIndexOrThrow(_cursor, "hotp");
      final int _cursorIndexOfSavedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "saved_from");
      final int _cursorIndexOfAfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "af_package");
      final int _cursorIndexOfAlphabet = CursorUtil.getColumnIndexOrThrow(_cursor, "alphabet");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final Passwords _result;
      // A false moveToFirst means no row matched both values, which leads to the null result.
      if(_cursor.moveToFirst()) {
        _result = new Passwords();
        _result._id = _cursor.getInt(_cursorIndexOfIndex);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.remark = _cursor.getString(_cursorIndexOfRemark);
        _result.user = _cursor.getString(_cursorIndexOfUser);
        _result.pw = DbValueConverters.bytesToString(_cursor.getBlob(_cursorIndexOfPw));
        _result.time = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfTime));
        _result.lastModifiedTime = DbValueConverters.parseDate(_cursor.getString(_cursorIndexOfLastModifiedTime));
        _result.tags = _cursor.getString(_cursorIndexOfTags);
        _result.alias = _cursor.getInt(_cursorIndexOfAlias);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.hotp = _cursor.getString(_cursorIndexOfHotp);
        _result.saved_from = _cursor.getString(_cursorIndexOfSavedFrom);
        _result.af_package = _cursor.getString(_cursorIndexOfAfPackage);
        _result.alphabet = _cursor.getString(_cursorIndexOfAlphabet);
        _result.count = _cursor.getInt(_cursorIndexOfCount);
        _result.icon = DbValueConverters.bytesToBitmap(_cursor.getBlob(_cursorIndexOfIcon));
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
