/*
 * Stores, looks up and removes Favorite rows through Room, and each write runs in its own
 * transaction. The constructor builds three statement adapters over the shared RoomDatabase:
 * insert uses the replacing insert, insertAll uses the ignoring insert, and delete uses a delete
 * keyed on `_id`. findByTypeAndLinkId acquires a pooled RoomSQLiteQuery, binds its arguments and
 * copies the first cursor row into a new Favorite. It then releases both the cursor and the query
 * in finally. loadCursor instead returns its open Cursor to the caller.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import app.data.entity.Favorite;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Maps Favorite onto `favorites`: rowId to `_id`, type to `type`, linkId to `link_id`.
 */
public final class FavoriteDaoImpl implements FavoriteDao {
   public final RoomDatabase database;
   public final EntityInsertionAdapter<Favorite> insertReplaceAdapter;
   public final EntityInsertionAdapter<Favorite> insertIgnoreAdapter;
   public final EntityDeletionOrUpdateAdapter<Favorite> deleteAdapter;

   public FavoriteDaoImpl(RoomDatabase database) {
      this.database = database;
      this.insertReplaceAdapter = new EntityInsertionAdapter<Favorite>(database) {
         @Override
         public void bind(SupportSQLiteStatement statement, Favorite record) {
            statement.bindLong(1, record.rowId);
            if (record.type == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, record.type);
            }

            statement.bindLong(3, record.linkId);
         }

         @Override
         public String createQuery() {
            // nullif(?, 0) stores NULL for `_id` when rowId is 0 and the given value otherwise, so
            // rowId 0 gives NULL and rowId 7 gives 7. On a key conflict the existing row is
            // replaced.
            return "INSERT OR REPLACE INTO `favorites` (`_id`,`type`,`link_id`) VALUES (nullif(?, 0),?,?)";
         }
      };
      this.insertIgnoreAdapter = new EntityInsertionAdapter<Favorite>(database) {
         @Override
         public void bind(SupportSQLiteStatement statement, Favorite record) {
            statement.bindLong(1, record.rowId);
            if (record.type == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, record.type);
            }

            statement.bindLong(3, record.linkId);
         }

         @Override
         public String createQuery() {
            // Uses the same columns and binding as the replacing insert, but a conflicting row is
            // skipped without error, so insertAll never overwrites existing rows.
            return "INSERT OR IGNORE INTO `favorites` (`_id`,`type`,`link_id`) VALUES (nullif(?, 0),?,?)";
         }
      };
      this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Favorite>(database) {
         @Override
         public void bind(SupportSQLiteStatement statement, Favorite record) {
            statement.bindLong(1, record.rowId);
         }

         @Override
         public String createQuery() {
            // Matches on `_id` alone, because only rowId is bound; the record's type and linkId do
            // not affect which row is removed.
            return "DELETE FROM `favorites` WHERE `_id` = ?";
         }
      };
   }

   @Override
   public void insertAll(Favorite... records) {
      // Room check that this blocking call is not made from inside a suspending transaction.
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         this.insertIgnoreAdapter.insert(records);
         // If the batch insert throws, this line is skipped and endTransaction rolls the whole
         // batch back, so either all non-conflicting records are written or none are.
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public void insert(Favorite record) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         this.insertReplaceAdapter.insert(record);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public Favorite findByTypeAndLinkId(String type, int linkId) {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM `favorites` WHERE `type` = ? AND `link_id` = ? LIMIT 1", 2);
      // A null type is bound as NULL, and `type` = NULL is never true in SQL, so a null type finds
      // nothing and returns null.
      if (type == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, type);
      }

      query.bindLong(2, linkId);
      this.database.assertNotSuspendingTransaction();
      Favorite record = null;
      Cursor cursor = DBUtil.query(this.database, query, false, null);
      try {
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
         int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
         int linkIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "link_id");
         // Because of LIMIT 1 and moveToFirst, at most the first match is read, and no match
         // leaves record null.
         if (cursor.moveToFirst()) {
            record = new Favorite();
            record.rowId = cursor.getInt(idIndex);
            record.type = cursor.getString(typeIndex);
            record.linkId = cursor.getInt(linkIdIndex);
         }
      } finally {
         // Runs even if a column lookup throws, so the cursor is closed and the pooled query is
         // returned in every case.
         cursor.close();
         query.release();
      }

      return record;
   }

   @Override
   public void delete(Favorite record) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         this.deleteAdapter.handle(record);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public Cursor loadCursor(int... ids) {
      StringBuilder builder = StringUtil.newStringBuilder();
      builder.append("SELECT ");
      builder.append("*");
      // Builds an IN list with one bound argument per id. For example, ids {3, 8} gives `_id` IN
      // (?,?), with 3 bound at index 1 and 8 at index 2.
      builder.append(" FROM `password` WHERE `_id` IN (");
      int count = ids.length;
      // one "?" placeholder per id
      StringUtil.appendPlaceholders(builder, count);
      builder.append(")");
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), 0 + count);
      int argIndex = 1;
      int length = ids.length;

      int id;
      for(int i = 0; i < length; ++i) {
         id = ids[i];
         query.bindLong(argIndex, id);
         ++argIndex;
      }

      // The returned Cursor stays open, and the caller owns it and must close it.
      return this.database.query(query);
   }
}
