/*
 * Tests ImportActivity on database backups and holds the helpers that the other import tests
 * share: MASTER, closeStore, store, export, document and mainScreen. mainScreen unlocks the store
 * and adds two rows; export drives ExportDialog and answers its document picker with a content Uri
 * backed by a temp file. importFrom feeds request 153 to the main screen and builds the
 * ImportActivity it starts. An accepted import calls restartApp, which RestartingApp only counts.
 * The test then imitates the new process by dropping INSTANCE and the key and unlocking again.
 */
package cn.jalnevan.passport.ui.activities.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.mcxiaoke.next.utils.CryptoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.app.ExportDialog;
import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.PassportActivity;

/**
 * A database backup made from the main screen (request 152, with the key file, 151) is imported
 * through ImportActivity (request 153): with the key file its rows come back; with another
 * password it is refused and the open store stays as it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImportActivityTest.RestartingApp.class)
public class ImportActivityTest {
    /** PassportApp whose restart (a new process) is counted instead of ending the JVM. */
    public static class RestartingApp extends PassportApp {
        /**
         * Tests expect 1 after an accepted import and 0 after a refused one.
         */
        public int restarts;

        @Override
        public void restartApp() {
            restarts++;
        }
    }

    /**
     * This password unlocks the store in every test here, so backups are made under it, and
     * ImmigrationActivityTest.open types it.
     */
    static final String MASTER = "backup master";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the database that was open before the imitated restart. closeStore only closes what
     * INSTANCE refers to, so this one is closed separately in tearDown.
     */
    private PassportDatabase stale;

    @Before
    public void setUp() {
        closeStore();
    }

    @After
    public void tearDown() {
        closeStore();
        if (stale != null) {
            stale.close();
        }
    }

    /**
     * Leaves no Room instance, no helper and no key, so the next unlock builds everything from
     * scratch. INSTANCE is closed and cleared while holding PassportDatabase.lock.
     */
    static void closeStore() {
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

    /**
     * Needs an unlocked store: after closeStore, PassportApp.database is null. Only name, user and
     * pw are set.
     */
    static void store(String name, String user, String pw) {
        Passwords p = new Passwords();
        p.name = name;
        p.user = user;
        p.pw = pw;
        PassportApp.database.getPasswordDao().insert(p);
    }

    /** Picks a format in the export dialog and answers the document picker with a file. */
    static Uri export(Activity host, int format, File file) {
        // The tests use list position 0 for JSON, 1 for the key file and 2 for the database
        // backup.
        ExportDialog.Companion.show(host);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id are both passed as the format index.
        dialog.getListView().performItemClick(null, format, format);
        // This assumes the item click launched the document picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        Uri uri = document(file);
        // Answering with RESULT_OK and the Uri makes the host write through the output supplier
        // registered in document().
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    /** A document the device's picker hands out (content Uri), kept in the given file. */
    static Uri document(File file) {
        // The Uri is built only from the file name, in the form a document picker hands out.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + Uri.encode(file.getName()));
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Each call opens a new stream on the file, and writing truncates it. The supplier cannot
        // throw a checked exception, so IOException is wrapped.
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /**
     * The order matters: store() needs the database that unlock opens, and the activity is built
     * last so it sees both rows.
     */
    static PassportActivity<?, ?> mainScreen() {
        UnlockedStore.unlock(MASTER);
        store("mail", "ann", "pw1");
        store("bank", "bob", "pw2");
        return Robolectric.buildActivity(PassportActivity.class).setup().get();
    }

    /** The settings' import answers its picker with the backup; AbsActivity starts ImportActivity. */
    private ImportActivity importFrom(PassportActivity<?, ?> host, Uri backup) {
        // Clearing first ensures that the activity read below is the one started by this result.
        shadowOf(host).clearNextStartedActivities();
        // This acts as if the settings' import picker returned the backup under request 153.
        host.onActivityResult(153, Activity.RESULT_OK, new Intent().setData(backup));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ImportActivity.class, started).setup().get();
    }

    @Test
    public void aBackupImportedWithItsKeyFileBringsBackTheRows() throws Exception {
        // The cast holds because @Config installs RestartingApp as the application.
        RestartingApp app = (RestartingApp) RuntimeEnvironment.getApplication();
        PassportActivity<?, ?> host = mainScreen();
        Uri backup = export(host, 2, tmp.newFile("passwords.pdb"));
        File keyFile = tmp.newFile("passport-key.txt");
        Uri keyUri = export(host, 1, keyFile);
        // The key file holds exactly the store's key, as UTF-8 text.
        assertEquals(PassportApp.getKey(), new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8));
        // Deleting the rows after the backup means the rows found after the restart can only come
        // from the backup.
        PassportApp.database.getPasswordDao().delete(PassportApp.database.getPasswordDao().getAll().toArray(new Passwords[0]));

        ImportActivity importer = importFrom(host, backup);
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*");
        // Gives the package manager an activity for the open-document intent that the key-file
        // button is expected to start.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, picker);
        ((AppCompatDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_use_key_file).performClick();
        ShadowActivity.IntentForResult keyPick = shadowOf(importer).getNextStartedActivityForResult();
        // The key picker is answered with the key file exported above.
        shadowOf(importer).receiveResult(keyPick.intent, Activity.RESULT_OK, new Intent().setData(keyUri));
        // One restart means the import was accepted.
        assertEquals(1, app.restarts);

        // The new process: the store is opened again when the password is typed at the lock screen.
        stale = PassportDatabase.INSTANCE;
        // The old instance is dropped and the key cleared, so the unlock below opens the imported
        // file.
        PassportDatabase.INSTANCE = null;
        PassportApp.getKeyHolder().clearKey();
        UnlockedStore.unlock(MASTER);
        assertEquals(2, PassportApp.database.getPasswordDao().getAll().size());
        assertEquals("pw1", PassportApp.database.getPasswordDao().findByNameAndUser("mail", "ann").pw);
        assertEquals("pw2", PassportApp.database.getPasswordDao().findByNameAndUser("bank", "bob").pw);
    }

    @Test
    public void aBackupWithAnotherPasswordIsRefusedAndTheStoreStays() throws Exception {
        RestartingApp app = (RestartingApp) RuntimeEnvironment.getApplication();
        PassportActivity<?, ?> host = mainScreen();
        // The backup is made under MASTER, so another password must fail.
        Uri backup = export(host, 2, tmp.newFile("passwords.pdb"));
        ImportActivity importer = importFrom(host, backup);

        AppCompatDialog dialog = (AppCompatDialog) ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.et_pw);
        password.setText("another master");
        dialog.findViewById(R.id.btn_verify).performClick();

        // The error appears on the password field, and nothing is restarted.
        assertEquals("密码错误、数据库文件是由新版本的 Passport 创建的或文件不正确", password.getError().toString());
        assertEquals(0, app.restarts);
        // The activity stays open so the user can try again, and the rows of the open store are
        // still readable.
        assertTrue(!importer.isFinishing());
        assertEquals("pw1", PassportApp.database.getPasswordDao().findByNameAndUser("mail", "ann").pw);
    }

    @Test
    public void anOldPlainBackupIsCheckedByItsFirstPasswordAndBecomesTheLegacyFile() throws Exception {
        RestartingApp app = (RestartingApp) RuntimeEnvironment.getApplication();
        UnlockedStore.unlock(MASTER);
        store("mail", "ann", "pw1");
        // This builds an old-style backup: a plain SQLite file with a password table whose pw is
        // AES-encrypted, keyed by the MD5 of "old master".
        File old = new File(tmp.getRoot(), "passwords.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE password (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, user TEXT, pw TEXT)");
        db.execSQL("INSERT INTO password (name, user, pw) VALUES ('bank', 'bob', ?)",
                new Object[]{CryptoUtils.AES.encrypt("pw2", CryptoUtils.HASH.md5("old master"))});
        db.close();
        // The intent has data but no action.
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, new Intent().setData(document(old))).setup().get();
        AppCompatDialog dialog = (AppCompatDialog) ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.et_pw);

        // No format opens with another password: the store stays.
        password.setText(MASTER);
        // MASTER cannot decrypt the first pw, so the import is refused.
        dialog.findViewById(R.id.btn_verify).performClick();
        assertEquals("密码错误、数据库文件是由新版本的 Passport 创建的或文件不正确", password.getError().toString());
        assertEquals(0, app.restarts);
        assertEquals("pw1", PassportApp.database.getPasswordDao().findByNameAndUser("mail", "ann").pw);

        password.setText("old master");
        dialog.findViewById(R.id.btn_verify).performClick();
        // The right password restarts the app, finishes the activity and places the file at the
        // path of the passwords database.
        assertEquals(1, app.restarts);
        assertTrue(importer.isFinishing());
        assertTrue(app.getDatabasePath("passwords").isFile());
        // After the restart the unlock finds the legacy file, which is encrypted first.
        stale = PassportDatabase.INSTANCE;
        PassportDatabase.INSTANCE = null;
        PassportApp.getKeyHolder().clearKey();
        // Setting the key derived from "old master" throws DatabaseNeedsEncryptException, which
        // shows the unlock found the legacy file.
        assertThrows(MainDBHelper.DatabaseNeedsEncryptException.class, () -> PassportApp.getKeyHolder()
                .setKey(new String(PassportDatabaseWrapper.encryptPassphrase("old master"))));
    }
}
