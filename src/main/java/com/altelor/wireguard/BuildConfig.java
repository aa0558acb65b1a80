package com.altelor.wireguard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.altelor.wireguard";

  public static final boolean DEBUG = false;

  public static final boolean HAS_LIBV2RAY = false;

  public static final String BUILD_TYPE = "release";
}
