/*
 * Checks the two-factor codes page end to end: an unlocked store gets two entries, of which only
 * one holds a HOTP secret, and the main screen switches to the codes tab, whose list must show
 * that one entry. Expanding its row must show the time-based code for the secret. Either of two
 * codes is accepted, because the clock may cross a step during the test. The row's copy button
 * must then put the same text on the clipboard.
 */
package app.tfa;

import static cn.jalnevan.passport.ListRows.idle;
import static cn.jalnevan.passport.ListRows.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.db.room.PassportDatabase;
import cn.jalnevan.passport.db.room.structures.Passwords;
import cn.jalnevan.passport.ui.activities.PassportActivity;
import cn.jalnevan.passport.widget.HotpView;
import common.otp.base.OtpGenerator;

@RunWith(RobolectricTestRunner.class)
public class TfaCodesFragmentTest {
    /**
     * Secret given to the second stored entry; the expected codes are computed from it with
     * OtpGenerator.
     */
    static final String SECRET = "JBFHX9CSUMMI2IFV";

    @Test
    public void theCodesPageShowsTheCodeOfTheStoredSecretAtTheTime() {
        // the store of an earlier test in this sandbox was closed with its application
        PassportDatabase.INSTANCE = null;
        UnlockedStore.unlock("master pw");
        // No secret here, so this entry must stay off the codes page; the row count of one below
        // depends on it.
        password("mail.example", "alice", null);
        password("git.example", "carol", SECRET);

        PassportActivity<?, ?> activity = Robolectric.buildActivity(PassportActivity.class).setup().get();
        // Selects the tab through the bar itself; the idle after it runs the queued main-looper
        // work, so the page is in place before the check.
        activity.bottomNavigationBar.setSelectedItemId(R.id.bb_tfa);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof TfaCodesFragment);
        RecyclerView list = activity.findViewById(R.id.main_rv);
        // Rows load off the main thread, so this polls for up to about 3 s until one row is
        // present.
        waitForRows(list, 1);
        assertEquals(1, list.getAdapter().getItemCount());

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Taken before the click, so the two candidate codes below cover the moment the shown code
        // was made.
        long before = System.currentTimeMillis();
        row.findViewById(R.id.expand_click).performClick();
        // Advances the main looper by 15 ms and runs what is due, letting work posted by the click
        // finish before the view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        HotpView codes = row.findViewById(R.id.detail_hotp);
        assertEquals(View.VISIBLE, codes.getVisibility());
        // the code of the stored secret at the time shown (the 30 s step may turn during the test)
        OtpGenerator generator = new OtpGenerator();
        String shown = codes.tv.getText().toString();
        assertTrue(shown, shown.equals(generator.generate(SECRET, before)) || shown.equals(generator.generate(SECRET, System.currentTimeMillis())));
        // one row of codes, whose copy button puts the code on the clipboard
        assertEquals(1, codes.getChildCount());
        codes.btn_copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Inserts an entry with a password built from its name and fixed dates; a null hotp leaves it
     * without a code.
     */
    static void password(String name, String user, String hotp) {
        Passwords p = new Passwords();
        p.name = name;
        p.user = user;
        p.pw = "Pw-" + name + "-9!";
        p.hotp = hotp;
        p.time = new Date(1000L);
        p.lastModifiedTime = new Date(2000L);
        PassportApp.database.getPasswordDao().insert(p);
    }
}
