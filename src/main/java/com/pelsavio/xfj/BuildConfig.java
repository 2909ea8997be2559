package com.pelsavio.xfj;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelsavio.xfj";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2020600;
  public static final String VERSION_NAME = "2.2.6";
}
