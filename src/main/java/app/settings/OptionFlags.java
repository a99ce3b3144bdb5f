package app.settings;

/**
 * Plain mutable holder whose flags both start false.
 */
public class OptionFlags {
  public boolean enabled = false;
  public boolean selected = false;
}
