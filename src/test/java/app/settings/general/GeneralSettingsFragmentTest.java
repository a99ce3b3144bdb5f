package app.settings.general;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        activity.onBackPressed();
        SettingsTab.idle();
        assertTrue(SettingsTab.page(activity) instanceof GeneralSettingsFragment);

        SettingsTab.click(activity, "data");
        assertTrue(SettingsTab.page(activity) instanceof DataPreferenceFragment);
        activity.onBackPressed();
        SettingsTab.idle();

        SettingsTab.click(activity, "uiux");
        assertTrue(SettingsTab.page(activity) instanceof AutofillPreferenceFragment);
    }
}
