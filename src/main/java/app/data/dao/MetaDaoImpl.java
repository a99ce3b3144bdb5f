/*
 * Implements MetaDao on a RoomDatabase with hand-written SQL against the meta table, mapping the
 * Meta fields rowId, key and value to the _id, name and value columns. Reads build a pooled
 * RoomSQLiteQuery, run it through DBUtil.query and copy each cursor row into a new Meta. Writes go
 * through one of two insertion adapters inside an explicit transaction: a single insert replaces a
 * conflicting row, while a bulk insert skips it. Each public method first asserts that no
 * suspending transaction is active.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import app.data.entity.Meta;

public final class MetaDaoImpl implements MetaDao {
    public final RoomDatabase __db;

    /**
     * Backs insert: on a constraint conflict SQLite removes the existing row and writes this one
     * in its place.
     */
    public final EntityInsertionAdapter<Meta> insertReplaceAdapter;

    /**
     * Backs insertAll: a row that hits a constraint conflict is skipped without error, so the
     * other rows in the batch are still written.
     */
    public final EntityInsertionAdapter<Meta> insertIgnoreAdapter;

    public MetaDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.insertReplaceAdapter = new EntityInsertionAdapter<Meta>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) sends NULL when rowId is 0, so SQLite assigns a new _id; for
                // example rowId 0 adds a row, while rowId 5 overwrites the row whose _id is 5 if
                // there is one.
                return "INSERT OR REPLACE INTO `meta` (`_id`,`name`,`value`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                    Meta value) {
                stmt.bindLong(1, value.rowId);
                // A null field is bound as SQL NULL instead of being passed to bindString.
                if (value.key == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.key);
                }
                if (value.value == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.value);
                }
            }
        };
        this.insertIgnoreAdapter = new EntityInsertionAdapter<Meta>(__db) {
            @Override
            public String createQuery() {
                // Binds exactly as the replace adapter; only the conflict clause differs.
                return "INSERT OR IGNORE INTO `meta` (`_id`,`name`,`value`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                    Meta value) {
                stmt.bindLong(1, value.rowId);
                if (value.key == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.key);
                }
                if (value.value == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.value);
                }
            }
        };
    }

    @Override
    public Meta findByName(String name) {
        // With LIMIT 1, if several rows share a name, only the first row SQLite returns is used,
        // and no ORDER BY fixes which one that is.
        final String _sql = "SELECT * FROM meta WHERE `name` = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null name binds NULL, and `name` = NULL is never true in SQL, so a null name always
        // yields a null result.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        __db.assertNotSuspendingTransaction();
        // false returns the cursor as-is rather than copying it into memory; null means no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are looked up once, before any row is read; a missing column throws
            // here instead of returning bad data.
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final Meta _result;
            // An empty result gives null, so callers must check for it.
            if (_cursor.moveToFirst()) {
                _result = new Meta();
                _result.rowId = _cursor.getInt(_cursorIndexOfRowId);
                _result.key = _cursor.getString(_cursorIndexOfKey);
                _result.value = _cursor.getString(_cursorIndexOfValue);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // The statement goes back to Room's pool only after the cursor is closed; both run
            // even if mapping throws.
            _statement.release();
        }
    }

    @Override
    public List<Meta> getAll() {
        final String _sql = "SELECT * FROM meta";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            // The list is sized from the row count; an empty table gives an empty list, never
            // null.
            final List<Meta> _result = new ArrayList<Meta>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Meta _item;
                _item = new Meta();
                _item.rowId = _cursor.getInt(_cursorIndexOfRowId);
                _item.key = _cursor.getString(_cursorIndexOfKey);
                _item.value = _cursor.getString(_cursorIndexOfValue);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(Meta meta) {
        __db.assertNotSuspendingTransaction();
        // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // write back.
        __db.beginTransaction();
        try {
            insertReplaceAdapter.insert(meta);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(Meta... metas) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Each element of the array is inserted in turn inside this one transaction; an empty
            // array commits an empty transaction.
            insertIgnoreAdapter.insert(metas);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
