/*
 * Robolectric tests of the unlock dialog that AddPassActivity shows while the store is locked.
 * setUp creates a store with a known master password and then drops every in-memory handle and the
 * key, so each test faces a locked store as a new process would. One test passes the biometric
 * prompt through ShadowBiometricPrompt. The other switches to password entry, tries a wrong and
 * then the right password, and finally cancels on a second locked screen. An unlock is judged by
 * comparing PassportApp.getKey() with the key encryptPassphrase derives from the password.
 */
package app.passport.reset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import app.resource.ids.ViewIds;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.ui.activities.add.AddPassActivity;

/** The unlock dialog that screens opened while the store is locked show (here: adding a password). */
@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthDialogTest {

    @Before
    public void setUp() {
        // The first restart clears whatever an earlier test left; unlock then sets up the store
        // with this password; the second restart closes it and clears the key.
        restartProcess();
        UnlockedStore.unlock("correct horse");
        restartProcess();
    }

    @After
    public void tearDown() {
        restartProcess();
    }

    private static void restartProcess() {
        // The check, close and reset of INSTANCE happen as one step under PassportDatabase.lock.
        synchronized (PassportDatabase.lock) {
            if (PassportDatabase.INSTANCE != null) {
                PassportDatabase.INSTANCE.close();
                PassportDatabase.INSTANCE = null;
            }
        }
        // With the key and the app's database and helper references cleared, the next screen must
        // unlock again.
        PassportApp.getKeyHolder().clearKey();
        PassportApp.database = null;
        PassportApp.dbHelper = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String keyOf(String password) {
        // The expected key is encryptPassphrase's bytes turned into a String, the form that
        // PassportApp.getKey() is compared with.
        return new String(PassportDatabaseWrapper.encryptPassphrase(password));
    }

    @Test
    public void aFingerprintOnTheLockedAddScreenOpensTheStoreAndTheScreen() {
        AddPassActivity add = Robolectric.buildActivity(AddPassActivity.class).setup().get();
        Dialog auth = ShadowDialog.getLatestDialog();
        assertTrue(auth.isShowing());

        // The shadow reports success for the pending biometric session, and idle delivers the
        // callback on the main looper.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();

        assertFalse(auth.isShowing());
        assertEquals(keyOf("correct horse"), PassportApp.getKey());
        // A successful unlock keeps the add screen open, unlike cancel.
        assertFalse(add.isFinishing());
    }

    @Test
    public void withThePasswordAWrongOneIsRefusedTheRightOneStillOpensAndCancelClosesTheScreen() {
        AddPassActivity add = Robolectric.buildActivity(AddPassActivity.class).setup().get();
        Dialog auth = ShadowDialog.getLatestDialog();
        // The dialog opens on the fingerprint prompt, and this button switches it to password
        // entry.
        auth.findViewById(ViewIds.useFinger).performClick();
        idle();
        MaterialEditText pw = auth.findViewById(R.id.et_pw);

        pw.setText("wrong guess");
        auth.findViewById(ViewIds.btn_verify).performClick();
        // A wrong password sets the can_not_confirm_identify error on the field and leaves the
        // dialog showing.
        assertEquals(add.getString(R.string.can_not_confirm_identify), pw.getError().toString());
        assertTrue(auth.isShowing());

        pw.setText("correct horse");
        // A full Enter press, down and then up, on the field submits like the verify button.
        pw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        pw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertFalse(auth.isShowing());
        assertEquals(keyOf("correct horse"), PassportApp.getKey());

        // Locking again makes the next AddPassActivity show a fresh dialog. Its ViewIds.button
        // cancels, which finishes the screen with no key set.
        restartProcess();
        AddPassActivity cancelled = Robolectric.buildActivity(AddPassActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.button).performClick();
        assertTrue(cancelled.isFinishing());
        assertNull(PassportApp.getKeyHolder().key);
    }
}
