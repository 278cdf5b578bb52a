package uk.co.vallemex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.vallemex.teen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "teen";
  public static final int VERSION_CODE = 30102;
  public static final String VERSION_NAME = "3.1.2";
  public static final String DISPLAY_NAME = "ValleMex Teen";
  public static final String PRODUCT_ID = "teen";
  public static final String LAUNCH_URL = "https://media-shell.example/tv/teen/";
  public static final String EXPECTED_PACKAGE = "uk.co.vallemex.teen";
  public static final String UPDATER_MANIFEST_URL = "https://media-shell.example/apk/teen/version.json";
  public static final String UPDATER_DEFAULT_APK_URL = "https://media-shell.example/apk/vpt.apk";
  public static final String APK_CACHE_FILENAME = "ValleMexTeen.apk";
  public static final String PRODUCT_UA_TAG = "VaultPlayerTeenTV/1";
  public static final String DIAGNOSTIC_SOURCE = "apk_teen_shell";
}
