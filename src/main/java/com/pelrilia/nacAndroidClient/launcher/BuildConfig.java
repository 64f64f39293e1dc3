package com.pelrilia.nacAndroidClient.launcher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.pelrilia.nacAndroidClient.launcher";
  public static final String BUNDLE_NAME = "com-pelrilia-nacAndroidClient-alipay_auth";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final java.lang.String VERSION_NAME = "1.0";
  public static final String BUNDLE_VERSION = "1.0-SNAPSHOT";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
