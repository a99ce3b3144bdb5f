/*
 * Robolectric test of the in-app autofill switch on the settings tab's "uiux" page. Tapping it
 * opens the system autofill-service picker; when the picker is cancelled, the switch shows the
 * system's state again rather than the checked value the tap set.
 */
package app.settings.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.view.autofill.AutofillManager;

import androidx.preference.SwitchPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.ui.activities.PassportActivity;

@RunWith(RobolectricTestRunner.class)
public class AutofillPreferenceFragmentTest {

    @After
    public void tearDown() {
        // Runs after each test so that the store opened through SettingsTab does not carry into
        // the next one.
        SettingsTab.closeStore();
    }

    @Test
    public void backingOutOfTheSystemPickerLeavesTheAutofillSwitchOff() {
        PassportActivity<?, ?> activity = SettingsTab.open();
        // The shadow AutofillManager is told autofill is supported before the autofill page is
        // opened.
        shadowOf(activity.getSystemService(AutofillManager.class)).setAutofillSupported(true);
        SettingsTab.click(activity, "uiux");
        String key = activity.getString(R.string.title_autofill_inapp);
        SwitchPreference autofill = ((AutofillPreferenceFragment) SettingsTab.page(activity)).findPreference(key);

        SettingsTab.click(activity, key);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, picker.intent.getAction());
        // While the picker is open, the switch already shows as on.
        assertTrue(autofill.isChecked());

        // No service was chosen: the switch shows the system's state again.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        SettingsTab.idle();
        assertFalse(autofill.isChecked());
    }
}
