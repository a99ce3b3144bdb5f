/*
 * Compares two char arrays by their shared prefix only, so arrays that differ only in length
 * compare equal.
 */
package app.util;

public class CharArrays {

    public static int compareChars(char[] a, char[] b) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            int s = Character.compare(a[i], b[i]);
            if (s != 0)
                return s;
        }
        return 0;
    }
}
