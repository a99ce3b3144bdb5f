/*
 * Checks that a SQLCipher file opens with the converted password and has a meta table, then moves
 * it into place as the app's "passwords" database. openCipher returns the same object so that
 * importFile can follow it, and any failed open or query throws out of openCipher.
 */
package app.importer.database;

import android.content.Context;
import android.database.Cursor;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.ui.activities.api.ImportActivity;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class SqlcipherImporter implements ImportStrategy {

    public ImportStrategy openCipher(File db, String pass, ImportActivity.StringConverter conv) {
        SQLiteDatabase sqCipherdb = SQLiteDatabase.openDatabase(
                db.getAbsolutePath(),
                conv.convert(pass),
                null,
                SQLiteDatabase.OPEN_READONLY,
                new SQLiteDatabaseHook() {
                    @Override
                    public void preKey(SQLiteDatabase sqLiteDatabase) {
                    }

                    @Override
                    public void postKey(SQLiteDatabase sqLiteDatabase) {
                        // This runs after the key is set and before any read, so the file is read
                        // with SQLCipher version 3 settings.
                        sqLiteDatabase.rawExecSQL("PRAGMA cipher_compatibility=3;");
                    }
                }
        );
        // force bad cursor to throw exception on bad open
        Cursor cursor = sqCipherdb.query("sqlite_master", null, null, null, null, null, null, "1");
        cursor.close();
        // A missing meta table makes this query throw; only the db_version row is requested.
        cursor = sqCipherdb.query("meta", null, "name=?", new String[]{"db_version"}, null, null, null, "1");
        cursor.moveToFirst();
        sqCipherdb.close();
        return this;
    }


    @Override
    public boolean importFile(Context context, File file) {
        PassportApp.getInstance().deleteOldDatabases();
        // As in the legacy importer, old databases are removed before the rename, and the rename's
        // boolean is returned.
        return file.renameTo(context.getDatabasePath("passwords"));
    }
}
