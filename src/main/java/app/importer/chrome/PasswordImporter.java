package app.importer.chrome;

import app.passport.transfer.PasswordCursorReader;
import app.data.entity.Url;

import com.google.gson.Gson;

import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.Intrinsics;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.room.structures.Passwords;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public final class PasswordImporter implements PasswordImportSource {

    public final HashSet<Passwords> passwords = new HashSet<>();

    /**
     * Iterates over the passwords that were not stored yet and got added by an import.
     */
    @Override
    public Iterator<Passwords> iterator() {
        // Yields only entries that importFrom added, not ones that were already stored.
        Iterator<Passwords> iter = passwords.iterator();
        Intrinsics.checkNotNullExpressionValue(iter, "passwords.iterator()");
        return iter;
    }

    /**
     * Reads a JSON array of passwords, stores the missing ones and saves a row with each
     * password's id and URL.
     */
    @Override
    public void importFrom(InputStream stream) {
        Intrinsics.checkNotNullParameter(stream, "stream");
        try {
            Gson gson = new Gson();
            Passwords[] passwordList = gson.fromJson(new InputStreamReader(stream), Passwords[].class);
            Iterator<Passwords> passwordIterator = ArrayIteratorKt.iterator(passwordList);
            while (passwordIterator.hasNext()) {
                Passwords p = passwordIterator.next();
                p.hashCode();
                // Entries are matched on name and user. A match is not added again but still gets
                // a URL row.
                Passwords swap = PassportApp.database.getPasswordDao().findByNameAndUser(p.name, p.user);
                try {
                    if(swap == null) {
                        new PasswordCursorReader().normalize(p);
                        // An entry without times gets the import's time, as the Chrome importer gives it.
                        if (p.time == null) p.time = new Date();
                        if (p.lastModifiedTime == null) p.lastModifiedTime = p.time;
                        passwords.add(p);
                        // Stored now, so the lookup below finds its _id for the URL row.
                        p._id = (int) PassportApp.database.getPasswordDao().insertAndGetId(p);
                        swap = PassportApp.database.getPasswordDao().findByNameAndUser(p.name, p.user);
                    }
                    Url url = new Url();
                    url.passId = swap._id;
                    url.url = (new URI(p.url).getScheme() == null? "domain://": "") + p.url;
                    PassportApp.database.getUrlDao().insert(url);
                    MainDBHelper.updateLastUpdateAndSync(PassportApp.database);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any error outside the per-entry block, including reading or parsing the stream, ends
            // the import. Entries already handled stay stored.
            throw new IllegalArgumentException();
        }
    }
}
