/*
 * Robolectric tests of the status card on the cloud tab and of when PeldefenService is started.
 * runStartedService pulls the service starts Robolectric recorded until it reaches
 * PeldefenService's, then creates and starts that service so its reports reach the activity. The
 * tap test installs the companion, opens the cloud tab, runs the service once, drains the
 * remaining starts, then taps the card and checks for a new start that carries the key. The other
 * test checks that without the companion the tab is hidden and no PeldefenService start is
 * recorded.
 */
package app.peldefen.ui.left;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import cn.jalnevan.passport.InstalledCompanion;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.services.PeldefenService;
import cn.jalnevan.passport.ui.activities.PassportActivity;

/**
 * The status card on the cloud tab: shown when the companion is installed; it shows what
 * PeldefenService reports through PassportActivity's receiver, and a tap restarts the service.
 */
@RunWith(RobolectricTestRunner.class)
public class PeldefenStatusFragmentTest {

    @Before
    public void setUp() {
        UnlockedStore.unlock("master-password");
        // lastBroadcast is static, so it is cleared to keep a value from an earlier test out of
        // the check made after the tap.
        PeldefenService.lastBroadcast = null;
    }

    /** Runs the next PeldefenService start the program asked for, as the system would. */
    private static Intent runStartedService() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent started;
        do {
            // Starts of other services are skipped; if the queue runs out first, assertNotNull
            // fails the test.
            started = app.getNextStartedService();
            assertNotNull(started);
        } while (!PeldefenService.class.getName().equals(started.getComponent().getClassName()));
        // The service is run with flags 0 and start id 1, then the main looper is idled so that
        // what it posts is delivered.
        Robolectric.buildService(PeldefenService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    @Test
    public void tappingAnErrorCardRestartsTheServiceWithTheKey() {
        InstalledCompanion.install();
        PassportActivity<?, ?> activity = Robolectric.buildActivity(PassportActivity.class).setup().get();
        activity.findViewById(R.id.bb_cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the one run, the empty loop below drains the remaining recorded starts, so the
        // next read sees only the start caused by the tap.
        runStartedService();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;

        activity.findViewById(R.id.rl_peldefen_status).performClick();

        // After the tap lastBroadcast is expected to be null again.
        assertNull(PeldefenService.lastBroadcast);
        Intent restarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PeldefenService.class.getName(), restarted.getComponent().getClassName());
        // The restart intent carries the current key under the extra cn.peldefen.extra_password.
        assertEquals(PassportApp.getKey(), restarted.getStringExtra("cn.peldefen.extra_password"));
    }

    @Test
    public void withoutTheCompanionTheCloudTabStaysHiddenAndNoSyncStarts() {
        PassportActivity<?, ?> activity = Robolectric.buildActivity(PassportActivity.class).setup().get();

        // InstalledCompanion.install is not called here; the loop then checks each recorded start
        // and fails on any PeldefenService start.
        assertFalse(activity.bottomNavigationBar.getMenu().findItem(R.id.bb_cloud).isVisible());
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            assertFalse(PeldefenService.class.getName().equals(started.getComponent().getClassName()));
    }
}
