/*
 * Checks the encrypted Room store end to end. Rows written through each DAO must read back with
 * stored and default values. A file keyed one way must refuse another key yet reopen with its own.
 * A version-14 file written directly with SQLCipher must be upgraded when opened. Every test opens
 * through PassportDatabase.openDatabase on a fresh temporary file. The shared INSTANCE singleton
 * is closed and cleared before and after each test, so no test inherits another's open store.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Date;

import app.data.entity.Fingerprint;
import app.data.entity.Tag;
import app.data.entity.Meta;
import app.data.entity.Favorite;
import app.data.entity.Url;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;

/**
 * Opens the Room store (PassportDatabase_Impl over the SQLCipher stand-in) on a temporary file
 * with a key, writes through the DAOs and reads back. The application is a plain Application, so
 * PassportApp (and its native library and security check) plays no part here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassportDatabaseTest {
    /**
     * TemporaryFolder gives each test a new directory and deletes it afterwards, so the database
     * file never carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dbFile;

    @Before
    public void setUp() throws Exception {
        resetInstance();
        // Only a path here. The file is created by the first open, or in the migration test by
        // SQLCipher directly.
        dbFile = new File(tmp.getRoot(), "passwords.v3");
    }

    @After
    public void tearDown() {
        resetInstance();
    }

    private static void resetInstance() {
        // Closing and nulling INSTANCE happen under PassportDatabase.lock, so other code holding
        // that lock sees either the open store or none.
        synchronized (PassportDatabase.lock) {
            if (PassportDatabase.INSTANCE != null) {
                // Closed before the reference is dropped, so the next open reads the file from
                // disk with whatever key it is given.
                PassportDatabase.INSTANCE.close();
                PassportDatabase.INSTANCE = null;
            }
        }
    }

    private PassportDatabase open(String key) {
        Context context = RuntimeEnvironment.getApplication();
        // The key is passed as a SpannableStringBuilder, the Editable type a text field hands out.
        return PassportDatabase.openDatabase(context, dbFile, new SpannableStringBuilder(key));
    }

    @Test
    public void insertsThroughTheDaosAndReadsBack() {
        PassportDatabase db = open("correct horse");

        Passwords p = new Passwords();
        p.name = "example.com";
        p.user = "alice";
        p.pw = "s3cret";
        p.remark = "note";
        p.time = new Date(1000L);
        p.lastModifiedTime = new Date(2000L);
        db.getPasswordDao().insert(p);

        Passwords back = db.getPasswordDao().findByNameAndUser("example.com", "alice");
        assertNotNull(back);
        // The id is assigned on insert. The entity's _id was never set.
        assertTrue(back._id > 0);
        assertEquals("s3cret", back.pw);
        assertEquals("note", back.remark);
        assertEquals(1000L, back.time.getTime());
        assertEquals(2000L, back.lastModifiedTime.getTime());
        // alphabet and alias were never set on p, so "#" and -1 must come from defaults rather
        // than from the test.
        assertEquals("#", back.alphabet);
        assertEquals(-1, back.alias);

        Passwords other = new Passwords();
        other.name = "other.org";
        other.user = "bob";
        other.pw = "pw2";
        // insertAndGetId returns the new row id as a long. findById takes an int, hence the cast.
        long id = db.getPasswordDao().insertAndGetId(other);
        assertEquals("bob", db.getPasswordDao().findById((int) id).user);
        // Two rows now exist: the first insert and this one. Deleting the second must leave one.
        assertEquals(2, db.getPasswordDao().getAll().size());
        db.getPasswordDao().delete(db.getPasswordDao().findById((int) id));
        assertEquals(1, db.getPasswordDao().getAll().size());

        Url url = new Url();
        url.url = "https://example.com";
        // The URL row is linked to the password by its id, and findByPassId returns the list for
        // that id.
        url.passId = back._id;
        db.getUrlDao().insert(url);
        assertEquals("https://example.com", db.getUrlDao().findByPassId(back._id).get(0).url);

        Tag tag = new Tag();
        tag.key = "work";
        tag.color = 0xff0000;
        // 0xff0000 is 16711680. It must come back unchanged, both by id and by the first tag named
        // "work".
        long tagId = db.getTagDao().insert(tag);
        assertEquals("work", db.getTagDao().findById((int) tagId).key);
        assertEquals(0xff0000, db.getTagDao().findFirstByName("work").color);

        Meta meta = new Meta();
        meta.key = "db_version";
        meta.value = "18";
        db.getMetaDao().insert(meta);
        assertEquals("18", db.getMetaDao().findByName("db_version").value);

        Favorite fav = new Favorite();
        fav.type = "password";
        fav.linkId = back._id;
        db.getFavoriteDao().insert(fav);
        Favorite favBack = db.getFavoriteDao().findByTypeAndLinkId("password", back._id);
        assertNotNull(favBack);
        // The cursor for this favourite exposes a "name" column holding the linked password's
        // name, so the favourite is joined to its password row.
        Cursor cursor = db.getFavoriteDao().loadCursor(back._id);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals("example.com", cursor.getString(cursor.getColumnIndexOrThrow("name")));
        } finally {
            cursor.close();
        }

        Fingerprint fp = new Fingerprint();
        fp.name = "App";
        fp.packageName = "com.example.app";
        fp.fingerprint = "AB:CD";
        db.getFingerprintDao().insert(fp);
        Fingerprint fpBack = db.getFingerprintDao().findByPackageAndFingerprint("com.example.app", "AB:CD");
        assertNotNull(fpBack);
        db.getFingerprintDao().delete(fpBack);
        // After the delete, the lookup by package finds nothing and returns null.
        assertNull(db.getFingerprintDao().findByPackage("com.example.app"));
    }

    @Test
    public void aWrongKeyIsRefusedAndTheRightKeyReopens() {
        PassportDatabase db = open("key one");
        Passwords p = new Passwords();
        p.name = "n";
        p.user = "u";
        p.pw = "p";
        db.getPasswordDao().insert(p);
        // Closes the store so the next open starts from the file alone, with no cached instance.
        resetInstance();

        try {
            open("key two");
            fail("a file keyed with one key opened with another");
        } catch (IllegalArgumentException expected) {
            assertEquals("Wrong Password", expected.getMessage());
        }
        // A refused key leaves no singleton behind, so the next open with the right key starts
        // fresh.
        assertNull(PassportDatabase.INSTANCE);

        db = open("key one");
        assertEquals("p", db.getPasswordDao().findByNameAndUser("n", "u").pw);
        // While the store is open, another key is still refused, and the open store stays.
        try {
            open("key two");
            fail("the open store was handed out for another key");
        } catch (IllegalArgumentException expected) {
            assertEquals("Wrong Password", expected.getMessage());
        }
        // The same key returns the very instance already open rather than a new one.
        assertSame(db, open("key one"));
    }

    @Test
    public void aVersion14FileIsMigratedTo18() {
        // A version-14 store as SQLCipher wrote it (keyed with the same key).
        net.sqlcipher.database.SQLiteDatabase old =
                net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(dbFile, "migrated key", null);
        // The version-14 password table still has a url column. The migration is expected to move
        // it out.
        old.execSQL("CREATE TABLE password (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, remark TEXT, user TEXT, pw BLOB, time TEXT, tags TEXT DEFAULT '-1', alias INTEGER DEFAULT -1, url TEXT DEFAULT NULL, hotp TEXT DEFAULT NULL, saved_from TEXT DEFAULT 'android/3.2', af_package TEXT DEFAULT NULL, alphabet TEXT NOT NULL DEFAULT '#')");
        old.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, color INTEGER, description TEXT DEFAULT NULL)");
        old.execSQL("CREATE TABLE meta (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT)");
        old.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, link_id INTEGER)");
        old.execSQL("CREATE TABLE d_fingerprints (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, package TEXT, fingerprint TEXT)");
        old.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT)");
        old.execSQL("INSERT INTO password (name, user, pw, url) VALUES ('site', 'carol', 'pw', 'example.net')");
        old.execSQL("INSERT INTO meta (name, value) VALUES ('db_version', '14')");
        // user_version is the SQLite field Room reads as the schema version. Setting 14 makes the
        // open run the migrations from 14 up to 18.
        old.execSQL("PRAGMA user_version = 14");
        old.close();

        PassportDatabase db = open("migrated key");
        Passwords back = db.getPasswordDao().findByNameAndUser("site", "carol");
        assertNotNull(back);
        // The old url column is empty after migration, since its value moved to the URL table.
        assertNull(back.url);
        // count did not exist in version 14 and comes back as 0.
        assertEquals(0, back.count);
        assertEquals("domain://example.net", db.getUrlDao().findByPassId(back._id).get(0).url);
        // 17 -> 18 empties meta
        assertTrue(db.getMetaDao().getAll().isEmpty());
    }
}
