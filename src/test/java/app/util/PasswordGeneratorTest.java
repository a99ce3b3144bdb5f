/*
 * Checks the character sets, length and null result of PasswordGenerator's output, and how
 * passwordStrength scores a password.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordGeneratorTest {

    @Test
    public void aPasswordHasTheChosenLengthAndOnlyCharactersOfTheChosenSets() {
        PasswordGenerator generator = new PasswordGenerator();
        PasswordGenerator.PasswordOptions options = new PasswordGenerator.PasswordOptions();
        options.setLength(64);
        options.setUpperCase(false);
        options.setSymbols(false);
        String digitsAndLower = generator.generate(options);
        assertEquals(64, digitsAndLower.length());
        // The expected pattern leaves out lowercase l, so the generator must never emit it for
        // these sets.
        assertTrue(digitsAndLower, digitsAndLower.matches("[a-km-z0-9]+"));

        options.setUpperCase(true);
        options.setDigits(false);
        String upperAndLower = generator.generate(options);
        assertTrue(upperAndLower, upperAndLower.matches("[a-km-zA-HJ-NP-Z]+"));

        // A non-empty custom set replaces the chosen sets; the empty array set next falls back to
        // them.
        options.setCustomChars("xy".toCharArray());
        assertTrue(generator.generate(options).matches("[xy]{64}"));
        options.setCustomChars(new char[0]);
        assertTrue(generator.generate(options).matches("[a-km-zA-HJ-NP-Z]{64}"));

        // A zero length gives null rather than an empty string.
        options.setLength(0);
        assertNull(generator.generate(options));
    }

    @Test
    public void strengthCountsCapitalsDigitsSymbolsAndLengthAboveTen() {
        // The score starts at 1 and gains one each for a capital, a digit, a symbol and more than
        // ten characters: "Abc1!defghij" has all four and twelve characters, so 5.
        assertEquals(1, PasswordGenerator.passwordStrength("abcdefghij"));
        assertEquals(2, PasswordGenerator.passwordStrength("abcdefghijk"));
        assertEquals(2, PasswordGenerator.passwordStrength("Abc"));
        assertEquals(3, PasswordGenerator.passwordStrength("Abc1"));
        assertEquals(4, PasswordGenerator.passwordStrength("Abc1!"));
        assertEquals(5, PasswordGenerator.passwordStrength("Abc1!defghij"));
    }
}
