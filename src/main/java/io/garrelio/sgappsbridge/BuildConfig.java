package io.garrelio.sgappsbridge;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.garrelio.sgappsbridge";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "personal";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1-personal";
  public static final String APP_VARIANT = "personal";
  public static final boolean FGS_BACKGROUND_LOCATION = false;
  public static final boolean NOTIFICATION_LISTENER_ENABLED = false;
  public static final boolean SERVER_COMMANDS_REQUIRE_OPT_IN = true;
}
