package net.gallalio.arc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.gallalio.meshconsole";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.16";
  public static final String UPDATE_MANIFEST = "https://updates.example/downloads/latest.json";
}
