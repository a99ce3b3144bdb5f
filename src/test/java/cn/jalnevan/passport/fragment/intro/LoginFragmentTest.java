/*
 * Drives the master-password page of the intro through two refused attempts. The first is a pair
 * that is too short, the second a longer pair that doesn't match. The test checks the error shown
 * after each attempt, and at the end checks that no password preference was stored and that the
 * set button is still enabled.
 */
package cn.jalnevan.passport.fragment.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.jalnevan.passport.IntroActivity;
import cn.jalnevan.passport.R;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void aShortOrUnmatchedMasterPasswordIsRefusedAndNothingIsStored() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Next moves the intro onto the login page, and idling lets that switch complete before
        // its fields are looked up.
        intro.findViewById(R.id.mi_button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextInputLayout pw0 = intro.findViewById(R.id.pw0);
        TextInputLayout pw1 = intro.findViewById(R.id.pw1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(intro);

        pw0.getEditText().setText("abc");
        pw1.getEditText().setText("abc");
        intro.findViewById(R.id.pwSet).performClick();
        // Three characters trip the length rule on the first field, even though both fields match.
        assertEquals("密码不可小于4个字符", pw0.getError().toString());

        pw0.getEditText().setText("correct horse");
        pw1.getEditText().setText("correct hose");
        intro.findViewById(R.id.pwSet).performClick();
        // A long enough password clears the first field's error, and the mismatch is reported on
        // the second field instead.
        assertNull(pw0.getError());
        assertEquals(intro.getString(R.string.passwords_not_same), pw1.getError().toString());

        assertNull(prefs.getString("password", null));
        assertTrue(intro.findViewById(R.id.pwSet).isEnabled());
    }
}
