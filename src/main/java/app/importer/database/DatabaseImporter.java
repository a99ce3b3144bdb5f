package app.importer.database;

import android.content.Context;
import android.text.SpannableStringBuilder;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.io.FileDo;
import cn.jalnevan.passport.ui.activities.api.ImportActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DatabaseImporter implements ImportStrategy {

    /**
     * Copies the file into its own folder and opens the "passwords.v3" database found there
     * with the converted password.
     */
    public ImportStrategy migrateToRoom(File db, String pass, ImportActivity.StringConverter stringConverter) throws IOException {
        // Expects passwords.v3 in the same folder as the file. The opened database is used for one
        // touch call and not kept.
        // A folder of its own, so that only this file's contents are opened.
        File passwordsDir = new File(db.getPath() + "-files");
        try {
            FileDo.UnZipUtil.unzip(db, passwordsDir);
        } catch (FileDo.UnZipUtil.UnzipException e) {
            throw new IOException(e);
        }
        File roomDb = new File(passwordsDir + File.separator + "passwords.v3");
        // A file that is no zip unzips to nothing; opening would create an empty store that any
        // password opens, and the import would then replace the store with nothing.
        if (!roomDb.isFile()) throw new FileNotFoundException(roomDb.getPath());
        File passwordFile = roomDb;

        // openDatabase hands back the open store while INSTANCE is set, so the backup is opened as
        // an instance of its own and the store is put back afterwards.
        synchronized (PassportDatabase.lock) {
            PassportDatabase store = PassportDatabase.INSTANCE;
            PassportDatabase.INSTANCE = null;
            try {
                PassportDatabase.openDatabase(
                        PassportApp.getInstance(),
                        passwordFile,
                        new SpannableStringBuilder(stringConverter.convert(pass))
                ).close();
            } finally {
                PassportDatabase.INSTANCE = store;
            }
        }

        return this;
    }

    /**
     * Drops the old databases and copies the file into the database folder.
     */
    @Override
    public boolean importFile(Context context, File file) throws IOException {
        // Old databases are deleted before the copy, so a failed copy leaves none behind. Always
        // returns true; failures come as IOException.
        PassportApp.getInstance().deleteOldDatabases();
        File passwordsDir = context.getDatabasePath("passwords.v3").getParentFile();
        try {
            FileDo.UnZipUtil.unzip(file, passwordsDir);
        } catch (FileDo.UnZipUtil.UnzipException e) {
            throw new IOException(e);
        }
        return true;
    }
}
