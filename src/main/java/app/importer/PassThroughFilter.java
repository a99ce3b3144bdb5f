package app.importer;

import cn.jalnevan.passport.ui.activities.api.ImportActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PassThroughFilter implements ImportActivity.StringConverter {
  /**
   * The filter has no state, so one shared instance serves every caller.
   */
  public static final PassThroughFilter INSTANCE = new PassThroughFilter();

  private PassThroughFilter() {
  }

  // Checks the value is not null (as Kotlin does for a parameter) and returns it unchanged.
  @Override
  public final String convert(String str) {
    Intrinsics.checkNotNullParameter(str, "str");
    return str;
  }
}
