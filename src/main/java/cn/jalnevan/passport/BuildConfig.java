package cn.jalnevan.passport;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.jalnevan.passport";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "premium";
  public static final int VERSION_CODE = 63;
  public static final String VERSION_NAME = "2.4";
  public static final boolean PASSPORT_PREMIUM = true;
}
