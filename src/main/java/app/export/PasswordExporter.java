/*
 * Writes every stored password to the given stream as one JSON array built by Gson, then logs a
 * fixed message from the string resources; no payload is prepared or read.
 */
package app.export;

import com.google.gson.Gson;
import support.logging.core.Logger;

import android.content.Context;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.db.room.structures.Passwords;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class PasswordExporter extends DatabaseExporter {
    public Context context;

    public PasswordExporter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Object buildPayload() {
        return null;
    }

    /**
     * Exports all passwords as json.
     */
    @Override
    public void writeTo(OutputStream out, PassportDatabaseWrapper db, Object payload) throws IOException {
        // With no database, nothing is written and nothing is logged.
        if (db == null) {
            return;
        }

        List<Passwords> allPasswords = db.getPasswordDao().getAll();

        Gson jsonCodec = new Gson();
        String jsonString = jsonCodec.toJson(allPasswords);

        // The log line comes after the write, so it appears only when the write did not throw.
        out.write(jsonString.getBytes());
        Logger.log(context.getString(R.string.db_key_exported));
    }
}
