package com.tormelin.moboshort.serviceprovider;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tormelin.moboshort.serviceprovider";
  public static final String BUILD_TYPE = "finalRelease";
}
