package cn.jalnevan.passport;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Test code only: before each test's Application is created, puts PassportApp in its own
 * evaluation mode (the level its security_do_not_check preference gives) and installs the
 * stand-in AndroidKeyStore provider that a device has built in. Main code never lowers the level.
 * The program's static state starts as in a new process: no key, no open store.
 */
public class EvaluationModePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        PassportApp.securityLevel = PassportApp.SecurityLevel.Disabled;
        device.keystore.AndroidKeyStoreProvider.install();
        PassportApp.getKeyHolder().clearKey();
        PassportApp.database = null;
        PassportApp.dbHelper = null;
        cn.jalnevan.passport.db.room.PassportDatabase.INSTANCE = null;
    }
}
