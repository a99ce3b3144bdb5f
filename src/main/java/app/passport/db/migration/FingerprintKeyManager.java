/*
 * Keeps one AES key in the Android Keystore under a fixed alias and builds AES/CBC/PKCS7 ciphers
 * from it. getOrCreateKey creates the key on first use. The encrypt cipher receives no IV, while
 * the decrypt cipher rebuilds its IV from the URL-safe Base64 string stored under "iv" in default
 * shared preferences. That string must therefore hold the IV used when encrypting. Both cipher
 * methods return null when the key has been permanently invalidated.
 */
package app.passport.db.migration;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import cn.jalnevan.passport.PassportApp;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class FingerprintKeyManager
{
	/**
	 * Loaded once in the constructor; the Android Keystore takes no input stream, hence
	 * load(null).
	 */
	public final KeyStore keyStore;

	public FingerprintKeyManager()
	{
		try
		{
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
		}
		catch (Throwable e)
		{
			// Any failure is rethrown unchecked, so the constructor declares no exceptions.
			throw sneakyThrow(e);
		}
	}

	public void createKey()
			throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
			       NoSuchProviderException
	{
		// Deleting first means each call replaces the key, and data encrypted under the old key
		// can no longer be decrypted.
		keyStore.deleteEntry("example.passport.fingerprint");
		KeyGenerator keyGenerator =
				KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		KeyGenParameterSpec spec =
				new KeyGenParameterSpec.Builder("example.passport.fingerprint",
						KeyProperties.PURPOSE_ENCRYPT |
								KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
						.setUserAuthenticationRequired(false)
						.build();
		keyGenerator.init(spec);
		keyGenerator.generateKey();
	}

	public Cipher createDecryptCipher()
	{
		try
		{
			Key key = getOrCreateKey();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			try
			{
				SharedPreferences sp =
						PreferenceManager.getDefaultSharedPreferences(PassportApp.getInstance());
				cipher.init(Cipher.DECRYPT_MODE,
						key, new IvParameterSpec(Base64.decode(
								sp.getString("iv", null), Base64.URL_SAFE
						))
				);
				return cipher;
			}
			catch (KeyPermanentlyInvalidatedException e)
			{
				// Only an invalidated key gives null; any other failure is rethrown unchecked from
				// the outer catch.
				return null;
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public Cipher createEncryptCipher()
			throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
			       NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
			       NoSuchPaddingException
	{
		Key key = getOrCreateKey();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		try
		{
			// No IV is passed, so the cipher generates one; it has to be read from the cipher and
			// stored for later decryption.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher;
		}
		catch (KeyPermanentlyInvalidatedException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public Key getOrCreateKey()
			throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
			       NoSuchProviderException, UnrecoverableKeyException
	{
		if (!keyStore.isKeyEntry("example.passport.fingerprint"))
			createKey();
		// Keystore entries here have no password, hence null.
		return keyStore.getKey("example.passport.fingerprint", null);
	}

	// Rethrows any exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased at runtime, so the original throwable propagates unchanged; the
		// return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
