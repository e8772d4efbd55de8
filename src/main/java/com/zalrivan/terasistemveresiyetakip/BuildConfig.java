package com.zalrivan.terasistemveresiyetakip;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrivan.TupSuMobil";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "Nova";
  public static final int VERSION_CODE = 4;
}
