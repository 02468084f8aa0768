package sc.eidolon.nativeapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sc.eidolon.nativeapp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.9";
  public static final int VERSION_CODE = 10;
  public static final String DEFAULT_SERVER_URL = "https://app-server.example";
}
