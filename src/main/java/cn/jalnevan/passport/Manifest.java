package cn.jalnevan.passport;

public final class Manifest {

  /**
   * Manifest class for the main application permissions.
   */
  public static final class permission {
    /**
     * Permission name is the application id plus ".permission.ACCESS".
     */
    public static final String ACCESS="cn.jalnevan.passport.permission.ACCESS";
  }

}
