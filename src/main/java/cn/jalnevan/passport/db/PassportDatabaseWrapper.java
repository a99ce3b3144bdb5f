/*
 * Opens the app's encrypted Room database with the key from PassportApp.getKey(), then hands out
 * its DAOs and raw SupportSQLiteDatabase access for callers that work with ContentValues and
 * Cursors. Each accessor reads the database field when it is called, so all of them go through the
 * one instance opened in the constructor. The static block loads the native library before
 * getEncryptPassphraseNative can be called.
 */
package cn.jalnevan.passport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableStringBuilder;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.db.room.PassportDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import app.data.dao.MetaDao;
import app.data.dao.PasswordDao;
import app.data.dao.UrlDao;
import app.data.dao.TagDao;
import app.data.dao.FingerprintDao;
import app.data.dao.FavoriteDao;

public class PassportDatabaseWrapper {
    public static String ID_COLUMN = "_id";
    static {
        System.loadLibrary("passportX");
    }

    /**
     * Volatile so that a thread reading it after construction sees the instance the constructor
     * stored.
     */
    public volatile PassportDatabase database;

    public PassportDatabaseWrapper(Context context, String filePath) {
        // The key is wrapped in an Editable because openDatabase takes one; openDatabase throws
        // IllegalArgumentException if the key does not unlock the file.
        database = PassportDatabase.openDatabase(
                context, filePath, new SpannableStringBuilder(PassportApp.getKey()));
    }

    public static byte[] encryptPassphrase(String passphrase) {
        return getEncryptPassphraseNative(passphrase);
    }

    public static native byte[] getEncryptPassphraseNative(String passphrase);

    public PassportDatabase getDatabase() {
        return database;
    }

    public UrlDao getUrlDao() {
        return database.getUrlDao();
    }

    public TagDao getTagDao() {
        return database.getTagDao();
    }

    public void updateRecord(int id, ContentValues values, String table) {
        // Updates only the row whose _id equals id; CONFLICT_ABORT makes a constraint conflict
        // fail the statement instead of replacing the row.
        getWritableDatabase().update(table, SQLiteDatabase.CONFLICT_ABORT, values, "_id=?", new String[]{String.valueOf(id)});
    }

    public Cursor queryTable(String table) {
        // Returns every row of the named table; the caller owns the cursor and must close it.
        return getReadableDatabase().query("SELECT * FROM " + table);
    }

    public SupportSQLiteDatabase getWritableDatabase() {
        return database.getOpenHelper().getWritableDatabase();
    }

    public SupportSQLiteDatabase getReadableDatabase() {
        return database.getOpenHelper().getReadableDatabase();
    }

    public FingerprintDao getFingerprintDao() {
        return database.getFingerprintDao();
    }

    public MetaDao getMetaDao() {
        return database.getMetaDao();
    }

    public PasswordDao getPasswordDao() {
        return database.getPasswordDao();
    }

    public FavoriteDao getFavoriteDao() {
        return database.getFavoriteDao();
    }
}
