package com.selderex.mobibac2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selderex.mobibac2TES";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "terminaleES";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "2.9-TES";
}
