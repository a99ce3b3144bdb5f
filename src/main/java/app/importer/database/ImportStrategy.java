/*
 * Puts an import file in place for the app and returns whether that succeeded.
 */
package app.importer.database;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public interface ImportStrategy {
    boolean importFile(Context context, File file) throws IOException;
}
