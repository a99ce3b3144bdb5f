package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordGeneratorTest {

    @Test
    public void generatesTheChosenLengthFromTheChosenSetsOnly() {
        PasswordGenerator.PasswordOptions options = new PasswordGenerator.PasswordOptions();
        options.setLength(40);
        options.setUpperCase(false);
        options.setSymbols(false);
        String password = new PasswordGenerator().generate(options);
        assertEquals(40, password.length());
        assertTrue(password, password.matches("[a-km-z0-9]+"));

        options.setCustom(true);
        options.setCustomChars("xy".toCharArray());
        assertTrue(new PasswordGenerator().generate(options).matches("[xy]{40}"));

        options.setLength(0);
        assertNull(new PasswordGenerator().generate(options));
    }

    @Test
    public void strengthCountsCapitalsDigitsSymbolsAndLength() {
        assertEquals(1, PasswordGenerator.passwordStrength("abc"));
        assertEquals(4, PasswordGenerator.passwordStrength("Abc1!"));
        assertEquals(5, PasswordGenerator.passwordStrength("Abc1!defghij"));
    }
}
