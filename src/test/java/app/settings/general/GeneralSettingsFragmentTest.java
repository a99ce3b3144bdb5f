/*
 * Robolectric tests of the settings tab's top page. Its items open the security, data and autofill
 * pages, and back returns to the top page; rating when no app store can take the intent still
 * records the answer.
 */
package app.settings.general;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.jalnevan.passport.ui.activities.PassportActivity;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsFragmentTest {

    @After
    public void tearDown() {
        SettingsTab.closeStore();
    }

    @Test
    public void theSettingsTabShowsTheSettingsWhoseItemsOpenTheirPagesAndBackReturns() {
        PassportActivity<?, ?> activity = SettingsTab.open();
        assertTrue(SettingsTab.page(activity) instanceof GeneralSettingsFragment);

        SettingsTab.click(activity, "security");
        assertTrue(SettingsTab.page(activity) instanceof SecuritySettingsFragment);
        // Back pops the sub page, and idle runs before the top page is checked again.
        activity.onBackPressed();
        SettingsTab.idle();
        assertTrue(SettingsTab.page(activity) instanceof GeneralSettingsFragment);

        SettingsTab.click(activity, "data");
        assertTrue(SettingsTab.page(activity) instanceof DataPreferenceFragment);
        activity.onBackPressed();
        SettingsTab.idle();

        // The "uiux" item opens the autofill page.
        SettingsTab.click(activity, "uiux");
        assertTrue(SettingsTab.page(activity) instanceof AutofillPreferenceFragment);
    }

    @Test
    public void rateWithNoAppStoreOnTheDeviceStoresTheAnswerWithoutACrash() {
        PassportActivity<?, ?> activity = SettingsTab.open();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves a started intent, as on a device with no app store.
        shadowOf(activity.getApplication()).checkActivities(true);
        SettingsTab.click(activity, "rate");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsTab.idle();
        // The "rate" flag is stored as true even though nothing could be opened.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rate", false));
    }
}
