// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase. The real library's
// engine is a native Android-only library; this stand-in runs over Android's own
// android.database.sqlite (real SQLite under Robolectric). Files stay plain SQLite files; a keyed
// file records its key's check value in the table sqlcipher_key(hash) inside the file (see
// KeyTable), and opening it with another key, or a keyed file without a key, throws
// android.database.sqlite.SQLiteException. The empty key means a plain, unkeyed file.
// Only the members that the project's code calls are here.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final Pattern ATTACH = Pattern.compile(
            "^\\s*ATTACH\\s+(?:DATABASE\\s+)?'((?:[^']|'')*)'\\s+AS\\s+(\\w+|\"[^\"]+\")"
                    + "(?:\\s+KEY\\s+'((?:[^']|'')*)')?\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern EXPORT = Pattern.compile(
            "^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DETACH = Pattern.compile(
            "^\\s*DETACH\\s+(?:DATABASE\\s+)?(\\w+|\"[^\"]+\")\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CIPHER_PRAGMA = Pattern.compile(
            "^\\s*PRAGMA\\s+(?:\\w+\\.)?cipher\\w*.*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CREATE_HEAD = Pattern.compile(
            "^(\\s*CREATE\\s+(?:UNIQUE\\s+|TEMP\\s+|TEMPORARY\\s+|VIRTUAL\\s+)?"
                    + "(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)",
            Pattern.CASE_INSENSITIVE);

    /** Nothing to load: the engine is Android's own SQLite. */
    public static synchronized void loadLibs(Context context) {
    }

    /** The key bytes of a password: its UTF-8 encoding, as SupportFactory takes them. */
    public static byte[] getBytes(char[] data) {
        if (data == null) {
            return null;
        }
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(data));
        byte[] out = new byte[bb.remaining()];
        bb.get(out);
        return out;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return openDatabase(file.getPath(), password, factory, CREATE_IF_NECESSARY, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY, null);
    }

    public static SQLiteDatabase openDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        return openDatabase(path, password, factory, flags, null);
    }

    /**
     * Opens the file and checks the key; a wrong key throws SQLiteException and leaves the file
     * untouched (corruption never deletes it here).
     */
    public static SQLiteDatabase openDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags,
            SQLiteDatabaseHook hook) {
        DatabaseErrorHandler keepFile = dbObj -> {
            // SQLCipher reports an unreadable file by throwing; the file is never deleted.
        };
        android.database.sqlite.SQLiteDatabase db =
                android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags, keepFile);
        SQLiteDatabase wrapper = new SQLiteDatabase(db);
        try {
            if (hook != null) {
                hook.preKey(wrapper);
            }
            KeyTable.check(wrapper.sql(), "main", password, !db.isReadOnly());
            if (hook != null) {
                hook.postKey(wrapper);
            }
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return wrapper;
    }

    private final android.database.sqlite.SQLiteDatabase db;
    private final Map<String, String> attachedKeys = new HashMap<>();

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    private KeyTable.Sql sql() {
        return new KeyTable.Sql() {
            @Override
            public Cursor query(String sql, String[] args) {
                return db.rawQuery(sql, args);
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

    /**
     * Runs one statement whatever its kind. Besides plain SQL it understands, as SQLCipher does,
     * {@code ATTACH DATABASE 'file' AS name KEY 'key'}, {@code SELECT sqlcipher_export('name')}
     * (copies every table, index, view and trigger with their rows from main into name),
     * {@code DETACH DATABASE name}, and ignores {@code PRAGMA cipher_*}.
     */
    public void rawExecSQL(String sql) {
        Matcher m;
        if ((m = ATTACH.matcher(sql)).matches()) {
            attach(m.group(1).replace("''", "'"), unquoteName(m.group(2)),
                    m.group(3) == null ? null : m.group(3).replace("''", "'"));
        } else if ((m = EXPORT.matcher(sql)).matches()) {
            export(m.group(1).replace("''", "'"));
        } else if ((m = DETACH.matcher(sql)).matches()) {
            String name = unquoteName(m.group(1));
            db.execSQL("DETACH DATABASE " + KeyTable.quote(name));
            attachedKeys.remove(name.toLowerCase(Locale.ROOT));
        } else if (CIPHER_PRAGMA.matcher(sql).matches()) {
            // The cipher settings have no meaning over plain SQLite.
        } else {
            int type = DatabaseUtils.getSqlStatementType(sql);
            if (type == DatabaseUtils.STATEMENT_SELECT || type == DatabaseUtils.STATEMENT_PRAGMA) {
                Cursor c = db.rawQuery(sql, null);
                try {
                    c.moveToFirst();
                } finally {
                    c.close();
                }
            } else {
                db.execSQL(sql);
            }
        }
    }

    public void execSQL(String sql) {
        rawExecSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    /** Re-keys the open database: afterwards it opens only with the new key ("" makes it plain). */
    public void changePassword(String password) {
        if (db.isReadOnly()) {
            throw new SQLiteException("attempt to write a readonly database");
        }
        db.beginTransaction();
        try {
            KeyTable.set(sql(), "main", password);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String unquoteName(String name) {
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    private void attach(String path, String name, String key) {
        db.execSQL("ATTACH DATABASE ? AS " + KeyTable.quote(name), new Object[]{path});
        try {
            // A file that already exists must match the key, as SQLCipher's ATTACH requires.
            KeyTable.check(sql(), name, key, false);
        } catch (RuntimeException e) {
            db.execSQL("DETACH DATABASE " + KeyTable.quote(name));
            throw e;
        }
        attachedKeys.put(name.toLowerCase(Locale.ROOT), key == null ? "" : key);
    }

    private void export(String target) {
        String key = attachedKeys.get(target.toLowerCase(Locale.ROOT));
        if (key == null) {
            throw new SQLiteException("unknown database " + target);
        }
        String to = KeyTable.quote(target);
        List<String[]> objects = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql IS NOT NULL"
                + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name <> ?"
                + " ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 WHEN 'view' THEN 2"
                + " ELSE 3 END, rowid", new String[]{KeyTable.TABLE});
        try {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        long userVersion = DatabaseUtils.longForQuery(db, "PRAGMA main.user_version", null);
        boolean hasSequence = DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM main.sqlite_master WHERE name='sqlite_sequence'", null) > 0;

        db.beginTransaction();
        try {
            for (String[] o : objects) {
                Matcher m = CREATE_HEAD.matcher(o[2]);
                if (!m.find()) {
                    throw new SQLiteException("cannot export " + o[0] + " " + o[1]);
                }
                db.execSQL(m.group(1) + to + "." + o[2].substring(m.end()).trim());
            }
            for (String[] o : objects) {
                if ("table".equals(o[0]) && !o[2].trim().toUpperCase(Locale.ROOT).contains("VIRTUAL")) {
                    String t = KeyTable.quote(o[1]);
                    db.execSQL("INSERT INTO " + to + "." + t + " SELECT * FROM main." + t);
                }
            }
            if (hasSequence) {
                db.execSQL("DELETE FROM " + to + ".sqlite_sequence");
                db.execSQL("INSERT INTO " + to + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
            KeyTable.set(sql(), target, key);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.execSQL("PRAGMA " + to + ".user_version = " + userVersion);
    }
}
