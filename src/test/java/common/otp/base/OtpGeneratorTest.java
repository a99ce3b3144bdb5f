package common.otp.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class OtpGeneratorTest {
    /** RFC 6238 appendix B, SHA-1: the secret "12345678901234567890" (here in Base32), six digits of each code. */
    @Test
    public void givesTheRfc6238CodesAndReadsBase32AsAuthenticatorsWriteIt() {
        OtpGenerator generator = new OtpGenerator();
        String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        assertEquals("287082", generator.generate(secret, 59_000L));
        assertEquals("081804", generator.generate(secret, 1111111109_000L));
        assertEquals("005924", generator.generate(secret, 1234567890_000L));
        assertEquals("279037", generator.generate(secret, 2000000000_000L));
        // the same step for the whole 30 s, lower case, grouped and padded as apps show secrets
        assertEquals("005924", generator.generate("gezd gnbv-gy3t qojq gezd gnbv gy3t qojq====", 1234567899_999L));
        assertThrows(IllegalArgumentException.class, () -> generator.generate("not base32!", 0L));
    }
}
