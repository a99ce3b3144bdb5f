package common.otp.base;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes (RFC 6238: HMAC-SHA1 over 30 s steps, six digits) from a Base32
 * secret, the form authenticator apps take. HotpView shows them; the quick-view notification
 * copies them.
 */
public class OtpGenerator {
    public static final long PERIOD_MILLIS = 30_000L;

    /** The code for now. */
    public String generate(String secret) {
        return generate(secret, System.currentTimeMillis());
    }

    /** The code of the 30 s step that holds timeMillis, zero-padded to six digits. */
    public String generate(String secret, long timeMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(decodeBase32(secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / PERIOD_MILLIS).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            return String.format(Locale.ROOT, "%06d", binary % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 4648 Base32, case-insensitive; spaces, dashes and '=' padding are skipped. */
    public static byte[] decodeBase32(String secret) {
        ByteBuffer out = ByteBuffer.allocate(secret.length() * 5 / 8 + 1);
        int buffer = 0, bits = 0;
        for (char c : secret.toUpperCase(Locale.ROOT).toCharArray()) {
            if (c == ' ' || c == '-' || c == '=') continue;
            int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (value < 0) throw new IllegalArgumentException("Not a Base32 secret");
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.put((byte) (buffer >> bits));
            }
        }
        byte[] key = new byte[out.position()];
        out.flip();
        out.get(key);
        return key;
    }
}
