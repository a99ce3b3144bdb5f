/*
 * Implements UrlDao against the urls table, where each row ties a url string to a pass_id. Inserts
 * and deletes go through Room adapters inside explicit transactions, which commit only if the
 * adapter call returns without throwing. findByPassId runs a parameterised query and copies each
 * cursor row into a new Url. Each method asserts that no suspending transaction is active first,
 * and the query path closes its cursor and releases its pooled statement in finally.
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

import java.util.ArrayList;
import java.util.List;

import app.data.entity.Url;

public final class UrlDaoImpl implements UrlDao {
    public final RoomDatabase __db;

    /**
     * Uses IGNORE, so an insert that conflicts with an existing row is dropped without error and
     * the stored row stays as it was.
     */
    public final EntityInsertionAdapter<Url> __insertionAdapterOfUrls;

    /**
     * Deletes each element separately through the same compiled statement.
     */
    public final EntityDeletionOrUpdateAdapter<Url> __deletionAdapterOfUrls;

    public UrlDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // This REPLACE adapter is created but never kept; inserts use the IGNORE adapter below.
        new EntityInsertionAdapter<Url>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `urls` (`_id`,`url`,`pass_id`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                    Url value) {
                stmt.bindLong(1, value.rowId);
                if (value.url == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.url);
                }
                stmt.bindLong(3, value.passId);
            }
        };
        this.__insertionAdapterOfUrls = new EntityInsertionAdapter<Url>(__db) {
            @Override
            public String createQuery() {
                // A rowId of 0 becomes NULL so SQLite picks the _id; a nonzero rowId that already
                // exists is skipped because of IGNORE.
                return "INSERT OR IGNORE INTO `urls` (`_id`,`url`,`pass_id`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                    Url value) {
                stmt.bindLong(1, value.rowId);
                if (value.url == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.url);
                }
                // The url field is stored in the url column and passId in pass_id;
                // findByPassId maps them back in the same way.
                stmt.bindLong(3, value.passId);
            }
        };
        // Rows are matched by rowId alone; url and passId play no part in the delete.
        this.__deletionAdapterOfUrls = new EntityDeletionOrUpdateAdapter<Url>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `urls` WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                    Url value) {
                // A rowId with no matching row deletes nothing and raises no error.
                stmt.bindLong(1, value.rowId);
            }
        };
    }

    @Override
    public void deleteAll(List<Url> list) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Every listed row is deleted in one transaction, so a failure part-way rolls back the
            // earlier deletes; an empty list changes nothing.
            __deletionAdapterOfUrls.handleMultiple(list);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(Url url) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The method returns nothing, so the caller cannot tell whether an ignored conflict
            // dropped the row.
            __insertionAdapterOfUrls.insert(url);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Url> findByPassId(int passId) {
        // Returns every url row for the given pass_id, in no fixed order.
        final String _sql = "SELECT * FROM `urls` WHERE `pass_id`=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, passId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            final int _cursorIndexOfPassId = CursorUtil.getColumnIndexOrThrow(_cursor, "pass_id");
            // Gives an empty list, not null, when no row has that pass_id.
            final List<Url> _result = new ArrayList<Url>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Url _item;
                _item = new Url();
                // Fields are filled from the same columns the insertion adapter writes, so an
                // inserted Url reads back with the same values.
                _item.rowId = _cursor.getInt(_cursorIndexOfRowId);
                _item.url = _cursor.getString(_cursorIndexOfUrl);
                _item.passId = _cursor.getInt(_cursorIndexOfPassId);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs even if a column lookup throws, so the cursor and the pooled statement are
            // never leaked.
            _cursor.close();
            _statement.release();
        }
    }
}
