// Stand-in for the device's "AndroidKeyStore" JCA provider (android.security.keystore), which is
// part of Android itself and backed by the device's keystore service; Robolectric has no such
// provider. This one keeps its keys in memory for the life of the process (a static map), offers
// the KeyStore type "AndroidKeyStore", a KeyGenerator "AES" that takes an
// android.security.keystore.KeyGenParameterSpec and stores the new key under the spec's alias,
// and the cipher "AES/CBC/PKCS7Padding" that Android names so (the JDK calls it PKCS5Padding).
// Tests and the start run call install(), as a device has the provider built in.
package device.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** One stored key with what its spec said about it. */
    private static final class Entry {
        final SecretKey key;
        final Date created = new Date();
        final int purposes;
        final String[] blockModes;
        final String[] paddings;

        Entry(SecretKey key, int purposes, String[] blockModes, String[] paddings) {
            this.key = key;
            this.purposes = purposes;
            this.blockModes = blockModes;
            this.paddings = paddings;
        }
    }

    /**
     * Keys live only in this static map, so they are gone when the process ends, unlike the
     * device's keystore, which keeps them across restarts.
     */
    private static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();

    /**
     * Adds the provider to java.security.Security once; later calls do nothing. A provider of
     * that name left by another class loader (another Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (present != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Forgets every key, as a fresh device would have none (for tests). */
    public static void clearKeys() {
        KEYS.clear();
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device's Android Keystore");
        putService(new Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new KeyStoreImpl();
            }
        });
        putService(new Service(this, "KeyGenerator", KeyProperties.KEY_ALGORITHM_AES,
                AesKeyGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new AesKeyGenerator();
            }
        });
        putService(new Service(this, "Cipher", "AES/CBC/PKCS7Padding",
                AesCbcPkcs7Cipher.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new AesCbcPkcs7Cipher();
            }
        });
    }

    /** The KeyStore "AndroidKeyStore": secret keys only, no password, no file. */
    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Returns the stored SecretKeySpec itself, so getEncoded() gives the raw key bytes,
            // unlike keys from the device's keystore, whose key material cannot be read out.
            Entry e = KEYS.get(alias);
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = KEYS.get(alias);
            return e == null ? null : new Date(e.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) {
                throw new KeyStoreException("only secret keys are kept here");
            }
            KEYS.put(alias, new Entry((SecretKey) key,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT, new String[0], new String[0]));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not accepted");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificates are not kept here");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android Keystore cannot be written to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("the Android Keystore is loaded with null");
            }
        }

        @Override
        public void engineLoad(java.security.KeyStore.LoadStoreParameter param) {
            if (param != null) {
                throw new IllegalArgumentException("the Android Keystore is loaded with null");
            }
        }
    }

    /** KeyGenerator "AES" for "AndroidKeyStore": init with a KeyGenParameterSpec, then generateKey. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("the Android Keystore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            KeyGenParameterSpec s = (KeyGenParameterSpec) params;
            if (s.getKeystoreAlias() == null || s.getKeystoreAlias().isEmpty()) {
                throw new InvalidAlgorithmParameterException("the spec has no alias");
            }
            int size = s.getKeySize();
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("unsupported AES key size " + size);
            }
            this.spec = s;
            this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("the Android Keystore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("not initialised");
            }
            int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
            byte[] bytes = new byte[size / 8];
            (random != null ? random : new SecureRandom()).nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_AES);
            KEYS.put(spec.getKeystoreAlias(), new Entry(key, spec.getPurposes(),
                    spec.getBlockModes().clone(), spec.getEncryptionPaddings().clone()));
            return key;
        }
    }

    /**
     * "AES/CBC/PKCS7Padding" as Android names it, done by the JDK's "AES/CBC/PKCS5Padding" (the
     * same padding for 16-byte blocks). Keys from this store must allow CBC and PKCS7 if their
     * spec named block modes and paddings.
     */
    public static final class AesCbcPkcs7Cipher extends CipherSpi {
        private final Cipher jdk;

        public AesCbcPkcs7Cipher() {
            try {
                jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * A key not found in the map (matched by identity, not by bytes) skips every check and
         * goes straight to the JDK cipher, whereas the device's cipher rejects keys that are not
         * its own. An empty block-mode or padding list allows any mode or padding here, while on a
         * device a key allows only what its spec listed.
         */
        private static void checkKey(Key key, int opmode) throws InvalidKeyException {
            for (Entry e : KEYS.values()) {
                if (e.key == key) {
                    if (e.blockModes.length > 0
                            && !Arrays.asList(e.blockModes).contains(KeyProperties.BLOCK_MODE_CBC)) {
                        throw new InvalidKeyException("key not made for CBC");
                    }
                    if (e.paddings.length > 0 && !Arrays.asList(e.paddings)
                            .contains(KeyProperties.ENCRYPTION_PADDING_PKCS7)) {
                        throw new InvalidKeyException("key not made for PKCS7 padding");
                    }
                    int need = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE
                            ? KeyProperties.PURPOSE_ENCRYPT : KeyProperties.PURPOSE_DECRYPT;
                    if ((e.purposes & need) == 0) {
                        throw new InvalidKeyException("key not made for this purpose");
                    }
                }
            }
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"CBC".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException(mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS7Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException(padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return jdk.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return jdk.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return jdk.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return jdk.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            checkKey(key, opmode);
            jdk.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            checkKey(key, opmode);
            // A caller-supplied IV is passed on for encryption as well; the device's keystore
            // refuses one by default, because its keys require randomized encryption unless the
            // spec turns that off.
            jdk.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            checkKey(key, opmode);
            jdk.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return jdk.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            return jdk.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
