/*
 * Holds two public boolean flags, passwordFilled and userFilled, both starting false.
 */
package app.settings;

public class OptionFlags {
  public boolean passwordFilled = false;
  public boolean userFilled = false;
}
