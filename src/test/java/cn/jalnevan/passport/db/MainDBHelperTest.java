/*
 * Tests what unlocking does when a legacy "passwords" database file is in the app's database
 * directory. Each test writes that file by hand before unlocking. If the file is keyed, unlock
 * throws DatabaseNeedsUpdateException and starts UpgradeActivity, whose task copies the rows into
 * the Room store. If the file is unencrypted, unlock throws DatabaseNeedsEncryptException, and the
 * prompt shown through DialogDelegateActivity then encrypts it. Both setUp and tearDown reset the
 * static store, the helper and the key holder, so each test starts locked. AsyncTasks run inline,
 * so only the main looper needs idling to deliver their results.
 */
package cn.jalnevan.passport.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.mcxiaoke.next.utils.CryptoUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import app.passport.db.migration.PasswordMigration;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.UpgradeActivity;
import cn.jalnevan.passport.ui.activities.api.DialogDelegateActivity;

/**
 * The legacy "passwords" file at unlock: a keyed one is copied into the store by the upgrade task
 * (UpgradeActivity), a plain one is first encrypted through the prompt (PasswordMigration).
 */
@RunWith(RobolectricTestRunner.class)
public class MainDBHelperTest {
    /**
     * Master password used in two places: to derive the key in setUp, and as the text typed into
     * the encrypt prompt.
     */
    private static final String MASTER = "legacy master";
    /**
     * Start of the legacy password table's CREATE statement, left without its closing parenthesis
     * so each test can finish it. The keyed file appends an alphabet column, and the plain files
     * just close it.
     */
    private static final String LEGACY_PASSWORD = "CREATE TABLE password (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT, user TEXT, pw TEXT, time TEXT, tags TEXT DEFAULT '-1', alias TEXT DEFAULT '-1', url TEXT, hotp TEXT, saved_from TEXT DEFAULT 'android/3.2', af_package TEXT, af_data TEXT";

    private PassportApp app;
    /**
     * Passphrase that PassportDatabaseWrapper.encryptPassphrase derives from MASTER. It keys the
     * SQLCipher files written here and is also handed to the key holder to unlock.
     */
    private String key;

    @Before
    public void setUp() {
        // Called here as well as in tearDown, so that no store left in the statics by an earlier
        // test is still open when this one unlocks.
        closeStore();
        app = (PassportApp) RuntimeEnvironment.getApplication();
        key = new String(PassportDatabaseWrapper.encryptPassphrase(MASTER));
        // The tasks run where they are started; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The legacy files are opened directly at this path, and SQLite does not create missing
        // parent directories.
        app.getDatabasePath("passwords").getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        closeStore();
    }

    /**
     * Closes and clears the Room singleton while holding PassportDatabase.lock. It then drops the
     * app's static database and helper and clears the held key, so the next setKey starts from a
     * locked state.
     */
    private static void closeStore() {
        synchronized (PassportDatabase.lock) {
            if (PassportDatabase.INSTANCE != null) {
                PassportDatabase.INSTANCE.close();
                PassportDatabase.INSTANCE = null;
            }
        }
        PassportApp.database = null;
        PassportApp.dbHelper = null;
        PassportApp.getKeyHolder().clearKey();
    }

    /** Unlocking with MASTER, as LockActivity.unlockWithPassword does. */
    private void unlock() {
        // The legacy-file checks run inside setKey, so the exceptions that the tests expect come
        // out of this call.
        PassportApp.getKeyHolder().setKey(key);
    }

    @Test
    public void aKeyedLegacyFileIsCopiedIntoTheStoreByTheUpgrade() {
        // Writes a legacy file keyed with the same key that unlock uses, holding one password row,
        // one tag and an empty meta table.
        net.sqlcipher.database.SQLiteDatabase old = net.sqlcipher.database.SQLiteDatabase
                .openOrCreateDatabase(app.getDatabasePath("passwords"), key, null);
        old.execSQL(LEGACY_PASSWORD + ", alphabet TEXT)");
        old.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, color INTEGER, description TEXT)");
        old.execSQL("CREATE TABLE meta (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT)");
        // The note sits in host and time is a string of milliseconds. The assertions below expect
        // these as remark and as a Date of 1000 ms.
        old.execSQL("INSERT INTO password (name, host, user, pw, time, alphabet) VALUES ('mail', 'a note', 'ann', 'pw1', '1000', 'MAIL')");
        old.execSQL("INSERT INTO tags (name, color, description) VALUES ('work', 255, 'job')");
        old.close();

        // Unlock refuses to open and instead starts UpgradeActivity, which does the copy.
        assertThrows(MainDBHelper.DatabaseNeedsUpdateException.class, this::unlock);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the upgrade task inline because of the executor override; idling then
        // delivers its result on the main looper, which finishes the activity.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(upgrade.isFinishing());
        // The legacy file is not left in place: it ends up as passwords.bak next to the new store.
        assertFalse(app.getDatabasePath("passwords").exists());
        assertTrue(app.getDatabasePath("passwords.bak").exists());
        Passwords row = PassportApp.database.getPasswordDao().findByNameAndUser("mail", "ann");
        assertNotNull(row);
        assertEquals("pw1", row.pw);
        // The legacy host column arrives as remark.
        assertEquals("a note", row.remark);
        assertEquals(1000L, row.time.getTime());
        // The tag's description arrives in extra.
        assertEquals("job", PassportApp.database.getTagDao().findFirstByName("work").extra);
        // After the copy, meta in the Room store holds a db_version row with this value.
        assertEquals("18", PassportApp.database.getMetaDao().findByName("db_version").value);
    }

    @Test
    public void aPlainLegacyFileIsEncryptedThroughThePromptWithItsPasswordsDecrypted() {
        // The plain legacy file stores pw AES-encrypted under the MD5 of the master password. The
        // migration is expected to decrypt it back to pw1 while encrypting the file.
        String secret = CryptoUtils.AES.encrypt("pw1", CryptoUtils.HASH.md5(MASTER));
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase
                .openOrCreateDatabase(app.getDatabasePath("passwords"), null);
        old.execSQL(LEGACY_PASSWORD + ")");
        old.execSQL("INSERT INTO password (name, user, pw) VALUES ('邮箱', 'ann', ?)", new Object[]{secret});
        old.close();

        assertThrows(MainDBHelper.DatabaseNeedsEncryptException.class, this::unlock);
        // what LockActivity does on this exception
        MainDBHelper.showEncryptPrompt(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogDelegateActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<DialogDelegateActivity> prompt = Robolectric.buildActivity(DialogDelegateActivity.class, started).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field has no id to look up, so it is found by its type in the dialog's view tree.
        MaterialEditText password = find(dialog.getWindow().getDecorView(), MaterialEditText.class);

        // A wrong password leaves the file as it was and the prompt open.
        password.setText("not the master");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error text is compared literally. The file still opens with an empty key and holds
        // the same ciphertext, so a wrong password writes nothing.
        assertEquals("密码错误", password.getError().toString());
        assertEquals(secret, readPw(app.getDatabasePath("passwords"), ""));

        password.setText(MASTER);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the right password the prompt finishes and the temporary "encrypted" file is gone.
        // The passwords file now opens with key and holds the decrypted pw1.
        assertTrue(prompt.get().isFinishing());
        assertFalse(app.getDatabasePath("encrypted").exists());
        assertEquals("pw1", readPw(app.getDatabasePath("passwords"), key));
    }

    @Test
    public void aCopyLeftByAnInterruptedEncryptionFailsTheNextOneWithItsOwnErrorAndIsRemoved() {
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase
                .openOrCreateDatabase(app.getDatabasePath("passwords"), null);
        old.execSQL(LEGACY_PASSWORD + ")");
        old.close();
        // A leftover "encrypted" file, as an interrupted run would leave it, already holds a
        // password table.
        net.sqlcipher.database.SQLiteDatabase left = net.sqlcipher.database.SQLiteDatabase
                .openOrCreateDatabase(app.getDatabasePath("encrypted"), key, null);
        left.execSQL(LEGACY_PASSWORD + ")");
        left.close();

        // The migration is expected to fail with the SQLiteException it meets, not a wrapped
        // error. It still deletes the leftover so that a later attempt can start fresh.
        assertThrows(SQLiteException.class, () -> PasswordMigration.Companion.migratePasswords(app, MASTER));
        assertFalse(app.getDatabasePath("encrypted").exists());
    }

    /**
     * Opens file read-only with SQLCipher under key, where an empty key reads an unencrypted file.
     * Returns pw of the first password row and fails the test if the table is empty. The cursor
     * and the database are closed either way.
     */
    private static String readPw(File file, String key) {
        net.sqlcipher.database.SQLiteDatabase db = net.sqlcipher.database.SQLiteDatabase.openDatabase(
                file.getPath(), key, null, net.sqlcipher.database.SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT pw FROM password", null);
        try {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
            db.close();
        }
    }

    /**
     * Depth-first search of a view tree, root included, for the first view of the given type.
     * Returns null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
