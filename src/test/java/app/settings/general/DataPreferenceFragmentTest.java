/*
 * Robolectric tests of the data settings page under RestartRecordingApp, which counts restart
 * requests. setUp opens the settings tab, inserts one password row and opens the "data" page. The
 * change-password tests fill the dialog, then use unlocks to reopen the store with a candidate
 * password. The wipe test checks the database file and the restart count. AsyncTask work runs
 * inline, so each re-keying or wipe has finished by the time the click returns.
 */
package app.settings.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.PassportActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = RestartRecordingApp.class)
public class DataPreferenceFragmentTest {
    private PassportActivity<?, ?> activity;
    private File store;

    @Before
    public void setUp() {
        // restarts is a static count, so it is reset for each test.
        RestartRecordingApp.restarts = 0;
        // The re-encryption runs where it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = SettingsTab.open();
        Passwords row = new Passwords();
        row.name = "mail";
        row.user = "me";
        row.pw = "secret";
        // This is the known row that unlocks looks up to prove the store opens with a given key.
        PassportApp.database.getPasswordDao().insert(row);
        // The database file is kept so the wipe test can check that it still exists or is gone.
        store = activity.getDatabasePath("passwords.v3");
        SettingsTab.click(activity, "data");
    }

    @After
    public void tearDown() {
        SettingsTab.closeStore();
    }

    private static String keyOf(String password) {
        return new String(PassportDatabaseWrapper.encryptPassphrase(password));
    }

    /** Opens the store as a new process does on unlock; false when the password is refused. */
    private static boolean unlocks(String password) {
        // The open store is dropped first, so the lookup below must open it again with the key set
        // from this password.
        SettingsTab.closeStore();
        try {
            PassportApp.getKeyHolder().setKey(keyOf(password));
            // Returns true only when the seeded row is found; a refused key shows up as a
            // RuntimeException and the key is cleared again.
            return PassportApp.database.getPasswordDao().findByNameAndUser("mail", "me") != null;
        } catch (RuntimeException refused) {
            PassportApp.getKeyHolder().clearKey();
            return false;
        }
    }

    /**
     * Fills the current, new and confirm fields and presses OK, then returns the dialog so callers
     * can check that it closed or shows an error.
     */
    private static AlertDialog changePasswordDialog(PassportActivity<?, ?> activity, String original, String fresh, String confirm) {
        SettingsTab.click(activity, "change_pw");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((TextInputLayout) dialog.findViewById(R.id.reset_original)).getEditText().setText(original);
        ((TextInputLayout) dialog.findViewById(R.id.reset_new)).getEditText().setText(fresh);
        ((TextInputLayout) dialog.findViewById(R.id.reset_confirm)).getEditText().setText(confirm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsTab.idle();
        return dialog;
    }

    @Test
    public void changingTheMasterPasswordReKeysTheStore() {
        AlertDialog dialog = changePasswordDialog(activity, SettingsTab.PASSWORD, "battery staple", "battery staple");
        assertFalse(dialog.isShowing());
        // Re-keying asks for exactly one restart.
        assertEquals(1, RestartRecordingApp.restarts);

        // After the change the old password is refused and the new one opens the same row.
        assertFalse(unlocks(SettingsTab.PASSWORD));
        assertTrue(unlocks("battery staple"));
    }

    @Test
    public void aWrongCurrentPasswordOrAMismatchChangesNothing() {
        AlertDialog dialog = changePasswordDialog(activity, "not the password", "battery staple", "battery staple");
        assertTrue(dialog.isShowing());
        // A wrong current password puts the error on reset_original and leaves the dialog open.
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.reset_original)).getError());
        dialog.dismiss();

        dialog = changePasswordDialog(activity, SettingsTab.PASSWORD, "battery staple", "battery stable");
        assertTrue(dialog.isShowing());
        // "staple" against "stable" fails the confirmation, so the error goes on reset_confirm.
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.reset_confirm)).getError());
        dialog.dismiss();

        // Neither refusal restarts the app, and the original password still opens the store.
        assertEquals(0, RestartRecordingApp.restarts);
        assertTrue(unlocks(SettingsTab.PASSWORD));
    }

    @Test
    public void wipeAsksFirstAndClearsTheStoreOnlyAfterTheMasterPasswordConfirmsIt() {
        SettingsTab.click(activity, "sweep");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The first "sweep" only asks; the negative button leaves the database file in place.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SettingsTab.idle();
        assertTrue(store.exists());

        SettingsTab.click(activity, "sweep");
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsTab.idle();
        Dialog auth = ShadowDialog.getLatestDialog();
        assertTrue(auth.isShowing());
        // The dialog opens on the fingerprint; the user chooses to enter the master password.
        auth.findViewById(R.id.useFinger).performClick();
        SettingsTab.idle();
        TextView pw = auth.findViewById(R.id.et_pw);
        pw.setText("not the password");
        auth.findViewById(R.id.btn_verify).performClick();
        SettingsTab.idle();
        // A wrong password keeps the dialog, the file and a restart count of zero.
        assertTrue(auth.isShowing());
        assertNotNull(pw.getError());
        assertTrue(store.exists());
        assertEquals(0, RestartRecordingApp.restarts);

        pw.setText(SettingsTab.PASSWORD);
        auth.findViewById(R.id.btn_verify).performClick();
        SettingsTab.idle();
        // Only the right password deletes the file and asks for one restart.
        assertFalse(store.exists());
        assertEquals(1, RestartRecordingApp.restarts);
    }
}
