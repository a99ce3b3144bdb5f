/*
 * Builds random strings from an alphabet the caller supplies, drawing with SecureRandom.
 */
package cn.jalnevan.passport.utils;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerateUtil {
  private final Random random = new SecureRandom();

  public String generate(int length, String codes) {
    if (length <= 0) {
      return null;
    }
    char[] chars = codes.toCharArray();
    int count = chars.length;
    char[] out = new char[length];
    for (int i = 0; i < length; i++) {
      // Each position is drawn uniformly from codes, so a char listed twice is twice as likely. A
      // length of zero or less returns null, and an empty codes string makes nextInt throw.
      out[i] = chars[random.nextInt(count)];
    }
    return new String(out);
  }
}
