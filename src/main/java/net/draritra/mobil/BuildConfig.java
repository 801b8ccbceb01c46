package net.draritra.mobil;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.draritra.mobil";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.3";
  public static final int VERSION_CODE = 4;
  public static final String BASE_URL = "https://app.example";
}
