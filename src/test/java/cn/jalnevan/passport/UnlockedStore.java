package cn.jalnevan.passport;

import android.preference.PreferenceManager;

import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.db.room.PassportDatabase;

/**
 * Test helper: does what the first start and an unlock do, so a test can begin at the main
 * screen. The master password is saved as LoginFragment saves it, and the store is opened with
 * the key LockActivity derives from it.
 */
public final class UnlockedStore {
    private UnlockedStore() {
    }

    public static void unlock(String masterPassword) {
        // A fresh process has no open store; the one an earlier test left was closed with its app.
        PassportDatabase.INSTANCE = null;
        String key = new String(PassportDatabaseWrapper.encryptPassphrase(masterPassword));
        PreferenceManager.getDefaultSharedPreferences(PassportApp.getInstance()).edit().putInt("version", 170).commit();
        PassportApp.savePassword(key);
        PassportApp.getKeyHolder().setKey(key);
    }
}
