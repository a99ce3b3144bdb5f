/*
 * Holds process-wide state for an encrypted password store: one shared key holder, the open
 * database wrapper and helper, and a security level. At startup, onCreate loads the database
 * library, lowers the security level if either of two preference flags is set, and runs the root
 * and signing checks before installing the crash handler and logging. savePassword encrypts the
 * store key with a FingerprintKeyManager cipher and saves the ciphertext and IV in default
 * preferences. loadKey later decrypts the key with a cipher from the caller, and setKey and
 * loadKey both go on to initDatabase.
 */
package cn.jalnevan.passport;

import support.logging.core.LogCallback;
import support.logging.core.Logger;
import com.mcxiaoke.next.utils.StringUtils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import app.api.response.ProfileResponse;
import app.crash.CrashHandler;
import app.passport.db.migration.FingerprintKeyManager;
import app.passport.core.util.AppLogger;
import app.util.NotificationHelper;
import app.util.PassportUtils;

import cn.jalnevan.passport.db.MainDBHelper;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.ui.activities.LockActivity;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

import net.sqlcipher.database.SQLiteDatabase;

public class PassportApp extends Application {
	/**
	 * Order matters because checks compare ordinals: Disabled 0, Permeable 1, Force 2. The su
	 * check acts only above Permeable, and the startup signature failure throws only above
	 * Disabled.
	 */
	public enum SecurityLevel {
		Disabled,
		Permeable,
		Force
	}
	/**
	 * Replaced on each initDatabase call that has a valid key, and set to null in onTerminate.
	 */
	public static volatile PassportDatabaseWrapper database;
	public static MainDBHelper dbHelper;
	public static PassportApp getInstance() {
		return instance;
	}
	public static final class KeyHolder {
		public String key;
		public static String getKey(KeyHolder holder){
			return holder.key;
		}
		/**
		 * A null or empty key leaves isKeyValid false, so the openDatabase call that follows does
		 * nothing.
		 */
		public synchronized void setKey(String key) {
			this.key = key;
			openDatabase();
		}

		/**
		 * Only the key is cleared; database and dbHelper keep their current values.
		 */
		public synchronized void clearKey() {
			this.key = null;
		}

		public boolean isKeyValid() {
			return StringUtils.isNotEmpty(this.key);
		}

		/**
		 * Reads the "password" preference, decodes it as URL-safe Base64 and decrypts it with the
		 * given cipher. The cipher must be set up to decrypt with the key and saved IV used by
		 * savePassword. The platform default charset turns the bytes back into text, matching
		 * getBytes in savePassword. Any decoding or decryption failure is rethrown unchanged.
		 */
		public synchronized void loadKey(Cipher cipher) {
			try {
				this.key = new String(cipher.doFinal(Base64.decode(PreferenceManager.getDefaultSharedPreferences(PassportApp.getInstance()).getString("password", null), Base64.URL_SAFE)));
				openDatabase();
			} catch (Throwable f) {
				throw sneakyThrow(f);
			}
		}
		
		/**
		 * Runs under the holder's lock, so it is serialized with setKey and loadKey, which call it
		 * while already holding that lock.
		 */
		public synchronized void openDatabase() {
			getInstance().initDatabase();
		}

		// Rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// T is inferred as RuntimeException at each call site, so callers need no throws
			// clause. The cast is erased, so the original throwable propagates as it is.
			throw (T) thrown;
		}
	}
	/**
	 * Does nothing unless the holder has a non-empty key. Otherwise each call builds a fresh
	 * wrapper and helper and replaces both statics.
	 */
	public void initDatabase() {
		if (PassportApp.getKeyHolder().isKeyValid()) {
			database = MainDBHelper.createWrapper(this);
			dbHelper = new MainDBHelper(this, database);
		}
	}
	public static KeyHolder getKeyHolder() {
		return keyHolder;
	}
	public static String getKey() {
		if (!PassportApp.keyHolder.isKeyValid()) throw new IllegalStateException("There is no key loaded");
		return KeyHolder.getKey(PassportApp.keyHolder);
	}
	/**
	 * Creates a new key on every save, then stores the ciphertext and the cipher's IV as URL-safe
	 * Base64 under "password" and "iv". commit writes synchronously, which is why the lint warning
	 * is suppressed.
	 */
	@SuppressLint("ApplySharedPref")
	public static void savePassword(String pass) {
		try {
			FingerprintKeyManager fingerprintKeyManager = new FingerprintKeyManager();
			fingerprintKeyManager.createKey();
			Cipher c = fingerprintKeyManager.createEncryptCipher();
			byte[] encrypted = c.doFinal(pass.getBytes());
			PreferenceManager.getDefaultSharedPreferences(PassportApp.getInstance()).edit().putString("iv", Base64.encodeToString(c.getIV(), Base64.URL_SAFE)).putString("password", Base64.encodeToString(encrypted, Base64.URL_SAFE)).commit();
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}
	static {
		// Runs when the class is first initialised, before onCreate; if the library cannot be
		// found, an UnsatisfiedLinkError is thrown.
		System.loadLibrary("passportX");
	}
	public static final KeyHolder keyHolder = new KeyHolder();
	/**
	 * Any signature hash in this list makes checkSecurity return STATUS_ERROR before the
	 * accepted-hash switch.
	 */
	public static final int[] tamperHashes = new int[]{305987812, -1485699446, -1265309464};
	public static PassportApp instance;
	public boolean hasSyncApp = false;
	/**
	 * Starts at the strictest level, and onCreate may lower it from preferences.
	 */
	public static SecurityLevel securityLevel = SecurityLevel.Force;
	/**
	 * Set to false only by the su check in checkSecurity; nothing in this class sets it back to
	 * true.
	 */
	public boolean isSecure = true;
	public static ProfileResponse peldefenProfile;
	public static void checkSyncApp(PassportApp app) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, and
			// that is what turns the flag off.
			app.getPackageManager().getPackageInfo("cn.jalnevan.peldefen", PackageManager.GET_ACTIVITIES);
			app.hasSyncApp = true;
		} catch (PackageManager.NameNotFoundException e) {
			app.hasSyncApp = false;
		}
	}
	/**
	 * Removes the store files and their -shm and -wal side files. Results of delete are ignored,
	 * so files that are already gone have no effect.
	 */
	public void deleteOldDatabases() {
		getDatabasePath("passwords.v3").delete();
		getDatabasePath("passwords.v3-shm").delete();
		getDatabasePath("passwords.v3-wal").delete();
		getDatabasePath("passwords").delete();
	}
	public final void setupLogging() {
		Logger.addLogCallback(new LogCallback() {

				@Override
				public boolean isLoggable(int priority, String tag) {
					// Accepting every priority and tag means every message reaches log.
					return true;
				}

				@Override
				public void log(int level, String tag, String message) {
					super.log(level, tag, message);
					// AppLogger receives the first letter of the level's name as the level marker.
					AppLogger.writeLog(message, AppLogger.levelName(level).charAt(0));
				}
			});
	}
	public void restartApp() {
		// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from an application context
		// rather than an activity.
		Intent mStartActivity = new Intent(this, LockActivity.class);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT replaces any pending intent already registered under request code
		// 123456.
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123456, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// The alarm fires 100 ms later in wall-clock time, after the process has been killed just
		// below, and LockActivity starts in a new process.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);

	}
	/**
	 * Only the signature check decides the result: a hash in tamperHashes returns STATUS_ERROR,
	 * the one accepted hash returns STATUS_OK, and any other hash returns STATUS_ERROR. The su
	 * check only clears isSecure, and STATUS_DEBUG is never returned here.
	 */
	public final SecurityStatus checkSecurity() {
		// An su binary marks the device as insecure when checks are enforced
		try {
			Process p = Runtime.getRuntime().exec("which su");
			InputStream in = p.getInputStream();
			// read returns the first output byte, or -1 when "which su" prints nothing. At Force
			// (2 > 1) a printed path clears isSecure, but at Permeable (1 > 1 is false) it does
			// not. An IOException from exec or read skips the check.
			if (in.read() > 0 && securityLevel.ordinal() > SecurityLevel.Permeable.ordinal()) {
				isSecure = false;
			}
			in.close();
			p.destroy();
		} catch (IOException e) {
			
		}
		// Only the official signature is accepted
		int hash = PassportUtils.getSignatureHash(this, getPackageName());
		for (int tampered:tamperHashes) {
			if (tampered == hash) {
				return SecurityStatus.STATUS_ERROR;
			}
		}
		switch (hash) {
			case -169092494:
				break;
			default:
				return SecurityStatus.STATUS_ERROR;
		}
		return SecurityStatus.STATUS_OK;
	}
	@Override
	public void onCreate() {
        super.onCreate();
		// Set first so that KeyHolder and other getInstance callers have a context.
		instance = this;
		SQLiteDatabase.loadLibs(this);
		// security_check_half is checked first, so if both flags are true the level becomes
		// Permeable.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("security_check_half", false)) {
			securityLevel = SecurityLevel.Permeable;
		} else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("security_do_not_check", false)) {
			securityLevel = SecurityLevel.Disabled;
		}
		SecurityStatus status = checkSecurity();
		switch (status) {
			case STATUS_OK:
				break;
			case STATUS_DEBUG:
				Toast.makeText(this, "Passport 正处于评估模式", Toast.LENGTH_LONG).show();
				break;
			case STATUS_ERROR:
				Toast.makeText(this, "此 Passport 受到非法更改，请重新下载安装。", Toast.LENGTH_LONG).show();
				if (securityLevel.ordinal() > SecurityLevel.Disabled.ordinal()) {
					// Startup stops here at Permeable or Force. At Disabled the app shows a second
					// toast and goes on.
					throw new IllegalAccessError("Passport was not running in official mode. (" + PassportUtils.getSignatureHash(this, getPackageName()) + ")");
				} else {
					Toast.makeText(this, "Passport 正处于评估模式", Toast.LENGTH_LONG).show();
				}
				break;
		}
		// Covers threads without their own handler and the current thread.
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
		Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.getInstance());
		PassportUtils.putAllPreferences(PreferenceManager.getDefaultSharedPreferences(this).edit(), PreferenceManager.getDefaultSharedPreferences(this).getAll());
		checkSyncApp(this);
		setupLogging();
		NotificationHelper.Notifier.cancelNotification(this, 2457);
	}

	/**
	 * STATUS_DEBUG is handled in onCreate but not produced by checkSecurity.
	 */
	public enum SecurityStatus {
		STATUS_OK,
		STATUS_ERROR,
		STATUS_DEBUG
	}
	
	@Override
	public void onTerminate() {
		// Nothing is open while the store is still locked.
		if (database != null) database.getDatabase().close();
		// Cleared even when it was already null, so later readers see no open store.
		database = null;
		super.onTerminate();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
