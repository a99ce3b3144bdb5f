/*
 * Turns a string into the lowercase hex form of its SHA-512 digest. The text is encoded with the
 * platform default charset, so the same string could hash differently on platforms with other
 * defaults.
 */
package cn.jalnevan.passport.cipher;

import androidx.annotation.Keep;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
public class SHA512 {

    public static String hash(String plainText) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-512");
            final byte[] hash = digest.digest(plainText.getBytes());
            final StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Adding 256 keeps the leading zero; substring drops the extra digit
                final String hex = Integer.toString((b & 0xff) + 256, 16).substring(1);
                hexString.append(hex);
            }
            // SHA-512 yields 64 bytes and each byte adds two hex digits, so the result is always
            // 128 characters.
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Any device without a SHA-512 provider gets an unchecked exception, so callers need
            // no checked handling.
            throw new RuntimeException("Device not supported");
        }
    }
}
