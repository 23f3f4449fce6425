package com.talmetec.tapclicks;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talmetec.tapclicks.epsilon.epsilon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "epsilon";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.0.4";
  public static final String DOMAIN = "reporting.partner.example";
  public static final boolean IS_WHITE_LABEL = true;
}
