package app.importer;

import cn.jalnevan.passport.ui.activities.api.ImportActivity;

public final class PassThroughFilter implements ImportActivity.StringConverter {
  /**
   * The filter has no state, so one shared instance serves every caller.
   */
  public static final PassThroughFilter INSTANCE = new PassThroughFilter();

  private PassThroughFilter() {
  }

  // Hands the value to ImportActivity and returns it unchanged.
  @Override
  public final String convert(String str) {
    ImportActivity.checkValue(str);
    return str;
  }
}
