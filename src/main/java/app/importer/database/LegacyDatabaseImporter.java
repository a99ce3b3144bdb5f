/*
 * Checks a legacy SQLite password store, then moves it into place as the app's "passwords"
 * database. openLegacy returns the same object so that importFile can follow it, and a corrupt
 * file makes the open fail through CorruptionHandler.
 */
package app.importer.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.ui.activities.api.ImportActivity;

import java.io.File;

import com.mcxiaoke.next.utils.CryptoUtils;

public class LegacyDatabaseImporter implements ImportStrategy {

    /**
     * Called when the legacy database is corrupt; always fails.
     */
    public static void failOnCorruption(SQLiteDatabase database) {
        throw new IllegalStateException();
    }

    /**
     * Opens the legacy database read-only and checks the given password against the stored one.
     */
    public LegacyDatabaseImporter openLegacy(File db, String pass, ImportActivity.StringConverter conv) {
        // Opened read-only, so the check leaves the file as it is.
        SQLiteDatabase sqDb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY, CorruptionHandler.INSTANCE);
        Cursor cursor = sqDb.query("password", null, null, null, null, null, null, "1");
        // On an empty table moveToFirst returns false, and the getString that follows then throws.
        cursor.moveToFirst();
        String masterPass = cursor.getString(cursor.getColumnIndexOrThrow("pw"));
        CryptoUtils.AES.decrypt(masterPass, CryptoUtils.HASH.md5(pass));
        cursor.close();
        sqDb.close();
        return this;
    }

    @Override
    public boolean importFile(Context context, File file) {
        PassportApp.getInstance().deleteOldDatabases();
        // Old databases are deleted before the move; the result is renameTo's, which is false when
        // the move did not happen.
        return file.renameTo(context.getDatabasePath("passwords"));
    }
}
