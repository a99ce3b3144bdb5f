/*
 * Tests LaunchPeldefenActivity. During setup it starts the companion's main activity for a result.
 * An OK result then makes it start PeldefenService with the store's key and finish. The store is
 * unlocked first, because the extra is compared with PassportApp.getKey().
 */
package cn.jalnevan.passport.ui.activities.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cn.jalnevan.passport.InstalledCompanion;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.UnlockedStore;
import cn.jalnevan.passport.services.PeldefenService;

/**
 * Opening the companion: LaunchPeldefenActivity opens Peldefen's main screen and, when the user
 * comes back, starts the sync with the store's key.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchPeldefenActivityTest {

    @Test
    public void opensTheCompanionAndSyncsWithTheKeyOnReturn() {
        UnlockedStore.unlock("master-password");
        // This runs before the activity is built, because the activity starts the companion during
        // setup().
        InstalledCompanion.install();
        LaunchPeldefenActivity activity = Robolectric.buildActivity(LaunchPeldefenActivity.class).setup().get();

        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InstalledCompanion.MAIN_ACTIVITY, opened.intent.getComponent());
        assertEquals(90, opened.requestCode);

        // The same intent is answered, so the result comes back under request code 90. No data is
        // needed.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);

        Intent sync = shadowOf(activity).getNextStartedService();
        assertEquals(PeldefenService.class.getName(), sync.getComponent().getClassName());
        assertEquals(PassportApp.getKey(), sync.getStringExtra("cn.peldefen.extra_password"));
        assertTrue(activity.isFinishing());
    }
}
