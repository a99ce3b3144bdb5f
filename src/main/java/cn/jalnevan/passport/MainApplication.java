/*
 * Runs when the app process starts: a package checksum decides whether startup continues, a debug
 * notice is shown, or an error is thrown. Only after that check does it set the static instance,
 * install the crash handler, re-apply default preferences and open the database. A process-wide
 * SessionState holds the plaintext password in memory while unlocked. savePassword encrypts the
 * password into default preferences with its IV, restoreFromPrefs decrypts it with a
 * caller-supplied cipher, and restartToVerify reopens the database, locks the session and
 * relaunches at VerifyActivity.
 */
package cn.jalnevan.passport;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.IntentCompat;
import android.util.Base64;
import android.widget.Toast;

import cn.jalnevan.crypto.CipherHelper;
import cn.jalnevan.app.CrashHandler;
import cn.jalnevan.db.Database;
import cn.jalnevan.db.DatabaseAccess;
import cn.jalnevan.utils.AppUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class MainApplication extends Application {
    public static final byte[] keyBytes = "dIUABYFV#    81q 2   93xq9de C19f8nd p0;qocan".getBytes();
    /**
     * Stays null until onCreate passes the security check, so getInstance and every static method
     * that reads preferences through it need onCreate to have finished.
     */
    static MainApplication instance;
    /**
     * Volatile so that other threads see the handle replaced by initDatabase or cleared to null by
     * onTerminate.
     */
    public static volatile Database database;

    private static final SessionState sessionState = new SessionState();

    public static SessionState getSessionState() {
        return sessionState;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Gives null whenever the session is locked; lock also clears the stored string, so no
     * password is kept after locking.
     */
    public static String getStoredPassword() {
        return sessionState.isUnlocked() ? sessionState.password : null;
    }

    // The package checksum decides whether this build is official, a debug build or tampered with
    private SecurityStatus checkSecurityStatus() {
        String packageName = getPackageName();
        int checksum = AppUtils.getPackageChecksum(this, packageName);
        // Any checksum other than these two values falls to the default case and yields
        // STATUS_ERROR.
        switch (checksum) {
            case -169092494:
                return SecurityStatus.STATUS_OK;
            case -882567133:
                return SecurityStatus.STATUS_DEBUG;
            default:
                return SecurityStatus.STATUS_ERROR;
        }
    }

    /**
     * If key setup or encryption throws, the exception reaches the caller before anything is
     * written to preferences.
     */
    public static void savePassword(String password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        CipherHelper helper = new CipherHelper();
        helper.init();
        Cipher cipher = helper.getCipher();
        // The value from b_2.鍚煎晩 is encrypted, not the raw password; its bytes use the platform
        // default charset, which restoreFromPrefs also uses when it rebuilds the string.
        byte[] keyContent = com.mcxiaoke.next.utils.b.b_2.鍚煎晩(password).getBytes();
        byte[] encode = cipher.doFinal(keyContent);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        // URL_SAFE must match the flag used to decode in restoreFromPrefs; if one changes without
        // the other, the stored bytes cannot be read back.
        String iv = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE);
        String savepass = Base64.encodeToString(encode, Base64.URL_SAFE);
        // Both keys go into one editor, so the IV and ciphertext are applied together.
        preferences.edit().putString("iv", iv).putString("password", savepass).apply();
    }

    public static class SessionState {
        private boolean unlocked = false;
        private String password;

        public boolean isUnlocked() {
            return unlocked;
        }

        public void lock() {
            this.unlocked = false;
            this.password = null;
        }

        /**
         * Accepts any value without checking it and always returns true.
         */
        public boolean unlock(String password) {
            this.unlocked = true;
            this.password = password;
            return true;
        }

        /**
         * The cipher must already be initialised for decryption with the matching key and IV,
         * because this method never reads "iv". The fields are set only after doFinal succeeds, so
         * a wrong key that throws leaves the session locked.
         */
        public boolean restoreFromPrefs(Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
            String s = preferences.getString("password", null);
            byte[] decode = Base64.decode(s, Base64.URL_SAFE);
            byte[] doFinal = cipher.doFinal(decode);
            this.password = new String(doFinal);
            this.unlocked = true;
            return true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // STATUS_DEBUG has no break, so it falls through into STATUS_OK and startup goes on after
        // the notice.
        switch (checkSecurityStatus()) {
            case STATUS_ERROR:
                Toast.makeText(this, "此 Passport 受到非法更改，请重新下载安装。", Toast.LENGTH_LONG).show();
                // Throwing here ends onCreate before instance is set.
                throw new IllegalAccessError("Passport was not running in official mode.");
            case STATUS_DEBUG:
                Toast.makeText(this, "Passport 正处于评估模式", Toast.LENGTH_LONG).show();
            case STATUS_OK:
                break;
        }
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
        // The default handler covers threads in general; this line also sets the handler on the
        // thread running onCreate.
        Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.getInstance());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        AppUtils.applyPreferences(editor, PreferenceManager.getDefaultSharedPreferences(this).getAll());
        this.initDatabase();
    }

    @Override
    public void onTerminate() {
        // The access object is closed before the database it wraps, and the static is then
        // cleared.
        databaseManager.close();
        database.close();
        database = null;
        super.onTerminate();
    }

    public void restartToVerify(){
        //重启应用
        Intent intent = new Intent(this, VerifyActivity.class);
        // Builds an intent that clears the current task and starts VerifyActivity as its new root.
        Intent intent1 = IntentCompat.makeRestartActivityTask(intent.getComponent());
        this.initDatabase();
        // Locking before the restart means the relaunched flow starts with no password in memory.
        getSessionState().lock();
        startActivity(intent1);
    }

    private enum SecurityStatus {
        STATUS_OK, STATUS_ERROR, STATUS_DEBUG
    }

    /**
     * Replaced on every initDatabase call, together with the static database.
     */
    private DatabaseAccess databaseManager;
    public void initDatabase() {
        database = DatabaseAccess.open(this);
        databaseManager = new DatabaseAccess(this, database);
    }
}
