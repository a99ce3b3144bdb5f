/*
 * Tests the lock screen from first run to reset. restartProcess makes the state of a new process:
 * no store, no key, no static handles. usePassword switches the screen to password entry, and
 * enter types a password and presses ENTER. The tests cover the intro setting the master password,
 * counted wrong attempts that end in the forgot dialog, restoring the database copy after a failed
 * unlock, fingerprint unlock, and a reset after the device credential. The ProcessExit rule turns
 * the app's process exit into a ProcessExit.Exited exception that carries the status.
 */
package cn.jalnevan.passport.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import cn.jalnevan.passport.IntroActivity;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.ProcessExit;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.db.room.PassportDatabase;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    @Rule
    public final ProcessExit processExit = new ProcessExit();

    private Application application;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // The default preferences hold the stored password and the "explode" attempt setting.
        prefs = PreferenceManager.getDefaultSharedPreferences(application);
        // Background work (the lock screen's database copy) runs where it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static state from earlier tests in the same JVM survives, so each test begins with it
        // cleared.
        restartProcess();
    }

    @After
    public void tearDown() {
        restartProcess();
    }

    /** What a new process starts with: no store open, no key held. */
    static void restartProcess() {
        // Synchronised on PassportDatabase.lock, so closing the instance and clearing it happen as
        // one step for any code holding the same lock.
        synchronized (PassportDatabase.lock) {
            if (PassportDatabase.INSTANCE != null) {
                PassportDatabase.INSTANCE.close();
                PassportDatabase.INSTANCE = null;
            }
        }
        // Without a valid key, PassportApp.getKeyHolder().isKeyValid() is false until the next
        // unlock.
        PassportApp.getKeyHolder().clearKey();
        PassportApp.database = null;
        PassportApp.dbHelper = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the tip under the fingerprint panel, which switches the lock screen to the password. */
    static void usePassword(LockActivity lock) {
        lock.findViewById(R.id.tv_tip_change_verify_way).performClick();
        idle();
    }

    /** Types a password into the lock screen and presses ENTER (a key-down and a key-up). */
    static MaterialEditText enter(Activity lock, String password) {
        MaterialEditText pw = lock.findViewById(R.id.et_pw);
        pw.setText(password);
        pw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        pw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Runs the unlock work the key press posted before the caller asserts.
        idle();
        return pw;
    }

    /**
     * The key string the wrapper derives from a password; tests compare it with PassportApp.getKey
     * after an unlock.
     */
    static String keyOf(String password) {
        return new String(PassportDatabaseWrapper.encryptPassphrase(password));
    }

    /**
     * Null when nothing was started, which the tests read as an unlock that did not go through.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartSetsTheMasterPasswordWhichThenUnlocksTheStoreAndOpensTheMainScreen() {
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // With no stored password, the lock screen starts the intro.
        Intent introIntent = shadowOf(lock).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), introIntent.getComponent().getClassName());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        // Moves to the intro page that asks for the password.
        intro.findViewById(R.id.mi_button_next).performClick();
        idle();
        ((TextInputLayout) intro.findViewById(R.id.pw0)).getEditText().setText("correct horse");
        ((TextInputLayout) intro.findViewById(R.id.pw1)).getEditText().setText("correct horse");
        intro.findViewById(R.id.pwSet).performClick();
        idle();
        // The intro stores the password in preferences.
        assertNotNull(prefs.getString("password", null));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the warning closes the intro.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(intro.isFinishing());

        // The intro's OK result goes back to the lock screen, which stays open for the unlock.
        shadowOf(lock).receiveResult(introIntent, Activity.RESULT_OK, null);
        assertFalse(lock.isFinishing());
        // The intro created the store with the password set there: this unlock and the next start
        // refuse another.
        assertTrue(application.getDatabasePath("passwords.v3").exists());
        usePassword(lock);
        enter(lock, "not the master");
        // A wrong password starts nothing.
        assertNull(nextStarted(lock));
        restartProcess();
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        usePassword(lock);
        enter(lock, "not the master");
        assertNull(nextStarted(lock));
        // The failed attempt in the new process leaves no key behind.
        assertFalse(PassportApp.getKeyHolder().isKeyValid());
        enter(lock, "correct horse");

        Intent main = nextStarted(lock);
        assertEquals(PassportActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(lock.isFinishing());
        // The key comes from the intro's password.
        assertEquals(keyOf("correct horse"), PassportApp.getKey());
        PassportActivity passport = Robolectric.buildActivity(PassportActivity.class, main).setup().get();
        assertFalse(passport.isFinishing());
    }

    @Test
    public void wrongPasswordsAreRefusedAndCountedAndTheLastOneOpensTheForgotPasswordDialog() {
        // Creates a store with this password, then drops the process state so the lock screen must
        // unlock it.
        UnlockedStore.unlock("correct horse");
        restartProcess();
        // The self-destruct setting shows the attempts left, counted across lock screens.
        prefs.edit().putString("explode", "5").commit();
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        usePassword(lock);

        // Trace: attempt 1 shows 4 left and left is 2; attempt 3 shows 2 left and left reaches 0,
        // and then the forgot dialog opens.
        for (int attempt = 1; attempt <= 3; attempt++) {
            // No dialog before each attempt, so the forgot dialog comes only after the third.
            assertNull(ShadowDialog.getLatestDialog());
            MaterialEditText pw = enter(lock, "wrong guess");
            assertNull(nextStarted(lock));
            assertFalse(lock.isFinishing());
            assertFalse(PassportApp.getKeyHolder().isKeyValid());
            assertEquals("还可以尝试 " + (5 - attempt) + " 次", pw.getError().toString());
            assertEquals(3 - attempt, lock.left);
        }
        Dialog forgot = ShadowDialog.getLatestDialog();
        assertTrue(forgot.isShowing());
        // Cancelling the dialog keeps the lock screen, and the right password still unlocks.
        forgot.findViewById(R.id.cancel).performClick();
        assertFalse(forgot.isShowing());

        enter(lock, "correct horse");
        assertEquals(PassportActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
    }

    @Test
    public void aFailedUnlockRestoresTheDatabaseFilesCopiedWhenTheLockScreenOpened() throws Exception {
        UnlockedStore.unlock("correct horse");
        restartProcess();
        File db = application.getDatabasePath("passwords.v3");
        // Snapshot of the store before the lock screen opens and copies it.
        byte[] before = Files.readAllBytes(db.toPath());
        // The copy runs inline through the executor override in setUp.
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        usePassword(lock);

        // Written after the copy: a page more in the store and a file of its own.
        Files.write(db.toPath(), new byte[4096], java.nio.file.StandardOpenOption.APPEND);
        File stray = new File(db.getParentFile(), "passwords.v3-journal");
        assertTrue(stray.createNewFile());
        enter(lock, "wrong guess");

        // The failed unlock put back the copied bytes and deleted the file made after the copy.
        assertArrayEquals(before, Files.readAllBytes(db.toPath()));
        assertFalse(stray.exists());
        enter(lock, "correct horse");
        assertEquals(PassportActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordAfterTheCopyFailedLeavesTheStoreAsItIs() throws Exception {
        UnlockedStore.unlock("correct horse");
        restartProcess();
        File db = application.getDatabasePath("passwords.v3");
        byte[] before = Files.readAllBytes(db.toPath());
        // The copy cannot be written: a folder holds its name.
        assertTrue(new File(application.getFilesDir(), "savedState.pdb").mkdirs());
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        usePassword(lock);

        enter(lock, "wrong guess");
        // With no copy, a wrong password leaves the store file untouched, and the right one still
        // unlocks.
        assertArrayEquals(before, Files.readAllBytes(db.toPath()));
        enter(lock, "correct horse");
        assertEquals(PassportActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
    }

    @Test
    public void anEnrolledFingerprintUnlocksTheStoreWithTheKeySavedByTheLastUnlock() {
        UnlockedStore.unlock("correct horse");
        restartProcess();
        ((ShadowBiometricManager) Shadow.extract(application.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        shadowOf(application.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        idle();
        // Nothing starts before the prompt is answered.
        assertNull(nextStarted(lock));

        // One failed session: no key, and the status line shows the rejection text.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertNull(nextStarted(lock));
        assertFalse(PassportApp.getKeyHolder().isKeyValid());
        assertEquals(getString(R.string.identity_rejected), ((TextView) lock.findViewById(R.id.left)).getText().toString());

        // Success unlocks with the key the password unlock saved and opens the main screen.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();

        assertEquals(PassportActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
        assertEquals(keyOf("correct horse"), PassportApp.getKey());
        assertNotNull(PassportApp.database.getPasswordDao());
        assertEquals(getString(R.string.fingerprint_perfect), ((TextView) lock.findViewById(R.id.left)).getText().toString());
    }

    @Test
    public void afterTheDeviceCredentialTheForgottenPasswordIsResetAndOnlyTheNewOneOpensTheStore() {
        UnlockedStore.unlock("correct horse");
        restartProcess();
        // A secure device is needed to ask for the device credential.
        shadowOf(application.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        usePassword(lock);
        // Three wrong entries bring up the forgot dialog, as the attempt-counting test shows.
        for (int attempt = 1; attempt <= 3; attempt++) {
            enter(lock, "forgotten " + attempt);
        }
        // "done" on the forgot dialog starts the device credential confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        Intent confirm = shadowOf(lock).getNextStartedActivity();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
        // An OK result opens the reset dialog.
        shadowOf(lock).receiveResult(confirm, Activity.RESULT_OK, null);

        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputLayout confirmation = reset.findViewById(R.id.reset_confirm);
        ((TextInputLayout) reset.findViewById(R.id.reset_new)).getEditText().setText("battery staple");
        // "stable" differs from "staple", so the confirmation field shows an error and the dialog
        // stays open.
        confirmation.getEditText().setText("battery stable");
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(getString(R.string.passwords_not_same), confirmation.getError().toString());
        assertTrue(reset.isShowing());
        confirmation.getEditText().setText("battery staple");
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The store is re-keyed, the new key saved, and the app restarts its process.
        ProcessExit.Exited exited = assertThrows(ProcessExit.Exited.class, LockActivityTest::idle);
        // Status 0 is the exit the app uses to restart itself.
        assertEquals(0, exited.status);

        restartProcess();
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        usePassword(lock);
        enter(lock, "correct horse");
        // The old password no longer opens the store.
        assertNull(nextStarted(lock));
        enter(lock, "battery staple");
        assertEquals(PassportActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
        assertEquals(keyOf("battery staple"), PassportApp.getKey());
    }

    private String getString(int id) {
        return application.getString(id);
    }
}
