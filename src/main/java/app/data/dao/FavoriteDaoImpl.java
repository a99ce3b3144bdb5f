package app.data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import app.data.entity.FingerprintRecord;
import lIIlIIIIl.Lllllllll.lIllIlII.QQOOOOOOOO_2;
import lIIlIIIIl.Lllllllllll.Sssssss_2;
import lIIlIIIIl.Lllllllllll.lIIlIIIIl_2;
import lIIlIIIIl.Lllllllllll.lIIlIlIli_2;

/**
 * Maps FingerprintRecord onto `favorites`: rowId to `_id`, key to `type`, rank to `link_id`.
 */
public final class FavoriteDaoImpl implements FingerprintDao {
   public final RoomDatabase database;
   public final lIIlIlIli_2<FingerprintRecord> insertReplaceAdapter;
   public final lIIlIlIli_2<FingerprintRecord> insertIgnoreAdapter;
   public final lIIlIIIIl_2<FingerprintRecord> deleteAdapter;

   public FavoriteDaoImpl(RoomDatabase database) {
      this.database = database;
      this.insertReplaceAdapter = new lIIlIlIli_2<FingerprintRecord>(database) {
         @Override
         public void QQOOOOOOO(QQOOOOOOOO_2 statement, FingerprintRecord record) {
            statement.bindLong(1, record.rowId);
            if (record.key == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, record.key);
            }

            statement.bindLong(3, record.rank);
         }

         @Override
         public String lIIlIlIlii() {
            // nullif stores a rowId of 0 as a NULL `_id`. REPLACE overwrites any stored row that
            // clashes on a unique key.
            return "INSERT OR REPLACE INTO `favorites` (`_id`,`type`,`link_id`) VALUES (nullif(?, 0),?,?)";
         }
      };
      this.insertIgnoreAdapter = new lIIlIlIli_2<FingerprintRecord>(database) {
         @Override
         public void QQOOOOOOO(QQOOOOOOOO_2 statement, FingerprintRecord record) {
            statement.bindLong(1, record.rowId);
            if (record.key == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, record.key);
            }

            statement.bindLong(3, record.rank);
         }

         @Override
         public String lIIlIlIlii() {
            // Clashing rows are skipped silently, so insertAll never overwrites a stored favorite.
            return "INSERT OR IGNORE INTO `favorites` (`_id`,`type`,`link_id`) VALUES (nullif(?, 0),?,?)";
         }
      };
      this.deleteAdapter = new lIIlIIIIl_2<FingerprintRecord>(database) {
         @Override
         public void QQOOOOOOO(QQOOOOOOOO_2 statement, FingerprintRecord record) {
            statement.bindLong(1, record.rowId);
         }

         @Override
         public String lIIlIlIlii() {
            return "DELETE FROM `favorites` WHERE `_id` = ?";
         }
      };
   }

   @Override
   public void insertAll(FingerprintRecord... records) {
      this.database.lIIlIIIIl();
      this.database.lIIlIlIli();

      try {
         this.insertIgnoreAdapter.Ssssssssss(records);
         this.database.Ooooooo();
      } finally {
         this.database.Sssssssssss();
      }

   }

   @Override
   public void insert(FingerprintRecord record) {
      this.database.lIIlIIIIl();
      this.database.lIIlIlIli();

      try {
         this.insertReplaceAdapter.Sssssssssss(record);
         this.database.Ooooooo();
      } finally {
         this.database.Sssssssssss();
      }

   }

   @Override
   public FingerprintRecord findFirstByPackage(String type, int linkId) {
      Sssssss_2 query = Sssssss_2.lIIlIlIlii("SELECT * FROM `favorites` WHERE `type` = ? AND `link_id` = ? LIMIT 1", 2);
      // A null type binds NULL, which `=` never matches, so the lookup then returns null.
      if (type == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, type);
      }

      query.bindLong(2, linkId);
      this.database.lIIlIIIIl();
      FingerprintRecord record = null;
      Cursor cursor = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIlIli_2.lIIlIIIIl(this.database, query, false, null);
      try {
         int idIndex = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIIIIl_2.lIIlIIIIl(cursor, "_id");
         int typeIndex = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIIIIl_2.lIIlIIIIl(cursor, "type");
         int linkIdIndex = lIIlIIIIl.Lllllllllll.Oooooooo.lIIlIIIIl_2.lIIlIIIIl(cursor, "link_id");
         // LIMIT 1 without ORDER BY: if several rows match, which one comes back is not fixed.
         if (cursor.moveToFirst()) {
            record = new FingerprintRecord();
            record.rowId = cursor.getInt(idIndex);
            record.key = cursor.getString(typeIndex);
            record.rank = cursor.getInt(linkIdIndex);
         }
      } finally {
         cursor.close();
         query.QQOOOOOOO();
      }

      return record;
   }

   @Override
   public void delete(FingerprintRecord record) {
      this.database.lIIlIIIIl();
      this.database.lIIlIlIli();

      try {
         this.deleteAdapter.Sssssssssss(record);
         this.database.Ooooooo();
      } finally {
         this.database.Sssssssssss();
      }

   }

   @Override
   public Cursor loadCursor(int... ids) {
      StringBuilder builder = lIIlIIIIl.Lllllllllll.Oooooooo.QQOOOOOOOOO_2.lIIlIIIIl();
      builder.append("SELECT ");
      builder.append("*");
      builder.append(" FROM `password` WHERE `_id` IN (");
      int count = ids.length;
      // one "?" placeholder per id
      lIIlIIIIl.Lllllllllll.Oooooooo.QQOOOOOOOOO_2.lIllIlII(builder, count);
      builder.append(")");
      Sssssss_2 query = Sssssss_2.lIIlIlIlii(builder.toString(), 0 + count);
      // Placeholders are numbered from 1, and exactly one id is bound per placeholder appended
      // above.
      int argIndex = 1;
      int length = ids.length;

      int id;
      for(int i = 0; i < length; ++i) {
         id = ids[i];
         query.bindLong(argIndex, id);
         ++argIndex;
      }

      return this.database.Ooooooooo(query);
   }
}
