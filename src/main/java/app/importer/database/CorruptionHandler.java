/*
 * A single shared error handler that turns a corruption report during an open into the
 * IllegalStateException thrown by LegacyDatabaseImporter.failOnCorruption.
 */
package app.importer.database;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * Fail immediately during an import operation.
 */
public final class CorruptionHandler implements DatabaseErrorHandler {

    public static final CorruptionHandler INSTANCE = new CorruptionHandler();

    private CorruptionHandler() {
    }


    @Override
    public final void onCorruption(SQLiteDatabase db) {
        LegacyDatabaseImporter.failOnCorruption(db);
        throw null;
    }
}
