package com.garderex.userapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "uni.app.UNI9DE338F";

  public static final String BUILD_TYPE = "release";

  public static final String APP_PROFILE = "go-prod";

  public static final String SERVER_ENV = "prod";

  public static final int VERSION_CODE = 50115;

  public static final String VERSION_NAME = "5.01.15";

  public static final boolean E2E_IM_DISABLED = false;
}
