/*
 * Declares a backup writer: buildPayload produces a payload object, and writeTo streams a payload
 * with the database to an output. The constructor ignores its context.
 */
package app.backup;

import android.content.Context;

import cn.jalnevan.passport.db.PassportDatabaseWrapper;

import java.io.IOException;
import java.io.OutputStream;

public abstract class BackupWriter {
  public BackupWriter(Context ctx) {
  }

  public abstract Object buildPayload() throws IOException;

  public abstract void writeTo(OutputStream os, PassportDatabaseWrapper db,
      Object payload) throws IOException;
}
