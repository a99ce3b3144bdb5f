/*
 * Builds one process-wide SQLCipher-backed Room database and guards it behind a passphrase check.
 * openDatabase holds a static lock and builds the database with the passphrase as cipher key and
 * the full migration chain. It then runs one query to prove the key works before publishing the
 * instance in INSTANCE and remembering the key. Later calls compare their passphrase with the
 * remembered key and get the same instance back. Room's generated subclass supplies the abstract
 * DAO getters.
 */
package cn.jalnevan.passport.db.room;

import support.logging.core.Logger;

import android.content.Context;
import android.text.Editable;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.io.File;

import app.data.dao.MetaDao;
import app.data.dao.PasswordDao;
import app.data.dao.UrlDao;
import app.data.dao.TagDao;
import app.data.dao.FingerprintDao;
import app.data.dao.FavoriteDao;

import app.db.migration.DatabaseMigrations;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SupportFactory;

public abstract class PassportDatabase extends RoomDatabase {
    public static PassportDatabase INSTANCE;
    public static final Object lock = new Object();
    /**
     * Set only after the probe query succeeds; every later call compares its passphrase against
     * it.
     */
    private String key;

    /**
     * Convenience overload that resolves the file to its absolute path before delegating.
     */
    public static PassportDatabase openDatabase(Context context, File dbFile, Editable password) {
        return openDatabase(context, dbFile.getAbsolutePath(), password);
    }

    public static PassportDatabase openDatabase(Context context, String dbFile, Editable password) {
        synchronized (lock) {
            // Once INSTANCE is set, it is returned as is for the password it was opened with;
            // another password is refused as a wrong one, as the probe below refuses it.
            if (INSTANCE != null && !INSTANCE.key.equals(password.toString())) {
                throw new IllegalArgumentException("Wrong Password");
            }
            if (INSTANCE == null) {
                // SupportFactory hands these passphrase bytes to SQLCipher when the file is first
                // opened.
                SupportFactory factory = new SupportFactory(SQLiteDatabase.getBytes(password.toString().toCharArray()));
                RoomDatabase.Builder builder = Room.databaseBuilder(context.getApplicationContext(),
                        PassportDatabase.class, dbFile);
                builder.openHelperFactory(factory);
                // Without this, the probe query below would throw when openDatabase runs on the
                // main thread.
                builder.allowMainThreadQueries();
                // Steps 9_12 and 12_14 each span several versions, so Room can chain a path to 18
                // from versions 1 to 9, 12 and 14 to 17; for example, version 9 goes 9, 12, 14,
                // 15, 16, 17, 18.
                builder.addMigrations(
                        DatabaseMigrations.MIGRATION_1_2,
                        DatabaseMigrations.MIGRATION_2_3,
                        DatabaseMigrations.MIGRATION_3_4,
                        DatabaseMigrations.MIGRATION_4_5,
                        DatabaseMigrations.MIGRATION_5_6,
                        DatabaseMigrations.MIGRATION_6_7,
                        DatabaseMigrations.MIGRATION_7_8,
                        DatabaseMigrations.MIGRATION_8_9,

                        DatabaseMigrations.MIGRATION_9_12,
                        DatabaseMigrations.MIGRATION_12_14,
                        DatabaseMigrations.MIGRATION_14_15,
                        DatabaseMigrations.MIGRATION_15_16,
                        DatabaseMigrations.MIGRATION_16_17,
                        DatabaseMigrations.MIGRATION_17_18);
                PassportDatabase instance = (PassportDatabase) builder.build();
                try {
                    // Query once so that a wrong passphrase fails here
                    instance.getMetaDao().getAll();
                    instance.key = password.toString();
                    // Publishing only after success means a failed unlock leaves INSTANCE null, so
                    // the next call builds and probes afresh.
                    INSTANCE = instance;
                } catch (Exception ex) {
                    Logger.error(ex, "Error when unlocking");
                    throw new IllegalArgumentException("Wrong Password");
                }
            }
            // Once INSTANCE is set, the context and dbFile of later calls are not used; the
            // instance from the first successful call comes back.
            return INSTANCE;
        }
    }

    public abstract UrlDao getUrlDao();

    public abstract TagDao getTagDao();

    public abstract FingerprintDao getFingerprintDao();

    public abstract MetaDao getMetaDao();

    public abstract PasswordDao getPasswordDao();

    public abstract FavoriteDao getFavoriteDao();
}
