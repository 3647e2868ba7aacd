package no.torsadex.smartly;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "no.torsadex.homecontrol";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "HomeControl";
  public static final int VERSION_CODE = 50410;
  public static final String VERSION_NAME = "5.4.201506251000";
  // Fields from the variant
  public static final String DEBUG_SCOPES = "";
  public static final boolean FORCE_REMOTE_CONNECTION = false;
  public static final boolean HAS_FIRMWARE_UPDATE = false;
  public static final boolean HAS_SERVER_LOGGING = false;
}
