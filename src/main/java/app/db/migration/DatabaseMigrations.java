/*
 * Room schema migrations for the password database. Each is a Migration constant that Room chains
 * by its start and end versions when it opens an older file, passing each one the same open
 * database handle. Most steps add a column to password with a default that fills the existing
 * rows, and two steps jump several versions at once (9 to 12, 12 to 14). Version 16 to 17 creates
 * urls and moves each password's url into it, and 17 to 18 empties meta. The two steps with empty
 * bodies change nothing but still let Room advance the version.
 */
package app.db.migration;

import com.mcxiaoke.next.utils.StringUtils;

import support.logging.core.Logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.net.URI;
import java.net.URISyntaxException;

public class DatabaseMigrations {
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The cursor is opened before the column is added. An empty table returns at once;
            // otherwise each row's tags is set to '-1' by id through the handle Room passes in.
            Cursor query = database.query("SELECT * FROM `password`", (Object[]) null);
            database.execSQL("ALTER TABLE password ADD tags TEXT DEFAULT '-1'");
            if (!query.moveToFirst()) {
                return;
            }
            do {
                ContentValues contentValues = new ContentValues();
                contentValues.put("tags", "-1");
                // Each row is matched by the _id read from the cursor opened before the ALTER, and
                // the value is passed to SQLite with the REPLACE conflict algorithm.
                database.update("password", SQLiteDatabase.CONFLICT_REPLACE, contentValues, "_id=?", new Object[]{query.getInt(query.getColumnIndexOrThrow("_id"))});
            } while (query.moveToNext());
        }
    };
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing rows get alias -1 from the column default.
            database.execSQL("ALTER TABLE password ADD alias INTEGER DEFAULT -1");
        }
    };
    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Any exception from this ALTER, such as tags already having a description column, is
            // dropped, so the step ends normally and Room still records version 4.
            try {
                database.execSQL("ALTER TABLE tags ADD description TEXT DEFAULT NULL");
            } catch (Exception ignore) {
            }
        }
    };
    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // No schema change here. The `lastupdate` stamp and sync start are left to
            // MainDBHelper, which runs them once the database is open (PassportApp.database is
            // not set while Room is opening it).
        }
    };
    public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing rows get NULL here; the 16 to 17 step later copies non-empty url values
            // into the urls table and clears this column.
            database.execSQL("ALTER TABLE password ADD url TEXT DEFAULT NULL");
        }
    };
    public static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE password ADD hotp TEXT DEFAULT NULL");
        }
    };
    public static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The `db_token` is written by MainDBHelper once the database is open
            // (PassportApp.database is not set while Room is opening it; 17->18 empties meta).
        }
    };
    public static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // As in the 3 to 4 step, a failure here is swallowed so the upgrade continues;
                // existing rows take the default literal.
                database.execSQL("ALTER TABLE password ADD saved_from TEXT DEFAULT 'android/3.2'");
            } catch (Exception ignore) {
            }
        }
    };
    /**
     * Room applies this single step to take a version 9 database straight to 12.
     */
    public static final Migration MIGRATION_9_12 = new Migration(9, 12) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE password ADD af_package TEXT DEFAULT NULL");
        }
    };
    public static final Migration MIGRATION_12_14 = new Migration(12, 14) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite allows adding a NOT NULL column only with a non-null default, which here
            // gives every existing row '#'.
            database.execSQL("ALTER TABLE password ADD alphabet TEXT NOT NULL DEFAULT '#'");
        }
    };
    public static final Migration MIGRATION_14_15 = new Migration(14, 15) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // There is no default, so mod_time is NULL on existing rows, while count starts at 0.
            database.execSQL("ALTER TABLE password ADD mod_time INTEGER");
            database.execSQL("ALTER TABLE password ADD count INTEGER DEFAULT 0");
        }
    };
    public static final Migration MIGRATION_15_16 = new Migration(15, 16) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `password` ADD icon BLOB");
            // Dropping these tables discards their rows; IF EXISTS lets the step pass when either
            // table is absent.
            database.execSQL("DROP TABLE IF EXISTS `cards`");
            database.execSQL("DROP TABLE IF EXISTS `license_keys`");
        }
    };
    public static final Migration MIGRATION_16_17 = new Migration(16, 17) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The _id is assigned automatically, and pass_id holds the _id of the owning password
            // row; IF NOT EXISTS keeps a rerun from failing on an existing table.
            database.execSQL("CREATE TABLE IF NOT EXISTS `urls` (`_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, `url` TEXT NOT NULL, `pass_id` INTEGER NOT NULL)");
            // Moves each password's url into the separate urls table
            Cursor query = database.query("SELECT `_id`, `url` FROM `password`");
            if (!query.moveToFirst()) {
                query.close();
                return;
            }
            do {
                String string = query.getString(query.getColumnIndex("url"));
                // Null or empty urls are skipped and stay as they are in password.
                if (!StringUtils.isEmpty(string)) {
                    try {
                        URI uri = new URI(string);
                        if (uri.getScheme() == null) {
                            string = ("domain://" + string);
                            uri = new URI(string);
                        }
                        Logger.info(uri.getScheme());
                        // The insert and the clear happen only after parsing succeeds, and the
                        // string stored is the possibly prefixed one.
                        database.execSQL("INSERT INTO `urls` (url, pass_id) VALUES (?, ?)", new Object[]{string, query.getInt(query.getColumnIndex("_id"))});
                        database.execSQL("UPDATE `password` SET `url` = NULL WHERE `_id` = " + query.getInt(query.getColumnIndexOrThrow("_id")));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            } while (query.moveToNext());
            query.close();
        }
    };
    public static final Migration MIGRATION_17_18 = new Migration(17, 18) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Removes every row from meta while keeping the table itself.
            database.execSQL("DELETE from `meta`;");
        }
    };
}
