package com.velbetro.langren;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velbetro.langren";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yingyongbao";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "1.4.6";
  public static final boolean LOG_ENABLED = false;
}
