// Part of the stand-in for SQLCipher for Android (net.sqlcipher), whose engine is a native
// Android-only library. The stand-in keeps each database a plain SQLite file and records the key's
// check value (a SHA-256) in a table "sqlcipher_key(hash)" inside the file, so the record travels
// with the file when it is copied. An empty key means a plain, unkeyed file.
package net.sqlcipher.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class KeyTable {
    static final String TABLE = "sqlcipher_key";

    /** The few statements the check needs, over either android.database.sqlite or androidx.sqlite. */
    interface Sql {
        Cursor query(String sql, String[] args);

        void exec(String sql, Object[] args);
    }

    private KeyTable() {
    }

    static String hash(String key) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("sqlcipher-stand-in:" + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** The stored check value, or null when the file carries no key. */
    static String storedHash(Sql db, String schema) {
        String s = quote(schema);
        Cursor c = db.query("SELECT name FROM " + s + ".sqlite_master WHERE type='table' AND name=?",
                new String[]{TABLE});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
        } finally {
            c.close();
        }
        c = db.query("SELECT hash FROM " + s + "." + TABLE + " LIMIT 1", null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** True when the schema holds a table of its own (not SQLite's, Android's or the key's). */
    static boolean hasContent(Sql db, String schema) {
        Cursor c = db.query("SELECT name FROM " + quote(schema) + ".sqlite_master WHERE type='table'"
                + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name NOT IN ('android_metadata', ?)"
                + " LIMIT 1", new String[]{TABLE});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Checks the key against the file, as opening a SQLCipher file does: a keyed file opens only
     * with its key, a plain file with content only with the empty key. An empty file opened with a
     * key takes that key when {@code mayWrite}.
     */
    static void check(Sql db, String schema, String key, boolean mayWrite) {
        if (key == null) {
            key = "";
        }
        String stored = storedHash(db, schema);
        if (key.isEmpty()) {
            if (stored != null) {
                throw new SQLiteException("file is not a database: the file is keyed and no key was given");
            }
            return;
        }
        if (stored != null) {
            if (!stored.equals(hash(key))) {
                throw new SQLiteException("file is not a database: wrong key");
            }
            return;
        }
        if (hasContent(db, schema)) {
            throw new SQLiteException("file is not a database: the file is not keyed");
        }
        if (mayWrite) {
            set(db, schema, key);
        }
    }

    /** Gives the schema the key, or takes its key away when the key is empty. */
    static void set(Sql db, String schema, String key) {
        String t = quote(schema) + "." + TABLE;
        if (key == null || key.isEmpty()) {
            db.exec("DROP TABLE IF EXISTS " + t, null);
            return;
        }
        db.exec("CREATE TABLE IF NOT EXISTS " + t + " (hash TEXT NOT NULL)", null);
        db.exec("DELETE FROM " + t, null);
        db.exec("INSERT INTO " + t + " (hash) VALUES (?)", new Object[]{hash(key)});
    }
}
