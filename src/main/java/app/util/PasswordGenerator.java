/*
 * Generates random passwords and gives a rough strength score. generate draws each character
 * independently and uniformly with SecureRandom from the charset that PasswordOptions builds: the
 * custom characters if set, otherwise lowercase letters plus whichever upper-case, symbol and
 * digit groups are enabled.
 */
package app.util;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerator {

    public final Random random = new SecureRandom();

    /**
     * 评估密码强度
     *
     * @param password 待评估密码
     * @return 强度分值, 范围 1 至 5
     */
    public static int passwordStrength(String password) {
        boolean hasUpperCase = password.matches(".*[A-Z]+.*");
        boolean hasDigits = password.matches(".*[0-9]+.*");
        boolean hasSymbols = password.matches(".*[~!@#$%^&*?,.\\[\\]{}()+=_-].*");
        int length = password.length();
        // The score starts at 1 and adds one each for an upper-case letter, a digit, a listed
        // symbol and a length above 10, giving 1 to 5; e.g. "Abc123!xyz" (length 10) scores 2 + 1
        // + 1 = 4.
        int strength = hasUpperCase ? 2 : 1;
        strength += hasDigits ? 1 : 0;
        strength += hasSymbols ? 1 : 0;
        return length > 10 ? strength + 1 : strength;
    }

    public String generate(PasswordOptions options) {
        int length = options.getLength();
        // A length of zero or less yields null instead of an empty string.
        if (length <= 0) {
            return null;
        }
        char[] charset = options.getCharset();
        int charsetSize = charset.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            // charsetSize must be positive, since nextInt throws for 0.
            int index = random.nextInt(charsetSize);
            result[i] = charset[index];
        }
        return new String(result);
    }

    public static class PasswordOptions {
        public int length = 7;
        /**
         * 大写字母
         */
        public boolean upperCase = true;
        public boolean symbols = true;
        public boolean digits = true;
        public boolean custom = false;
        public char[] customChars;

        public PasswordOptions() {
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public char[] getCustomChars() {
            return customChars;
        }

        public void setCustomChars(char[] chars) {
            // A null or empty array turns custom mode off and leaves any earlier customChars in
            // place.
            if (chars != null && chars.length > 0) {
                setCustom(true);
                this.customChars = chars;
            } else {
                setCustom(false);
            }
        }

        public final void setCustom(boolean custom) {
            this.custom = custom;
        }

        public boolean isUpperCase() {
            return upperCase;
        }

        public void setUpperCase(boolean upperCase) {
            this.upperCase = upperCase;
        }

        public boolean isCustom() {
            return custom;
        }

        public boolean isSymbols() {
            return symbols;
        }

        public void setSymbols(boolean symbols) {
            this.symbols = symbols;
        }

        public boolean isDigits() {
            return digits;
        }

        public void setDigits(boolean digits) {
            this.digits = digits;
        }

        public char[] getCharset() {
            // In custom mode the upper-case, symbol and digit flags are ignored.
            if (isCustom()) {
                return getCustomChars();
            }
            StringBuilder builder = new StringBuilder();
            // Lowercase is always present and leaves out 'l'; the upper-case group leaves out 'I'
            // and 'O'.
            builder.append("abcdefghijkmnopqrstuvwxyz");
            if (isUpperCase()) {
                builder.append("ABCDEFGHJKLMNPQRSTUVWXYZ");
            }
            if (isSymbols()) {
                builder.append("~!@#$%^&*?,.[]{}()+=_-");
            }
            if (isDigits()) {
                // Each digit appears twice, giving it twice the weight of a letter; with every
                // group on the set has 25 + 24 + 22 + 20 = 91 entries, so 20/91 of the draws are
                // digits.
                builder.append("01234567890123456789");
            }
            return builder.toString().toCharArray();
        }
    }
}
