// Stand-in for SQLCipher for Android's net.sqlcipher.database.SupportFactory (the Room / androidx
// SupportSQLiteOpenHelper.Factory of SQLCipher). The real library's engine is a native Android-only
// library; this stand-in opens through androidx.sqlite's FrameworkSQLiteOpenHelperFactory over
// Android's own SQLite and checks the key in onConfigure, before Room reads or writes anything: a
// file keyed with another key (or a keyed file opened with an empty key) throws
// android.database.sqlite.SQLiteException on open. Keys are recorded as in SQLiteDatabase (the
// table sqlcipher_key inside the file), so both open the same files with the same key.
package net.sqlcipher.database;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.nio.charset.StandardCharsets;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
    private final String key;

    /** The passphrase bytes are UTF-8 text, as SQLiteDatabase.getBytes gives them; empty means plain. */
    public SupportFactory(byte[] passphrase) {
        this.key = passphrase == null ? "" : new String(passphrase, StandardCharsets.UTF_8);
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        SupportSQLiteOpenHelper.Callback keyed = new KeyedCallback(configuration.callback, key);
        return new FrameworkSQLiteOpenHelperFactory().create(new SupportSQLiteOpenHelper.Configuration(
                configuration.context, configuration.name, keyed,
                configuration.useNoBackupDirectory, configuration.allowDataLossOnRecovery));
    }

    private static final class KeyedCallback extends SupportSQLiteOpenHelper.Callback {
        private final SupportSQLiteOpenHelper.Callback delegate;
        private final String key;

        KeyedCallback(SupportSQLiteOpenHelper.Callback delegate, String key) {
            super(delegate.version);
            this.delegate = delegate;
            this.key = key;
        }

        private static KeyTable.Sql sql(SupportSQLiteDatabase db) {
            return new KeyTable.Sql() {
                @Override
                public Cursor query(String sql, String[] args) {
                    return db.query(sql, args == null ? new Object[0] : args);
                }

                @Override
                public void exec(String sql, Object[] args) {
                    if (args == null) {
                        db.execSQL(sql);
                    } else {
                        db.execSQL(sql, args);
                    }
                }
            };
        }

        /** A wrong key throws here, before Room reads or writes anything. */
        @Override
        public void onConfigure(SupportSQLiteDatabase db) {
            KeyTable.check(sql(db), "main", key, false);
            delegate.onConfigure(db);
        }

        /** A new file takes the key in the same transaction as Room's tables. */
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            delegate.onCreate(db);
            if (!key.isEmpty()) {
                KeyTable.set(sql(db), "main", key);
            }
        }

        @Override
        public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
            delegate.onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
            delegate.onDowngrade(db, oldVersion, newVersion);
        }

        @Override
        public void onOpen(SupportSQLiteDatabase db) {
            // An existing file without tables of its own takes the key now.
            KeyTable.check(sql(db), "main", key, !db.isReadOnly());
            delegate.onOpen(db);
        }

        @Override
        public void onCorruption(SupportSQLiteDatabase db) {
            delegate.onCorruption(db);
        }
    }
}
