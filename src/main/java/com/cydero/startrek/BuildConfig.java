package com.cydero.startrek;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cydero.startrek";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100043853;
  public static final String VERSION_NAME = "1.000.43853";
}
