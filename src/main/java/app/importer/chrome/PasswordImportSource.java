/*
 * A password import that reads entries from a stream and then yields them by iteration.
 */
package app.importer.chrome;

import cn.jalnevan.passport.db.room.structures.Passwords;

import java.io.InputStream;

public interface PasswordImportSource extends Iterable<Passwords> {
    void importFrom(InputStream stream);
}
