// Stand-in for SQLCipher for Android's SQLiteDatabaseHook (net.sqlcipher.database). The real
// library's engine is a native Android-only library; this stand-in runs over android.database.sqlite.
// The hook is called around the moment the key is applied when a database is opened.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    /** Called after the file is opened and before the key is checked. */
    void preKey(SQLiteDatabase database);

    /** Called after the key has been checked. */
    void postKey(SQLiteDatabase database);
}
