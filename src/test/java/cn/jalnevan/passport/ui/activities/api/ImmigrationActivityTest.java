/*
 * Tests ImmigrationActivity, which takes a file through an ACTION_VIEW intent on a content Uri,
 * asks for the master password and then imports the file's rows into the open store. The open
 * helper builds the activity, switches the auth dialog from fingerprint to password, types MASTER
 * and verifies. Each test then checks that the activity is finishing and reads the results
 * straight from the Room DAOs. The store lives in static fields, so it is torn down before and
 * after every test. A failing CSV surfaces as an IllegalArgumentException thrown out of open.
 */
package cn.jalnevan.passport.ui.activities.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.resource.ids.ViewIds;
import app.lists.AccountsFragment;
import cn.jalnevan.passport.ListRows;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.PassportActivity;

/**
 * Files handed to the app (VIEW): a Chrome CSV or a Passport JSON export, imported after the
 * master password is confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class ImmigrationActivityTest {
    /**
     * Each test gets fresh files that are deleted afterwards; document() serves them to the
     * activity through the content resolver.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // The store is static, so a database or key left by an earlier test class would otherwise
        // still be open here.
        ImportActivityTest.closeStore();
    }

    @After
    public void tearDown() {
        // Closing again after the test means the next test class does not inherit this test's
        // unlocked store.
        ImportActivityTest.closeStore();
    }

    /**
     * Precondition: the store is already unlocked with MASTER, because that is the password typed
     * here. The auth dialog is taken as the latest dialog, so setup() must have shown it.
     */
    private static ImmigrationActivity open(File file) {
        ImmigrationActivity activity = Robolectric.buildActivity(ImmigrationActivity.class,
                new Intent(Intent.ACTION_VIEW, ImportActivityTest.document(file))).setup().get();
        AppCompatDialog auth = (AppCompatDialog) ShadowDialog.getLatestDialog();
        // the password instead of the fingerprint
        auth.findViewById(ViewIds.useFinger).performClick();
        ((EditText) auth.findViewById(R.id.et_pw)).setText(ImportActivityTest.MASTER);
        // Callers check isFinishing and the stored rows as soon as this returns, so the import is
        // expected to be done by the end of this click.
        auth.findViewById(R.id.btn_verify).performClick();
        return activity;
    }

    @Test
    public void aChromeCsvCreatesItsRowsWithTheirUrls() throws Exception {
        // Unlocks with the same password that open() will type into the dialog.
        UnlockedStore.unlock(ImportActivityTest.MASTER);
        File csv = tmp.newFile("Chrome Passwords.csv");
        // After the header there are two entries: one with a full URL, and one with a non-Latin
        // name and a URL without a scheme.
        Files.write(csv.toPath(), ("name,url,username,password\n"
                + "mail.example.com,https://mail.example.com/login,ann,pw1\n"
                + "邮箱,mail.example.cn,bob,pw2\n").getBytes(StandardCharsets.UTF_8));

        assertTrue(open(csv).isFinishing());

        // The header line is not stored as a row, so two entries give a count of 2.
        assertEquals(2, PassportApp.database.getPasswordDao().getAll().size());
        Passwords mail = PassportApp.database.getPasswordDao().findByNameAndUser("mail.example.com", "ann");
        assertEquals("pw1", mail.pw);
        assertEquals("chrome", mail.saved_from);
        assertEquals("https://mail.example.com/login", PassportApp.database.getUrlDao().findByPassId(mail._id).get(0).url);
        Passwords bank = PassportApp.database.getPasswordDao().findByNameAndUser("邮箱", "bob");
        // The alphabet key is derived from the non-Latin name: 邮箱 gives YOUXIANG.
        assertEquals("YOUXIANG", bank.alphabet);
        assertEquals("domain://mail.example.cn", PassportApp.database.getUrlDao().findByPassId(bank._id).get(0).url);
    }

    @Test
    public void passwordsExportedAsJsonComeBackIntoAnEmptiedStore() throws Exception {
        // mainScreen unlocks MASTER and stores exactly two rows (mail/ann and bank/bob), which is
        // why the export holds 2 entries.
        PassportActivity<?, ?> host = ImportActivityTest.mainScreen();
        File json = tmp.newFile("passwords.json");
        // Format 0 writes JSON, which is why the file parses below as a Passwords array.
        ImportActivityTest.export(host, 0, json);
        Passwords[] exported = new Gson().fromJson(new FileReader(json), Passwords[].class);
        assertEquals(2, exported.length);
        // Emptying the store means the count of 2 after the import can only come from the file.
        PassportApp.database.getPasswordDao().delete(PassportApp.database.getPasswordDao().getAll().toArray(new Passwords[0]));

        assertTrue(open(json).isFinishing());

        assertEquals(2, PassportApp.database.getPasswordDao().getAll().size());
        assertEquals("pw1", PassportApp.database.getPasswordDao().findByNameAndUser("mail", "ann").pw);
        assertEquals("pw2", PassportApp.database.getPasswordDao().findByNameAndUser("bank", "bob").pw);
    }

    @Test
    public void aPassportJsonWithoutTimesShowsAllItsRowsInTheList() throws Exception {
        UnlockedStore.unlock(ImportActivityTest.MASTER);
        File json = tmp.newFile("passwords.json");
        // None of the three entries has a time field, and each has alias -1.
        Files.write(json.toPath(), ("[{\"name\":\"mail\",\"user\":\"ann\",\"pw\":\"pw1\",\"url\":\"mail.example.com\",\"alias\":-1},"
                + "{\"name\":\"bank\",\"user\":\"bob\",\"pw\":\"pw2\",\"url\":\"bank.example.com\",\"alias\":-1},"
                + "{\"name\":\"shop\",\"user\":\"cy\",\"pw\":\"pw3\",\"url\":\"shop.example.com\",\"alias\":-1}]").getBytes(StandardCharsets.UTF_8));
        assertTrue(open(json).isFinishing());

        // The main screen is built after the import, so the list loads from the updated store.
        PassportActivity<?, ?> main = Robolectric.buildActivity(PassportActivity.class).setup().get();
        main.findViewById(R.id.bb_passports).performClick();
        ListRows.idle();
        RecyclerView list = ((AccountsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_main)).recyclerView;
        // The adapter count is read only after ListRows has waited for three rows.
        ListRows.waitForRows(list, 3);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void anEmptyOrMalformedCsvIsReportedAndStoresNoRow() throws Exception {
        UnlockedStore.unlock(ImportActivityTest.MASTER);
        // newFile creates a file with zero bytes, so this is the empty case.
        File empty = tmp.newFile("empty.csv");
        File malformed = tmp.newFile("malformed.csv");
        // the second entry lacks its password column, after a good first entry
        Files.write(malformed.toPath(), ("name,url,username,password\n"
                + "mail.example.com,https://mail.example.com/login,ann,pw1\n"
                + "bank.example.com,https://bank.example.com,bob\n").getBytes(StandardCharsets.UTF_8));
        NotificationManager notifications = (NotificationManager) PassportApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        for (File csv : new File[]{empty, malformed}) {
            // Both files must fail with the same exception type.
            IllegalArgumentException failed = assertThrows(IllegalArgumentException.class, () -> open(csv));
            // on the device the main thread hands it to its handler: PassportApp's crash handler reports it
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), failed);
            // The crash handler's report is expected as notification 2457.
            assertNotNull(csv.getName(), Shadows.shadowOf(notifications).getNotification(2457));
            // Cancelling it means the second file's check cannot pass on the first file's
            // notification.
            notifications.cancel(2457);

            // No partial import: even the well-formed first entry of the malformed file must not
            // be stored.
            assertEquals(csv.getName(), 0, PassportApp.database.getPasswordDao().getAll().size());
            assertEquals(csv.getName(), 0, PassportApp.database.getUrlDao().findByPassId(1).size());
        }
    }
}
