/*
 * Robolectric tests of the security settings page. They cover a switch persisting its preference;
 * a secret code that disables the launcher component and lets only the saved dialled code start
 * LockActivity; refusal of an empty code; and uninstall protection requesting and dropping device
 * admin. setUp opens the page through SettingsTab. Results are read from the default
 * SharedPreferences, the package manager and DevicePolicyManager. dial stands in for the system by
 * resolving the secret-code broadcast and calling the matching receiver itself.
 */
package app.settings.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.preference.SwitchPreference;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.receivers.DeviceAdminReceiver;
import cn.jalnevan.passport.ui.activities.LockActivity;
import cn.jalnevan.passport.ui.activities.PassportActivity;

@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsFragmentTest {
    /**
     * The launcher component whose enabled state the secret-code option changes.
     */
    private static final ComponentName LAUNCHER = new ComponentName("cn.jalnevan.passport", "cn.jalnevan.passport.VerifyActivityEntry");

    private Application app;
    private SharedPreferences prefs;
    private PassportActivity<?, ?> activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        activity = SettingsTab.open();
        SettingsTab.click(activity, "security");
    }

    @After
    public void tearDown() {
        SettingsTab.closeStore();
    }

    private SwitchPreference switchOf(String key) {
        // Finds the switch on the settings page currently shown.
        return ((SecuritySettingsFragment) SettingsTab.page(activity)).findPreference(key);
    }

    /**
     * Dials *#*#code#*#*: the system resolves the SECRET_CODE broadcast through the manifest's
     * filter (action and android_secret_code scheme) and hands it to the receiver it finds.
     * Robolectric gives manifest receivers their actions only, so a broadcast with data would
     * reach none; the resolving is done here as the system does it.
     */
    private void dial(String code) throws Exception {
        // Cleared so that a later getNextStartedActivity sees only what this dial started.
        shadowOf(app).clearNextStartedActivities();
        Intent dialled = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code));
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(dialled, 0);
        // Exactly one receiver must match the action and the android_secret_code data.
        assertEquals(1, found.size());
        ((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, dialled);
        SettingsTab.idle();
    }

    @Test
    public void aSwitchPersistsItsKey() {
        // "secure" reads as on by default, then one tap turns it off and a second turns it back
        // on.
        assertTrue(prefs.getBoolean("secure", true));
        SettingsTab.click(activity, "secure");
        assertFalse(prefs.getBoolean("secure", true));
        SettingsTab.click(activity, "secure");
        // Each read uses the opposite default, so a pass means the value was written rather than
        // defaulted.
        assertTrue(prefs.getBoolean("secure", false));
    }

    @Test
    public void aSavedSecretCodeHidesTheLauncherAndOnlyThatDialledCodeOpensTheLockScreen() throws Exception {
        SettingsTab.click(activity, "use_secret_code");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_number)).setText("4711");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsTab.idle();

        assertFalse(dialog.isShowing());
        assertEquals("4711", prefs.getString("secret_code", null));
        assertTrue(switchOf("use_secret_code").isChecked());
        // Saving a code disables the launcher component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(LAUNCHER));

        dial("4711");
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        // A different code starts no activity.
        dial("1234");
        assertNull(shadowOf(app).getNextStartedActivity());

        // Turning it off forgets the code and brings the launcher entry back.
        SettingsTab.click(activity, "use_secret_code");
        assertNull(prefs.getString("secret_code", null));
        // Turning it off sets the launcher to ENABLED explicitly rather than back to DEFAULT.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(LAUNCHER));
        // Once the code is forgotten, dialling it starts nothing.
        dial("4711");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anEmptyCodeIsRefusedAndCancelLeavesTheLauncherAsItWas() {
        SettingsTab.click(activity, "use_secret_code");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsTab.idle();
        // Pressing OK with an empty field sets the input_something error and keeps the dialog
        // open.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.input_something), ((EditText) dialog.findViewById(R.id.et_number)).getError().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SettingsTab.idle();
        assertFalse(dialog.isShowing());
        assertFalse(switchOf("use_secret_code").isChecked());
        assertNull(prefs.getString("secret_code", null));
        // Cancel never touches the launcher, so its setting stays DEFAULT.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(LAUNCHER));
    }

    @Test
    public void uninstallProtectionAsksForDeviceAdminAndTurningItOffDropsIt() {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);

        // The tap starts ACTION_ADD_DEVICE_ADMIN for this app's DeviceAdminReceiver.
        SettingsTab.click(activity, "anti");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.intent.getAction());
        assertEquals(admin, asked.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The user refuses: the switch shows the real state.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        SettingsTab.idle();
        assertFalse(switchOf("anti").isChecked());

        SettingsTab.click(activity, "anti");
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // The admin is marked active before the OK result is delivered, and the switch then shows
        // it as checked.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        SettingsTab.idle();
        assertTrue(switchOf("anti").isChecked());

        // A tap while the switch is on removes the admin and unchecks the switch.
        SettingsTab.click(activity, "anti");
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(switchOf("anti").isChecked());
    }
}
