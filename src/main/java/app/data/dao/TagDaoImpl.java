package app.data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import app.data.entity.FingerprintEntry;
import lIIlIIIIl.Lllllllll.lIllIlII.QQOOOOOOOO_2;
import lIIlIIIIl.Lllllllllll.Sssssss_2;
import lIIlIIIIl.Lllllllllll.lIIlIIIIl_2;
import lIIlIIIIl.Lllllllllll.lIIlIlIli_2;

/**
 * Maps FingerprintEntry onto the `tags` table: rowId to `_id`, key to `name`, sequence to `color`,
 * extra to `description`.
 */
public final class TagDaoImpl implements TagDao {
   public final RoomDatabase database;
   public final lIIlIlIli_2<FingerprintEntry> insertReplaceAdapter;
   public final lIIlIlIli_2<FingerprintEntry> insertIgnoreAdapter;
   public final lIIlIIIIl_2<FingerprintEntry> deleteAdapter;

   public TagDaoImpl(RoomDatabase database) {
      this.database = database;
      this.insertReplaceAdapter = new lIIlIlIli_2<FingerprintEntry>(database) {
         @Override
         public void QQOOOOOOO(QQOOOOOOOO_2 statement, FingerprintEntry entry) {
            // Bind positions follow the column list in the SQL below, so reordering either one
            // alone shifts values into the wrong columns.
            statement.bindLong(1, entry.rowId);
            if (entry.key == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entry.key);
            }

            statement.bindLong(3, entry.sequence);
            if (entry.extra == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entry.extra);
            }

         }

         @Override
         public String lIIlIlIlii() {
            // nullif writes a rowId of 0 as a NULL `_id` instead of 0. REPLACE removes any stored
            // row that clashes on a unique key before inserting this one.
            return "INSERT OR REPLACE INTO `tags` (`_id`,`name`,`color`,`description`) VALUES (nullif(?, 0),?,?,?)";
         }
      };
      this.insertIgnoreAdapter = new lIIlIlIli_2<FingerprintEntry>(database) {
         @Override
         public void QQOOOOOOO(QQOOOOOOOO_2 statement, FingerprintEntry entry) {
            statement.bindLong(1, entry.rowId);
            if (entry.key == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entry.key);
            }

            statement.bindLong(3, entry.sequence);
            if (entry.extra == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entry.extra);
            }

         }

         @Override
         public String lIIlIlIlii() {
            // Binds exactly like the replace adapter, but a clashing row is skipped silently and
            // the stored row is kept.
            return "INSERT OR IGNORE INTO `tags` (`_id`,`name`,`color`,`description`) VALUES (nullif(?, 0),?,?,?)";
         }
      };
      this.deleteAdapter = new lIIlIIIIl_2<FingerprintEntry>(database) {
         @Override
         public void QQOOOOOOO(QQOOOOOOOO_2 statement, FingerprintEntry entry) {
            statement.bindLong(1, entry.rowId);
         }

         @Override
         public String lIIlIlIlii() {
            // Only rowId is bound, so the other fields of the entry play no part in which row is
            // removed.
            return "DELETE FROM `tags` WHERE `_id` = ?";
         }
      };
   }

   @Override
   public FingerprintEntry findFirstByName(String name) {
      Sssssss_2 query = Sssssss_2.lIIlIlIlii("SELECT * FROM tags WHERE `name` = ? LIMIT 1", 1);
      // A null name is bound as NULL, and `name` = NULL is never true in SQL, so this lookup then
      // always returns null.
      if (name == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, name);
      }

      this.database.lIIlIIIIl();
      FingerprintEntry entry = null;
      Cursor cursor = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIlIli_2.lIIlIIIIl(this.database, query, false, null);
      try {
         int idIndex = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIIIIl_2.lIIlIIIIl(cursor, "_id");
         int nameIndex = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIIIIl_2.lIIlIIIIl(cursor, "name");
         int colorIndex = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIIIIl_2.lIIlIIIIl(cursor, "color");
         int descriptionIndex = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIIIIl_2.lIIlIIIIl(cursor, "description");
         // With no match the cursor is empty and null is returned. With several matches, LIMIT 1
         // without ORDER BY keeps whichever row comes first, in no fixed order.
         if (cursor.moveToFirst()) {
            entry = new FingerprintEntry();
            entry.rowId = cursor.getInt(idIndex);
            entry.key = cursor.getString(nameIndex);
            entry.sequence = cursor.getInt(colorIndex);
            entry.extra = cursor.getString(descriptionIndex);
         }
      } finally {
         // Closing in finally keeps the cursor from leaking when reading a column throws.
         cursor.close();
         query.QQOOOOOOO();
      }

      return entry;
   }

   @Override
   public void insertAll(FingerprintEntry... entries) {
      this.database.lIIlIIIIl();
      this.database.lIIlIlIli();

      try {
         // Entries that clash with stored rows are dropped without error, unlike insert, which
         // replaces them.
         this.insertIgnoreAdapter.Ssssssssss(entries);
         this.database.Ooooooo();
      } finally {
         this.database.Sssssssssss();
      }

   }

   @Override
   public long insert(FingerprintEntry entry) {
      this.database.lIIlIIIIl();
      this.database.lIIlIlIli();

      long rowId;
      try {
         rowId = this.insertReplaceAdapter.Sssssssss(entry);
         this.database.Ooooooo();
      } finally {
         this.database.Sssssssssss();
      }

      return rowId;
   }

   @Override
   public FingerprintEntry findById(int id) {
      Sssssss_2 query = Sssssss_2.lIIlIlIlii("SELECT * FROM tags WHERE `_id` = ? LIMIT 1", 1);
      query.bindLong(1, id);
      this.database.lIIlIIIIl();
      FingerprintEntry entry = null;
      Cursor cursor = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIlIli_2.lIIlIIIIl(this.database, query, false, null);
      try {
         int idIndex = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIIIIl_2.lIIlIIIIl(cursor, "_id");
         int nameIndex = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIIIIl_2.lIIlIIIIl(cursor, "name");
         int colorIndex = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIIIIl_2.lIIlIIIIl(cursor, "color");
         int descriptionIndex = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIIIIl_2.lIIlIIIIl(cursor, "description");
         if (cursor.moveToFirst()) {
            entry = new FingerprintEntry();
            entry.rowId = cursor.getInt(idIndex);
            entry.key = cursor.getString(nameIndex);
            entry.sequence = cursor.getInt(colorIndex);
            entry.extra = cursor.getString(descriptionIndex);
         }
      } finally {
         cursor.close();
         query.QQOOOOOOO();
      }

      return entry;
   }

   @Override
   public void delete(FingerprintEntry entry) {
      this.database.lIIlIIIIl();
      this.database.lIIlIlIli();

      try {
         this.deleteAdapter.Sssssssssss(entry);
         this.database.Ooooooo();
      } finally {
         this.database.Sssssssssss();
      }

   }
}
