/*
 * Reads, writes and deletes Tag rows through Room, and the constructor prepares three statement
 * adapters that the write methods share. insert uses the replacing adapter and returns the row id
 * that SQLite reports. insertAll uses the ignoring adapter for a batch, and delete removes a row
 * by `_id`. Each write runs in its own transaction, which commits only when the adapter call
 * returns normally. findById and findFirstByName run a LIMIT 1 query, copy the first row's four
 * columns into a new Tag, and return null when nothing matches.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import app.data.entity.Tag;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Maps Tag onto the `tags` table: rowId to `_id`, key to `name`, color to `color`,
 * extra to `description`.
 */
public final class TagDaoImpl implements TagDao {
   public final RoomDatabase database;
   public final EntityInsertionAdapter<Tag> insertReplaceAdapter;
   public final EntityInsertionAdapter<Tag> insertIgnoreAdapter;
   public final EntityDeletionOrUpdateAdapter<Tag> deleteAdapter;

   public TagDaoImpl(RoomDatabase database) {
      this.database = database;
      this.insertReplaceAdapter = new EntityInsertionAdapter<Tag>(database) {
         @Override
         public void bind(SupportSQLiteStatement statement, Tag entry) {
            statement.bindLong(1, entry.rowId);
            if (entry.key == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entry.key);
            }

            statement.bindLong(3, entry.color);
            if (entry.extra == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entry.extra);
            }

         }

         @Override
         public String createQuery() {
            // nullif(?, 0) turns a rowId of 0 into NULL for `_id` and keeps any other value, so
            // rowId 0 gives NULL and rowId 4 gives 4. A row that conflicts on a key is replaced by
            // the new one.
            return "INSERT OR REPLACE INTO `tags` (`_id`,`name`,`color`,`description`) VALUES (nullif(?, 0),?,?,?)";
         }
      };
      this.insertIgnoreAdapter = new EntityInsertionAdapter<Tag>(database) {
         @Override
         public void bind(SupportSQLiteStatement statement, Tag entry) {
            statement.bindLong(1, entry.rowId);
            if (entry.key == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entry.key);
            }

            statement.bindLong(3, entry.color);
            if (entry.extra == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entry.extra);
            }

         }

         @Override
         public String createQuery() {
            // Uses the same columns and binding as the replacing insert, but conflicting rows are
            // skipped silently, so a batch keeps the rows already stored.
            return "INSERT OR IGNORE INTO `tags` (`_id`,`name`,`color`,`description`) VALUES (nullif(?, 0),?,?,?)";
         }
      };
      this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Tag>(database) {
         @Override
         public void bind(SupportSQLiteStatement statement, Tag entry) {
            // Only rowId is bound, so deletion depends on `_id` alone, and name, color and
            // description play no part.
            statement.bindLong(1, entry.rowId);
         }

         @Override
         public String createQuery() {
            return "DELETE FROM `tags` WHERE `_id` = ?";
         }
      };
   }

   @Override
   public Tag findFirstByName(String name) {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM tags WHERE `name` = ? LIMIT 1", 1);
      // `name` = NULL is never true in SQL, so findFirstByName(null) returns null rather than a
      // tag that has no name.
      if (name == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, name);
      }

      this.database.assertNotSuspendingTransaction();
      Tag entry = null;
      Cursor cursor = DBUtil.query(this.database, query, false, null);
      try {
         // Column positions are looked up by name, so copying the row does not depend on the
         // column order of SELECT *, and a missing column throws.
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
         int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
         int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "color");
         int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
         // Only the first matching row is copied, and an empty result leaves entry null.
         if (cursor.moveToFirst()) {
            entry = new Tag();
            entry.rowId = cursor.getInt(idIndex);
            entry.key = cursor.getString(nameIndex);
            entry.color = cursor.getInt(colorIndex);
            entry.extra = cursor.getString(descriptionIndex);
         }
      } finally {
         // Runs even when a lookup throws, so the cursor is closed and the pooled query is
         // released.
         cursor.close();
         query.release();
      }

      return entry;
   }

   @Override
   public void insertAll(Tag... entries) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         this.insertIgnoreAdapter.insert(entries);
         // Skipped if the batch insert throws, and endTransaction then rolls back every entry in
         // the call.
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public long insert(Tag entry) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      long rowId;
      try {
         // Returns the rowid that was written, which is how a caller learns the key given to a Tag
         // saved with rowId 0.
         rowId = this.insertReplaceAdapter.insertAndReturnId(entry);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

      return rowId;
   }

   @Override
   public Tag findById(int id) {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM tags WHERE `_id` = ? LIMIT 1", 1);
      // The int id is widened to long for binding, and an id that has no row leaves entry null.
      query.bindLong(1, id);
      this.database.assertNotSuspendingTransaction();
      Tag entry = null;
      Cursor cursor = DBUtil.query(this.database, query, false, null);
      try {
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
         int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
         int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "color");
         int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
         if (cursor.moveToFirst()) {
            entry = new Tag();
            entry.rowId = cursor.getInt(idIndex);
            entry.key = cursor.getString(nameIndex);
            entry.color = cursor.getInt(colorIndex);
            entry.extra = cursor.getString(descriptionIndex);
         }
      } finally {
         cursor.close();
         query.release();
      }

      return entry;
   }

   @Override
   public void delete(Tag entry) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // The affected-row count from handle is discarded, so deleting a Tag that is not stored
         // completes without error.
         this.deleteAdapter.handle(entry);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }
}
