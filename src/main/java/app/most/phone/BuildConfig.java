package app.most.phone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.most.phone";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 147;
  public static final String VERSION_NAME = "2.4.1";
}
